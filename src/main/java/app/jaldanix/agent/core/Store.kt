package app.jaldanix.agent.core

import android.content.Context
import android.os.SystemClock
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.Instant

class Store(ctx: Context) {
    // Device-protected storage so this still reads before first unlock (direct boot).
    private val context: Context = ctx.createDeviceProtectedStorageContext()
    private val prefs = context.getSharedPreferences("jaldanix", Context.MODE_PRIVATE)

    var apiBase: String? get() = prefs.getString("api", null); set(v) = prefs.edit { putString("api", v) }
    var deviceId: String? get() = prefs.getString("dev", null); set(v) = prefs.edit { putString("dev", v) }
    var token: String? get() = prefs.getString("tok", null); set(v) = prefs.edit { putString("tok", v) }
    var childId: String? get() = prefs.getString("child", null); set(v) = prefs.edit { putString("child", v) }
    var publicKey: String? get() = prefs.getString("pk", null); set(v) = prefs.edit { putString("pk", v) }
    var version: Long get() = prefs.getLong("ver", 0); set(v) = prefs.edit { putLong("ver", v) }
    /**
     * Both a token and a device id are required.
     */
    val enrolled get() = token != null && deviceId != null

    var baselinePackages: Set<String>
        get() = prefs.getStringSet("baseline", emptySet())!!
        set(v) = prefs.edit { putStringSet("baseline", v) }

    // --- enforcement state ---
    var suspended: Set<String>
        get() = prefs.getStringSet("susp", emptySet())!!
        set(v) = prefs.edit { putStringSet("susp", v) }
    var restrictionsApplied: Set<String>
        get() = prefs.getStringSet("restr", emptySet())!!
        set(v) = prefs.edit { putStringSet("restr", v) }

    // --- local override (secret and expiry time) ---
    var overrideSecret: String?
        get() = prefs.getString("ovs", null); set(v) = prefs.edit { putString("ovs", v) }
    var overrideUntil: Long
        get() = prefs.getLong("ovu", 0); set(v) = prefs.edit { putLong("ovu", v) }
    /**
     * Compared against the server-anchored clock, so changing the device clock does not lengthen
     * the override once an anchor exists.
     */
    val overrideActive get() = overrideUntil > now().toEpochMilli()

    var childName: String?
        get() = prefs.getString("childName", null); set(v) = prefs.edit { putString("childName", v) }

    // Persist the full snapshot locally and remember its version.
    fun saveSnapshot(s: JSONObject) {
        File(dir, "snapshot.json").writeText(s.toString())
        // Throws if "version" is absent, after the file has already been written.
        version = s.getLong("version")
    }
    fun loadSnapshot(): JSONObject? =
        runCatching { JSONObject(File(dir, "snapshot.json").readText()) }.getOrNull()

    // Server-derived trusted clock: wall-time anchored to an elapsedRealtime snapshot, so it
    // tracks real elapsed time and can't be defeated by changing the device clock. Re-anchor
    // whenever the server tells us the time.
    fun markServerTime(iso: String) {
        // A malformed timestamp makes Instant.parse throw inside the edit block before it commits,
        // so the previous anchor stays unchanged.
        runCatching {
            prefs.edit {
                putLong("srv", Instant.parse(iso).toEpochMilli())
                putLong("srvEl", SystemClock.elapsedRealtime())
                // This is the device's own clock, not the server-derived time.
                putLong("contact", System.currentTimeMillis())
            }
        }
    }
    fun now(): Instant {
        val srv = prefs.getLong("srv", 0L); val el = prefs.getLong("srvEl", 0L)
        val e = SystemClock.elapsedRealtime()
        // If elapsedRealtime is below the anchor, the device has rebooted and the anchor is stale,
        // so this falls back to the device clock. Example: srv=1,000,000, el=5,000, e=65,000 gives
        // 1,060,000.
        return if (srv > 0 && e >= el) Instant.ofEpochMilli(srv + (e - el)) else Instant.now()
    }
    // Hours since the server time was last anchored (per trusted clock, never goes negative
    // on a fake clock).
    fun hoursOffline(): Double {
        val el = prefs.getLong("srvEl", 0L); val e = SystemClock.elapsedRealtime()
        // Zero means never anchored, and e < el means a reboot since anchoring; both report 0.0.
        // Example: 7,200,000 ms elapsed gives 2.0 hours.
        return if (el in 1..e) (e - el) / 3_600_000.0 else 0.0
    }

    // --- offline event outbox (ordered) ---
    // One lock for every instance: receivers queue with their own Store while the service drops.
    fun queue(kind: String, detail: JSONObject) = synchronized(Store::class.java) {
        val f = File(dir, "events.jsonl")
        f.appendText(JSONObject().put("kind", kind).put("detail", detail)
            .put("at", now().toString()).toString() + "\n")
        // Keep the log bounded (~2MB): past that, keep only the last 2000 lines.
        if (f.length() > 2_000_000) {
            // Trimming drops the oldest events first and keeps the newest 2000.
            f.writeText(f.readLines().takeLast(2000).joinToString("\n", postfix = "\n"))
        }
    }
    fun takeEvents(max: Int = 400): JSONArray = synchronized(Store::class.java) {
        val f = File(dir, "events.jsonl"); if (!f.exists()) return JSONArray()
        val lines = f.readLines().filter { it.isNotBlank() }
        // Lines that fail to parse are left out of the result but still count toward max.
        return JSONArray(lines.take(max).mapNotNull { runCatching { JSONObject(it) }.getOrNull() })
    }
    fun dropEvents(n: Int): Unit = synchronized(Store::class.java) {
        val f = File(dir, "events.jsonl"); if (!f.exists()) return
        val rest = f.readLines().filter { it.isNotBlank() }.drop(n)
        // An empty remainder would join to a lone newline, so an empty file is written instead.
        f.writeText(rest.joinToString("\n", postfix = "\n").let { if (it == "\n") "" else it })
    }

    fun getInt(k: String, d: Int = 0) = prefs.getInt(k, d)
    fun putInt(k: String, v: Int) = prefs.edit { putInt(k, v) }
    fun getStr(k: String) = prefs.getString(k, null)
    fun putStr(k: String, v: String?) = prefs.edit { putString(k, v) }
    fun clear() { prefs.edit { clear() }; File(dir, "snapshot.json").delete(); File(dir, "events.jsonl").delete() }
    private val dir: File = context.filesDir
}
