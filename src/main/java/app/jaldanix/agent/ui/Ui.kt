package app.jaldanix.agent.ui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** View builders shared by the screens: cards, rows, pills, buttons and collapsible sections. */
object Ui {
    private const val INK = 0xFF1F1B3A.toInt()
    private const val MUTED = 0xFF6B6880.toInt()
    private const val ACCENT = 0xFF3A2A8F.toInt()

    fun dp(ctx: Context, dp: Int): Int = (dp * ctx.resources.displayMetrics.density + 0.5f).toInt()

    private fun rounded(color: Int, radiusDp: Int, ctx: Context) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(ctx, radiusDp).toFloat()
    }

    fun column(ctx: Context, padDp: Int = 0, topDp: Int = 0): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(ctx, padDp), dp(ctx, topDp), dp(ctx, padDp), dp(ctx, padDp))
    }

    fun row(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun card(ctx: Context): LinearLayout = column(ctx, 16, 16).apply {
        background = rounded(0xFFFFFFFF.toInt(), 16, ctx)
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 12) }
    }

    fun text(ctx: Context, s: String, size: Float, color: Int = INK, bold: Boolean = false): TextView =
        TextView(ctx).apply {
            text = s; textSize = size; setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    fun icon(ctx: Context, res: Int, tint: Int, sizeDp: Int): ImageView = ImageView(ctx).apply {
        setImageResource(res)
        setColorFilter(tint, PorterDuff.Mode.SRC_IN)
        layoutParams = LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp))
    }

    /** An icon followed by [gapDp] of space, at the start of a row. */
    private fun leadingIcon(ctx: Context, res: Int, tint: Int, sizeDp: Int, gapDp: Int) =
        icon(ctx, res, tint, sizeDp).apply { (layoutParams as LinearLayout.LayoutParams).marginEnd = dp(ctx, gapDp) }

    fun button(ctx: Context, label: String, icon: Int?, secondary: Boolean = false, onClick: () -> Unit): View {
        val fg = if (secondary) ACCENT else 0xFFFFFFFF.toInt()
        return row(ctx).apply {
            gravity = Gravity.CENTER
            setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 12))
            background = rounded(if (secondary) 0xFFE8E4FA.toInt() else ACCENT, 12, ctx)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 12) }
            if (icon != null) addView(leadingIcon(ctx, icon, fg, 18, 8))
            addView(text(ctx, label, 15f, fg, bold = true))
            isClickable = true
            setOnClickListener { onClick() }
        }
    }

    fun pill(ctx: Context, text: String, color: Int): TextView = text(ctx, text, 12f, color, bold = true).apply {
        setPadding(dp(ctx, 10), dp(ctx, 3), dp(ctx, 10), dp(ctx, 3))
        // The tint at about 15% opacity behind text in the full tint.
        background = rounded((color and 0x00FFFFFF) or 0x26000000, 12, ctx)
    }

    fun avatar(ctx: Context, name: String): TextView =
        text(ctx, name.take(1).uppercase(), 20f, 0xFFFFFFFF.toInt(), bold = true).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFF6D4AE0.toInt()) }
            layoutParams = LinearLayout.LayoutParams(dp(ctx, 48), dp(ctx, 48))
        }

    fun iconRow(ctx: Context, icon: Int, title: String, detail: String, tint: Int = ACCENT,
                trailing: View? = null): LinearLayout = row(ctx).apply {
        addView(leadingIcon(ctx, icon, tint, 22, 12))
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            addView(text(ctx, title, 15f, bold = true))
            addView(text(ctx, detail, 13.5f, MUTED))
        })
        if (trailing != null) addView(trailing)
    }

    /** A card whose header shows or hides its body when tapped; returns (card, body). */
    fun section(ctx: Context, icon: Int, title: String, badge: Int?, expanded: Boolean,
                badgeTint: Int): Pair<LinearLayout, LinearLayout> {
        val body = column(ctx).apply { visibility = if (expanded) View.VISIBLE else View.GONE }
        val header = row(ctx).apply {
            addView(leadingIcon(ctx, icon, ACCENT, 22, 12))
            addView(text(ctx, title, 16f, bold = true).apply {
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            })
            if (badge != null) addView(pill(ctx, badge.toString(), badgeTint))
            isClickable = true
            setOnClickListener {
                body.visibility = if (body.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }
        val card = card(ctx).apply { addView(header); addView(body) }
        return card to body
    }

    fun search(ctx: Context, hint: String, onQuery: (String) -> Unit): EditText = EditText(ctx).apply {
        this.hint = hint; textSize = 15f; setSingleLine()
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { onQuery(s?.toString().orEmpty()) }
        })
    }
}
