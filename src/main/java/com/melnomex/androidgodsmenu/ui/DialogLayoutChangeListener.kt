package com.melnomex.androidgodsmenu.ui

import android.view.View

class DialogLayoutChangeListener(private val infoDialog: InfoDialog) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        val oldWidth = oldRight - oldLeft
        val newWidth = right - left
        val oldHeight = oldBottom - oldTop
        val newHeight = bottom - top
        
        // Only update if actual dimensions change
        if (newWidth != oldWidth || newHeight != oldHeight) {
            infoDialog.updateWidth()
            infoDialog.refreshLayout()
        }
    }
}
