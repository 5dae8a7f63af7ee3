package com.melnomex.androidgodsmenu.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import com.melnomex.androidgodsmenu.util.ColorPalette
import com.melnomex.androidgodsmenu.viewmodel.FeatureViewModel
import com.melnomex.androidgodsmenu.viewmodel.FlagsListener

/**
 * Panel stacking a header, the feature list and a tapered shadow. As the view model's flags
 * listener, it refreshes the list on every flags change.
 */
class MenuPanelView(
    context: Context,
    private val viewModel: FeatureViewModel,
    private val onDrag: ((dx: Int, dy: Int) -> Unit)? = null
) : LinearLayout(context), FlagsListener {

    private val header: HeaderView
    private val listView: ListView
    private val shadowView: TaperView
    private val contentLayout: LinearLayout
    private val adapter: FeatureListAdapter

    private var onEditFocusChange: ((Boolean) -> Unit)? = null
    private var onHeaderIconClick: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        val displayMetrics = context.resources.displayMetrics
        // 72% of the shorter screen side, capped at 310dp
        val maxWidth = minOf((minOf(displayMetrics.widthPixels, displayMetrics.heightPixels) * 0.72f).toInt(), dpToPx(310f, context))
        layoutParams = LayoutParams(maxWidth, LayoutParams.WRAP_CONTENT)

        val contentWrapper = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }

        contentLayout = LinearLayout(context).apply {
            orientation = VERTICAL
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            val cornerRadius = dpToPx(10f, context)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.TRANSPARENT)
                cornerRadii = floatArrayOf(
                    cornerRadius.toFloat(),
                    cornerRadius.toFloat(),
                    cornerRadius.toFloat(),
                    cornerRadius.toFloat(),
                    0f,
                    0f,
                    0f,
                    0f
                )
            }
        }

        header = HeaderView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                dpToPx(42f, context)
            )
            setPrimaryColor(ColorPalette.iconColor)
            setOnDragListener { dx, dy -> onDrag?.invoke(dx, dy) }
        }
        contentLayout.addView(header)

        val dividerHeight = dpToPx(1f, context)
        // The count is read once here, so scrolling is decided at construction only.
        val featureCount = viewModel.features.size

        listView = ScrollableListView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            divider = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(ColorPalette.accentColor)
                setSize(1, dividerHeight)
            }
            setDividerHeight(dividerHeight)
            isVerticalScrollBarEnabled = false
            overScrollMode = OVER_SCROLL_ALWAYS
            maxVisibleItems = 5
            // With at most 5 rows shown, scrolling is enabled only beyond 5 features.
            scrollEnabled = featureCount > maxVisibleItems
            isSmoothScrollbarEnabled = true
            isFastScrollEnabled = false
            layoutTransition = null
            // Lower friction lets flings travel further before stopping.
            setFriction(ViewConfiguration.getScrollFriction() * 0.7f)
        }
        contentLayout.addView(listView)

        contentWrapper.addView(contentLayout)

        // Added after contentLayout, so it is drawn on top of the header's top-left corner.
        val menuIcon = MenuIconView(context).apply {
            val iconSize = dpToPx(46f, context)
            val margin = dpToPx(5f, context)
            layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).apply {
                gravity = Gravity.TOP or Gravity.START
                setMargins(margin, margin, 0, 0)
            }
            setOnClickListener { onHeaderClick(it) }
        }
        contentWrapper.addView(menuIcon)

        addView(contentWrapper)

        shadowView = TaperView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                dpToPx(12f, context)
            )
            setShadowColor(ColorPalette.strokeColor)
        }
        addView(shadowView)

        // The lambda reads onEditFocusChange at call time, so a listener set after construction
        // still receives focus changes.
        adapter = FeatureListAdapter(context, viewModel) { hasFocus ->
            onEditFocusChange?.invoke(hasFocus)
        }
        listView.adapter = adapter

        viewModel.setListener(this)
    }

    private fun onHeaderClick(view: View?) {
        onHeaderIconClick?.invoke()
    }

    override fun onFlagsChanged(newStates: Map<String, Boolean>) {
        adapter.refresh()
    }

    fun setOnDismissRequest(onDismiss: () -> Unit) {
        // Tapping the header title requests dismissal.
        header.setOnTitleClickListener { onDismiss() }
    }

    fun setOnEditTextFocusChangeListener(listener: (Boolean) -> Unit) {
        onEditFocusChange = listener
    }

    fun setOnHeaderIconClickListener(listener: () -> Unit) {
        onHeaderIconClick = listener
    }
}
