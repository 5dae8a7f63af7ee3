package com.melnomex.androidgodsmenu.ui

import android.content.Context
import android.util.TypedValue
import kotlin.math.roundToInt

/**
 * Converts dp to whole pixels, rounding to the nearest one.
 */
fun dpToPx(value: Float, context: Context): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics).roundToInt()
