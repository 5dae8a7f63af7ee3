package com.melnomex.androidgodsmenu.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

class MenuOverlay(context: Context) : FrameLayout(context) {

    init {
        setBackgroundColor(Color.TRANSPARENT)
        isClickable = false
        isFocusable = false
    }

    fun attachMenu(menuView: View, onDismiss: () -> Unit) {
        addView(FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
            isClickable = true
            isFocusable = true
            // Consume clicks on the menu container without doing anything
            setOnClickListener { }
            if (menuView is MenuPanelView) {
                menuView.setOnDismissRequest(onDismiss)
            }
            addView(menuView)
        })
    }
}
