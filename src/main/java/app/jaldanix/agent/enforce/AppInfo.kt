/*
 * Looks up another installed app's category, icon and label through the package manager; the calls
 * share no state. Every lookup swallows thrown errors: category and icon yield null, and label
 * falls back to the package name.
 */
package app.jaldanix.agent.enforce

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.Base64
import java.io.ByteArrayOutputStream

object AppInfo {
    /**
     * Maps the platform category constant to a lowercase name; any category not listed, including
     * undefined, yields null.
     */
    fun category(ctx: Context, pkg: String): String? = try {
        when (ctx.packageManager.getApplicationInfo(pkg, 0).category) {
            ApplicationInfo.CATEGORY_GAME -> "games"
            ApplicationInfo.CATEGORY_SOCIAL -> "social"
            ApplicationInfo.CATEGORY_VIDEO -> "video"
            ApplicationInfo.CATEGORY_AUDIO -> "music"
            ApplicationInfo.CATEGORY_NEWS -> "news"
            ApplicationInfo.CATEGORY_MAPS -> "utilities"
            ApplicationInfo.CATEGORY_PRODUCTIVITY -> "productivity"
            ApplicationInfo.CATEGORY_IMAGE -> "photo"
            else -> null
        }
    } catch (_: Throwable) { null }

    fun icon(ctx: Context, pkg: String): Drawable? =
        try { ctx.packageManager.getApplicationIcon(pkg) } catch (_: Throwable) { null }

    /** Base64 PNG of the app icon at the given size; null if unavailable or 120000 chars or longer. */
    fun iconPngB64(ctx: Context, pkg: String, size: Int = 64): String? = try {
        val d = icon(ctx, pkg) ?: return null
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // Scales the drawable into a fixed square bitmap, so size 64 always gives a 64x64 ARGB
        // image whatever the icon's own dimensions.
        d.setBounds(0, 0, size, size); d.draw(Canvas(bmp))
        val bos = ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.PNG, 100, bos)
        val b64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
        if (b64.length < 120_000) b64 else null
    } catch (_: Throwable) { null }

    /**
     * A missing or unreadable app returns the package string itself, so callers always get text.
     */
    fun label(ctx: Context, pkg: String): String = try {
        ctx.packageManager.getApplicationLabel(ctx.packageManager.getApplicationInfo(pkg, 0)).toString()
    } catch (_: Throwable) { pkg }
}
