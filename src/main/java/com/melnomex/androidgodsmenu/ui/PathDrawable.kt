package com.melnomex.androidgodsmenu.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Draws a path scaled to fit its bounds, keeping the path's proportions.
 */
class PathDrawable(
    private val path: Path,
    color: Int,
    paintStyle: Paint.Style
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = paintStyle
        strokeWidth = 1.5f
    }
    private val scaledPath = Path()

    // computeBounds(RectF) is API 31; this keeps API 26.
    @Suppress("DEPRECATION")
    override fun onBoundsChange(bounds: Rect) {
        val pathBounds = RectF()
        path.computeBounds(pathBounds, true)
        val matrix = Matrix()
        matrix.setRectToRect(pathBounds, RectF(bounds), Matrix.ScaleToFit.CENTER)
        path.transform(matrix, scaledPath)
    }

    override fun draw(canvas: Canvas) {
        canvas.drawPath(scaledPath, paint)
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
