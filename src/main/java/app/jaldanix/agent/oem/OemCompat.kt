package app.jaldanix.agent.oem

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import app.jaldanix.agent.core.Store

/** Phone makers whose power managers stop background apps unless autostart is allowed. */
object OemCompat {
    private val CHINESE_OEMS = setOf(
        "xiaomi", "redmi", "poco", "huawei", "honor", "oppo", "vivo", "iqoo", "realme",
        "oneplus", "meizu", "letv", "lenovo", "zte", "tecno", "infinix",
    )
    private const val AUTOSTART_KEY = "oemAutostartDone"

    fun isChineseOem(): Boolean = Build.MANUFACTURER.orEmpty().lowercase() in CHINESE_OEMS

    fun autostartAcknowledged(store: Store): Boolean = store.getInt(AUTOSTART_KEY) == 1

    fun markAutostartDone(store: Store) = store.putInt(AUTOSTART_KEY, 1)

    /** The request to leave this app out of battery optimisation, or null where nothing handles it. */
    fun batterySettingsIntent(ctx: Context): Intent? =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}"))
            .takeIf { it.resolveActivity(ctx.packageManager) != null }

    /** The makers' autostart screens, most common first; callers try each in turn. */
    fun autostartIntents(): List<Intent> = listOf(
        "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
        "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
        "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
        "com.oneplus.security" to "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
        "com.letv.android.letvsafe" to "com.letv.android.letvsafe.AutobootManageActivity",
    ).map { (pkg, cls) -> Intent().setComponent(ComponentName(pkg, cls)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
}
