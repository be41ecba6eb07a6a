/*
 * Builds the parent-message screen in code from intent extras. "calm" chooses the palette, icon,
 * heading and whether back dismisses the screen, "body" supplies the text, and "id" ties the
 * screen to a server message and its notification. The OK button sends a read receipt on a
 * background thread, cancels that notification and finishes. Only the urgent variant adds a Call
 * button, shows over the lock screen and ignores back.
 */
package app.jaldanix.agent.ui

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import app.jaldanix.agent.R
import app.jaldanix.agent.core.Api
import app.jaldanix.agent.core.Store
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * An on-device message from the parent. With the "calm" extra it uses a soft palette and
 * can be dismissed with back. Otherwise it is the urgent full-screen message: red gradient,
 * shown over the lock screen, and it must be acknowledged.
 */
class MessageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val calm = intent.getBooleanExtra("calm", false)

        // Only the urgent message is allowed to pop over the lock screen + wake the display.
        if (!calm && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // These Activity methods exist from API 27 on, so older versions skip them entirely.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        // This flag is set for both variants, so the display stays on for as long as either screen
        // is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // These are ARGB gradient colors. The top color is reused for the status bar so that it
        // blends into the background.
        val bgTop = if (calm) 0xFF211C66.toInt() else 0xFFB71C1C.toInt()
        val bgBot = if (calm) 0xFF3A2A8F.toInt() else 0xFF7F1010.toInt()
        window.statusBarColor = bgTop
        // The id is read once here and captured by the OK handler. When it is null, no read
        // receipt is sent and no notification is cancelled.
        val id = intent.getStringExtra("id")

        val root = Ui.column(this, padDp = 28, topDp = 48).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(bgTop, bgBot)
            )
        }
        // Big glossy icon chip.
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0x26FFFFFF)
            }
            layoutParams = LinearLayout.LayoutParams(Ui.dp(this@MessageActivity, 84), Ui.dp(this@MessageActivity, 84))
            addView(Ui.icon(this@MessageActivity, if (calm) R.drawable.ic_message_square else R.drawable.ic_bell, 0xFFFFFFFF.toInt(), 38))
        })
        root.addView(Ui.text(
            this, if (calm) "Message from your parent" else "Urgent message from your parent",
            size = 16f, color = 0xDDFFFFFF.toInt(), bold = true
        ).apply { gravity = Gravity.CENTER; setPadding(0, Ui.dp(this@MessageActivity, 20), 0, 0) })
        // If the "body" extra is missing, the message area is left empty instead of failing.
        root.addView(Ui.text(this, intent.getStringExtra("body") ?: "", size = 28f, color = 0xFFFFFFFF.toInt(), bold = true)
            .apply { gravity = Gravity.CENTER; setPadding(0, Ui.dp(this@MessageActivity, 18), 0, Ui.dp(this@MessageActivity, 36)) })

        root.addView(Ui.button(
            this, "OK, I've read it", R.drawable.ic_check,
            onClick = {
                val store = Store(this)
                if (id != null) {
                    // Acknowledge on the server in the background; failures are ignored.
                    thread {
                        runCatching {
                            Api(store).call("POST", "/messages/$id/read", JSONObject())
                        }
                    }
                    // The notification ID is id.hashCode(), so this only removes a notification
                    // that was posted under that same number.
                    getSystemService(NotificationManager::class.java).cancel(id.hashCode())
                }
                finish()
            }
        ))

        if (!calm) {
            // ACTION_DIAL is sent with no data, so the dialer opens without a number filled in.
            root.addView(Ui.button(this, "Call", R.drawable.ic_phone, secondary = false, onClick = {
                startActivity(Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }))
        }
        setContentView(root)
    }

    @Deprecated("Urgent messages must be acknowledged")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // super is not called. For an urgent message, back therefore does nothing, and only the OK
        // button closes the screen.
        if (intent.getBooleanExtra("calm", false)) finish()
    }
}
