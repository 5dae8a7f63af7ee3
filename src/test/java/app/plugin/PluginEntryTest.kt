package app.plugin

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.melnomex.androidgodsmenu.service.FloatingService
import com.melnomex.androidgodsmenu.ui.DraggableIconView
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/**
 * The plug-in as the Flutter engine joins it: the stand-in messenger plays the Dart side.
 */
@RunWith(RobolectricTestRunner::class)
class PluginEntryTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val binding = FlutterPluginBinding(context, messenger)
    private val plugin = PluginEntry()
    private val answers = mutableListOf<String>()

    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) {
            answers += "success $result"
        }

        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
            answers += "error $errorCode"
        }

        override fun notImplemented() {
            answers += "notImplemented"
        }
    }

    private fun send(method: String, arguments: Any? = null) =
        messenger.send(ChannelHandler.CHANNEL, MethodCall(method, arguments), result)

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun View.tree(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList()

    @Test
    fun lifecycleTracksContextAndActivityAndOwnsTheChannel() {
        assertFalse(send("startMenu"))
        plugin.onAttachedToEngine(binding)
        assertSame(context, plugin.contextHolder.context)
        assertNull(plugin.contextHolder.activity)

        val first = activity()
        plugin.onAttachedToActivity { first }
        assertSame(first, plugin.contextHolder.activity)
        plugin.onDetachedFromActivityForConfigChanges()
        assertNull(plugin.contextHolder.activity)
        val rotated = activity()
        plugin.onReattachedToActivityForConfigChanges { rotated }
        assertSame(rotated, plugin.contextHolder.activity)
        plugin.onDetachedFromActivity()
        assertNull(plugin.contextHolder.activity)

        assertTrue(send("somethingElse"))
        assertEquals(listOf("notImplemented"), answers)
        plugin.onDetachedFromEngine(binding)
        assertNull(plugin.contextHolder.context)
        assertFalse(send("startMenu"))
        assertEquals(1, answers.size)
    }

    @Test
    fun startMenuStartsServiceWhoseIconShowsAfterDelayThenSnapsAndDims() {
        plugin.onAttachedToEngine(binding)
        send("startMenu")
        assertEquals(listOf("success null"), answers)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(FloatingService::class.java.name, intent.component!!.className)

        val service = Robolectric.buildService(FloatingService::class.java, intent).create().startCommand(0, 1).get()
        val windowManager = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
        idle(2400)
        assertTrue(windowManager.views.none { it is DraggableIconView })
        idle(200)
        val icon = windowManager.views.filterIsInstance<DraggableIconView>().single()
        assertEquals(0, (icon.layoutParams as WindowManager.LayoutParams).x)
        idle(2500)
        assertEquals(-20, (icon.layoutParams as WindowManager.LayoutParams).x)
        assertEquals(0.6f, icon.alpha)
    }

    @Test
    fun statusDialogShowsOnActivityAndAnswersWithPressedButtonOrErrsWithoutActivity() {
        plugin.onAttachedToEngine(binding)
        val arguments = mapOf("title" to "Failed", "message" to "No game found", "iconType" to "ERROR", "buttons" to listOf("Retry", "Close"))
        send("showStatusDialog", arguments)
        assertEquals(listOf("error NO_ACTIVITY"), answers)

        val host = activity()
        plugin.onAttachedToActivity { host }
        send("showStatusDialog", arguments)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val views = dialog.window!!.decorView.tree()
        val texts = views.filterIsInstance<TextView>().map { it.text.toString() }
        assertEquals(listOf("Failed", "No game found", "Retry", "Close"), texts)
        val circleColors = views.mapNotNull { (it.background as? GradientDrawable)?.color?.defaultColor }
        assertTrue(Color.parseColor("#D32F2F") in circleColors)

        views.filterIsInstance<TextView>().single { it.text == "Close" }.performClick()
        assertEquals(listOf("error NO_ACTIVITY", "success Close"), answers)
        assertFalse(dialog.isShowing)
    }
}
