/*
 * Builds the whole screen in code and rebuilds it from scratch on every resume. It reads
 * enrollment, policy outcome and device-owner status from Store, AgentService and
 * DevicePolicyManager. Until the store reports enrollment, it shows only the header, the
 * enrollment form and an expanded checklist. Once enrolled, it shows paused apps grouped by
 * reason, launchable apps that are not paused, web filter state, an optional study-app button, the
 * checklist and device details. Connect and the update check start AgentService and schedule a
 * delayed render, so the screen picks up whatever the service has stored by then.
 */
package app.jaldanix.agent.ui

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import app.jaldanix.agent.R
import app.jaldanix.agent.core.Store
import app.jaldanix.agent.enforce.AppInfo
import app.jaldanix.agent.enforce.Enforcer
import app.jaldanix.agent.enforce.Usage
import app.jaldanix.agent.net.WebFilterState
import app.jaldanix.agent.oem.OemCompat
import app.jaldanix.agent.sync.AgentService

/**
 * The child's setup / status screen. Shows paused and usable apps, device-owner state, and
 * an enrollment box (server address + enrollment code) until the device is enrolled.
 */
class SetupActivity : Activity() {
    /**
     * Lazy, so the Store is created only on first use in render, after the Activity has a context.
     */
    private val store by lazy { Store(this) }
    /**
     * Holds the scrollable column that render clears and refills; delayed re-renders are also
     * posted through this view.
     */
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = 0xFF15123F.toInt()
        // The 16dp side padding here is cancelled by the header's negative margins, so the header
        // reaches the screen edges.
        val root = Ui.column(this, 16, 0).apply {
            setPadding(Ui.dp(context, 16), 0, Ui.dp(context, 16), Ui.dp(context, 32))
        }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(0xFFF5F4FA.toInt())
            addView(root, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        content = root
        setContentView(scroll)
        // Started on every creation, whether or not the device is enrolled.
        AgentService.start(this)
    }

    /**
     * Rendering on resume means returning from the usage, battery or autostart settings screens
     * refreshes the checklist state.
     */
    override fun onResume() { super.onResume(); render() }

    private fun render() {
        // Clearing first means repeated calls from onResume and the delayed callbacks never
        // duplicate cards.
        content.removeAllViews()
        val dpm = getSystemService(DevicePolicyManager::class.java)
        val isOwner = dpm.isDeviceOwnerApp(packageName)
        // May be null before the service has produced an outcome; the code below treats null as
        // nothing blocked.
        val outcome = AgentService.lastOutcome
        val childName = store.childName

        content.addView(hero(outcome, childName, store.enrolled, store.overrideActive))

        // Unenrolled devices see no app lists, and the checklist is forced open.
        if (!store.enrolled) {
            content.addView(enrollCard())
            content.addView(setupCard(isOwner, expanded = true))
            return
        }

        // --- What's happening — the blocked apps ---------------------------------------
        val blocked = outcome?.blocked.orEmpty() // pkg -> reason
        // The badge shows the paused count, and the section starts expanded only when something is
        // paused.
        val (pausedCard, pausedBody) = Ui.section(
            this, R.drawable.ic_pause, "Paused apps",
            badge = blocked.size, expanded = blocked.isNotEmpty(), badgeTint = 0xFFB86E00.toInt(),
        )
        if (blocked.isEmpty()) {
            pausedBody.addView(Ui.text(this, "Nothing is paused.", 14f, 0xFF6B6880.toInt()).apply {
                setPadding(0, Ui.dp(this@SetupActivity, 6), 0, 0)
            })
        } else {
            // Each row is paired with its lowercased label, so the search filter can match without
            // looking labels up again.
            val rows = mutableListOf<Pair<String, View>>() // (label, row) for the search
            // Grouping by reason and sorting the keys gives one header per reason, in sorted
            // order; for example, three packages under two reasons give two headers and three
            // rows.
            blocked.entries.groupBy { it.value }.toSortedMap().forEach { (kind, entries) ->
                pausedBody.addView(Ui.row(this).apply {
                    setPadding(0, Ui.dp(this@SetupActivity, 10), 0, Ui.dp(this@SetupActivity, 2))
                    addView(Ui.icon(this@SetupActivity, Reasons.icon(kind), 0xFF6B6880.toInt(), 16)
                        .apply { (layoutParams as LinearLayout.LayoutParams).marginEnd = Ui.dp(this@SetupActivity, 8) })
                    addView(Ui.text(this@SetupActivity, Reasons.short(kind).uppercase(), 12f,
                        0xFF6B6880.toInt(), bold = true).apply { letterSpacing = 0.06f })
                })
                // Within a reason group, rows are sorted case-insensitively by display label, not
                // by package name.
                entries.map { it.key to AppInfo.label(this@SetupActivity, it.key) }
                    .sortedBy { it.second.lowercase() }
                    .forEach { (pkg, label) ->
                        val row = appRow(pkg, label, badge = Reasons.short(kind), badgeTint = 0xFFB86E00.toInt())
                        pausedBody.addView(row)
                        rows += label.lowercase() to row
                    }
            }
            // The search box appears only when more than 8 paused apps exist across all groups,
            // and index 0 puts it above the headers. It hides app rows only; headers stay visible.
            // Matching is by substring, and an empty query shows every row.
            if (rows.size > 8) pausedBody.addView(Ui.search(this, "Search paused apps") { q ->
                val needle = q.lowercase()
                rows.forEach { (label, row) ->
                    row.visibility = if (needle.isEmpty() || needle in label) View.VISIBLE else View.GONE
                }
            }, 0)
        }
        content.addView(pausedCard)

        // --- Apps that can be used -----------------------------------------------------
        val launchable = try {
            packageManager.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0,
            ).map { it.activityInfo.packageName }.toSet()
        } catch (e: Throwable) { emptySet() }
        // Set difference drops paused packages and this app itself; launchers {a, b, c, self} with
        // b paused leave {a, c}.
        val openApps = (launchable - blocked.keys - packageName)
            .map { it to AppInfo.label(this, it) }
            .sortedBy { it.second.lowercase() }

