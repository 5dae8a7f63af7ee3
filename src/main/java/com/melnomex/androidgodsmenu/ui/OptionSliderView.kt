package com.melnomex.androidgodsmenu.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.SeekBar
import com.melnomex.androidgodsmenu.util.ColorPalette
import kotlin.math.roundToInt

/**
 * A slider row: a TextInputRow (title, number field, check icon, description on long press) above
 * a SeekBar. The bar spans minValue..maxValue in 100 steps, so a range of 0..1 moves in
 * hundredths. The bar and the field follow each other, and both report the value.
 */
class OptionSliderView(context: Context) : LinearLayout(context) {

    private val row = TextInputRow(context)
    private val seekBar = SeekBar(context)
    private var minValue = 0f
    private var maxValue = 1f
    private var sliderListener: ((Float) -> Unit)? = null

    // Writes the number field through TextInputRow.bind, which does not echo it to the text
    // listener.
    private var writeField: (String) -> Unit = {}

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        addView(row)

        seekBar.max = STEPS
        seekBar.progressTintList = ColorStateList.valueOf(ColorPalette.getAccentColor())
        seekBar.thumbTintList = ColorStateList.valueOf(ColorPalette.getAccentColor())
        val padding = dpToPx(15f, context)
        seekBar.setPadding(padding, 0, padding, dpToPx(10f, context))
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only the user's moves are reported. bind and typed values set the bar silently.
                if (!fromUser) return
                val value = minValue + (maxValue - minValue) * progress / STEPS
                writeField(format(value))
                sliderListener?.invoke(value)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        addView(seekBar)

        // A typed number outside the range, or text that is no number, is ignored.
        row.setOnTextChanged { text ->
            val value = text.toFloatOrNull()
            if (value != null && value in minValue..maxValue) {
                seekBar.progress = progressOf(value)
                sliderListener?.invoke(value)
            }
        }
    }

    fun bind(
        title: String,
        enabled: Boolean,
        tint: Int,
        currentValue: Float,
        minValue: Float,
        maxValue: Float,
        infoText: String
    ) {
        this.minValue = minValue
        this.maxValue = maxValue
        writeField = { text -> row.bind(title, enabled, tint, text, infoText) }
        writeField(format(currentValue))
        seekBar.progress = progressOf(currentValue)
        // The bar's strip takes the row's background, which the row sets by state.
        val bg = if (enabled) ColorPalette.getHoverColor() else ColorPalette.getOutlineColor()
        seekBar.setBackgroundColor(Color.argb(242, Color.red(bg), Color.green(bg), Color.blue(bg)))
    }

    fun setOnToggleListener(listener: (Boolean) -> Unit) {
        row.setOnToggleListener(listener)
    }

    fun setOnSliderChanged(listener: (Float) -> Unit) {
        sliderListener = listener
    }

    fun setOnFocusChangedListener(listener: (Boolean) -> Unit) {
        row.setOnFocusChangedListener(listener)
    }

    private fun progressOf(value: Float): Int =
        if (maxValue > minValue) ((value - minValue) / (maxValue - minValue) * STEPS).roundToInt().coerceIn(0, STEPS) else 0

    /**
     * Two decimals at most, and none for a whole number: 0.25, 2.
     */
    private fun format(value: Float): String {
        val rounded = (value * 100).roundToInt() / 100f
        return if (rounded % 1f == 0f) rounded.toInt().toString() else rounded.toString()
    }

    private companion object {
        const val STEPS = 100
    }
}
