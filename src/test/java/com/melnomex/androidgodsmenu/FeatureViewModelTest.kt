package com.melnomex.androidgodsmenu

import android.content.Context
import com.melnomex.androidgodsmenu.util.PreferenceStore
import com.melnomex.androidgodsmenu.viewmodel.ControlState
import com.melnomex.androidgodsmenu.viewmodel.FeatureViewModel
import com.melnomex.androidgodsmenu.viewmodel.FlagsListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The view model's reading of the native feature list, served from a file of its own.
 */
@RunWith(RobolectricTestRunner::class)
class FeatureViewModelTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun viewModel(vararg entries: String): FeatureViewModel {
        val file = File.createTempFile("features", ".txt").apply { deleteOnExit() }
        file.writeText(entries.joinToString("\n"))
        System.setProperty(ShadowNativeBridge.FEATURES_PROPERTY, file.path)
        PreferenceStore.init(context)
        return FeatureViewModel(context)
    }

    @After
    fun restoreFeaturesFile() {
        System.clearProperty(ShadowNativeBridge.FEATURES_PROPERTY)
    }

    @Test
    fun parsesSliderAndTextFieldsWithFallbacksSkipsUnknownTypesAndTreatsNoTypeAsToggle() {
        context.getSharedPreferences("androidgodsmenu", Context.MODE_PRIVATE).edit().putFloat("Saved_value", 8f).commit()
        val model = viewModel(
            "Speed|hook_slider|2|1|10|Faster",
            "Broken|hook_slider|x|y|z",
            "Saved|hook_slider|2|1|10",
            "Damage|hook_text|abc",
            "Wallhack",
            "Teleport|hook_teleport|x"
        )
        val states = model.getStates()
        val speed = states.getValue("Speed") as ControlState.SliderState
        assertEquals(listOf(2f, 1f, 10f), listOf(speed.currentValue, speed.minBound, speed.maxBound))
        assertEquals("Faster", model.getText("Speed"))
        val broken = states.getValue("Broken") as ControlState.SliderState
        assertEquals(listOf(1f, 0f, 1f), listOf(broken.currentValue, broken.minBound, broken.maxBound))
        assertEquals("", model.getText("Broken"))
        assertEquals(8f, (states.getValue("Saved") as ControlState.SliderState).currentValue)
        assertEquals(1f, (states.getValue("Damage") as ControlState.TextModifierState).currentValue)
        assertTrue(states.getValue("Wallhack") is ControlState.ToggleState)
        assertFalse("Teleport" in states)
        assertEquals(6, model.features.size)
    }

    @Test
    fun listenerGetsFullSnapshotsOnSetAndChangeAndAllFalseOnDisableAll() {
        val model = viewModel("God Mode|hook_toggle", "Show FPS|text_switch", "Speed|hook_slider|2|1|10")
        val snapshots = mutableListOf<Map<String, Boolean>>()
        model.setListener(object : FlagsListener {
            override fun onFlagsChanged(newStates: Map<String, Boolean>) {
                snapshots += newStates
            }
        })
        model.setFeatureEnabled("Show FPS", true)
        model.disableAll()
        model.setListener(null)
        model.setFeatureEnabled("God Mode", true)
        assertEquals(
            listOf(
                mapOf("God Mode" to false, "Show FPS" to false, "Speed" to false),
                mapOf("God Mode" to false, "Show FPS" to true, "Speed" to false),
                mapOf("God Mode" to false, "Show FPS" to false, "Speed" to false)
            ),
            snapshots
        )
    }
}
