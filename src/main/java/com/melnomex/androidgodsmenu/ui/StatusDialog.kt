/*
 * Builds and shows a modal card with a title, a height-capped scrolling message, stacked tappable
 * text buttons and a round icon badge that overlaps the card's top edge. Callers construct it,
 * register buttons through addButton, which feeds a shared container and list, and then call
 * show(), which assembles the view tree around that container. show() keeps its views in nullable
 * fields so that resizeViews can reapply the portrait or landscape sizes whenever the card's
 * laid-out size changes. Colors follow the configuration's night-mode flag, except the glyph
 * stroke, which comes from ColorPalette.getTintColor().
 */
package com.melnomex.androidgodsmenu.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.melnomex.androidgodsmenu.util.ColorPalette

class StatusDialog(
    private val context: Context,
    private val title: String,
    private val message: String,
    private val iconType: IconType = IconType.SUCCESS // Default icon type
) {

    /**
     * The one dialog that show() fills and displays and that every button click dismisses.
     */
    private val dialog: Dialog = Dialog(context)

    /**
     * Shared by addButton, which appends dividers and buttons, and show(), which places it at the
     * bottom of the card under a divider.
     */
    private val buttonContainer =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams =
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }

    /**
     * Kept in order of addition so resizeViews can restyle every button after a size change.
     */
    private val buttons = mutableListOf<TextView>()

    /**
     * Chooses both the glyph drawn by createIconBitmap and the fill of the badge circle from
     * getIconColor.
     */
    enum class IconType {
        SUCCESS,    // Green check mark
        ERROR,      // Red X
        INFO,       // Blue info icon
        WARNING     // Yellow exclamation mark
    }

    // ScrollView that limits its height to a share of the screen height
    class MaterialScrollView(context: Context) : ScrollView(context) {
        /**
         * The incoming height spec is replaced, not narrowed: the cap is a share of the display
         * height with AT_MOST, so short messages keep their natural height. For example, a 2340 px
         * tall portrait display caps it at 702 px.
         */
        public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val displayMetrics = context.resources.displayMetrics
            val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            
            // Smaller scroll view in landscape
            val heightRatio = if (isLandscape) 0.18f else 0.3f
            val maxHeight = (displayMetrics.heightPixels * heightRatio).toInt()
            
            val maxHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
            super.onMeasure(widthMeasureSpec, maxHeightSpec)
        }
    }

    /**
     * A divider goes before every button but the first, so three buttons give two dividers between
     * them. Sizes use the orientation at call time; resizeViews updates them later.
     */
    fun addButton(buttonText: String, onClick: (() -> Unit)?) {
        if (buttonContainer.childCount > 0) {
            buttonContainer.addView(createDivider())
        }
        val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val button =
            TextView(context).apply {
                text = buttonText
                textSize = if (isLandscape) 13f else 14f
                setTextColor(getButtonTextColor())
                gravity = Gravity.CENTER
                val paddingVertical = if (isLandscape) dp(12f) else dp(16f)
                setPadding(dp(16f), paddingVertical, dp(16f), paddingVertical)
                setTypeface(null, Typeface.BOLD)
                foreground = RippleDrawable(ColorStateList.valueOf(getRippleColor()), null, null)
                // A null onClick still dismisses; a non-null one runs before the dismiss.
                setOnClickListener {
                    onClick?.invoke()
                    dialog.dismiss()
                }
            }
        buttons.add(button)
        buttonContainer.addView(
            button,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
    }

    /**
     * The no-title feature must be requested before setContentView, which Android requires for
     * window features. With cancel disabled, back presses and outside taps do not close the
     * dialog, so within this class only a button click closes it.
     */
    fun show() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)

        val rootFrame = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
        }

        val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        
        val containerContent = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            clipChildren = false
            clipToPadding = false
            // This top padding equals the badge's negative top margin, so the badge's top lands at
            // the frame's top while the card begins halfway down it: 41 dp of the 82 dp badge in
            // portrait.
            val vPad = if (isLandscape) dp(30f) else dp(41f)
            setPadding(0, vPad, 0, 0)
        }
        contentFrame = containerContent

        val header =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                // The larger top padding pushes the title below the lower half of the badge that
                // hangs over the card.
                val vPadding = if (isLandscape) dp(35f) else dp(50f)
                val hPadding = if (isLandscape) dp(20f) else dp(24f)
                setPadding(hPadding, vPadding, hPadding, if (isLandscape) dp(12f) else dp(16f))
                background =
                    GradientDrawable().apply {
                        cornerRadius = dp(24f).toFloat()
                        setColor(getCardColor())
                    }
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
            }
        // Each view built here is also stored in a field so resizeViews can reach it later.
        this.header = header

        val titleView = TextView(context).apply {
            text = title
            textSize = if (isLandscape) 18f else 20f
            setTextColor(getTitleColor())
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, if (isLandscape) dp(8f) else dp(12f))
        }
        this.titleView = titleView

        // Message view
        val messageView = TextView(context).apply {
            text = message
            textSize = if (isLandscape) 11f else 12f
            setTextColor(getBodyTextColor())
            gravity = Gravity.CENTER
            // The first argument is extra spacing in pixels added to each line; the multiplier of
            // 1 keeps the font's own spacing.
            setLineSpacing(if (isLandscape) dp(2f).toFloat() else dp(4f).toFloat(), 1f)
            val hPad = if (isLandscape) dp(12f) else dp(16f)
            val bPad = if (isLandscape) dp(12f) else dp(16f)
            setPadding(hPad, 0, hPad, bPad)
        }
        this.messageView = messageView

        // Wrap message in the height-limited scroll view
        val scrollViewMaterial = MaterialScrollView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            isVerticalScrollBarEnabled = true
            scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
            addView(messageView)
            val bPad = if (isLandscape) dp(8f) else dp(16f)
            setPadding(0, 0, 0, bPad)
        }
        this.scrollView = scrollViewMaterial

        header.addView(titleView)
        // Only the message scrolls; the title and buttons stay in view however long the text is.
        header.addView(scrollViewMaterial) // << Scroll area here
        header.addView(createDivider())
        header.addView(buttonContainer)

        // The outer circle uses the card color, so it reads as a ring around the colored circle:
        // (82 − 70) / 2 = 6 dp on each side in portrait, 4 dp in landscape.
        val iconSize = dp(if (isLandscape) 60f else 82f)
        val iconContainer = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(iconSize, iconSize).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                // FrameLayout places this child at the parent's top padding plus this margin,
                // which is 0, the frame's top edge.
                topMargin = -(if (isLandscape) dp(30f) else dp(41f))
            }
            background =
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(getCardColor())
                }
        }
        iconFrame = iconContainer

        val circleSize = dp(if (isLandscape) 52f else 70f)
        val iconCircle = LinearLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(circleSize, circleSize).apply {
                gravity = Gravity.CENTER
            }
            background =
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(getIconColor(iconType))
                }
            // Elevation lifts the colored circle above the ring so it casts a shadow.
            elevation = dp(4f).toFloat()
            gravity = Gravity.CENTER
        }
        this.iconCircle = iconCircle

        val glyphSize = if (isLandscape) dp(20f) else dp(24f)
        val iconView =
            ImageView(context).apply {
                // The 128 px bitmap is scaled down into this 24 dp or 20 dp box by the ImageView's
                // default fit-center scaling.
                layoutParams = LinearLayout.LayoutParams(glyphSize, glyphSize)
                setImageBitmap(createIconBitmap(iconType))
            }
        iconViewRef = iconView
        iconCircle.addView(iconView)
        iconContainer.addView(iconCircle)

        containerContent.addView(header)
        // Added after the header, so FrameLayout draws the badge on top of the card's edge.
        containerContent.addView(iconContainer)
        rootFrame.addView(containerContent)

        dialog.setContentView(rootFrame)
        dialog.window?.apply {
            // The transparent background leaves only the rounded card and the badge visible
            // instead of the window's default background.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.CENTER)
            addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }

        // The card waits at the entrance animation's start, so it does not show before it.
        containerContent.apply { translationY = -800f; scaleX = 0.9f; scaleY = 0.9f }
        dialog.show()
        // Sets the width from the current orientation; the layout listener below calls it again on
        // each size change.
        setWindowWidth()

        // The layout listener is installed once the view is attached, and one listener is added on
        // each attach.
        containerContent.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Add a listener to handle configuration changes (orientation)
                val listener = object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View?, left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                    ) {
                        // Only width or height changes count, so moves that keep the size do not
                        // rerun setWindowWidth and resizeViews, which would request layout again.
                        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                            setWindowWidth()
                            resizeViews()
                        }
                    }
                }
                containerContent.addOnLayoutChangeListener(listener)
            }
            override fun onViewDetachedFromWindow(v: View) {}
        })

        // The card stays at its offset, shrunken start state for 300 ms after show, then animateIn
        // brings it into place.
        containerContent.postDelayed({ animateIn(containerContent) }, 300)
    }

    /**
     * All of these are null until show() runs, and resizeViews skips each null field through its
     * let-block.
     */
    private var titleView: TextView? = null
    private var messageView: TextView? = null
    private var iconViewRef: ImageView? = null
    private var scrollView: ScrollView? = null
    private var contentFrame: FrameLayout? = null
    private var header: LinearLayout? = null
    private var iconFrame: FrameLayout? = null
    private var iconCircle: LinearLayout? = null

    /**
     * applyDimension scales by the display density and toInt truncates; at density 2.75, dp(41f)
     * gives 112.75, which becomes 112.
     */
    private fun dp(value: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value,
            context.resources.displayMetrics
        ).toInt()
    }

    private fun getCardColor(): Int {
        // Like the other color helpers, this reads the configuration on each call, so a view gets
        // the theme in force when it is built; resizeViews changes sizes, not colors.
        return if (isDarkTheme()) Color.parseColor("#2B2930") else Color.parseColor("#ECE6F0")
    }

    private fun getButtonTextColor(): Int {
        // Button text and the ripple use the same pair of colors.
        return if (isDarkTheme()) Color.parseColor("#D0BCFF") else Color.parseColor("#6750A4")
    }

    private fun getDividerColor(): Int {
        return if (isDarkTheme()) Color.parseColor("#938F99") else Color.parseColor("#79747E")
    }

    /**
     * A full-width 1 dp line used between buttons and above the button container.
     */
    private fun createDivider(): View {
        return View(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(1f)
            )
            setBackgroundColor(getDividerColor())
        }
    }

    /**
     * Each call draws a new 128 × 128 bitmap; all coordinates below are in that pixel space, and
     * the 12 px round-capped stroke stays in proportion when it is scaled down.
     */
    private fun createIconBitmap(type: IconType): Bitmap {
        val size = 128
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ColorPalette.getTintColor()
            strokeWidth = 12f
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }

        when (type) {
            IconType.SUCCESS -> {
                // Check mark
                canvas.drawLine(32f, 64f, 56f, 88f, paint) // short stroke
                // Both strokes share the point (56, 88), so the round caps join them into one
                // check mark.
                canvas.drawLine(56f, 88f, 96f, 40f, paint) // long stroke
            }
            IconType.ERROR -> {
                // X mark
                canvas.drawLine(40f, 40f, 88f, 88f, paint) // top-left to bottom-right
                canvas.drawLine(88f, 40f, 40f, 88f, paint) // top-right to bottom-left
            }
            IconType.INFO -> {
                // "i" mark
                // dot
                paint.style = Paint.Style.FILL
                // The paint is shared, so the style switches to fill for the dot and back to
                // stroke before the stem.
                canvas.drawCircle(64f, 40f, 8f, paint)
                // stem
                paint.style = Paint.Style.STROKE
                canvas.drawLine(64f, 56f, 64f, 88f, paint)
            }
            IconType.WARNING -> {
                // !
                canvas.drawLine(64f, 32f, 64f, 80f, paint)
                paint.style = Paint.Style.FILL
                canvas.drawCircle(64f, 96f, 8f, paint)
            }
        }
        return bitmap
    }

    private fun getIconColor(type: IconType): Int {
        return when (type) {
            // Dark theme uses the lighter shade of each pair and light theme the stronger one; the
            // choice is made once, when show() sets the circle's fill.
            IconType.SUCCESS -> if (isDarkTheme()) Color.parseColor("#A7F3D0") else Color.parseColor("#4CAF50") // Green
            IconType.ERROR -> if (isDarkTheme()) Color.parseColor("#F2B8B5") else Color.parseColor("#D32F2F") // Red
            IconType.INFO -> if (isDarkTheme()) Color.parseColor("#B3E5FC") else Color.parseColor("#1976D2") // Blue
            IconType.WARNING -> if (isDarkTheme()) Color.parseColor("#FFE082") else Color.parseColor("#FBC02D") // Yellow/Amber
        }
    }

    private fun getBodyTextColor(): Int {
        return if (isDarkTheme()) Color.parseColor("#CAC4D0") else Color.parseColor("#49454F")
    }

    private fun getRippleColor(): Int {
        return if (isDarkTheme()) Color.parseColor("#D0BCFF") else Color.parseColor("#6750A4")
    }

    private fun getTitleColor(): Int {
        return if (isDarkTheme()) Color.parseColor("#E6E0E9") else Color.parseColor("#1D1B20")
    }

    /**
     * Masking uiMode keeps only the night bits, so other mode bits do not affect the result.
     */
    private fun isDarkTheme(): Boolean {
        val nightModeFlags =
            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * All three animators run 700 ms from the start state set in show(). The translation's
     * overshoot tension of 0.5 carries the card slightly past its resting place before it settles,
     * while the scale animators keep the default interpolator.
     */
    private fun animateIn(containerContent: FrameLayout) {
        val translateY =
            ObjectAnimator.ofFloat(containerContent, "translationY", -800f, 0f).apply {
                duration = 700
                interpolator = OvershootInterpolator(0.5f)
            }
        val scaleX =
            ObjectAnimator.ofFloat(containerContent, "scaleX", 0.9f, 1f).apply { duration = 700 }
        val scaleY =
            ObjectAnimator.ofFloat(containerContent, "scaleY", 0.9f, 1f).apply { duration = 700 }
        AnimatorSet().apply {
            playTogether(translateY, scaleX, scaleY)
            start()
        }
    }

    /**
     * Portrait takes 72% of the shorter display side and landscape half the width, both capped at
     * 312 dp. On a 1080 × 2340 portrait display at density 2.75, 1080 × 0.72 = 777 px, under the
     * 858 px cap; turned to 2340 px wide, 1170 px is capped to 858.
     */
    private fun setWindowWidth() {
        val metrics = context.resources.displayMetrics
        val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        
        // In landscape, use width as base but keep it reasonably small
        val baseWidth = if (isLandscape) metrics.widthPixels else minOf(metrics.widthPixels, metrics.heightPixels)
        val ratio = if (isLandscape) 0.5f else 0.72f
        val width = (baseWidth * ratio).toInt()
        dialog.window?.setLayout(minOf(width, dp(312f)), WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Repeats the orientation values that show() and addButton use, so a size changed in one place
     * must be changed in all three places.
     */
    private fun resizeViews() {
        val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        contentFrame?.let {
            val vPad = if (isLandscape) dp(30f) else dp(41f)
            it.setPadding(0, vPad, 0, 0)
        }
        header?.let {
            val vPad = if (isLandscape) dp(35f) else dp(50f)
            val hPad = if (isLandscape) dp(20f) else dp(24f)
            it.setPadding(hPad, vPad, hPad, if (isLandscape) dp(12f) else dp(16f))
        }
        titleView?.let {
            it.textSize = if (isLandscape) 18f else 20f
            it.setPadding(0, 0, 0, if (isLandscape) dp(8f) else dp(12f))
        }
        messageView?.let {
            it.textSize = if (isLandscape) 11f else 12f
            it.setLineSpacing(if (isLandscape) dp(2f).toFloat() else dp(4f).toFloat(), 1f)
            val hPad = if (isLandscape) dp(12f) else dp(16f)
            val bPad = if (isLandscape) dp(12f) else dp(16f)
            it.setPadding(hPad, 0, hPad, bPad)
        }
        scrollView?.let {
            it.setPadding(0, 0, 0, if (isLandscape) dp(8f) else dp(16f))
        }
        iconFrame?.let {
            val size = dp(if (isLandscape) 60f else 82f)
            // The layout params are changed in place and set again, which makes the view take the
            // new size on the next layout.
            val lp = it.layoutParams as FrameLayout.LayoutParams
            lp.width = size
            lp.height = size
            lp.topMargin = -(if (isLandscape) dp(30f) else dp(41f))
            it.layoutParams = lp
        }
        iconCircle?.let {
            val size = dp(if (isLandscape) 52f else 70f)
            val lp = it.layoutParams as FrameLayout.LayoutParams
            lp.width = size
            lp.height = size
            it.layoutParams = lp
        }
        iconViewRef?.let {
            val size = if (isLandscape) dp(20f) else dp(24f)
            // New LinearLayout params replace the old ones, since the glyph lives inside the
            // LinearLayout circle.
            it.layoutParams = LinearLayout.LayoutParams(size, size)
        }
        for (btn in buttons) {
            btn.textSize = if (isLandscape) 13f else 14f
            val paddingVertical = if (isLandscape) dp(12f) else dp(16f)
            btn.setPadding(dp(16f), paddingVertical, dp(16f), paddingVertical)
        }
        // One layout request on the frame at the end covers every padding and size change above.
        contentFrame?.requestLayout()
    }
}
