package app.jaldanix.agent.sync

import android.app.Activity
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.PersistableBundle
import android.os.UserManager
import androidx.startup.InitializationProvider
import app.jaldanix.agent.CODE
import app.jaldanix.agent.Peer
import app.jaldanix.agent.admin.AdminReceiver
import app.jaldanix.agent.admin.ProvisioningActivity
import app.jaldanix.agent.core.Store
import app.jaldanix.agent.enforce.Usage
import app.jaldanix.agent.ui.MessageActivity
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneOffset
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager
import stubs.ParentServer
import stubs.provisionPhone
import stubs.useApp

@RunWith(RobolectricTestRunner::class)
class AgentServiceTest : Peer() {
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)
    private val admin get() = AdminReceiver.component(app)

    @Test fun enrollsByBroadcastAfterARefusedCode() {
        // The server refuses the wrong code with 403 and does not use up the real one, so the
        // retry below can still enroll.
        enrollBroadcast(code = "0000-0000")
        waitFor("the refusal") { store.getStr("enrollError") != null }
        assertEquals("Enrollment refused: unknown enrollment code", store.getStr("enrollError"))
        assertFalse(store.enrolled)

        enrollBroadcast()
        // Waits on both conditions so the checks below don't race the clearing of the pending
        // code.
        waitFor("enrollment") { store.enrolled && store.getStr("pendingToken") == null }
        assertEquals(server.url, store.apiBase)
        assertEquals("Asha", store.childName)
        assertEquals(server.publicKey, store.publicKey)
        assertNull(store.getStr("pendingToken"))
        assertNull(store.getStr("enrollError"))
    }

    /**
     * Provisioning comes in two steps. The mode query only returns fully managed and stores the
     * code; enrollment starts at the policy-compliance step.
     */
    @Test fun enrollsFromTheProvisioningExtras() {
        val extras = PersistableBundle().apply {
            putString("jaldanix_enrollment_token", CODE); putString("jaldanix_api_base_url", server.url)
        }
        val query = Robolectric.buildActivity(ProvisioningActivity::class.java,
            Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(query).resultCode)
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            shadowOf(query).resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
        assertEquals(CODE, store.getStr("pendingToken"))
        // Nothing has been started yet, because the code is only stored until compliance.
        assertTrue(services.run().isEmpty())

        Robolectric.buildActivity(ProvisioningActivity::class.java,
            Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)).setup()
        waitFor("enrollment") { store.enrolled }
    }

    @Test fun appliesASignedPolicyAndRejectsOneSignedByAnotherKey() {
        provisionPhone(app)
        enrollWithPolicy()
        assertEquals(1L, store.version)
        assertEquals("blocked", AgentService.lastOutcome!!.blocked["com.example.battlegame"])
        assertTrue(dpm.isPackageSuspended(admin, "com.example.battlegame"))
        waitFor("the device controls") { store.restrictionsApplied.isNotEmpty() }
        assertTrue(UserManager.DISALLOW_FACTORY_RESET in store.restrictionsApplied)
        assertTrue(dpm.isUninstallBlocked(admin, app.packageName))

        // The stored key now belongs to a server that signs nothing, so every later snapshot fails
        // its signature check.
        val other = ParentServer(0, CODE, "Asha", File("none"), File("none"))
        store.publicKey = other.publicKey; other.stop()
        // Changing the policy text makes the server issue version 2. Its rejection is queued as an
        // event and shows up in the log of the following sync.
        policy.writeText(policy.readText().replace("\"com.example.battlegame\"", "\"com.example.videos\""))
        syncAgain(2)
        syncAgain(3)
        assertTrue(server.log.last(), server.log.last().contains("events=policy_rejected"))
        // A rejected snapshot leaves the applied version and its suspensions as they were.
        assertEquals(1L, store.version)
        assertTrue(dpm.isPackageSuspended(admin, "com.example.battlegame"))
    }

    @Test fun aDeviceLockLocksTheScreenAndExplainsThePausedAppInFront() {
        provisionPhone(app)
        // Video Tube has been in front for a minute and has no stop event, so it is the app named
        // in the notice.
        useApp(app, "com.example.videos", System.currentTimeMillis() - 60_000, null)
        // This relies on the sample policy containing exactly "controls": {. If that text differs,
        // the replace does nothing and the lock never appears.
        policy.writeText(policy.readText().replace("\"controls\": {", "\"controls\": {\"deviceLock\": {\"locked\": true},"))
        enrollWithPolicy()
        assertEquals("Your parent locked this phone", AgentService.lastOutcome!!.lockScreen)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("the notice") { nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "Video Tube is paused by your parent" } }
        assertTrue(app.getSystemService(KeyguardManager::class.java).isKeyguardLocked)
    }

    @Test fun usageCountsOneOpenAndTheWholeTimeAcrossTheAppsOwnScreens() {
        provisionPhone(app)
        val usm = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val tenMinutesAgo = System.currentTimeMillis() - 600_000
        // Events use the ShadowUsageStatsManager builder's epoch-millisecond timestamps; each
        // event names one screen of the same package.
        fun event(screen: String, type: Int, at: Long) = usm.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
            .setPackage("com.example.videos").setClass(screen).setEventType(type).setTimeStamp(at).build())
        // With T being tenMinutesAgo, Home runs from T-601 s to T-1 s, which is 600 s. Player then
        // runs from T until now, another 600 s. That makes 20 minutes.
        event("Home", UsageEvents.Event.ACTIVITY_RESUMED, tenMinutesAgo - 601_000)
        event("Home", UsageEvents.Event.ACTIVITY_PAUSED, tenMinutesAgo - 1_000)
        event("Player", UsageEvents.Event.ACTIVITY_RESUMED, tenMinutesAgo)
        // Home stopping after Player resumed must not end the session. The 1 s gap between screens
        // also must not count as a second open.
        event("Home", UsageEvents.Event.ACTIVITY_STOPPED, tenMinutesAgo + 100)
        // A zone where it is now about noon, so the session lies within today.
        val noon = ZoneOffset.ofTotalSeconds((43_200 - LocalTime.now(ZoneOffset.UTC).toSecondOfDay()) / 60 * 60).id
        val today = Usage(app).today(noon, Instant.now(), emptySet())
        assertEquals(1, today.opens["com.example.videos"])
        assertEquals(20, today.appMinutes["com.example.videos"])
        assertEquals("com.example.videos", today.foreground)
    }

    @Test fun sendsBootAndTamperEventsOnceThenDropsThem() {
        enrollWithPolicy()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        AdminReceiver().onDisableRequested(app, Intent())
        services.run()
        waitFor("the events sent") { server.log.any { "events=boot,tamper" in it } }
        // Log entry 0 is POST /enroll, so entry 1 is the first sync.
        assertTrue(server.log[1], server.log[1].contains("apps=1"))  // the app list goes up once, then only when it changes
        assertTrue(server.log.last(), server.log.last().contains("apps=-"))
        waitFor("the events dropped") { store.takeEvents().length() == 0 }
        // The agent sends the events list even when empty, and the note puts a space before
        // visits, so no events logs as "events= ".
        syncAgain(server.log.count { it.startsWith("POST /sync") } + 1)
        assertTrue(server.log.last(), server.log.last().contains("events= "))
    }

    @Test fun anEventQueuedByAReceiverWhileTheServiceDropsSentOnesIsKept() {
        // Two Store instances over the same app storage stand in for a receiver and the service
        // working at once.
        val receiverStore = Store(app)
        val receiver = Thread { repeat(300) { receiverStore.queue("tamper", JSONObject().put("n", it)) } }.apply { start() }
        val serviceStore = Store(app)
        var sent = 0
        // dropEvents(n) must remove only the n events already taken. Anything queued meanwhile has
        // to survive, so sent plus the rest totals exactly 300.
        while (receiver.isAlive) serviceStore.takeEvents().length().let { sent += it; serviceStore.dropEvents(it) }
        receiver.join()
        assertEquals(300, sent + serviceStore.takeEvents().length())
    }

    @Test fun postsEachMessageAsANotificationThatOpensMessageActivity() {
        enrollWithPolicy()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notifications are keyed by the message id's hashCode. msg-1 is urgent and msg-2 is calm.
        val urgent = nm.getNotification("msg-1".hashCode())
        val calm = nm.getNotification("msg-2".hashCode())
        val open = shadowOf(urgent.contentIntent).savedIntent
        assertEquals(MessageActivity::class.java.name, open.component!!.className)
        assertEquals("Dinner is ready, please come down now.", open.getStringExtra("body"))
        // The default is true, so a missing extra would fail this check.
        assertFalse(open.getBooleanExtra("calm", true))
        assertNotNull(urgent.fullScreenIntent)
        // The default is false, so only an explicit calm flag passes.
        assertTrue(shadowOf(calm.contentIntent).savedIntent.getBooleanExtra("calm", false))
        assertNull(calm.fullScreenIntent)
    }

    @Test fun aRemovedDeviceIsReleasedAndForgotten() {
        provisionPhone(app)
        enrollWithPolicy()
        // The server does not know this token and answers 401. The agent must then forget the
        // enrollment, clear the outcome and lift the suspensions.
        store.token = "removed-by-the-parent"
        AgentService.kick(app)
        waitFor("the device forgotten") { !store.enrolled && AgentService.lastOutcome == null }
        assertNull(store.apiBase)
        assertNull(AgentService.lastOutcome)
        assertFalse(dpm.isPackageSuspended(admin, "com.example.battlegame"))
    }

    @Test fun bootAlarmAndHealWorkerStartTheAgent() {
        val agent = AgentService::class.java.name
        // Boot and the alarm must each start exactly one service, the agent. The alarm also
        // schedules the next one.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(listOf(agent), services.run())

        app.sendBroadcast(Intent(app, AlarmReceiver::class.java))
        assertEquals(listOf(agent), services.run())
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)

        // Runs the androidx.startup initializers before Watchdog schedules its work.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        Watchdog.schedule(app)
        // The phone reports its network up, which the job waits for.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)!!
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Robolectric's clock moves only as the looper idles: count real sleeps instead.
        var tries = 400
        while (shadowOf(app).peekNextStartedService() == null && tries-- > 0) {
            // Re-announces the capabilities so any network constraint that is waiting sees them.
            shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(50)
        }
        assertEquals(agent, shadowOf(app).nextStartedService.component!!.className)
    }
}
