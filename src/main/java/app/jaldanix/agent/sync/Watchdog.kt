/*
 * Restarts the agent through two independent triggers. schedule enqueues a unique periodic
 * HealWorker job that runs every 15 minutes, but only while the device has a network connection,
 * and then arms a one-shot exact alarm. Each registration is wrapped in runCatching, so if one
 * fails the error is swallowed and the other still goes ahead.
 */
package app.jaldanix.agent.sync

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Self-heal scheduling. Two belts: a WorkManager periodic job and a one-shot
 * exact alarm.
 */
object Watchdog {
    private const val WORK = "jaldanix-heal"
    /**
     * The request code is fixed, so each call rebuilds the same PendingIntent, and a new alarm
     * replaces the pending one instead of adding another.
     */
    private const val ALARM_REQ = 7010

    fun schedule(ctx: Context) {
        val req = PeriodicWorkRequestBuilder<HealWorker>(
            15L, TimeUnit.MINUTES
        )
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            ).build()
        runCatching {
            // The UPDATE policy means that calling schedule again updates the existing job under
            // this name instead of enqueuing a second one.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                WORK, ExistingPeriodicWorkPolicy.UPDATE, req
            )
        }
        scheduleAlarm(ctx)
    }

    /** Arms an exact alarm ten minutes from now that fires [AlarmReceiver]. */
    fun scheduleAlarm(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val pi = PendingIntent.getBroadcast(
            ctx, ALARM_REQ, Intent(ctx, AlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // 600_000 ms is ten minutes on the elapsed-realtime clock, which keeps counting while the
        // device sleeps.
        val at = SystemClock.elapsedRealtime() + 600_000L
        runCatching { am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi) }
    }
}
