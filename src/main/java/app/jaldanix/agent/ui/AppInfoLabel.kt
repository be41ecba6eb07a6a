package app.jaldanix.agent.ui

import android.content.Context
import app.jaldanix.agent.enforce.AppInfo

/** Resolves an app's display label from its package name. */
private object AppInfoLabel {
    /**
     * Visible only inside this file.
     */
    fun of(c: Context, pkg: String): String = AppInfo.label(c, pkg)
}
