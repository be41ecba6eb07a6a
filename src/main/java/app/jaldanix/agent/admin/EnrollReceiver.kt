package app.jaldanix.agent.admin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.jaldanix.agent.core.Store
import app.jaldanix.agent.sync.AgentService

/**
 * Enrollment by broadcast:
 *
 *   adb shell am broadcast -a app.jaldanix.agent.ENROLL \
 *       --es api https://api.example --es code <code>
 *
 * Both extras are optional. They are stored in the same `api` / `pendingToken`
 * slots that the provisioning path fills, and the agent is started.
 */
class EnrollReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "app.jaldanix.agent.ENROLL") return
        val s = Store(context)
        intent.getStringExtra("api")?.trim()?.trimEnd('/')?.let { if (it.isNotEmpty()) s.apiBase = it }
        intent.getStringExtra("code")?.trim()?.let { if (it.isNotEmpty()) s.putStr("pendingToken", it) }
        s.putStr("enrollError", null)
        AgentService.start(context)
    }
}
