package app.jaldanix.agent.policy

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure policy evaluator. No Android deps; takes an explicit `now` so the timezone-aware
 * downtime/schedule logic does not depend on the device clock. The Jaldanix allowlist is hard-coded
 * and outside the signed model (trust boundary): the controlled device can never block these.
 *
 * Controls: instant lock, downtime (+lockScreen), app rules (block/gate/allow with schedule and
 * per-app cap), daily caps, unlock grants, default-block.
 */
object Evaluator {

    /** The Jaldanix apps that can never be restricted from the controlled device. */
    val JALDANIX = setOf("app.jaldanix.study", "app.jaldanix.agent")

    data class Verdict(val allowed: Boolean, val reason: String)
    data class Clock(val day: String, val minutes: Int)

    private val DAYS = listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat")

    fun clock(tz: String, now: Instant): Clock = try {
        val z = ZonedDateTime.ofInstant(now, ZoneId.of(tz))
        // minutes counts from local midnight, so it runs 0..1439; 23:59 gives 1439.
        Clock(DAYS[z.dayOfWeek.value % 7], z.hour * 60 + z.minute)  // Mon=1..Sun=7 -> idx 1..6,0
    } catch (e: Throwable) {                                        // fall back to IST if tz invalid
        val z = ZonedDateTime.ofInstant(now, ZoneId.of("Asia/Kolkata"))
        Clock(DAYS[z.dayOfWeek.value % 7], z.hour * 60 + z.minute)
    }

    /**
     * Expects fixed "HH:MM" positions, e.g. "07:30" gives 450. Any other shape throws or misreads.
     */
    private fun hm(s: String): Int = s.substring(0, 2).toInt() * 60 + s.substring(3, 5).toInt()

    /** Is `clock` inside any of the DowntimeWindows (handles overnight spill). */
    fun inWindows(windows: JSONArray?, c: Clock): Boolean {
        windows ?: return false
        for (i in 0 until windows.length()) {
            val w = windows.getJSONObject(i)
            val days = w.getJSONArray("days").let { ja -> (0 until ja.length()).map { ja.getString(it) } }
            val s = hm(w.getString("start"))
            val e = hm(w.getString("end"))
            // When start equals end, the window is empty. When start is after end, the window runs
            // overnight, e.g. days [mon] 22:00-06:00. Monday 23:00 (1380) hits on the first test.
            // Tuesday 05:00 (300 < 360) hits because the previous day, (idx+6)%7, is listed. For
            // sun, the previous day is sat.
            val hit = if (s <= e) c.day in days && c.minutes >= s && c.minutes < e
                      else (c.day in days && c.minutes >= s) || (DAYS[(DAYS.indexOf(c.day) + 6) % 7] in days && c.minutes < e)
            if (hit) return true
        }
        return false
    }

    /**
     * A missing target or a target with no "android" key never matches.
     */
    fun matches(t: JSONObject?, app: String): Boolean = t != null && t.optString("android", "") == app
    private fun anyMatch(a: JSONArray?, app: String): Boolean {
        a ?: return false
        return (0 until a.length()).any { matches(a.optJSONObject(it), app) }
    }

    /**
     * True if an instant device-wide lock is currently in effect (controls.deviceLock locked and,
     * if a timebox `until` is set, not yet expired). It is checked before every schedule and rule.
     */
    fun lockActive(p: JSONObject, now: Instant): Boolean {
        val l = p.optJSONObject("controls")?.optJSONObject("deviceLock") ?: return false
        if (!l.optBoolean("locked")) return false
        val until = l.optString("until", "")
        // An empty `until` means the lock holds until it is cleared. A malformed `until` makes
        // Instant.parse throw, and the exception reaches the caller.
        return until.isEmpty() || Instant.parse(until).isAfter(now)
    }

    /**
     * The enabled downtime that should render the OS lockScreen (controls.downtimes[] with
     * lockScreen:true) if one is in effect right now, else null.
     */
    fun lockScreenDowntime(p: JSONObject, now: Instant): JSONObject? {
        val c = p.optJSONObject("controls") ?: return null
        val tz = p.optString("timezone", "Asia/Kolkata")
        val clock = clock(tz, now)
        val downtimes = c.optJSONArray("downtimes") ?: return null
        for (i in 0 until downtimes.length()) {
            val d = downtimes.getJSONObject(i)
            // A downtime with no "enabled" key counts as enabled.
            if (!d.optBoolean("enabled", true)) continue
            if (d.optBoolean("lockScreen") && inWindows(d.optJSONArray("windows"), clock)) return d
        }
        return null
    }