        val (openCard, openBody) = Ui.section(
            this, R.drawable.ic_check, "Apps you can use",
            badge = openApps.size, expanded = false, badgeTint = 0xFF1E8E5A.toInt(),
        )
        // Rows are built up front so the search closure can toggle their visibility.
        val openRows = openApps.map { (pkg, label) ->
            label.lowercase() to appRow(pkg, label, badge = null, badgeTint = 0xFF1E8E5A.toInt())
        }
        // Added before the rows are appended, so without an index it still ends up first in the
        // body.
        if (openRows.size > 8) openBody.addView(Ui.search(this, "Search apps") { q ->
            val needle = q.lowercase()
            openRows.forEach { (label, row) ->
                row.visibility = if (needle.isEmpty() || needle in label) View.VISIBLE else View.GONE
            }
        })
        openRows.forEach { openBody.addView(it.second) }
        content.addView(openCard)

        content.addView(Ui.card(this).apply {
            // Read once per render; the card does not change if the filter state changes while the
            // screen stays open.
            val running = WebFilterState.running
            addView(Ui.iconRow(this@SetupActivity, R.drawable.ic_globe, "Safe browsing",
                if (running) "Websites are filtered on this phone."
                else "Filtered by the family DNS service.",
                tint = 0xFF6D4AE0.toInt(),
                trailing = Ui.pill(this@SetupActivity,
                    if (running) "On" else "Basic",
                    if (running) 0xFF1E8E5A.toInt() else 0xFFB86E00.toInt())))
        })

        // The button appears only when that package is installed and exposes a launch intent.
        val launch = packageManager.getLaunchIntentForPackage("app.jaldanix.study")
        if (launch != null)
            content.addView(Ui.button(this, "Open Jaldanix Study", R.drawable.ic_graduation_cap) {
                startActivity(launch) })

