/*
 * Draws an open bracket along the bottom edge of its bounds: a full-width horizontal stroke plus a
 * short upward tick at each end, all drawn with one stroke Paint built from the constructor color
 * and width.
 */
package com.melnomex.androidgodsmenu.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

internal class CornerBracketDrawable(
    private val color: Int,
    private val strokeWidth: Float,
    private val bracketSize: Float = 0.2f
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        this.strokeWidth = strokeWidth
        this.color = color
    }

    override fun draw(canvas: Canvas) {
        val left = bounds.left.toFloat()
        val right = bounds.right.toFloat()
        val bottom = bounds.bottom.toFloat()

        canvas.drawLine(left, bottom, right, bottom, paint)

        // Each tick is bracketSize times the bounds height, so a 40 px tall view with the default
        // 0.2 gets 8 px ticks rising from the bottom corners.
        val left_len = bounds.height() * bracketSize
        canvas.drawLine(left, bottom, left, bottom - left_len, paint)

        val right_len = bounds.height() * bracketSize
        canvas.drawLine(right, bottom, right, bottom - right_len, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
