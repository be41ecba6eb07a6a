package app.jaldanix.agent.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import app.jaldanix.agent.R
import app.jaldanix.agent.core.Api
import app.jaldanix.agent.core.Store
import app.jaldanix.agent.enforce.AppInfo
import app.jaldanix.agent.enforce.Enforcer
import app.jaldanix.agent.enforce.Usage
import app.jaldanix.agent.net.WebFilterState
import app.jaldanix.agent.policy.Verifier
import app.jaldanix.agent.ui.MessageActivity
import app.jaldanix.agent.ui.Reasons
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The agent: a foreground service that enrolls, syncs with the parent's server, verifies the
 * signed policy and enforces it, once a minute and whenever it is started again.
 */
class AgentService : Service() {
    companion object {
        const val TAG = "JaldanixAgent"
        private const val CHANNEL_AGENT = "agent"
        private const val CHANNEL_MESSAGES = "messages"
        private const val ONGOING_ID = 1
        private const val PAUSED_ID = 2

        /** The last enforcement result, for the setup screen; null before the first policy. */
        @Volatile var lastOutcome: Enforcer.Outcome? = null

        fun start(ctx: Context) {
            runCatching { ctx.startForegroundService(Intent(ctx, AgentService::class.java)) }
                .onFailure { Log.w(TAG, "start", it) }
        }

        /** Sync now: every start of the service runs a cycle at once. */
        fun kick(ctx: Context) = start(ctx)
    }

