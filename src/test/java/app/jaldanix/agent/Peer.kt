package app.jaldanix.agent

import android.app.Application
import android.content.Intent
import app.jaldanix.agent.core.Store
import app.jaldanix.agent.net.WebFilterState
import app.jaldanix.agent.sync.AgentService
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import stubs.ParentServer
import stubs.Services

const val CODE = "4242-7788"

/** Each test gets the parent's server stand-in on a free loopback port with the samples, and a phone's service runner. */
open class Peer {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val store get() = Store(app)
    private val dir: File = Files.createTempDirectory("peer").toFile()
    val policy = File(dir, "policy.json").also { File("stubs/sample-policy.json").copyTo(it) }
    private val messages = File(dir, "messages.json").also { File("stubs/sample-messages.json").copyTo(it) }
    lateinit var server: ParentServer
    lateinit var services: Services

    @Before fun startPeer() {
        server = ParentServer(0, CODE, "Asha", policy, messages).start()
        services = Services(app)
        AgentService.lastOutcome = null
        WebFilterState.firewalled = emptySet()
    }

    @After fun stopPeer() { services.stop(); server.stop(); dir.deleteRecursively() }

    /** Runs the started services until [done], for up to 20 s of real time. */
    fun waitFor(what: String, done: () -> Boolean) {
        repeat(400) { if (done()) return; services.run(); Thread.sleep(50) }
        check(done()) { "timed out waiting for $what; server saw ${server.log}" }
    }

    fun enrollBroadcast(code: String = CODE, api: String = server.url + "/") =
        app.sendBroadcast(Intent("app.jaldanix.agent.ENROLL").setPackage(app.packageName)
            .putExtra("api", api).putExtra("code", code))

    /** Enrolls and waits for the first policy to be enforced. */
    fun enrollWithPolicy() {
        enrollBroadcast()
        waitFor("the first policy") { AgentService.lastOutcome != null }
    }

    /** Starts a sync and waits until the server has answered [n] syncs in all. */
    fun syncAgain(n: Int) {
        AgentService.kick(app)
        waitFor("sync $n") { server.log.count { it.startsWith("POST /sync") } >= n }
    }
}
