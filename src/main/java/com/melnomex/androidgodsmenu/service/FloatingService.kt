package com.melnomex.androidgodsmenu.service

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.ActivityManager
import android.app.Service
import android.content.Intent
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Display
import android.view.Surface
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsets.Type
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.inputmethod.InputMethodManager
import com.melnomex.androidgodsmenu.ui.DraggableIconView
import com.melnomex.androidgodsmenu.ui.InfoDialog
import com.melnomex.androidgodsmenu.ui.MenuOverlay
import com.melnomex.androidgodsmenu.ui.MenuPanelView
import com.melnomex.androidgodsmenu.util.PreferenceStore
import com.melnomex.androidgodsmenu.util.WindowParamsFactory
import com.melnomex.androidgodsmenu.viewmodel.FeatureViewModel
import kotlin.math.roundToInt

class FloatingService : Service() {
    
    private lateinit var windowManager: WindowManager
    private lateinit var floatingIconView: DraggableIconView
    private lateinit var menuOverlayView: MenuOverlay

    private var menuOpen = false

    private lateinit var overlayParams: WindowManager.LayoutParams
    private lateinit var menuParams: WindowManager.LayoutParams

    private val mainHandler = Handler(Looper.getMainLooper())
    private var hideRunnable: Runnable? = null
    private var animator: ValueAnimator? = null
    private lateinit var menuViewModel: FeatureViewModel

    private val visibilityHandler = Handler(Looper.getMainLooper())
    private lateinit var visibilityRunnable: Runnable
    private var iconsHidden = false
    private var autoHideEnabled = true
    private var iconVisible = true

    private var orientation = 0
    private var currentRotation = Surface.ROTATION_0
    private lateinit var displayManager: DisplayManager
    private var displayListener: DisplayManager.DisplayListener? = null

    /**
     * The order matters. Clearing focus first lets the focus listener put FLAG_NOT_FOCUSABLE back,
     * and the keyboard is hidden while the overlay still has a window token. Only then does the
     * menu close.
     */
    private class CloseMenuAction(private val menuPanel: MenuPanelView, private val service: FloatingService) : () -> Unit {
        override fun invoke() {
            menuPanel.clearFocus()
            service.hideSoftKeyboard()
            service.toggleMenu()
        }
    }

    private class ToggleIconVisibilityAction(private val service: FloatingService) : () -> Unit {
        override fun invoke() {
            service.iconVisible = !service.iconVisible
            // While the menu is open, only the flag changes. It takes effect when the next icon is
            // built.
            if (!service.menuOpen && service::floatingIconView.isInitialized) {
                service.floatingIconView.visibility = if (service.iconVisible) View.VISIBLE else View.GONE
            }
        }
    }

