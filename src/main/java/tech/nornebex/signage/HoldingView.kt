/*
 * Builds a full-screen holding screen in code: a dark frame with a radial glow behind a centered
 * column of logo, status message and hint. The init block builds every view and then calls
 * showStarting, so a new instance is already visible and pulsing. Each show variant sets the
 * message, makes the view visible, raises it above its siblings and starts the pulse. hide cancels
 * the animators and sets the view to GONE. The animators list is the shared state: non-empty means
 * a pulse is running.
 */
package tech.nornebex.signage

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils

/**
 * Full-screen holding screen: a dark frame with the brand logo, a status line and a hint, gently
 * pulsing while it is shown.
 *
 * Built in code without an XML layout.
 */
class HoldingView(context: Context) : FrameLayout(context) {

    private val logo: ImageView
    private val glow: View
    private val message: TextView
    private val hint: TextView
    /**
     * Empty exactly when no pulse runs, since startPulse fills it only when empty and stopPulse
     * cancels and clears it.
     */
    private val animators = mutableListOf<ValueAnimator>()

    init {
        setBackgroundColor(BACKGROUND)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // Soft brand-colored radial glow behind the logo, shaped as a circle.
        glow = View(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                gradientType = GradientDrawable.RADIAL_GRADIENT
                // The radius is half of the 520 dp view size, so the gradient goes from alpha 0x5A
                // at the center through 0x1A and reaches fully transparent at the oval's edge.
                gradientRadius = dp(260).toFloat()
                colors = intArrayOf(
                    ColorUtils.setAlphaComponent(BRAND, 0x5A),
                    ColorUtils.setAlphaComponent(BRAND, 0x1A),
                    ColorUtils.setAlphaComponent(BRAND, 0x00)
                )
            }
            alpha = 0.9f
            layoutParams = LayoutParams(dp(520), dp(520), Gravity.CENTER)
        }
        addView(glow)

        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Fills the frame so that gravity CENTER places the three children in the middle of
            // the screen, both vertically and horizontally.
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }

        logo = ImageView(context).apply {
            setImageResource(R.drawable.brand_logo)
            adjustViewBounds = true
            layoutParams = LinearLayout.LayoutParams(dp(260), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(34)
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }

        message = TextView(context).apply {
            setTextColor(TEXT)
            textSize = 21f
            gravity = Gravity.CENTER
        }

        hint = TextView(context).apply {
            setTextColor(MUTED)
            textSize = 14f
            gravity = Gravity.CENTER
            text = context.getString(R.string.holding_hint)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(12) }
        }

        column.addView(logo)
        column.addView(message)
        column.addView(hint)
        addView(column)

        // Runs last because show writes to message and startPulse animates logo and glow, and all
        // of them must already exist.
        showStarting()
    }

    fun showStarting() = show(context.getString(R.string.holding_starting))

    fun showConnecting() = show(context.getString(R.string.holding_connecting))

    fun showRecovering() = show(context.getString(R.string.holding_recovering))

    fun hide() {
        // Returning early when already hidden skips a redundant cancel and a redundant visibility
        // change.
        if (visibility == GONE) return

        stopPulse()
        visibility = GONE
    }

    private fun show(text: String) {
        message.text = text
        if (visibility != VISIBLE) visibility = VISIBLE

        // Raised above its sibling views and kept pulsing while shown.
        bringToFront()
        startPulse()
    }

    private fun startPulse() {
        // Repeated show calls, such as showConnecting followed by showRecovering, keep the running
        // pulse instead of starting a second set of six animators on the same properties.
        if (animators.isNotEmpty()) return

        animators += listOf(
            ObjectAnimator.ofFloat(logo, "alpha", 0.55f, 1f),
            ObjectAnimator.ofFloat(logo, "scaleX", 0.985f, 1.015f),
            ObjectAnimator.ofFloat(logo, "scaleY", 0.985f, 1.015f),
            ObjectAnimator.ofFloat(glow, "alpha", 0.55f, 1f),
            ObjectAnimator.ofFloat(glow, "scaleX", 0.94f, 1.06f),
            ObjectAnimator.ofFloat(glow, "scaleY", 0.94f, 1.06f)
        ).onEach { animator ->
            animator.duration = PULSE_MS
            // Each animator plays forward for 2300 ms and then back for 2300 ms, so one full pulse
            // takes 4.6 s and repeats until it is cancelled.
            animator.repeatMode = ValueAnimator.REVERSE
            animator.repeatCount = ValueAnimator.INFINITE
            animator.start()
        }
    }

    private fun stopPulse() {
        animators.forEach { it.cancel() }
        // Clearing the list lets the next show call build a fresh set of animators.
        animators.clear()
    }

    /**
     * Truncates to whole pixels: at a density of 2.75, dp(34) gives 93.5, which becomes 93.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val PULSE_MS = 2300L

        private val BACKGROUND = Color.parseColor("#05070A")
        private val BRAND = Color.parseColor("#1C9A71")
        private val TEXT = Color.parseColor("#CBD5E1")
        private val MUTED = Color.parseColor("#64748B")
    }
}
