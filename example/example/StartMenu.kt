package example

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import app.plugin.ChannelHandler
import app.plugin.PluginEntry
import com.melnomex.androidgodsmenu.service.FloatingService
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/**
 * The start: does the host's part (Android runs under Robolectric, the Dart side is the stand-in
 * messenger) and prints what shows. Run alone with `mvn -B -Pstart test`.
 */
@RunWith(RobolectricTestRunner::class)
class StartMenu {

    private val printResult = object : MethodChannel.Result {
        override fun success(result: Any?) = println("answer: $result")
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = println("error: $errorCode $errorMessage")
        override fun notImplemented() = println("not implemented")
    }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val messenger = BinaryMessenger()
        val plugin = PluginEntry()
        plugin.onAttachedToEngine(FlutterPluginBinding(activity.applicationContext, messenger))
        plugin.onAttachedToActivity { activity }

        println("> startMenu")
        messenger.send(ChannelHandler.CHANNEL, MethodCall("startMenu", null), printResult)
        val intent = shadowOf(activity.application).nextStartedService
        println("service started: ${intent.component?.className}")
        val service = Robolectric.buildService(FloatingService::class.java, intent).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        val windowManager = service.getSystemService(WindowManager::class.java)
        // The host activity's own window is left out: only the service's overlay windows are listed.
        for (view in Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.filter { it !== activity.window.decorView }) {
            val params = view.layoutParams as WindowManager.LayoutParams
            println("overlay window: ${view.javaClass.simpleName} ${view.width}x${view.height} px at x=${params.x} y=${params.y}, alpha ${view.alpha}")
        }

        println("> showStatusDialog")
        val arguments = mapOf(
            "title" to "Mods ready",
            "message" to "The menu is on screen.",
            "iconType" to "SUCCESS",
            "buttons" to listOf("OK", "Later")
        )
        messenger.send(ChannelHandler.CHANNEL, MethodCall("showStatusDialog", arguments), printResult)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        println("dialog showing: ${dialog.isShowing}, texts: ${texts(dialog.window!!.decorView)}")
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
