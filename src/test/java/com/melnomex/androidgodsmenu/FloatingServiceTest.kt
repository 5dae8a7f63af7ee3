package com.melnomex.androidgodsmenu

import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.melnomex.androidgodsmenu.service.FloatingService
import com.melnomex.androidgodsmenu.ui.DraggableIconView
import com.melnomex.androidgodsmenu.ui.HeaderView
import com.melnomex.androidgodsmenu.ui.InfoToggleRow
import com.melnomex.androidgodsmenu.ui.MenuIconView
import com.melnomex.androidgodsmenu.ui.MenuOverlay
import com.melnomex.androidgodsmenu.ui.OptionSliderView
import com.melnomex.androidgodsmenu.ui.ScrollableListView
import com.melnomex.androidgodsmenu.ui.TextInputRow
import com.melnomex.androidgodsmenu.util.ColorPalette
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/**
 * Drives FloatingService as the host does: Android creates it, then the user works the overlay
 * windows. The stand-in native library serves stubs/features.txt.
 */
@RunWith(RobolectricTestRunner::class)
class FloatingServiceTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val preferences = context.getSharedPreferences("androidgodsmenu", Context.MODE_PRIVATE)
    private lateinit var controller: ServiceController<FloatingService>
    private val service get() = controller.get()

    @Before
    fun clearNativeCalls() {
        ShadowNativeBridge.calls.clear()
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun startService(settle: Long = 5000) {
        controller = Robolectric.buildService(FloatingService::class.java, Intent(context, FloatingService::class.java))
            .create().startCommand(0, 1)
        idle(settle)
    }

    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views

    private fun icon() = windows().filterIsInstance<DraggableIconView>().single()

    private fun menu() = windows().filterIsInstance<MenuOverlay>().single()

    private fun View.params() = layoutParams as WindowManager.LayoutParams

    private fun View.tree(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList()

    private inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    private fun tap(view: View) {
        touch(view, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(view, MotionEvent.ACTION_UP, 5f, 5f)
    }

    private fun openMenu() {
        tap(icon())
        idle(500)
    }

    /** Taps the header's title, which closes the menu. */
    private fun closeMenu() {
        tap(menu().all<HeaderView>().single().all<TextView>().single { it.text == "mods.example" })
        idle(500)
    }

    private fun listView() = menu().all<ListView>().single()

    /** The laid-out row of the feature with this title. */
    private inline fun <reified T : View> row(title: String): T =
        listView().all<T>().single { row -> row.all<TextView>().any { it.text == title } }

    private fun rowColor(row: View) = (row.background as ColorDrawable).color

    private fun shown(color: Int) = Color.argb(242, Color.red(color), Color.green(color), Color.blue(color))

    @Test
    fun iconTapOpensMenuDragSnapsToEdgeAndLongPressTurnsAllOffThenOpensMenu() {
        preferences.edit().putBoolean("God Mode", true).putBoolean("Damage", true).putBoolean("Show FPS", true).commit()
        startService()
        openMenu()
        assertTrue(windows().none { it is DraggableIconView })
        assertEquals(1, windows().filterIsInstance<MenuOverlay>().size)

        closeMenu()
        val icon = icon()
        assertEquals(-20, icon.params().x)
        touch(icon, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(icon, MotionEvent.ACTION_MOVE, 60f, 40f)
        touch(icon, MotionEvent.ACTION_MOVE, 210f, 40f)
        assertEquals(180, icon.params().x)
        assertEquals(147, icon.params().y)
        touch(icon, MotionEvent.ACTION_UP, 210f, 40f)
        idle(1000)
        assertEquals(300, icon.params().x)

        // A slow drag, 3 px an event, passes the threshold from the press point and is no tap.
        touch(icon, MotionEvent.ACTION_DOWN, 10f, 10f)
        for (x in listOf(7f, 4f, 1f, -2f)) touch(icon, MotionEvent.ACTION_MOVE, x, 10f)
        assertEquals(288, icon.params().x)
        touch(icon, MotionEvent.ACTION_UP, -2f, 10f)
        idle(1000)
        assertTrue(windows().none { it is MenuOverlay })

        ShadowNativeBridge.calls.clear()
        touch(icon, MotionEvent.ACTION_DOWN, 10f, 10f)
        idle(1600)
        assertEquals(
            listOf("toggleFeature God Mode false", "toggleFeature Damage false", "toggleFeature Show FPS false"),
            ShadowNativeBridge.calls
        )
        assertFalse(preferences.getBoolean("God Mode", true))
        assertEquals(1, windows().filterIsInstance<MenuOverlay>().size)
    }

    @Test
    fun listHasOneRowPerFeatureByTypeShowsFiveAndScrolls() {
        startService()
        openMenu()
        val list = listView() as ScrollableListView
        val kinds = (0 until list.adapter.count).map { list.adapter.getView(it, null, list).javaClass.simpleName }
        assertEquals(
            listOf("InfoToggleRow", "InfoToggleRow", "OptionSliderView", "OptionSliderView", "TextInputRow", "InfoToggleRow", "InfoToggleRow", "View"),
            kinds
        )
        assertEquals(5, list.childCount)
        val shownHeight = (0 until 5).sumOf { list.getChildAt(it).height } + 4 * list.dividerHeight
        assertEquals(shownHeight, list.height)
        assertTrue(list.scrollEnabled)
    }

    @Test
    fun tappingToggleRowFlipsItTellsNativeSavesItAndShowsIt() {
        startService()
        openMenu()
        assertEquals(shown(ColorPalette.getOutlineColor()), rowColor(row<InfoToggleRow>("God Mode")))
        row<InfoToggleRow>("God Mode").performClick()
        idle(100)
        assertEquals(listOf("toggleFeature God Mode true"), ShadowNativeBridge.calls)
        assertTrue(preferences.getBoolean("God Mode", false))
        assertEquals(shown(ColorPalette.getHoverColor()), rowColor(row<InfoToggleRow>("God Mode")))
    }

    @Test
    fun sliderSavesValueSendsItWhileEnabledAndEnablingAppliesSavedValue() {
        startService()
        openMenu()
        val bar = row<OptionSliderView>("Speed").all<SeekBar>().single()
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(2.44f, preferences.getFloat("Speed_value", 0f))
        assertEquals("2.44", row<OptionSliderView>("Speed").all<EditText>().single().text.toString())
        assertTrue(ShadowNativeBridge.calls.isEmpty())

        row<OptionSliderView>("Speed").all<TextInputRow>().single().performClick()
        idle(100)
        assertEquals(listOf("toggleFeature Speed true", "setSliderValue Speed 2.44"), ShadowNativeBridge.calls)
        row<OptionSliderView>("Speed").all<EditText>().single().setText("7")
        assertEquals("setSliderValue Speed 7.0", ShadowNativeBridge.calls.last())
        assertEquals(7f, preferences.getFloat("Speed_value", 0f))
    }

    @Test
    fun typedNumberIsSentWhileEnabledAndSavedOtherTextIgnoredAndFocusMakesMenuFocusable() {
        startService()
        openMenu()
        val field = row<TextInputRow>("Damage").all<EditText>().single()
        field.setText("abc")
        assertEquals(-1f, preferences.getFloat("Damage_value", -1f))
        field.setText("4")
        assertEquals(4f, preferences.getFloat("Damage_value", 0f))
        assertTrue(ShadowNativeBridge.calls.isEmpty())

        row<TextInputRow>("Damage").performClick()
        idle(100)
        row<TextInputRow>("Damage").all<EditText>().single().setText("6")
        assertEquals(listOf("toggleFeature Damage true", "setTextValue Damage 4.0", "setTextValue Damage 6.0"), ShadowNativeBridge.calls)

        val focusable = { menu().params().flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }
        assertFalse(focusable())
        row<TextInputRow>("Damage").all<EditText>().single().requestFocus()
        assertTrue(focusable())
        row<TextInputRow>("Damage").all<EditText>().single().clearFocus()
        assertFalse(focusable())
    }

    @Test
    fun longPressSlidesDescriptionInAndAnotherSlidesItBack() {
        startService()
        openMenu()
        val row = row<InfoToggleRow>("God Mode")
        val description = row.all<TextView>().single { it.text == "Enemies cannot hurt you" }
        assertEquals(View.INVISIBLE, description.visibility)
        row.performLongClick()
        idle(500)
        assertEquals(View.VISIBLE, description.visibility)
        assertEquals(0f, description.translationX)
        assertEquals(1f, description.alpha)
        row.performLongClick()
        idle(500)
        assertEquals(View.INVISIBLE, description.visibility)
    }

    @Test
    fun openingMenuSendsSavedEnabledFeaturesOnce() {
        preferences.edit().putBoolean("God Mode", true).putBoolean("Speed", true).putFloat("Speed_value", 3f).commit()
        startService()
        assertTrue(ShadowNativeBridge.calls.isEmpty())
        openMenu()
        assertEquals(
            listOf("toggleFeature God Mode true", "toggleFeature Speed true", "setSliderValue Speed 3.0"),
            ShadowNativeBridge.calls
        )
        ShadowNativeBridge.calls.clear()
        closeMenu()
        openMenu()
        assertTrue(ShadowNativeBridge.calls.isEmpty())
    }

    @Test
    fun headerDragMovesMenuTitleTapClosesItAndShareOpensChooser() {
        startService()
        openMenu()
        val header = menu().all<HeaderView>().single()
        touch(header, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(header, MotionEvent.ACTION_MOVE, 150f, 130f)
        touch(header, MotionEvent.ACTION_UP, 150f, 130f)
        assertEquals(50, menu().params().x)
        assertEquals(30, menu().params().y)

        header.all<ImageView>().single().performClick()
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://share.example", share.getStringExtra(Intent.EXTRA_TEXT))

        closeMenu()
        assertTrue(windows().none { it is MenuOverlay })
        assertEquals(View.VISIBLE, icon().visibility)

        // A menu reopened while the closed one is still to shrink stays open and shows its rows'
        // states. (Animations here end at their first frame, so the reopen comes before that.)
        openMenu()
        val closing = menu()
        tap(closing.all<HeaderView>().single().all<TextView>().single { it.text == "mods.example" })
        tap(icon())
        idle(500)
        assertTrue(menu() !== closing)
        row<InfoToggleRow>("God Mode").performClick()
        idle(100)
        assertEquals(shown(ColorPalette.getHoverColor()), rowColor(row<InfoToggleRow>("God Mode")))
    }

    @Test
    fun overlayHidesInBackgroundAndReturnsInForeground() {
        startService()
        val activityManager = shadowOf(context.getSystemService(ActivityManager::class.java))
        val process = ActivityManager.RunningAppProcessInfo(context.packageName, 1, null)
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        activityManager.setProcesses(listOf(process))
        idle(600)
        assertEquals(View.GONE, icon().visibility)
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        idle(600)
        assertEquals(View.VISIBLE, icon().visibility)
    }

    @Test
    fun orientationChangeSnapsIconAgainAndRecentresOpenMenu() {
        startService()
        val icon = icon()
        touch(icon, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(icon, MotionEvent.ACTION_MOVE, 230f, 10f)
        touch(icon, MotionEvent.ACTION_UP, 230f, 10f)
        idle(1000)
        assertEquals(300, icon.params().x)
        RuntimeEnvironment.setQualifiers("+land")
        service.onConfigurationChanged(service.resources.configuration)
        idle(100)
        assertEquals(450, icon.params().x)

        openMenu()
        val header = menu().all<HeaderView>().single()
        touch(header, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(header, MotionEvent.ACTION_MOVE, 150f, 130f)
        RuntimeEnvironment.setQualifiers("+port")
        service.onConfigurationChanged(service.resources.configuration)
        assertEquals(0, menu().params().x)
        assertEquals(0, menu().params().y)
    }

    @Test
    fun destroyRemovesWindowsAndStopsWhatItPosted() {
        startService(settle = 1000)
        controller.destroy()
        idle(5000)
        assertTrue(windows().isEmpty())

        startService()
        openMenu()
        controller.destroy()
        idle(500)
        assertTrue(windows().isEmpty())
        // A display change after destroy reaches no listener of the service, so nothing is posted.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "+land")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun menuIconOpensInfoDialogWhoseRowsOpenLinksDismissAndHideOrShowTheIcon() {
        startService()
        openMenu()
        val menuIcon = menu().all<MenuIconView>().single()
        fun pick(label: String): Dialog {
            menuIcon.performClick()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            dialog.window!!.decorView.all<TextView>().single { it.text == label }.performClick()
            assertFalse(dialog.isShowing)
            return dialog
        }
        pick("Visit menuforge.example")
        val page = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://menuforge.example", page.dataString)
        pick("Dismiss")
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

        pick("Hide/Show floating icon")
        pick("Hide/Show floating icon")
        closeMenu()
        assertEquals(View.VISIBLE, icon().visibility)
        openMenu()
        pick("Hide/Show floating icon")
        closeMenu()
        assertEquals(View.GONE, icon().visibility)
    }

    @Test
    fun dragStartedBeforeTheFirstSnapIsNotPulledAway() {
        startService(settle = 2700)
        val icon = icon()
        touch(icon, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(icon, MotionEvent.ACTION_MOVE, 110f, 10f)
        idle(1500)
        assertEquals(100, icon.params().x)
    }

}
