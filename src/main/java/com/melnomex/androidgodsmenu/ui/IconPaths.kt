package com.melnomex.androidgodsmenu.ui

import android.graphics.Paint
import android.graphics.Path

/**
 * Paths of the header's icons. No art ships for them, so each is a plain placeholder.
 */
object IconPaths {

    /** The share button's placeholder: the word "Share" as an outline. */
    fun sharePath(): Path {
        val path = Path()
        Paint().apply { textSize = 48f }.getTextPath("Share", 0, 5, 0f, 0f, path)
        return path
    }
}
