/*
 * Turns the native feature list into per-feature control state, persists each feature's enabled
 * flag and numeric value through PreferenceStore, and forwards changes to NativeBridge. The init
 * block parses each pipe-separated descriptor into a ControlState and a display text, reading
 * saved values over the descriptor defaults. Then restoreEnabledFeatures replays saved enabled
 * features into native code once. The setter methods and disableAll each update the state object,
 * the preference and the native side together. Changes to enabled flags are reported to a single
 * registered FlagsListener as a full name-to-boolean snapshot.
 */
package com.melnomex.androidgodsmenu.viewmodel

import android.content.Context
import com.melnomex.androidgodsmenu.NativeBridge
import com.melnomex.androidgodsmenu.util.PreferenceStore

class FeatureViewModel(private val context: Context) {

    /**
     * Each descriptor is split on "|", so "Speed|hook_slider|1.5|0|3|Fast" gives name Speed, type
     * hook_slider, default 1.5, range 0 to 3 and text Fast; split always yields at least one
     * element, so parts[0] exists.
     */
    val features: List<List<String>> = NativeBridge.getFeatureList().map { it.split("|") }
    /**
     * Keyed by feature name, so a repeated name replaces the earlier entry; the map keeps
     * insertion order, which sets the order of restore, disableAll and listener snapshots.
     */
    private val featureStates = mutableMapOf<String, ControlState>()
    private val featureTexts = mutableMapOf<String, String>()
    private var listener: FlagsListener? = null
    /**
     * Makes restoreEnabledFeatures run once per instance; later calls return immediately.
     */
    private var restored = false

    init {
        for (parts in features) {
            val name = parts[0]
            // A descriptor with no type field is treated as a plain patch toggle.
            val type = parts.getOrElse(1, { "patch" })
            when (type) {
                "hook_slider" -> {
                    // Missing or unparseable numbers fall back to default 1, min 0 and max 1.
                    val defaultValue = parts.getOrNull(2)?.toFloatOrNull() ?: 1f
                    val min = parts.getOrNull(3)?.toFloatOrNull() ?: 0f
                    val max = parts.getOrNull(4)?.toFloatOrNull() ?: 1f
                    val text = parts.getOrNull(5) ?: ""
                    featureTexts[name] = text
                    // A previously saved value under name + "_value" overrides the descriptor
                    // default.
                    val value = PreferenceStore.getFloat(name + "_value", defaultValue)
                    val enabled = PreferenceStore.getBoolean(name)
                    // Min and max come only from the descriptor and are never persisted.
                    featureStates[name] = ControlState.SliderState(enabled, value, min, max)
                }
                "hook_text" -> {
                    val defaultValue = parts.getOrNull(2)?.toFloatOrNull() ?: 1f
                    val text = parts.getOrNull(3) ?: ""
                    featureTexts[name] = text
                    val value = PreferenceStore.getFloat(name + "_value", defaultValue)
                    val enabled = PreferenceStore.getBoolean(name)
                    featureStates[name] = ControlState.TextModifierState(enabled, value)
                }
                "text_switch" -> {
                    val text = parts.getOrNull(2) ?: ""
                    featureTexts[name] = text
                    val enabled = PreferenceStore.getBoolean(name)
                    featureStates[name] = ControlState.TextSwitchState(enabled)
                }
                "hook_toggle", "patch" -> {
                    val text = parts.getOrNull(2) ?: ""
                    featureTexts[name] = text
                    val enabled = PreferenceStore.getBoolean(name)
                    featureStates[name] = ControlState.ToggleState(enabled)
                }
                // Unknown feature types are skipped.
                else -> {}
            }
        }
    }

    /**
     * Only enabled features are sent; disabled ones make no native call. For sliders and text
     * modifiers the feature is switched on before its value is sent.
     */
    fun restoreEnabledFeatures() {
        if (restored) return
        restored = true
        for ((name, state) in featureStates) {
            when (state) {
                is ControlState.ToggleState -> {
                    if (state.isEnabled()) NativeBridge.toggleFeature(name, true)
                }
                is ControlState.SliderState -> {
                    if (state.isEnabled()) {
                        NativeBridge.toggleFeature(name, true)
                        NativeBridge.setSliderValue(name, state.currentValue)
                    }
                }
                is ControlState.TextModifierState -> {
                    if (state.isEnabled()) {
                        NativeBridge.toggleFeature(name, true)
                        NativeBridge.setTextValue(name, state.currentValue)
                    }
                }
                is ControlState.TextSwitchState -> {
                    if (state.isEnabled()) NativeBridge.toggleFeature(name, true)
                }
            }
        }
    }

