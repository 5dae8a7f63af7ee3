/*
 * A toggle row with a small numeric EditText between the title and the check icon. The caller
 * drives it through bind() and three listeners: taps report the requested toggle value, focus
 * changes of the field are forwarded, and edits are reported as strings. bind() writes the field's
 * text with the watcher detached, so values it sets are not echoed to the text listener. A long
 * press slides a description over the row, but only while the field is not focused.
 */
package com.melnomex.androidgodsmenu.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.animation.OvershootInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melnomex.androidgodsmenu.util.ColorPalette
import kotlin.math.roundToInt

class TextInputRow(context: Context) : FrameLayout(context) {
    private var toggled = false
    private var tint: Int = ColorPalette.getBaseColor()
    private var textListener: ((String) -> Unit)? = null

    private val titleView: TextView
    private val inputView: EditText
    private val iconView: ImageView
    private val contentContainer: LinearLayout
    private val descriptionView: TextView

    private var toggleListener: ((Boolean) -> Unit)? = null
    private var focusListener: ((Boolean) -> Unit)? = null
    private var revealed = false
    private var animator: ValueAnimator? = null
    private var checkAnimator: CheckIconAnimator

    private fun dpToPx(dp: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).roundToInt()

    /**
     * One watcher instance is kept so bind() can remove and re-add the same object around
     * setText(); afterTextChanged passes the whole current text, not the changed span.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            textListener?.invoke(s.toString())
        }
    }

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        setPadding(dpToPx(15f), dpToPx(10f), dpToPx(15f), dpToPx(10f))

        contentContainer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
        }

        titleView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        contentContainer.addView(titleView)

        inputView = EditText(context).apply {
            // Fixed 58 dp width with a 12 dp gap before the icon, so the title takes all remaining
            // width through its weight of 1.
            layoutParams = LinearLayout.LayoutParams(dpToPx(58f), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, 0, dpToPx(12f), 0)
            }
            isSingleLine = true
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            gravity = Gravity.CENTER_HORIZONTAL
            setTextColor(ColorPalette.getTintColor())
            // The bracket drawable replaces the default EditText background, with a 2 dp stroke
            // converted to pixels.
            background = CornerBracketDrawable(ColorPalette.getAccentColor(), dpToPx(2f).toFloat())
            setPadding(dpToPx(8f), dpToPx(4f), dpToPx(8f), dpToPx(6f))
            inputType = InputType.TYPE_CLASS_NUMBER
            addTextChangedListener(textWatcher)
            isFocusable = true
            isFocusableInTouchMode = true
            isCursorVisible = true
            onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
                focusListener?.invoke(hasFocus)
            }
            // Returns false so the EditText still runs its own touch handling after focus is
            // requested.
            setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    requestFocus()
                    // Asks the parent chain not to intercept the rest of this gesture, so a
                    // scrolling ancestor does not take the touch away from the field.
                    parent.requestDisallowInterceptTouchEvent(true)
                }
                false
            }
        }
        contentContainer.addView(inputView)

        iconView = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        }
        checkAnimator = CheckIconAnimator(iconView)
        val iconWrapper = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(dpToPx(24f), dpToPx(24f))
            gravity = Gravity.CENTER
            addView(iconView)
        }
        contentContainer.addView(iconWrapper)
        addView(contentContainer)

        // Tapping the row while the field is focused first clears that focus; the toggle request
        // is sent only if the field no longer reports focus afterwards, and toggled itself is
        // updated only by bind().
        setOnClickListener {
            if (inputView.hasFocus()) {
                inputView.clearFocus()
            }
            if (!inputView.hasFocus()) {
                val newValue = !toggled
                toggleListener?.invoke(newValue)
            }
        }

        // Ignored while the field is focused, but still consumed so no click follows the long
        // press.
        setOnLongClickListener {
            if (!inputView.hasFocus()) {
                toggleDescription()
            }
            return@setOnLongClickListener true
        }

        // Overlays the content in the same FrameLayout, starting off screen and transparent until
        // toggleDescription() brings it in.
        descriptionView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            maxLines = 2
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            translationX = context.resources.displayMetrics.widthPixels.toFloat() // slide in from right
            alpha = 0f
            visibility = INVISIBLE
        }
        addView(descriptionView)
    }

    /**
     * Same state handling as the info row, plus textValue written into the field on every call;
     * the default empty string clears the field when the caller passes none.
     */
    fun bind(title: String, toggled: Boolean, tint: Int, textValue: String = "", description: String = "") {
        val oldToggled = this.toggled
        this.toggled = toggled
        this.tint = tint
        titleView.text = title
        descriptionView.text = description

        val bg = if (toggled) ColorPalette.getHoverColor() else ColorPalette.getOutlineColor()
        setBackgroundColor(Color.argb(242, Color.red(bg), Color.green(bg), Color.blue(bg)))

        titleView.setTextColor(ColorPalette.getTintColor())

        // Detaching the watcher around setText() keeps bind() from reporting its own value to the
        // text listener as if the user had typed it.
        inputView.removeTextChangedListener(textWatcher)
        inputView.setText(textValue)
        inputView.addTextChangedListener(textWatcher)
        inputView.setTextColor(ColorPalette.getTintColor())

        descriptionView.setTextColor(ColorPalette.getTintColor())

        if (oldToggled != toggled) {
            iconView.post {
                if (toggled) {
                    checkAnimator.showCheck(ColorPalette.getHoverColor())
                    iconView.setColorFilter(
                        ColorPalette.getAccentColor(),
                        PorterDuff.Mode.SRC_IN
                    )
                } else {
                    checkAnimator.hideCheck()
                    iconView.setColorFilter(
                        ColorPalette.getAccentColor(),
                        PorterDuff.Mode.SRC_IN
                    )
                }
            }
        }
    }

