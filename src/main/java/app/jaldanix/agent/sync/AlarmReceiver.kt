package app.jaldanix.agent.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Watchdog's exact alarm: restarts the agent and arms the next alarm. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AgentService.start(context)
        Watchdog.scheduleAlarm(context)
    }
}