    /**
     * Only features currently enabled are switched off, saved as false and told to native code;
     * already-disabled ones make no calls.
     */
    fun disableAll() {
        for ((name, state) in featureStates) {
            when (state) {
                is ControlState.ToggleState -> {
                    if (state.isEnabled()) {
                        state.setEnabled(false)
                        PreferenceStore.putBoolean(name, false)
                        NativeBridge.toggleFeature(name, false)
                    }
                }
                is ControlState.SliderState -> {
                    if (state.isEnabled()) {
                        state.setEnabled(false)
                        PreferenceStore.putBoolean(name, false)
                        NativeBridge.toggleFeature(name, false)
                    }
                }
                is ControlState.TextModifierState -> {
                    if (state.isEnabled()) {
                        state.setEnabled(false)
                        PreferenceStore.putBoolean(name, false)
                        NativeBridge.toggleFeature(name, false)
                    }
                }
                is ControlState.TextSwitchState -> {
                    if (state.isEnabled()) {
                        state.setEnabled(false)
                        PreferenceStore.putBoolean(name, false)
                        NativeBridge.toggleFeature(name, false)
                    }
                }
            }
        }
        // The listener gets every feature name mapped to false, including ones that were already
        // off.
        listener?.onFlagsChanged(featureStates.mapValues { false })
    }

    fun getText(name: String): String {
        return featureTexts[name] ?: ""
    }

    /**
     * Returns the live backing map, so callers see later changes to it and to its state objects.
     */
    fun getStates(): Map<String, ControlState> {
        return featureStates
    }

    /**
     * Unknown names and non-slider features are ignored. The value is saved even while disabled
     * but reaches native code only when enabled, and it is not checked against min or max.
     */
    fun setSliderValue(name: String, value: Float) {
        val state = featureStates[name] as? ControlState.SliderState ?: return
        state.setValue(value)
        PreferenceStore.putFloat(name + "_value", value)
        if (state.isEnabled()) {
            NativeBridge.setSliderValue(name, value)
        }
    }

    /**
     * The in-memory value falls back to 1.0 for unparseable input such as "abc", while the
     * preference and native value are left unchanged in that case.
     */
    fun setTextValue(name: String, value: String) {
        val state = featureStates[name] as? ControlState.TextModifierState ?: return
        state.setValue(value.toFloatOrNull() ?: 1.0f)
        val parsed = value.toFloatOrNull()
        if (parsed != null) {
            PreferenceStore.putFloat(name + "_value", parsed)
            if (state.isEnabled()) {
                NativeBridge.setTextValue(name, parsed)
            }
        }
    }

    /**
     * Unknown names return without notifying the listener. For slider and text features, enabling
     * re-reads the saved value, falling back to the current one, and sends it after the native
     * toggle.
     */
    fun setFeatureEnabled(name: String, enabled: Boolean) {
        val state = featureStates[name] ?: return
        when (state) {
            is ControlState.ToggleState -> {
                state.setEnabled(enabled)
                PreferenceStore.putBoolean(name, enabled)
                NativeBridge.toggleFeature(name, enabled)
            }
            is ControlState.SliderState -> {
                state.setEnabled(enabled)
                PreferenceStore.putBoolean(name, enabled)
                NativeBridge.toggleFeature(name, enabled)
                if (enabled) {
                    val savedValue = PreferenceStore.getFloat(name + "_value", state.currentValue)
                    state.setValue(savedValue)
                    NativeBridge.setSliderValue(name, savedValue)
                }
            }
            is ControlState.TextModifierState -> {
                state.setEnabled(enabled)
                PreferenceStore.putBoolean(name, enabled)
                NativeBridge.toggleFeature(name, enabled)
                if (enabled) {
                    val savedValue = PreferenceStore.getFloat(name + "_value", state.currentValue)
                    state.setValue(savedValue)
                    NativeBridge.setTextValue(name, savedValue)
                }
            }
            is ControlState.TextSwitchState -> {
                state.setEnabled(enabled)
                NativeBridge.toggleFeature(name, enabled)
                PreferenceStore.putBoolean(name, enabled)
            }
        }
        // Sends a snapshot of every feature's enabled flag, not just the one that changed.
        listener?.onFlagsChanged(featureStates.mapValues { entry ->
            when (val s = entry.value) {
                is ControlState.ToggleState -> s.isEnabled()
                is ControlState.SliderState -> s.isEnabled()
                is ControlState.TextModifierState -> s.isEnabled()
                is ControlState.TextSwitchState -> s.isEnabled()
            }
        })
    }

    /**
     * A non-null listener is immediately given the current snapshot, so it starts in sync; passing
     * null just clears the listener.
     */
    fun setListener(listener: FlagsListener?) {
        this.listener = listener
        listener?.onFlagsChanged(featureStates.mapValues { entry ->
            when (val s = entry.value) {
                is ControlState.ToggleState -> s.isEnabled()
                is ControlState.SliderState -> s.isEnabled()
                is ControlState.TextModifierState -> s.isEnabled()
                is ControlState.TextSwitchState -> s.isEnabled()
            }
        })
    }

}
