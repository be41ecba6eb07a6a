// Stand-in for the phone: Robolectric plays a phone provisioned with the agent as device owner,
// usage access granted and a few sample apps installed. It enrolls through the ENROLL broadcast,
// opens the setup screen, runs the services that the app starts and lets time pass, then prints
// the screen's text and writes a PNG of it. Run it with stubs/start (see README).
package stubs

import android.app.AppOpsManager
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.startup.InitializationProvider
import app.jaldanix.agent.admin.AdminReceiver
import app.jaldanix.agent.net.FilterVpnService
import app.jaldanix.agent.sync.AgentService
import app.jaldanix.agent.ui.SetupActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowUsageStatsManager

/** Sample apps: package, label and category. */
val SAMPLE_APPS = listOf(
    Triple("com.example.battlegame", "Battle Game", ApplicationInfo.CATEGORY_GAME),
    Triple("com.example.videos", "Video Tube", ApplicationInfo.CATEGORY_VIDEO),
    Triple("org.khanacademy.android", "Khan Academy", ApplicationInfo.CATEGORY_PRODUCTIVITY),
    Triple("com.android.chrome", "Chrome", ApplicationInfo.CATEGORY_UNDEFINED),
)

/** Installs an app with a launcher activity. */
fun installApp(app: Application, pkg: String, label: String, category: Int = ApplicationInfo.CATEGORY_UNDEFINED) {
    val pm = shadowOf(app.packageManager)
    val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; this.category = category }
    pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
    val main = ComponentName(pkg, "$pkg.MainActivity")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** A phone set up with this app as device owner, usage access granted and the sample apps installed. */
fun provisionPhone(app: Application) {
    shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(AdminReceiver.component(app))
    shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
    SAMPLE_APPS.forEach { (pkg, label, category) -> installApp(app, pkg, label, category) }
}

/** Records [pkg] in front from [fromMs] to [toMs] (null: still in front). */
fun useApp(app: Application, pkg: String, fromMs: Long, toMs: Long?) {
    val usm = shadowOf(app.getSystemService(UsageStatsManager::class.java))
    usm.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setTimeStamp(fromMs)
        .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build())
    if (toMs != null) usm.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setTimeStamp(toMs)
        .setEventType(UsageEvents.Event.ACTIVITY_STOPPED).build())
}

/** The phone's part in running the services that the app starts: each started intent is delivered. */
class Services(private val app: Application) {
    private val agent by lazy { Robolectric.buildService(AgentService::class.java).create() }
    private val filter by lazy { Robolectric.buildService(FilterVpnService::class.java).create() }
    private var startId = 0

    /** Delivers every start so far; returns the class names started. */
    fun run(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        val started = mutableListOf<String>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            started += name
            when (name) {
                AgentService::class.java.name -> agent.withIntent(intent).startCommand(0, ++startId)
                // The TUN can't open here: Robolectric's VpnService.Builder lacks what it needs.
                FilterVpnService::class.java.name -> runCatching { filter.withIntent(intent).startCommand(0, ++startId) }
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        return started
    }

    fun stop() { agent.destroy(); filter.destroy() }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Phone {
    @Test
    fun run() {
        val api = System.getProperty("phone.api", "http://127.0.0.1:8765")
        val code = System.getProperty("phone.code", "4242-7788")
        val app = RuntimeEnvironment.getApplication()
        provisionPhone(app)
        val now = System.currentTimeMillis()
        useApp(app, "com.example.videos", now - 45 * 60_000L, now - 5 * 60_000L)
        useApp(app, "com.example.battlegame", now - 60_000L, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)

        app.sendBroadcast(Intent("app.jaldanix.agent.ENROLL").setPackage(app.packageName)
            .putExtra("api", api).putExtra("code", code))
        val services = Services(app)
        services.run()
        val screen = Robolectric.buildActivity(SetupActivity::class.java).setup()
        repeat(System.getProperty("phone.seconds", "15").toInt() * 2) { services.run(); Thread.sleep(500) }
        screen.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()

        val root = (screen.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView).getChildAt(0)
        println("---- screen ----")
        printTexts(root)
        val png = File(System.getProperty("phone.png", "target/phone-screen.png")).absoluteFile
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screen written to $png ----")
        services.stop()
    }

    private fun printTexts(v: View) {
        if (v.visibility != View.VISIBLE) return
        when (v) {
            is EditText -> println("[${v.text.ifEmpty { v.hint }}]")
            is TextView -> println(v.text)
            is ViewGroup -> for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
        }
    }
}