    /**
     * Evaluate whether `app` may run now.
     * @param appMinutesToday screen minutes for this specific app today
     * @param totalMinutesToday total restricted screen minutes today
     * @param alwaysAllowed extra package names that may never be restricted; trust-boundary like JALDANIX
     */
    fun evaluate(
        p: JSONObject,
        app: String,
        now: Instant,
        appMinutesToday: Int,
        totalMinutesToday: Int,
        alwaysAllowed: Set<String> = emptySet(),
    ): Verdict {
        // Trust boundary: the platform's own apps and the always-allowed apps can never be restricted.
        if (app in JALDANIX || app in alwaysAllowed) return Verdict(true, "always_allowed")
        // With no controls, every control check below falls through.
        val c = p.optJSONObject("controls") ?: JSONObject()
        // 0. Instant device-wide lock — top layer, overrides schedules, rules and grants.
        if (lockActive(p, now)) return Verdict(false, "lock")
        val tz = p.optString("timezone", "Asia/Kolkata")
        val clock = clock(tz, now)

        // 1. Active downtime
        val downtimes = c.optJSONArray("downtimes")
        if (downtimes != null) for (i in 0 until downtimes.length()) {
            val d = downtimes.getJSONObject(i)
            if (!d.optBoolean("enabled", true)) continue
            // Downtime is checked before grants, so an unlock grant never lifts it. Only the
            // downtime's own allowedApps are exempt.
            if (inWindows(d.optJSONArray("windows"), clock) && !anyMatch(d.optJSONArray("allowedApps"), app))
                return Verdict(false, "downtime")
        }

        // 2/3. Granted unlock + grant-aware rule lookup
        val frozen = p.optBoolean("unlocksFrozen", false)
        val grants = p.optJSONArray("unlockGrants") ?: JSONArray()
        // unlocksFrozen voids every grant. Otherwise one unexpired grant for this app is enough.
        val grant = !frozen && (0 until grants.length()).any { i ->
            val g = grants.getJSONObject(i)
            matches(g.optJSONObject("targetApp"), app) && Instant.parse(g.getString("expiresAt")).isAfter(now)
        }
        val rules = p.optJSONArray("appRules") ?: JSONArray()
        // The first rule whose target matches wins, and later rules for the same app are ignored.
        val rule = (0 until rules.length()).map { rules.getJSONObject(it) }
            .firstOrNull { matches(it.optJSONObject("targetApp"), app) }
        // isNull is true for a missing key as well as for JSON null, so either one means no global
        // cap.
        val dailyCap: Int? = if (c.isNull("dailyScreenMinutes")) null else c.optInt("dailyScreenMinutes")

        // Global daily cap: a grant lets the app past it, otherwise `rest` stands.
        fun withCap(rest: Verdict): Verdict = when {
            // The cap counts as reached at equality: with a cap of 120, 120 minutes used already
            // denies.
            dailyCap != null && totalMinutesToday >= dailyCap ->
                if (grant) Verdict(true, "granted") else Verdict(false, "cap")
            else -> rest
        }

        if (rule != null) {
            // A missing mode throws. Any mode other than "block" or "gate" is handled as allow.
            when (rule.getString("mode")) {
                "block" -> return if (grant) Verdict(true, "granted") else Verdict(false, "blocked")
                "gate"  -> return if (grant) Verdict(true, "granted") else Verdict(false, "gated")
                else -> { // "allow": enforce schedule + per-app cap before allowing
                    val sched = rule.optJSONObject("schedule")?.optJSONArray("windows")
                    // An absent or empty schedule places no time limit on the app.
                    if (sched != null && sched.length() > 0 && !inWindows(sched, clock))
                        return if (grant) Verdict(true, "granted") else Verdict(false, "schedule")
                    // The per-app cap is checked before the global cap, so "cap" can come from
                    // either one.
                    if (!rule.isNull("dailyCapMinutes") && rule.has("dailyCapMinutes") && appMinutesToday >= rule.getInt("dailyCapMinutes"))
                        return if (grant) Verdict(true, "granted") else Verdict(false, "cap")
                    return withCap(Verdict(true, "allowed"))
                }
            }
        }

        // 4. No rule. A granted unlock gates the whole app, trumping default-block.
        if (grant) return Verdict(true, "granted")
        // 5. Default-block if unknown + defaults to block (and not approved) — takes precedence over the global cap.
        val approved = anyMatch(c.optJSONArray("approvedApps"), app)
        if (c.optString("defaultAppMode", "allow") == "block" && !approved) return Verdict(false, "default_block")
        return withCap(Verdict(true, "allowed"))
    }

    /** True if `app` is the target of an app rule or is in controls.approvedApps. */
    fun known(p: JSONObject, app: String): Boolean {
        val c = p.optJSONObject("controls") ?: JSONObject()
        val targets = p.optJSONArray("appRules")?.let { r ->
            JSONArray((0 until r.length()).map { r.getJSONObject(it).optJSONObject("targetApp") })
        }
        return anyMatch(targets, app) || anyMatch(c.optJSONArray("approvedApps"), app)
    }
}