    fun setOnToggleListener(listener: (Boolean) -> Unit) {
        toggleListener = listener
    }

    fun setOnFocusChangedListener(listener: (Boolean) -> Unit) {
        focusListener = listener
    }

    fun setOnTextChanged(listener: (String) -> Unit) {
        textListener = listener
    }

    private fun toggleDescription() {
        if (descriptionView.text.isNullOrEmpty()) return

        // cancel() also runs the previous slide's end callback, so revealed already holds that
        // slide's target state when it is read below.
        animator?.cancel()
        // Both directions move views by the width captured here: at t = 0.25 on reveal, a 400 px
        // row has the content at -100 px with alpha 0.75 and the description at +300 px with alpha
        // 0.25.
        val w = width.toFloat()
        if (!revealed) {
            descriptionView.visibility = VISIBLE
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 350
                interpolator = OvershootInterpolator(1.5f)
                addUpdateListener { anim ->
                    val t = anim.animatedValue as Float
                    contentContainer.translationX = -w * t
                    contentContainer.alpha = 1f - t
                    descriptionView.translationX = w * (1f - t)
                    descriptionView.alpha = t
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        revealed = true
                    }
                })
                start()
            }
        } else {
            // Hide direction: the description slides out to the right while the content returns
            // from the left, and it is made invisible only in the end callback.
            descriptionView.visibility = VISIBLE
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 350
                interpolator = OvershootInterpolator(1.5f)
                addUpdateListener { anim ->
                    val t = anim.animatedValue as Float
                    descriptionView.translationX = w * t
                    descriptionView.alpha = 1f - t
                    contentContainer.translationX = -w * (1f - t)
                    contentContainer.alpha = t
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        revealed = false
                        descriptionView.visibility = INVISIBLE
                    }
                })
                start()
            }
        }
    }

    /**
     * Cancelling here also runs the end callback, so revealed and the description visibility match
     * the target of the interrupted slide.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.cancel()
    }
}
