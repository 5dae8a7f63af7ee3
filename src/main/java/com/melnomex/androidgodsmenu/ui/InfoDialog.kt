package com.melnomex.androidgodsmenu.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

class InfoDialog(
    private val context: Context,
    private val onHideShowToggle: () -> Unit
) {
    private val dialog by lazy { buildDialog() }
    private var layout: LinearLayout? = null
    private var titleView: TextView? = null
    private var bodyView: TextView? = null
    private val linkViews = ArrayList<TextView>()

    fun show() {
        if (!dialog.isShowing) {
            dialog.show()
            updateWidth()
            layout?.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                private val layoutChangeListener = DialogLayoutChangeListener(this@InfoDialog)
                override fun onViewAttachedToWindow(v: View) {
                    layout?.addOnLayoutChangeListener(layoutChangeListener)
                }
                // The next show() adds its own listeners, so this show's ones go on dismissal.
                override fun onViewDetachedFromWindow(v: View) {
                    layout?.removeOnLayoutChangeListener(layoutChangeListener)
                    v.removeOnAttachStateChangeListener(this)
                }
            })
        }
    }

    private fun buildDialog(): AlertDialog {
        val isLand = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val baseHorizontal = if (isLand) dpToPx(20f) else dpToPx(24f)
        val insetTop = if (isLand) dpToPx(16f) else dpToPx(24f)
        val insetBottom = dpToPx(8f)
        layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(baseHorizontal, insetTop, baseHorizontal, insetBottom)
        }
        titleView = TextView(context).apply {
            text = "Made for menuforge.example"
            textSize = if (isLand) 18f else 22f
            setTextColor(getTitleColor())
            gravity = Gravity.CENTER
            setTypeface(null, Typeface.NORMAL)
            letterSpacing = 0f
            setPadding(0, 0, 0, if (isLand) dpToPx(12f) else dpToPx(16f))
            this@InfoDialog.layout?.addView(this)
        }
        bodyView = TextView(context).apply {
            text = "This cheat & mod menu is brought to you by menuforge.example\n\nMade by Sam Rivera for menuforge.example!"
            textSize = if (isLand) 12f else 14f
            setTextColor(getBodyColor())
            gravity = Gravity.CENTER
            setLineSpacing(dpToPx(if (isLand) 2f else 4f).toFloat(), 1f)
            setPadding(0, 0, 0, if (isLand) dpToPx(16f) else dpToPx(24f))
            this@InfoDialog.layout?.addView(this)
        }
        addLinkRow(layout!!, "Visit menuforge.example") { launchUrl("https://menuforge.example"); dismiss() }
        addLinkRow(layout!!, "MenuForge Menu/Auth FAQ") { launchUrl("https://menuforge.example/topic/authenticator-mod-menu-faq-answers/"); dismiss() }
        addLinkRow(layout!!, "Follow us on Twitter/X") { launchUrl("https://x.com/menuforge"); dismiss() }
        addLinkRow(layout!!, "Hide/Show floating icon") { onHideShowToggle(); dismiss() }
        addLinkRow(layout!!, "Dismiss") { dismiss() }
        return AlertDialog.Builder(context)
            .setView(layout)
            .create()
            .apply {
                window?.apply {
                    setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                    attributes = attributes?.apply { windowAnimations = 0 }
                    setBackgroundDrawable(GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = dpToPx(28f).toFloat()
                        setColor(getSurfaceColor())
                    })
                    setDimAmount(0.4f)
                }
            }
    }

    internal fun refreshLayout() {
        val isLand = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        layout?.setPadding(
            if (isLand) dpToPx(20f) else dpToPx(24f),
            if (isLand) dpToPx(16f) else dpToPx(24f),
            if (isLand) dpToPx(20f) else dpToPx(24f),
            dpToPx(8f)
        )
        titleView?.apply { textSize = if (isLand) 18f else 22f; setPadding(0, 0, 0, if (isLand) dpToPx(12f) else dpToPx(16f)) }
        bodyView?.apply { textSize = if (isLand) 12f else 14f; setLineSpacing(dpToPx(if (isLand) 2f else 4f).toFloat(), 1f); setPadding(0, 0, 0, if (isLand) dpToPx(16f) else dpToPx(24f)) }
        linkViews.forEach { it.apply { textSize = if (isLand) 13f else 14f; setPadding(dpToPx(16f), if (isLand) dpToPx(12f) else dpToPx(16f), dpToPx(16f), if (isLand) dpToPx(12f) else dpToPx(16f)) } }
        layout?.requestLayout()
    }

    private fun dismiss() = dialog.dismiss()

    private fun addLinkRow(layout: LinearLayout, text: String, onClick: () -> Unit) {
        val isLand = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (layout.childCount > 2) layout.addView(createDivider())
        layout.addView(TextView(context).apply {
            this.text = text
            textSize = if (isLand) 13f else 14f
            setTextColor(getLinkColor())
            gravity = Gravity.CENTER
            setPadding(dpToPx(16f), if (isLand) dpToPx(12f) else dpToPx(16f), dpToPx(16f), if (isLand) dpToPx(12f) else dpToPx(16f))
            setBackgroundColor(Color.TRANSPARENT)
            isClickable = true
            isFocusable = true
            letterSpacing = 0.01f
            setTypeface(null, Typeface.BOLD)
            foreground = RippleDrawable(ColorStateList.valueOf(getRippleColor()), null, null)
            setOnClickListener { onClick() }
            linkViews.add(this)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    private fun createDivider(): View = View(context).apply {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1f))
        setBackgroundColor(getDividerColor())
    }

    private fun launchUrl(url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            // No app can open the link; ignore.
        }
    }

    private fun dpToPx(dp: Float): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    private fun isDarkMode(): Boolean = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    private fun getSurfaceColor(): Int = if (isDarkMode()) Color.parseColor("#2B2930") else Color.parseColor("#ECE6F0")

    private fun getTitleColor(): Int = if (isDarkMode()) Color.parseColor("#E6E0E9") else Color.parseColor("#1D1B20")

    private fun getBodyColor(): Int = if (isDarkMode()) Color.parseColor("#CAC4D0") else Color.parseColor("#49454F")

    private fun getLinkColor(): Int = if (isDarkMode()) Color.parseColor("#D0BCFF") else Color.parseColor("#6750A4")

    private fun getDividerColor(): Int = if (isDarkMode()) Color.parseColor("#938F99") else Color.parseColor("#79747E")

    private fun getRippleColor(): Int = if (isDarkMode()) Color.parseColor("#D0BCFF") else Color.parseColor("#6750A4")

    internal fun updateWidth() {
        val resources = context.resources
        val metrics = resources.displayMetrics
        val isLand = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val maxLimit = dpToPx(312f)
        val preferredWidth = if (isLand) (metrics.widthPixels * 0.65f).toInt() else (metrics.widthPixels.coerceAtMost(metrics.heightPixels) * 0.72f).toInt()
        val finalWidth = preferredWidth.coerceAtMost(maxLimit)
        dialog.window?.setLayout(finalWidth, WindowManager.LayoutParams.WRAP_CONTENT)
    }
}
