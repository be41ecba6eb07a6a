package app.jaldanix.agent.admin

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import app.jaldanix.agent.core.Store
import app.jaldanix.agent.sync.AgentService
import org.json.JSONObject

/**
 * Device admin entry point. Picks up the enrollment data from the provisioning
 * extras, starts the agent and reports attempts to remove the admin as tamper signals.
 */
class AdminReceiver : DeviceAdminReceiver() {

    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        // The provisioning bundle may carry the enrollment token and api base; persist them first.
        stashExtras(context, intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE))
        AgentService.start(context)
    }

    override fun onEnabled(context: Context, intent: Intent) { AgentService.start(context) }

    override fun onDisableRequested(context: Context, intent: Intent): CharSequence {
        // Someone is trying to remove device admin — report it.
        Store(context).queue("tamper", JSONObject().put("signal", "admin_removal_attempt"))
        AgentService.kick(context)
        return "Removing Jaldanix Guard alerts your parent and is blocked on this device."
    }

    override fun onDisabled(context: Context, intent: Intent) {
        Store(context).queue("tamper", JSONObject().put("signal", "device_owner_lost"))
        AgentService.kick(context)
    }

    companion object {
        fun component(ctx: Context) = ComponentName(ctx, AdminReceiver::class.java)

        /**
         * Stores the enrollment token (and, if present, the api base) from the
         * provisioning admin extras. Nothing is stored without a token.
         */
        fun stashExtras(ctx: Context, extras: PersistableBundle?) {
            if (extras == null) return
            extras.getString("jaldanix_enrollment_token")?.let { tok ->
                val st = Store(ctx); st.putStr("pendingToken", tok)
                extras.getString("jaldanix_api_base_url")?.let { st.apiBase = it }
            }
        }
    }
}
