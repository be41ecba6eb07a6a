package app.jaldanix.agent.admin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.jaldanix.agent.core.Store
import app.jaldanix.agent.sync.AgentService

import org.json.JSONObject

/**
 * Restarts the agent after boot and after an app update. A boot into safe mode
 * is reported as a tamper signal.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val s = Store(context)
        when (intent.action) {
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_BOOT_COMPLETED -> {
                s.queue("boot", JSONObject().put("safeMode", context.packageManager.isSafeMode))
                if (context.packageManager.isSafeMode) {
                    s.queue("tamper", JSONObject().put("signal", "safe_mode_boot"))
                }
            }
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // The app was updated; note it and restart.
                s.queue("boot", JSONObject().put("updated", true))
            }
        }
        AgentService.start(context)
    }
}