    private fun registerDisplayListener() {
        displayListener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {}
            override fun onDisplayRemoved(displayId: Int) {}
            override fun onDisplayChanged(displayId: Int) {
                val newRotation = getDisplayRotation()
                if (newRotation != currentRotation) {
                    val oldRotation = currentRotation
                    currentRotation = newRotation
                    describeRotation(oldRotation)
                    describeRotation(currentRotation)
                    onRotationChanged()
                }
            }
        }
        displayManager.registerDisplayListener(displayListener, mainHandler)
    }

    private fun postVisibilityCheck() {
        visibilityRunnable = Runnable { updateIconVisibility() }
        visibilityHandler.post(visibilityRunnable)
    }

    private fun updateIconVisibility() {
        val foreground = isAppForeground()
        if (foreground) {
            if (iconsHidden) {
                showViews()
                iconsHidden = false
            }
        } else {
            if (!iconsHidden) {
                hideViews()
                iconsHidden = true
            }
        }
        // This reposts itself every 500 ms for the whole life of the service, and only
        // removeCallbacksAndMessages in onDestroy stops it. The iconsHidden flag makes showViews
        // and hideViews run only when the foreground state actually flips.
        visibilityHandler.postDelayed(visibilityRunnable, 500)
    }

    private fun toggleMenu() {
        // The snap animator must stop before windows are swapped, or its update listener keeps
        // moving overlayParams for an icon being removed.
        animator?.cancel()
        animator = null
        if (!menuOpen) {
            removeFloatingIcon()
            showMenu()
        } else {
            hideMenuAnimated()
            // The new icon is added straight away while the menu is still animating out for 200
            // ms. It starts faded, with no auto-hide scheduled.
            showFloatingIcon(partiallyHidden = true)
        }
    }

    private fun showFloatingIcon(partiallyHidden: Boolean = false) {
        try {
            // A fresh view is built every time the icon is shown, because the previous one was
            // removed from the window manager.
            val iconView = DraggableIconView(this)

            iconView.onClick = { toggleMenu() }
            iconView.onDragStart = {
                animator?.cancel()
                // This stops a pending snap so it cannot pull the icon away mid-drag. The drop
                // then snaps at once through scheduleAutoHide(0).
                hideRunnable?.let { mainHandler.removeCallbacks(it) }
                iconView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(150).start()
            }
            iconView.onLongPress = {
                // Every feature is turned off first, then the menu opens.
                menuViewModel.disableAll()
                toggleMenu()
            }
            iconView.onDragEnd = { scheduleAutoHide(0) }
            iconView.onDrag = { deltaX, deltaY ->
                overlayParams.x += deltaX
                overlayParams.y += deltaY
                updateIfAttached(iconView, overlayParams)
            }

            // This applies the user's show/hide choice to the new view, since
            // ToggleIconVisibilityAction only touches the view that exists at that moment.
            iconView.visibility = if (iconVisible) View.VISIBLE else View.GONE

            floatingIconView = iconView
            windowManager.addView(floatingIconView, overlayParams)

            menuOpen = false

            if (partiallyHidden) {
                fadeIconPartially()
            } else if (autoHideEnabled) {
                scheduleAutoHide(1500)
            }

        } catch (e: Exception) {
            // With no icon there is nothing to tap; stopping lets the next startMenu create the
            // service, and the icon, anew.
            stopSelf()
        }
    }

    private fun showMenu() {
        try {
            menuViewModel.restoreEnabledFeatures()
            
            val menuPanel = MenuPanelView(
                context = this,
                viewModel = menuViewModel,
                onDrag = { deltaX, deltaY ->
                    menuParams.x += deltaX
                    menuParams.y += deltaY
                    updateIfAttached(menuOverlayView, menuParams)
                }
            )

            // The overlay normally carries FLAG_NOT_FOCUSABLE so key input reaches the app
            // underneath. Focus is granted only while a text field holds it, so the soft keyboard
            // can open.
            menuPanel.setOnEditTextFocusChangeListener { hasFocus ->
                if (hasFocus) enableMenuFocus() else disableMenuFocus()
            }

            menuPanel.setOnHeaderIconClickListener { onHeaderClick() }

            val overlay = MenuOverlay(this)
            val onCloseAction = CloseMenuAction(menuPanel, this)
            overlay.attachMenu(menuPanel, onCloseAction)
            menuOverlayView = overlay

            // The view is added fully shrunk and transparent so it never flashes at full size. The
            // grow animation is posted so it runs after the first layout.
            menuOverlayView.scaleX = 0f
            menuOverlayView.scaleY = 0f
            menuOverlayView.alpha = 0f
            windowManager.addView(menuOverlayView, menuParams)
            menuOpen = true

            animateMenuIn()

        } catch (e: Exception) {
            // The icon was removed already, so it comes back for the next tap to try the menu
            // again.
            menuOpen = false
            showFloatingIcon()
        }
    }

    private fun animateMenuIn() {
        menuOverlayView.post {
            menuOverlayView.animate()
                .scaleX(1f).scaleY(1f)
                .alpha(1f)
                .setDuration(200)
                .setInterpolator(AccelerateInterpolator())
                .setListener(null)
                .start()
        }
    }

    private fun onHeaderClick() {
        InfoDialog(this, ToggleIconVisibilityAction(this)).show()
    }

    private fun snapIconToEdge() {
        if (menuOpen) return

        animator?.cancel()

        val metrics = getScreenMetrics()
        val iconSizePx = getIconSizePx()
        val iconCenterX = overlayParams.x + iconSizePx / 2f
        val screenCenterX = metrics.widthPixels / 2
        val screenEdgeGap = getCutoutLeft()
        // The side is chosen by comparing the icon's centre with the screen centre, shifted left
        // by the cutout inset. The screen centre uses integer division.
        val isLeft = iconCenterX < screenCenterX - screenEdgeGap

        val startX = overlayParams.x
        // The icon is parked half off-screen. For example, with a 110 px icon, a 1080 px width and
        // no cutout, it goes to -55 on the left or 1025 on the right.
        val endX = if (isLeft) {
            -iconSizePx / 2 - screenEdgeGap
        } else {
            metrics.widthPixels - iconSizePx / 2 - screenEdgeGap
        }

        val anim = ValueAnimator.ofFloat(0f, 1f)
        anim.duration = 400
        anim.addUpdateListener {
            val fraction = it.animatedFraction
            // This is a linear step from startX to endX by animated fraction. If cancelled, the
            // icon stays wherever the last update left it.
            overlayParams.x = (startX + (endX - startX) * fraction).toInt()
            updateIfAttached(floatingIconView, overlayParams)
        }
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                animator = null
                // The first snap waits 300 ms before dimming and then turns auto-hide off for
                // good. After that, later snaps dim at once and showFloatingIcon no longer
                // schedules an auto-hide.
                if (autoHideEnabled) {
                    mainHandler.postDelayed({
                        dimFloatingIcon()
                        autoHideEnabled = false
                    }, 300)
                } else {
                    dimFloatingIcon()
                }
            }
            override fun onAnimationCancel(animation: Animator) {
                animator = null
            }
        })
        animator = anim
        anim.start()
    }

    private fun dimFloatingIcon() {
        // The snapped icon is dimmer (0.6) than an icon faded on menu close (0.7).
        floatingIconView.animate().alpha(0.6f).scaleX(0.85f).scaleY(0.85f).setDuration(200).start()
    }

    private fun getScreenMetrics(): DisplayMetrics {
        return resources.displayMetrics
    }

    private fun getCutoutLeft(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val windowMetrics = windowManager.currentWindowMetrics
                val insets = windowMetrics.windowInsets.getInsets(Type.displayCutout())
                insets.left
            } catch (_: Exception) {
                0
            }
        } else 0
    }

    private fun getDisplayRotation(): Int {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Only the default display's rotation is read. If the display is missing or the
                // call throws, it counts as ROTATION_0.
                displayManager.getDisplay(Display.DEFAULT_DISPLAY)?.rotation ?: Surface.ROTATION_0
            } else {
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay.rotation
            }
        } catch (_: Exception) {
            Surface.ROTATION_0
        }
    }

    private fun getIconSizePx(): Int {
        // The icon is 40 dp, so at a density of 3.0 it is 120 px.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            40f,
            resources.displayMetrics
        ).roundToInt()
    }

    private fun describeRotation(rotation: Int): String {
        return when (rotation) {
            Surface.ROTATION_0 -> "0° (Portrait)"
            Surface.ROTATION_90 -> "90° (Landscape)"
            Surface.ROTATION_180 -> "180° (Reverse Portrait)"
            Surface.ROTATION_270 -> "270° (Reverse Landscape)"
            else -> "Unknown"
        }
    }

    private fun getWindowInsetsCompat(): WindowInsets? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windowManager.currentWindowMetrics.windowInsets
        } else null
    }

    private fun fadeIconPartially() {
        floatingIconView.animate()
            .alpha(0.7f)
            .scaleX(0.85f)
            .scaleY(0.85f)
            .setDuration(200)
            .start()
    }

    private fun onConfigChanged() {
        animator?.cancel()
        hideRunnable?.let { mainHandler.removeCallbacks(it) }

        // If the icon is attached, it snaps now and auto-hides 300 ms later. Otherwise there is a
        // single retry after 500 ms, once the view may have been re-attached.
        val iconAttached = ::floatingIconView.isInitialized && floatingIconView.isAttachedToWindow
        if (!menuOpen) {
            if (iconAttached) {
                snapIconAndUpdate()
                mainHandler.postDelayed({
                    if (!menuOpen) scheduleAutoHide(1000)
                }, 300)
            } else {
                mainHandler.postDelayed({
                    if (!menuOpen && ::floatingIconView.isInitialized && floatingIconView.isAttachedToWindow) {
                        snapIconAndUpdate()
                        scheduleAutoHide(1000)
                    }
                }, 500)
            }
        } else if (::menuOverlayView.isInitialized && menuOverlayView.isAttachedToWindow) {
            // Fresh centred params are used, so any offset from dragging the menu is dropped on
            // rotation.
            menuParams = WindowParamsFactory.createCenteredParams()
            updateIfAttached(menuOverlayView, menuParams)
        }
    }

    private fun onRotationChanged() {
        animator?.cancel()
        hideRunnable?.let { mainHandler.removeCallbacks(it) }

        val iconAttached = ::floatingIconView.isInitialized && floatingIconView.isAttachedToWindow
        if (!menuOpen) {
            if (iconAttached) {
                snapIconAndUpdate()
                mainHandler.postDelayed({
                    if (!menuOpen) scheduleAutoHide(1000)
                }, 300)
            } else {
                mainHandler.postDelayed({
                    if (!menuOpen && ::floatingIconView.isInitialized && floatingIconView.isAttachedToWindow) {
                        snapIconAndUpdate()
                        scheduleAutoHide(1000)
                    }
                }, 500)
            }
        } else if (::menuOverlayView.isInitialized && menuOverlayView.isAttachedToWindow) {
            menuParams = WindowParamsFactory.createCenteredParams()
            updateIfAttached(menuOverlayView, menuParams)
        }
    }

    private fun applyCutoutInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val info = getWindowInsetsCompat() ?: return
            val nav = info.getInsets(Type.navigationBars())
            if (nav.right == 0) nav.left
        }
    }

    private fun hideSoftKeyboard() {
        try {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(menuOverlayView.windowToken, 0)
        } catch (e: Exception) {}
    }

    private fun isAppForeground(): Boolean {
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as background, so the overlay is hidden.
        val runningAppProcesses = activityManager.runningAppProcesses ?: return false
        val ownPackage = packageName
        for (info in runningAppProcesses) {
            // Only a process whose name equals the package name counts, so secondary processes of
            // the app never count as foreground.
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                info.processName == ownPackage
            ) {
                return true
            }
        }
        return false
    }

    private fun enableMenuFocus() {
        try {
            if (::menuOverlayView.isInitialized && menuOverlayView.isAttachedToWindow) {
                menuParams.flags = menuParams.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
                windowManager.updateViewLayout(menuOverlayView, menuParams)
            }
        } catch (e: Exception) {}
    }

    private fun disableMenuFocus() {
        try {
            if (::menuOverlayView.isInitialized && menuOverlayView.isAttachedToWindow) {
                menuParams.flags = menuParams.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                windowManager.updateViewLayout(menuOverlayView, menuParams)
            }
        } catch (e: Exception) {}
    }

    private fun hideMenuAnimated() {
        try {
            if (::menuOverlayView.isInitialized && menuOverlayView.isAttachedToWindow) {
                // A menu reopened before the end action runs replaces menuOverlayView, so the
                // closing overlay is kept here.
                val overlay = menuOverlayView
                overlay.post {
                    overlay.animate()
                        .scaleX(0f).scaleY(0f)
                        .alpha(0f)
                        .setDuration(200)
                        .setInterpolator(AccelerateInterpolator())
                        .withEndAction {
                            try {
                                // FLAG_NOT_FOCUSABLE is restored before removal. This runs only
                                // after the shrink animation ends, so removeViewImmediate detaches
                                // the view synchronously at that point.
                                menuParams.flags = menuParams.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                windowManager.updateViewLayout(overlay, menuParams)
                                windowManager.removeViewImmediate(overlay)
                                if (overlay === menuOverlayView) menuViewModel.setListener(null)
                            } catch (_: Exception) {}
                        }
                        .start()
                }
            }
        } catch (_: Exception) {}
    }

    private fun updateIfAttached(view: View?, params: WindowManager.LayoutParams) {
        try {
            if (view != null && view.isAttachedToWindow) {
                windowManager.updateViewLayout(view, params)
            }
        } catch (_: Exception) {}
    }

    private fun scheduleAutoHide(delayMs: Long) {
        // Auto-hide never runs while the menu is open. Any pending hide is replaced, so at most
        // one is queued.
        if (menuOpen) return
        hideRunnable?.let { mainHandler.removeCallbacks(it) }
        hideRunnable = Runnable { snapIconToEdge() }
        mainHandler.postDelayed(hideRunnable!!, delayMs)
    }

    private fun showViews() {
        if (!menuOpen && ::floatingIconView.isInitialized && floatingIconView.isAttachedToWindow) {
            if (iconVisible) floatingIconView.visibility = View.VISIBLE
        }
        if (menuOpen && ::menuOverlayView.isInitialized && menuOverlayView.isAttachedToWindow) {
            menuOverlayView.visibility = View.VISIBLE
        }
    }

    private fun hideViews() {
        if (!menuOpen && ::floatingIconView.isInitialized && floatingIconView.isAttachedToWindow) {
            // A user-hidden icon is already GONE. In the same way, showViews never makes it
            // visible again.
            if (iconVisible) floatingIconView.visibility = View.GONE
        }
        if (menuOpen && ::menuOverlayView.isInitialized && menuOverlayView.isAttachedToWindow) {
            menuOverlayView.visibility = View.GONE
        }
    }

    private fun snapIconAndUpdate() {
        try {
            val metrics = getScreenMetrics()
            val iconSizePx = getIconSizePx()
            val screenEdgeMargin = getCutoutLeft()
            val center = overlayParams.x + iconSizePx / 2f
            val screenCenter = metrics.widthPixels / 2
            val isLeft = center < (screenCenter - screenEdgeMargin)
            val newX = if (isLeft) (-iconSizePx / 2 - screenEdgeMargin) else (metrics.widthPixels - iconSizePx / 2 - screenEdgeMargin)
            overlayParams.x = newX
            updateIfAttached(floatingIconView, overlayParams)
        } catch (_: Exception) {}
    }

    private fun removeFloatingIcon() {
        try {
            if (::floatingIconView.isInitialized && floatingIconView.isAttachedToWindow) {
                windowManager.removeView(floatingIconView)
            }
        } catch (_: Exception) {}
    }

    /**
     * Only an orientation change triggers a re-snap here. A 90° to 270° turn keeps the same
     * orientation and is caught by the display listener instead.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val newOrientation = newConfig.orientation
        if (newOrientation != orientation) {
            orientation = newOrientation
            onConfigChanged()
        }
    }

    override fun onCreate() {
        super.onCreate()
        PreferenceStore.init(this)
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        orientation = resources.configuration.orientation
        displayManager = getSystemService(DISPLAY_SERVICE) as DisplayManager
        currentRotation = getDisplayRotation()
        registerDisplayListener()
        // The overlay windows are not created until 2.5 s after creation. Until then
        // overlayParams, menuParams and menuViewModel stay uninitialised, which is why the
        // rotation and config paths check isInitialized before touching the views.
        mainHandler.postDelayed({ initializeService() }, 2500)
        applyCutoutInsets()
    }

    private fun initializeService() {
        try {
            overlayParams = WindowParamsFactory.createOverlayParams(resources, windowManager)
            menuParams = WindowParamsFactory.createCenteredParams()
            menuViewModel = FeatureViewModel(this)
            showFloatingIcon()

            mainHandler.postDelayed({
                if (!menuOpen) scheduleAutoHide(1000)
            }, 100)

            postVisibilityCheck()
        } catch (_: Exception) {}
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_STICKY makes the system recreate the service after it is killed, possibly with a
        // null intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        if (::menuViewModel.isInitialized) {
            menuViewModel.setListener(null)
        }
        displayListener?.let { displayManager.unregisterDisplayListener(it) }
        // Both handlers are cleared so that neither the deferred initialisation nor the visibility
        // polling runs after destroy.
        visibilityHandler.removeCallbacksAndMessages(null)
        mainHandler.removeCallbacksAndMessages(null)
        animator?.cancel()
        removeFloatingIcon()
        hideMenuAnimated()
    }
}
