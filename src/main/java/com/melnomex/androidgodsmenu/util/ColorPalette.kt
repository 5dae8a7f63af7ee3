package com.melnomex.androidgodsmenu.util

/**
 * The menu's colours: a dark panel with light text. A row that is on (hover) is green and one that
 * is off (outline) is grey, and the white tint stays readable on both.
 */
object ColorPalette {
    const val tintColor = 0xFFFFFFFF.toInt()
    const val baseColor = 0xFF1E1E2A.toInt()
    const val accentColor = 0xFF8AB4F8.toInt()
    const val iconColor = 0xFF3A2F6B.toInt()
    const val strokeColor = 0x66000000

    private const val hoverColor = 0xFF2E7D32.toInt()
    private const val outlineColor = 0xFF3C3C46.toInt()

    fun getTintColor(): Int = tintColor

    fun getBaseColor(): Int = baseColor

    fun getAccentColor(): Int = accentColor

    fun getHoverColor(): Int = hoverColor

    fun getOutlineColor(): Int = outlineColor
}
