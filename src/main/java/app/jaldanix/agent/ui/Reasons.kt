/*
 * Turns a `why` code into three forms: a short device-wide label, a sentence about a named app,
 * and a drawable. An unknown code falls through to a generic fallback in each function. The
 * functions don't all cover the same codes: appPaused has no case for "lock" or "blocked", and
 * icon has none for "blocked", so those get the fallback.
 */
package app.jaldanix.agent.ui

import app.jaldanix.agent.R

/**
 * Maps the controller's `why` codes to user-facing text shown to the child.
 */
object Reasons {
    /** Whole-device state. */
    fun short(why: String): String = when (why) {
        "lock" -> "Phone locked"
        "downtime" -> "Downtime"
        "schedule" -> "Outside allowed hours"
        "install_pending" -> "Waiting for approval"
        "blocked" -> "Blocked by your parent"
        "cap" -> "Daily time used up"
        "gated" -> "Study to unlock"
        "default_block" -> "Not approved yet"
        else -> "Paused"
    }

    /** Why a specific app can't open right now. */
    fun appPaused(app: String, why: String): String = when (why) {
        "downtime" -> "$app is resting during downtime"
        "schedule" -> "$app isn't available at this time"
        "cap" -> "You've used today's time for $app"
        "gated" -> "$app opens after a short study session"
        "default_block" -> "$app hasn't been approved yet"
        "install_pending" -> "$app is waiting for your parent's approval"
        else -> "$app is paused by your parent"
    }

    /**
     * Returns a drawable resource ID. "default_block" and "install_pending" share the shield icon,
     * and every other unmatched code gets the ban icon.
     */
    fun icon(why: String): Int = when (why) {
        "lock" -> R.drawable.ic_lock
        "downtime" -> R.drawable.ic_moon
        "schedule" -> R.drawable.ic_calendar
        "cap" -> R.drawable.ic_hourglass
        "gated" -> R.drawable.ic_graduation_cap
        "default_block", "install_pending" -> R.drawable.ic_shield_alert
        else -> R.drawable.ic_ban
    }
}
