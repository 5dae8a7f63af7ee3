package com.melnomex.androidgodsmenu.util

import android.content.res.Resources
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.WindowManager

/**
 * Layout params of the two overlay windows. Neither takes focus, so key input reaches the app
 * underneath.
 */
object WindowParamsFactory {

    /**
     * The floating icon: placed from the top-left corner and allowed to sit half off-screen, where
     * the snap parks it. It starts on screen, a quarter of the way down.
     */
    fun createOverlayParams(resources: Resources, windowManager: WindowManager): WindowManager.LayoutParams {
        return overlayParams(Gravity.TOP or Gravity.START, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS).apply {
            x = 0
            y = resources.displayMetrics.heightPixels / 4
        }
    }

    /**
     * The menu: centred, so that drags offset it from the centre.
     */
    fun createCenteredParams(): WindowManager.LayoutParams = overlayParams(Gravity.CENTER, 0)

    private fun overlayParams(windowGravity: Int, extraFlags: Int) = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or extraFlags,
        PixelFormat.TRANSLUCENT
    ).apply { gravity = windowGravity }
}
