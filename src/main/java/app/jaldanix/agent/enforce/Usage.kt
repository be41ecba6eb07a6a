package app.jaldanix.agent.enforce

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import java.time.Instant
import java.time.ZoneId

/** Today's per-app foreground minutes from UsageEvents. */
class Usage(private val ctx: Context) {

    private val usm = ctx.getSystemService(UsageStatsManager::class.java)

    fun hasAccess(): Boolean {
        val ops = ctx.getSystemService(AppOpsManager::class.java)
        val m = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.packageName)
        return m == AppOpsManager.MODE_ALLOWED
    }

    data class Today(
        val day: String,                    // local date
        val appMinutes: Map<String, Int>,   // whole minutes per pkg
        val opens: Map<String, Int>,        // launch count per pkg today
        val totalMinutes: Int,
        val foreground: String?,
    )

    /**
     * Sum foreground time per package from OS events, starting at local midnight
     * (falls back to IST if [tz] is invalid); the current session is capped at "now".
     * [totalMinutes] leaves out [exclude].
     */
    fun today(tz: String, now: Instant, exclude: Set<String>): Today {
        /**
         * An unparsable zone id falls back to Asia/Kolkata instead of failing the call.
         */
        val zone = runCatching { ZoneId.of(tz) }.getOrDefault(ZoneId.of("Asia/Kolkata"))
        val day = now.atZone(zone).toLocalDate()
        val start = day.atStartOfDay(zone).toInstant().toEpochMilli()
        val nowMs = System.currentTimeMillis()

        val ms = HashMap<String, Long>()
        val opens = HashMap<String, Int>()
        var fg: String? = null
        var fgClass: String? = null
        var fgSince = 0L
        // The app of the last resume, kept across its pause: moving between its own screens is no new open.
        var last: String? = null
        /**
         * Without usage access nothing is read, so the result has empty maps, zero total and no
         * foreground app.
         */
        if (hasAccess()) {
            val ev = usm.queryEvents(start, nowMs)
            val e = UsageEvents.Event()
            while (ev.hasNextEvent()) {
                ev.getNextEvent(e)
                when (e.eventType) {
                    UsageEvents.Event.MOVE_TO_FOREGROUND, UsageEvents.Event.ACTIVITY_RESUMED -> {
                        // Switching straight to another app closes the previous session at the new
                        // event's timestamp, even with no background event in between.
                        if (fg != null && fg != e.packageName) ms[fg] = (ms[fg] ?: 0L) + (e.timeStamp - fgSince)
                        // A repeated resume from the app already in front is neither a new open
                        // nor a timer restart; a resume of the app last resumed is no new open.
                        if (fg != e.packageName) { if (last != e.packageName) opens[e.packageName] = (opens[e.packageName] ?: 0) + 1; fgSince = e.timeStamp }
                        fg = e.packageName; fgClass = e.className; last = e.packageName
                    }
                    UsageEvents.Event.MOVE_TO_BACKGROUND, UsageEvents.Event.ACTIVITY_STOPPED -> {
                        // A background event for an app not tracked as in front is ignored, so a
                        // session begun before midnight counts nothing until its next foreground
                        // event; so is one for another of its screens than the one in front.
                        if (fg == e.packageName && fgClass == e.className) { ms[fg] = (ms[fg] ?: 0L) + (e.timeStamp - fgSince); fg = null }
                    }
                    UsageEvents.Event.SCREEN_NON_INTERACTIVE -> {
                        if (fg != null) { ms[fg] = (ms[fg] ?: 0L) + (e.timeStamp - fgSince); fg = null }
                        last = null
                    }
                }
            }
            // A session still open at the end runs until the query's end time.
            if (fg != null) ms[fg] = (ms[fg] ?: 0L) + (nowMs - fgSince)
        }

        /**
         * Truncates to whole minutes, so 119,999 ms gives 1. Apps under a minute are dropped here
         * but keep their open count.
         */
        val mins = ms.mapValues { (it.value / 60_000L).toInt() }
            .filterValues { it > 0 }
        val total = mins.filterKeys { it !in exclude }.values.sum()
        return Today(day.toString(), mins, opens, total, fg)
    }
}
