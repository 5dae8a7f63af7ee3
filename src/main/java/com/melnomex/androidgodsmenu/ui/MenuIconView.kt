package com.melnomex.androidgodsmenu.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.ImageView
import com.melnomex.androidgodsmenu.NativeBridge

/**
 * Shows the menu image that NativeBridge supplies as Base64. Its size and placement come from the
 * parent.
 */
class MenuIconView(context: Context) : ImageView(context) {

    init {
        scaleType = ScaleType.FIT_CENTER
        val imageBytes = Base64.decode(NativeBridge.getMenuIconBase64(), Base64.DEFAULT)
        setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size))
    }
}
