package com.melnomex.androidgodsmenu.ui

import android.graphics.drawable.GradientDrawable
import android.view.animation.OvershootInterpolator
import android.widget.ImageView

/**
 * Shows and hides a row's check mark. The mark is a plain solid placeholder dot in the given
 * colour.
 */
class CheckIconAnimator(private val imageView: ImageView) {

    fun showCheck(color: Int) {
        imageView.setImageDrawable(GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        })
        imageView.animate().cancel()
        imageView.scaleX = 0f
        imageView.scaleY = 0f
        imageView.alpha = 0f
        imageView.animate()
            .scaleX(1f).scaleY(1f)
            .alpha(1f)
            .setDuration(200)
            .setInterpolator(OvershootInterpolator())
            .start()
    }

    fun hideCheck() {
        imageView.animate().cancel()
        imageView.animate()
            .scaleX(0f).scaleY(0f)
            .alpha(0f)
            .setDuration(150)
            .start()
    }
}
