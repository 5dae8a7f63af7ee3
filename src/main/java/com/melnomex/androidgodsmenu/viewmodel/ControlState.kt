package com.melnomex.androidgodsmenu.viewmodel

/**
 * The state of one feature row, by its kind.
 */
sealed class ControlState(private var on: Boolean) {

    val enabled: Boolean
        get() = on

    fun isEnabled(): Boolean = on

    fun setEnabled(enabled: Boolean) {
        on = enabled
    }

    class ToggleState(enabled: Boolean) : ControlState(enabled)

    class SliderState(enabled: Boolean, value: Float, val minBound: Float, val maxBound: Float) : ControlState(enabled) {
        var currentValue: Float = value
            private set

        fun setValue(value: Float) {
            currentValue = value
        }
    }

    class TextModifierState(enabled: Boolean, value: Float) : ControlState(enabled) {
        var currentValue: Float = value
            private set

        fun setValue(value: Float) {
            currentValue = value
        }
    }

    class TextSwitchState(enabled: Boolean) : ControlState(enabled)
}