        content.addView(setupCard(isOwner, expanded = false)) // checklist (auto-expanded only if something's wrong)
        content.addView(about(isOwner))
    }

    /** One searchable row: [icon] label … [badge]. */
    private fun appRow(pkg: String, label: String, badge: String?, badgeTint: Int): View =
        Ui.row(this).apply {
            setPadding(0, Ui.dp(context, 8), 0, Ui.dp(context, 8))
            addView(ImageView(context).apply {
                // When no icon is found, the view stays empty but keeps its 36dp size, so labels
                // still line up.
                AppInfo.icon(context, pkg)?.let { setImageDrawable(it) }
                layoutParams = LinearLayout.LayoutParams(Ui.dp(context, 36), Ui.dp(context, 36))
                    .apply { marginEnd = Ui.dp(context, 12) }
            })
            addView(Ui.text(context, label, 15f).apply {
                // Zero width with weight 1 gives the label all the leftover space, keeping the
                // badge at the row end and ellipsizing long labels.
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f); maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            })
            if (badge != null) addView(Ui.pill(context, badge, badgeTint))
        }

    private fun hero(outcome: Enforcer.Outcome?, childName: String?, enrolled: Boolean,
                     overrideActive: Boolean): View {
        val paused = outcome?.blocked.orEmpty().size
        val title = if (childName != null) "Hi, $childName" else "Hi there"
        // Order decides the message: unenrolled beats lock screen, lock beats override, override
        // beats the paused count. For example, an active override with 3 paused apps still shows
        // the unlock text.
        val sub = when {
            !enrolled -> "Let's connect this phone to your family."
            outcome?.lockScreen != null -> "The phone is locked right now."
            overrideActive -> "Your parent unlocked the phone for a while."
            paused == 0 -> "Everything is available right now."
            else -> "Some apps are paused. Here's why."
        }
        return Ui.column(this, 20, 22).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF15123F.toInt(), 0xFF211C66.toInt(), 0xFF3A2A8F.toInt()))
                .apply { cornerRadii = floatArrayOf(0f,0f, 0f,0f, 48f,48f, 48f,48f) }
            // Negative margins equal to the root's horizontal padding let the header bleed to both
            // edges.
            val bleed = -Ui.dp(this@SetupActivity, 16)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { marginStart = bleed; marginEnd = bleed }
            addView(Ui.row(this@SetupActivity).apply {
                addView(ImageView(context).apply {
                    setImageResource(R.mipmap.ic_launcher)
                    layoutParams = LinearLayout.LayoutParams(Ui.dp(context, 36), Ui.dp(context, 36))
                        .apply { marginEnd = Ui.dp(context, 10) }
                })
                addView(Ui.text(context, "Jaldanix Guard", 18f, 0xFFFFFFFF.toInt(), bold = true))
            })
            addView(Ui.row(this@SetupActivity).apply {
                setPadding(0, Ui.dp(context, 20), 0, 0)
                // A fixed letter is used for the avatar when no child name is stored.
                addView(Ui.avatar(context, childName ?: "V").apply {
                    (layoutParams as LinearLayout.LayoutParams).marginEnd = Ui.dp(context, 14)
                })
                addView(Ui.column(context).apply {
                    addView(Ui.text(context, title, 22f, 0xFFFFFFFF.toInt(), bold = true))
                    addView(Ui.text(context, sub, 14.5f, 0xCCFFFFFF.toInt()))
                })
            })
        }
    }

    private fun enrollCard(): View = Ui.card(this).apply {
        addView(Ui.iconRow(this@SetupActivity, R.drawable.ic_smartphone,
            "Connect this phone",
            "Enter the server address and the code from the parent dashboard (Devices → Add device)."))
        val baseInput = EditText(context).apply {
            hint = "Server address, e.g. https://jaldanix.example.com"
            // Prefills the saved server address, so a failed attempt can be retried without
            // retyping it.
            setText(store.apiBase ?: ""); textSize = 15f; setSingleLine()
        }
        val tokenInput = EditText(context).apply {
            hint = "Enrollment code"; textSize = 15f; setSingleLine()
        }
        addView(baseInput); addView(tokenInput)
        // An error stored under this key stays visible until the next Connect clears it.
        store.getStr("enrollError")?.let {
            addView(Ui.text(context, it, 13.5f, 0xFFC62828.toInt()).apply {
                setPadding(0, Ui.dp(context, 6), 0, 0)
            })
        }
        addView(Ui.button(this@SetupActivity, "Connect", R.drawable.ic_zap) {
            store.apiBase = baseInput.text.toString().trim().trimEnd('/')
            // The code is written before the service is started below, so the service can find it
            // when it runs.
            store.putStr("pendingToken", tokenInput.text.toString().trim())
            store.putStr("enrollError", null)
            AgentService.start(this@SetupActivity)
            // Re-renders after 3 seconds to show enrollment or a new error; nothing checks whether
            // the service has finished by then.
            content.postDelayed({ render() }, 3000)
        })
    }

    private fun setupCard(isOwner: Boolean, expanded: Boolean): View {
        val hasUsage = Usage(this).hasAccess()
        val oemNeeded = OemCompat.isChineseOem() && !OemCompat.autostartAcknowledged(store)
        // Counts unmet items. For example, not owner, no usage access and OEM step done gives 2.
        // The battery step is not counted.
        val todo = listOf(!isOwner, !hasUsage, oemNeeded).count { it }
        val (card, body) = Ui.section(
            this, R.drawable.ic_shield_check, "Setup checklist",
            badge = todo.takeIf { it > 0 },
            expanded = expanded || todo > 0,
            badgeTint = if (todo > 0) 0xFFB86E00.toInt() else 0xFF1E8E5A.toInt(),
        )
        // Adds a status row, plus an action button only when the step is unmet and both an action
        // and a label are given.
        fun step(ok: Boolean, title: String, detail: String, action: (() -> Unit)? = null,
                 label: String? = null) {
            body.addView(Ui.iconRow(this, if (ok) R.drawable.ic_check else R.drawable.ic_alert_triangle,
                title, detail, tint = if (ok) 0xFF1E8E5A.toInt() else 0xFFB86E00.toInt())
                .apply { setPadding(0, Ui.dp(this@SetupActivity, 10), 0, 0) })
            if (!ok && action != null && label != null)
                body.addView(Ui.button(this@SetupActivity, label, null, false, action))
        }
        // No action is passed here, so no button appears even when the app is not device owner.
        step(isOwner, "Full protection", if (isOwner)
            "Jaldanix manages this phone as its device owner."
        else "Limited: set up the phone with the QR code after a factory reset for full protection.")
        step(hasUsage, "Screen-time tracking",
            if (hasUsage) "Allowed." else "Needed for daily limits.",
            { startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) }, "Allow usage access")
        // The battery step is shown only when OemCompat returns an intent.
        OemCompat.batterySettingsIntent(this)?.let { intent ->
            val exempt = getSystemService(PowerManager::class.java)
                .isIgnoringBatteryOptimizations(packageName)
            step(exempt, "Battery",
                if (exempt) "Jaldanix can run in the background." else "Allow Jaldanix to run in the background.",
                { runCatching { startActivity(intent) } }, "Open battery settings")
        }
        if (OemCompat.isChineseOem()) step(!oemNeeded, "${Build.MANUFACTURER} autostart",
            if (oemNeeded)
                "Turn on Autostart for Jaldanix Guard so the phone's power manager doesn't stop it."
            else "Done.",
            { OemCompat.autostartIntents().any { runCatching { startActivity(it); true }.getOrDefault(false) }.let {
                if (!it) runCatching { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:$packageName"))) }
                OemCompat.markAutostartDone(store)
            } }, "Open autostart settings")
        return card
    }

    private fun about(isOwner: Boolean): View {
        val (card, body) = Ui.section(this, R.drawable.ic_info, "About this phone",
            badge = null, expanded = false, badgeTint = 0xFF6B6880.toInt())
        fun line(k: String, v: String) {
            body.addView(Ui.row(this).apply {
                setPadding(0, Ui.dp(this@SetupActivity, 6), 0, 0)
                addView(Ui.text(context, k, 14f, 0xFF6B6880.toInt()).apply {
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                })
                addView(Ui.text(context, v, 14f).apply { gravity = Gravity.END })
            })
        }
        line("Server", store.apiBase ?: "Not set")
        // Only the first 8 characters of the device id are shown.
        line("Device", store.deviceId?.take(8) ?: "Not connected")
        line("Policy version", store.version.toString())
        line("Device owner", if (isOwner) "Yes" else "No")
        // Shows how many restrictions were applied, not which ones.
        line("Restrictions", store.restrictionsApplied.size.toString())
        line("Web filter", if (WebFilterState.running) "On-device"
            else WebFilterState.lastError?.let { "Family DNS ($it)" } ?: "Family DNS")
        body.addView(Ui.button(this, "Check for updates now", R.drawable.ic_refresh_cw, false) {
            // Re-renders after 1.5 seconds, half the delay used by Connect.
            AgentService.start(this); content.postDelayed({ render() }, 1500)
        })
        return card
    }

}
