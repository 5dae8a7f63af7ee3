package com.melnomex.androidgodsmenu.ui

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melnomex.androidgodsmenu.util.ColorPalette
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Panel header. It reports drags as raw-screen pixel deltas and holds a title and a share icon.
 */
class HeaderView(context: Context) : FrameLayout(context) {

    private val accentView: View
    private val titleView: TextView
    private val iconView: ImageView
    private var onDragListener: ((dx: Int, dy: Int) -> Unit)? = null
    private var lastX = 0
    private var lastY = 0
    private var dragging = false
    private val touchSlop = dpToPx(4f)
    private var shareUrl = "https://share.example"

    init {
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(42f))

        accentView = View(context).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        addView(accentView)
        // Every child forwards its touches here, so a press anywhere on the header can start a
        // drag.
        attachTouchForwarding(accentView)

        titleView = TextView(context).apply {
            text = "mods.example"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        addView(titleView)
        attachTouchForwarding(titleView)

        val buttonsLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END).apply {
                marginEnd = dpToPx(15f)
            }
        }
        addView(buttonsLayout)

        iconView = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(dpToPx(22f), dpToPx(22f)).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            setImageDrawable(
                PathDrawable(
                    IconPaths.sharePath(),
                    ColorPalette.tintColor,
                    Paint.Style.STROKE
                )
            )
            setOnClickListener { onShareClick(context, it) }
        }
        buttonsLayout.addView(iconView)
        attachTouchForwarding(iconView)
    }

    private fun onShareClick(context: Context, view: View) {
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareUrl)
        }
        val chooser = Intent.createChooser(intent, "Share via").apply {
            // startActivity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(chooser)
    }

    private fun dpToPx(value: Float): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value,
            context.resources.displayMetrics
        ).roundToInt()

    // Lets children take part in header dragging while still receiving taps
    private fun attachTouchForwarding(child: View) {
        // Feeds each child touch through the header's onTouchEvent. The child's own click listener
        // runs only through performClick on a lift that was not a drag.
        child.setOnTouchListener { view, event ->
            val consumed = onTouchEvent(event)
            if (event.action == MotionEvent.ACTION_UP && !dragging) {
                view.performClick()
            }
            consumed
        }
    }

    /**
     * Always reports the click as handled.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.rawX.roundToInt()
        val y = event.rawY.roundToInt()
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = x
                lastY = y
                dragging = false
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // Here the last point advances only once dragging, so small moves add up from the
                // press point. For example, at density 2 the slop is 8 px; three 3 px moves reach
                // 9 px and start a drag whose first delta is 9.
                val deltaX = x - lastX
                val deltaY = y - lastY
                if (!dragging && (abs(deltaX) > touchSlop || abs(deltaY) > touchSlop)) {
                    dragging = true
                }
                if (dragging) {
                    onDragListener?.invoke(deltaX, deltaY)
                    lastX = x
                    lastY = y
                }
                return true
            }

            // dragging is left as it is; the next ACTION_DOWN resets it.
            MotionEvent.ACTION_CANCEL -> return true

            MotionEvent.ACTION_UP -> {
                if (!dragging) {
                    performClick()
                }
                return true
            }

            else -> return super.onTouchEvent(event)
        }
    }

    fun setOnDragListener(listener: (Int, Int) -> Unit) {
        onDragListener = listener
    }

    fun setOnTitleClickListener(listener: () -> Unit) {
        titleView.setOnClickListener { it.invokeListener(listener) }
    }

    fun setPrimaryColor(color: Int) {
        val radius = dpToPx(10f)
        accentView.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            // The array holds x/y radius pairs for top-left, top-right, bottom-right and
            // bottom-left. Only the top two corners are rounded.
            cornerRadii = floatArrayOf(
                radius.toFloat(),
                radius.toFloat(),
                radius.toFloat(),
                radius.toFloat(),
                0f,
                0f,
                0f,
                0f
            )
        }
        titleView.setTextColor(ColorPalette.tintColor)
        // SRC_IN recolours only the icon's opaque pixels with the tint.
        iconView.setColorFilter(ColorPalette.tintColor, PorterDuff.Mode.SRC_IN)
    }

    private fun View.invokeListener(listener: () -> Unit) {
        listener()
    }
}