    private val worker = Executors.newSingleThreadScheduledExecutor()
    private var loop: ScheduledFuture<*>? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL_AGENT, "Protection", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(CHANNEL_MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH))
        startForeground(ONGOING_ID, Notification.Builder(this, CHANNEL_AGENT)
            .setSmallIcon(R.drawable.ic_shield_check).setContentTitle("Jaldanix Guard")
            .setContentText("This phone is protected.").setOngoing(true).build())
        Watchdog.schedule(this)
        if (loop == null) loop = worker.scheduleWithFixedDelay({ cycle() }, 0, 1, TimeUnit.MINUTES)
        else worker.execute { cycle() }
        return START_STICKY
    }

    override fun onDestroy() { worker.shutdownNow(); super.onDestroy() }

    private fun cycle() {
        try {
            val store = Store(this)
            if (!store.enrolled && store.getStr("pendingToken") != null) enroll(store)
            if (!store.enrolled) return
            val enforcer = Enforcer(this, store)
            val policy = store.loadSnapshot()?.optJSONObject("payload")
            val today = Usage(this).today(policy?.optString("timezone", "Asia/Kolkata") ?: "Asia/Kolkata",
                store.now(), enforcer.alwaysAllowed())
            if (!sync(store, enforcer, today, policy)) return
            enforce(store, enforcer, today)
        } catch (e: Exception) {
            Log.w(TAG, "cycle", e)
        }
    }

    private fun enroll(store: Store) {
        try {
            val r = Api(store).call("POST", "/enroll",
                JSONObject().put("code", store.getStr("pendingToken")), auth = false)
                ?: throw IOException("empty reply")
            store.childId = r.optString("childId")
            store.childName = r.optString("childName").ifEmpty { null }
            store.publicKey = r.getString("publicKey")
            store.deviceId = r.getString("deviceId")
            store.token = r.getString("token")
            store.markServerTime(r.optString("serverTime"))
            store.baselinePackages = Enforcer(this, store).launchable()
            store.putStr("pendingToken", null)
            store.putStr("enrollError", null)
        } catch (e: Api.HttpError) {
            // The message is "HTTP <code>: <body>"; the server's body carries {"error"}.
            val why = runCatching { JSONObject(e.message!!.substringAfter(": ")).getString("error") }.getOrNull()
            store.putStr("enrollError", "Enrollment refused: ${why ?: "HTTP ${e.code}"}")
        } catch (e: Exception) {
            store.putStr("enrollError", "Can't reach the server: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** One /sync round under the policy in force ([policy]); false when the device was removed. */
    private fun sync(store: Store, enforcer: Enforcer, today: Usage.Today, policy: JSONObject?): Boolean {
        val events = store.takeEvents()
        val visits = WebFilterState.visits.take()
        val apps = enforcer.launchable().sorted()
        val appsKey = apps.joinToString(",")
        val status = JSONObject()
            .put("deviceOwner", enforcer.isOwner)
            .put("filterRunning", WebFilterState.running)
            .put("filterError", WebFilterState.lastError ?: JSONObject.NULL)
            .put("privateDnsExpected", enforcer.expectsPrivateDnsHost(policy))
            .put("restrictions", JSONArray(store.restrictionsApplied.sorted()))
        val body = JSONObject().put("version", store.version).put("events", events).put("visits", visits)
            .put("usage", JSONObject().put("day", today.day).put("totalMinutes", today.totalMinutes)
                .put("apps", JSONObject(today.appMinutes)).put("opens", JSONObject(today.opens)))
            .put("status", status)
        if (appsKey != store.getStr("appsSent")) body.put("apps", JSONArray(apps.map { pkg ->
            JSONObject().put("package", pkg).put("label", AppInfo.label(this, pkg))
                .put("category", AppInfo.category(this, pkg) ?: JSONObject.NULL)
                .put("icon", AppInfo.iconPngB64(this, pkg) ?: JSONObject.NULL)
        }))
        val r = try {
            Api(store).call("POST", "/sync", body) ?: throw IOException("empty reply")
        } catch (e: Exception) {
            WebFilterState.visits.putBack(visits)
            if (e is Api.HttpError && e.code == 401) {
                // The parent removed this device: release everything and forget the enrollment.
                enforcer.unsuspendAll(); store.clear(); lastOutcome = null
                return false
            }
            throw e
        }
        store.dropEvents(events.length())
        if (body.has("apps")) store.putStr("appsSent", appsKey)
        store.markServerTime(r.optString("serverTime"))
        r.optJSONObject("snapshot")?.let { snap ->
            when (val v = Verifier.verify(snap, store.publicKey.orEmpty(), store.deviceId.orEmpty(), store.version)) {
                is Verifier.Result.Ok -> store.saveSnapshot(snap)
                is Verifier.Result.Rejected -> store.queue("policy_rejected",
                    JSONObject().put("reason", v.why).put("version", snap.optLong("version")))
            }
        }
        val messages = r.optJSONArray("messages") ?: JSONArray()
        for (i in 0 until messages.length()) showMessage(messages.getJSONObject(i))
        return true
    }

    private fun showMessage(m: JSONObject) {
        val id = m.getString("id")
        val calm = m.optBoolean("calm", false)
        val open = Intent(this, MessageActivity::class.java)
            .putExtra("id", id).putExtra("body", m.optString("body")).putExtra("calm", calm)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pi = PendingIntent.getActivity(this, id.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, CHANNEL_MESSAGES)
            .setSmallIcon(if (calm) R.drawable.ic_message_square else R.drawable.ic_bell)
            .setContentTitle(if (calm) "Message from your parent" else "Urgent message from your parent")
            .setContentText(m.optString("body")).setContentIntent(pi).setAutoCancel(true)
        if (!calm) n.setFullScreenIntent(pi, true)
        getSystemService(NotificationManager::class.java).notify(id.hashCode(), n.build())
    }

    private fun enforce(store: Store, enforcer: Enforcer, today: Usage.Today) {
        val payload = store.loadSnapshot()?.optJSONObject("payload") ?: return
        val outcome = enforcer.apply(payload, today)
        lastOutcome = outcome
        WebFilterState.firewalled = outcome.blocked.keys
        if (enforcer.isOwner) enforcer.applyDeviceControls(payload) else enforcer.applyWebFilter(payload)
        if (outcome.lockScreen != null) { enforcer.setLockChrome(true); enforcer.lockNow() }
        else enforcer.setLockChrome(false)
        val front = today.foreground
        val why = front?.let { outcome.blocked[it] } ?: return
        getSystemService(NotificationManager::class.java).notify(PAUSED_ID,
            Notification.Builder(this, CHANNEL_MESSAGES).setSmallIcon(Reasons.icon(why))
                .setContentTitle(Reasons.short(why))
                .setContentText(Reasons.appPaused(AppInfo.label(this, front), why)).build())
    }
}
