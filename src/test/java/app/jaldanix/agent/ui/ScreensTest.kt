package app.jaldanix.agent.ui

import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.jaldanix.agent.Peer
import app.jaldanix.agent.admin.AdminReceiver
import app.jaldanix.agent.enforce.Enforcer
import app.jaldanix.agent.sync.AgentService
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
import stubs.installApp

@RunWith(RobolectricTestRunner::class)
class ScreensTest : Peer() {
    /**
     * Skips hidden and invisible subtrees, so assertions see only what is on screen.
     */
    private fun views(v: View): List<View> =
        if (v.visibility != View.VISIBLE) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Leaves out text fields so that typed input never counts as a shown label.
     */
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }
    private fun tap(root: View, label: String) =
        (views(root).filterIsInstance<TextView>().first { it.text.toString() == label }.parent as View).performClick()
    /**
     * Drains every pending start and counts the agent's. Calling it once before an action clears
     * earlier starts, so the count after the action covers only that action.
     */
    private fun agentStarts() = generateSequence { shadowOf(app).nextStartedService }
        .count { it.component?.className == AgentService::class.java.name }

    private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, mode)

    @Test fun setupScreenBeforeEnrollmentConnects() {
        store.putStr("enrollError", "Enrollment refused: unknown enrollment code")
        val screen = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        val root = screen.window.decorView
        val shown = texts(root)
        for (t in listOf("Hi there", "Let's connect this phone to your family.", "Connect this phone",
                "Enrollment refused: unknown enrollment code", "Setup checklist", "Full protection", "Screen-time tracking"))
            assertTrue(t, t in shown)
        val (address, code) = views(root).filterIsInstance<EditText>()
        agentStarts()
        // The spaces and trailing slash must be stripped, so the stored base equals server.url.
        address.setText(" ${server.url}/ "); code.setText("4242-7788")
        tap(root, "Connect")
        assertEquals(server.url, store.apiBase)
        assertEquals("4242-7788", store.getStr("pendingToken"))
        // Connecting clears the earlier refusal.
        assertEquals(null, store.getStr("enrollError"))
        assertEquals(1, agentStarts())
    }

    @Test fun statusScreenShowsPausedAndUsableAppsFromTheLastOutcome() {
        store.token = "t"; store.deviceId = "0123456789ab"; store.childName = "Asha"; store.apiBase = server.url
        val reasons = listOf("blocked", "cap", "downtime")
        // Here reasons[i % 3] gives app1 cap, app2 downtime, app3 blocked and so on. Even numbers
        // are labelled Game and odd ones Reader, so all three reasons appear.
        val blocked = (1..9).associate { i -> "com.example.app$i" to reasons[i % 3] }
        (1..9).forEach { installApp(app, "com.example.app$it", if (it % 2 == 0) "Game $it" else "Reader $it") }
        installApp(app, "com.example.maps", "Maps")
        AgentService.lastOutcome = Enforcer.Outcome(blocked, null)
        // Usage access is off and no device owner is set, which leaves two checklist steps unmet.
        usageAccess(AppOpsManager.MODE_IGNORED)

        var root = Robolectric.buildActivity(SetupActivity::class.java).setup().get().window.decorView
        var shown = texts(root)
        for (t in listOf("Hi, Asha", "Some apps are paused. Here's why.", "Paused apps", "BLOCKED BY YOUR PARENT",
                "DAILY TIME USED UP", "DOWNTIME", "Game 2", "Reader 9", "Apps you can use", "Safe browsing", "Basic",
                "About this phone"))
            assertTrue(t, t in shown)
        // Jaldanix Study is not installed yet.
        assertFalse("Open Jaldanix Study" in shown)
        // The checklist: neither device owner nor usage access, so two unmet steps.
        assertTrue("2" in shown && "Full protection" in shown)

        // The search matches regardless of case, so GAME keeps Game 4 and hides Reader 3.
        views(root).filterIsInstance<EditText>().single().setText("GAME")
        shown = texts(root)
        assertTrue("Game 4" in shown)
        assertFalse("Reader 3" in shown)

        tap(root, "Apps you can use")
        assertTrue("Maps" in texts(root))
        agentStarts()
        tap(root, "About this phone")
        // The device id is shown as its first eight characters.
        assertTrue(store.apiBase!! in texts(root) && "01234567" in texts(root))
        tap(root, "Check for updates now")
        assertEquals(1, agentStarts())

        // With owner and usage access granted the checklist disappears, and once Study is
        // installed its button appears.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(AdminReceiver.component(app))
        usageAccess(AppOpsManager.MODE_ALLOWED)
        installApp(app, "app.jaldanix.study", "Jaldanix Study")
        root = Robolectric.buildActivity(SetupActivity::class.java).setup().get().window.decorView
        shown = texts(root)
        assertTrue("Open Jaldanix Study" in shown)
        assertFalse("Full protection" in shown)
    }

    @Test fun urgentMessageIsAcknowledgedAndCalmOneClosesOnBack() {
        enrollWithPolicy()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertNotNull(nm.getNotification("msg-1".hashCode()))
        val urgent = Robolectric.buildActivity(MessageActivity::class.java, Intent(app, MessageActivity::class.java)
            .putExtra("id", "msg-1").putExtra("body", "Dinner is ready")).setup().get()
        var root = urgent.window.decorView
        assertTrue(listOf("Urgent message from your parent", "Dinner is ready", "Call").all { it in texts(root) })
        // Back must not dismiss an urgent message. Only the acknowledge button closes it, cancels
        // its notification and sends the read receipt.
        @Suppress("DEPRECATION") urgent.onBackPressed()
        assertFalse(urgent.isFinishing)
        tap(root, "OK, I've read it")
        assertTrue(urgent.isFinishing)
        assertNull(nm.getNotification("msg-1".hashCode()))
        waitFor("the read receipt") { "POST /messages/msg-1/read -> 200" in server.log }

        val calm = Robolectric.buildActivity(MessageActivity::class.java, Intent(app, MessageActivity::class.java)
            .putExtra("id", "msg-2").putExtra("body", "Well done").putExtra("calm", true)).setup().get()
        root = calm.window.decorView
        assertTrue("Message from your parent" in texts(root))
        assertFalse("Call" in texts(root))
        // A calm message closes on back.
        @Suppress("DEPRECATION") calm.onBackPressed()
        assertTrue(calm.isFinishing)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
