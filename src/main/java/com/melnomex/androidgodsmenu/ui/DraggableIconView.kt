package com.melnomex.androidgodsmenu.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.melnomex.androidgodsmenu.NativeBridge
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Floating icon that tells a tap, a drag and a long press apart and reports each through its
 * callbacks. It never moves itself; the owner applies the drag deltas.
 */
class DraggableIconView(context: Context) : ImageView(context) {

    var onDrag: ((dx: Int, dy: Int) -> Unit)? = null
    var onDragStart: (() -> Unit)? = null
    var onDragEnd: (() -> Unit)? = null
    var onClick: (() -> Unit)? = null
    var onLongPress: (() -> Unit)? = null

    private var downX = 0f
    private var downY = 0f
    private var lastRawX = 0f
    private var lastRawY = 0f
    private var dragging = false
    private var longPressFired = false
    private val handler = Handler(Looper.getMainLooper())
    private val longPressRunnable = Runnable { onLongPressTimeout() }
    private val dragThreshold = 10
    private val longPressDelayMillis = 1500L

    init {
        val size = context.dpToPx(40f)
        layoutParams = ViewGroup.LayoutParams(size, size)
        scaleType = ScaleType.FIT_CENTER
        // The image comes from NativeBridge as Base64 text and is decoded into a bitmap once, at
        // construction.
        val imageBytes = Base64.decode(NativeBridge.getIconBase64(), Base64.DEFAULT)
        setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size))
        setOnTouchListener { view, event -> onTouch(view, event) }
    }

    private fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = view.x
                downY = view.y
                lastRawX = event.rawX
                lastRawY = event.rawY
                dragging = false
                longPressFired = false
                // The long press fires 1500 ms after the press unless a drag starts or the finger
                // lifts first.
                handler.postDelayed(longPressRunnable, longPressDelayMillis)
                // This is called on every press, including ones that end as a tap or a long press.
                onDragStart?.invoke()
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // Until a drag starts, deltas are measured from the press point, so a slow drag of
                // 3 px per event still passes the 10 px threshold; after that, from the previous
                // move event.
                val deltaX = (event.rawX - lastRawX).roundToInt()
                val deltaY = (event.rawY - lastRawY).roundToInt()
                if (!dragging && (abs(deltaX) > dragThreshold || abs(deltaY) > dragThreshold)) {
                    dragging = true
                    handler.removeCallbacks(longPressRunnable)
                }
                if (dragging) {
                    // Deltas are incremental, so the receiver adds each one to its current
                    // position.
                    onDrag?.invoke(deltaX, deltaY)
                    lastRawX = event.rawX
                    lastRawY = event.rawY
                }
                return true
            }

            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(longPressRunnable)
                // Once the long press has fired, lifting the finger reports neither a click nor a
                // drag end.
                if (!longPressFired) {
                    if (dragging) {
                        onDragEnd?.invoke()
                    } else {
                        onClick?.invoke()
                    }
                }
                dragging = false
                longPressFired = false
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(longPressRunnable)
                dragging = false
                longPressFired = false
                return true
            }

            else -> return false
        }
    }

    // Fires only if the finger was held without starting a drag
    private fun onLongPressTimeout() {
        if (!dragging) {
            longPressFired = true
            performLongPressHaptic()
            onLongPress?.invoke()
        }
    }

    private fun performLongPressHaptic() {
        performHapticFeedback(
            HapticFeedbackConstants.LONG_PRESS,
            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
        )
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels any pending long press so it cannot fire after the view has left the window.
        handler.removeCallbacks(longPressRunnable)
    }
}

/**
 * For example, 40 dp at density 2.0 gives 80 px.
 */
private fun Context.dpToPx(value: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).roundToInt()
