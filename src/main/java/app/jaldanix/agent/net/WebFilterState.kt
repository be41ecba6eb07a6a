package app.jaldanix.agent.net

import org.json.JSONArray
import org.json.JSONObject

/** What the web filter runs on: set from the policy and the agent, read by [FilterVpnService]. */
object WebFilterState {
    /** Public family-safe resolvers, used when the policy names no upstream. */
    val DEFAULT_UPSTREAM = listOf("94.140.14.15", "94.140.15.16")

    @Volatile var running = false
    @Volatile var lastError: String? = null
    @Volatile var timezone = "Asia/Kolkata"
    @Volatile var rules = WebRules(false, emptyList(), false)
    @Volatile var upstream = DEFAULT_UPSTREAM
    /** Packages whose every lookup is answered as blocked: the apps the agent currently blocks. */
    @Volatile var firewalled: Set<String> = emptySet()
    val browsers = setOf(
        "com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.brave.browser",
        "com.microsoft.emmx", "com.kiwibrowser.browser", "org.mozilla.firefox",
        "com.sec.android.app.sbrowser", "com.opera.browser", "com.opera.mini.native",
        "com.duckduckgo.mobile.android", "com.UCMobile.intl", "com.android.browser",
    )
    val visits = Visits()

    fun apply(policy: JSONObject) {
        val wf = policy.optJSONObject("controls")?.optJSONObject("webFilter") ?: JSONObject()
        timezone = policy.optString("timezone", "Asia/Kolkata")
        val list = wf.optJSONArray("blockedDomains") ?: JSONArray()
        rules = WebRules(
            wf.optBoolean("enabled", true),
            (0 until list.length()).mapNotNull { Domain.normalize(list.optString(it), keepWildcard = true) },
            wf.optBoolean("monitor", false),
        )
        val up = wf.optJSONArray("upstreamDns")
        upstream = (0 until (up?.length() ?: 0)).map { up!!.optString(it) }.filter { it.isNotBlank() }
            .ifEmpty { DEFAULT_UPSTREAM }
    }

    /** Lookups per day and registrable domain, until the agent takes them for /sync. */
    class Visits {
        private class Entry(var count: Int, var lastAt: Long, var blocked: Boolean)
        private val byDay = LinkedHashMap<Pair<String, String>, Entry>()

        @Synchronized fun record(name: String, day: String, atMs: Long, blocked: Boolean) {
            if (Domain.isBackground(name)) return
            add(day, Domain.registrable(name) ?: return, 1, atMs, blocked)
        }

        private fun add(day: String, domain: String, count: Int, atMs: Long, blocked: Boolean) {
            val e = byDay.getOrPut(day to domain) { Entry(0, 0, false) }
            e.count += count; e.lastAt = maxOf(e.lastAt, atMs); e.blocked = e.blocked || blocked
        }

        /** Removes and returns the log as [{day, domain, count, lastAt, blocked}]. */
        @Synchronized fun take(): JSONArray {
            val out = JSONArray(byDay.map { (k, e) ->
                JSONObject().put("day", k.first).put("domain", k.second).put("count", e.count)
                    .put("lastAt", e.lastAt).put("blocked", e.blocked)
            })
            byDay.clear(); return out
        }

        /** Puts back what [take] returned when it could not be sent. */
        @Synchronized fun putBack(taken: JSONArray) {
            for (i in 0 until taken.length()) {
                val v = taken.getJSONObject(i)
                add(v.getString("day"), v.getString("domain"), v.getInt("count"), v.getLong("lastAt"), v.getBoolean("blocked"))
            }
        }
    }
}
