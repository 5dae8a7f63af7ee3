/*
 * A full-width toggle row with a title and an animated check icon, which on long press slides a
 * description over the same space. bind() pushes state, text and palette colors in, while a tap
 * only reports the requested value, so the row changes look only after the caller binds again. The
 * content row and the description share the FrameLayout, and one ValueAnimator, tracked by the
 * revealed flag, swaps between them.
 */
package com.melnomex.androidgodsmenu.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melnomex.androidgodsmenu.util.ColorPalette
import kotlin.math.roundToInt

class InfoToggleRow(context: Context) : FrameLayout(context) {
    /**
     * Last state passed to bind(); the tap handler reports its inverse, and bind() compares
     * against it to decide whether to animate the icon.
     */
    private var toggled = false
    private var tint: Int = ColorPalette.getBaseColor()

    private val titleView: TextView
    private val iconView: ImageView
    private val contentContainer: LinearLayout
    private val descriptionView: TextView

    private var onToggleListener: ((Boolean) -> Unit)? = null
    /**
     * True once the description is fully shown; changed only in the end callbacks, which also run
     * when a slide is cancelled.
     */
    private var revealed = false
    private var animator: ValueAnimator? = null
    private var checkAnimator: CheckIconAnimator

    private fun dpToPx(dp: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).roundToInt()

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val p = dpToPx(15f)
        setPadding(p, dpToPx(12f), p, dpToPx(12f))

        // The row never flips toggled here; the listener gets !toggled, and the new state appears
        // only when the caller passes it to bind().
        setOnClickListener {
            val newValue = !toggled
            onToggleListener?.invoke(newValue)
        }

        setOnLongClickListener {
            toggleDescription()
            true
        }

        contentContainer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
        }

        titleView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        contentContainer.addView(titleView)

        val spacer = View(context).apply {
            layoutParams = LinearLayout.LayoutParams(dpToPx(10f), LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        contentContainer.addView(spacer)

        iconView = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        }
        checkAnimator = CheckIconAnimator(iconView)
        val iconWrapper = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(dpToPx(24f), dpToPx(24f))
            gravity = Gravity.CENTER
            addView(iconView)
        }
        contentContainer.addView(iconWrapper)
        addView(contentContainer)

        // Starts hidden, transparent and shifted a full screen width to the right; MATCH_PARENT
        // lets it cover the same area as the content row once toggleDescription() brings it in.
        descriptionView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            maxLines = 2
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            translationX = context.resources.displayMetrics.widthPixels.toFloat() // slide in from right
            alpha = 0f
            visibility = INVISIBLE
        }
        addView(descriptionView)
    }

    fun setOnToggleListener(listener: (Boolean) -> Unit) {
        onToggleListener = listener
    }

    /**
     * Sets title, description and background on every call, but animates the check only when
     * toggled differs from the previous bind, so rebinding the same state does not replay the
     * animation.
     */
    fun bind(title: String, toggled: Boolean, tint: Int, description: String = "") {
        val oldToggled = this.toggled
        this.toggled = toggled
        this.tint = tint
        titleView.text = title
        descriptionView.text = description

        val bg = if (toggled) ColorPalette.getHoverColor() else ColorPalette.getOutlineColor()
        // Keeps the palette color's RGB but forces alpha to 242 of 255, so the background is
        // slightly translucent whatever alpha the palette returns.
        setBackgroundColor(Color.argb(242, Color.red(bg), Color.green(bg), Color.blue(bg)))

        titleView.setTextColor(ColorPalette.getTintColor())
        descriptionView.setTextColor(ColorPalette.getTintColor())

        if (oldToggled != toggled) {
            // Queued on the icon view's message queue rather than run inline, so the check
            // animation starts after bind() returns.
            iconView.post {
                if (toggled) {
                    checkAnimator.showCheck(ColorPalette.getHoverColor())
                    iconView.setColorFilter(
                        ColorPalette.getAccentColor(),
                        PorterDuff.Mode.SRC_IN
                    )
                } else {
                    checkAnimator.hideCheck()
                    iconView.setColorFilter(
                        ColorPalette.getAccentColor(),
                        PorterDuff.Mode.SRC_IN
                    )
                }
            }
        }
    }

    /**
     * With no description text, a long press is still consumed but nothing moves.
     */
    private fun toggleDescription() {
        if (descriptionView.text.isNullOrEmpty()) return

        // cancel() also runs the previous slide's end callback, so revealed already holds that
        // slide's target state when it is read below.
        animator?.cancel()
        // Width is read once, so both views travel one row width; for a 400 px row at t = 0.5 the
        // content sits at -200 px with alpha 0.5 and the description at +200 px with alpha 0.5.
        val w = width.toFloat()
        if (!revealed) {
            descriptionView.visibility = VISIBLE
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 350
                // The overshoot lets t pass slightly beyond 1 before settling, so the views
                // briefly travel past their resting spots.
                interpolator = OvershootInterpolator(1.5f)
                addUpdateListener { anim ->
                    val t = anim.animatedValue as Float
                    contentContainer.translationX = -w * t
                    contentContainer.alpha = 1f - t
                    descriptionView.translationX = w * (1f - t)
                    descriptionView.alpha = t
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        revealed = true
                    }
                })
                start()
            }
        } else {
            // Hide direction: the description slides out to the right while the content returns
            // from the left, and it is made invisible only in the end callback.
            descriptionView.visibility = VISIBLE
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 350
                interpolator = OvershootInterpolator(1.5f)
                addUpdateListener { anim ->
                    val t = anim.animatedValue as Float
                    descriptionView.translationX = w * t
                    descriptionView.alpha = 1f - t
                    contentContainer.translationX = -w * (1f - t)
                    contentContainer.alpha = t
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        revealed = false
                        descriptionView.visibility = INVISIBLE
                    }
                })
                start()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.cancel()
    }
}
