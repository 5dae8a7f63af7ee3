package com.melnomex.androidgodsmenu.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.melnomex.androidgodsmenu.util.ColorPalette
import com.melnomex.androidgodsmenu.viewmodel.ControlState
import com.melnomex.androidgodsmenu.viewmodel.FeatureViewModel

internal class FeatureListAdapter(
    private val context: Context,
    private val viewModel: FeatureViewModel,
    private val onEditTextFocusChanged: (Boolean) -> Unit
) : BaseAdapter() {
    private val items = viewModel.features
    private val tint = ColorPalette.baseColor

    fun refresh() {
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val feature = items[position]
        val name = feature[0]
        val kind = feature.getOrElse(1, { "patch" })
        val state = viewModel.getStates()[name] ?: return View(context)
        val rawDescription = viewModel.getText(name)
        val description = rawDescription.ifBlank {
            "No feature description provided. Visit the official topic on MenuForge for more information."
        }

        return when (kind) {
            "hook_toggle", "patch" -> {
                val row = convertView as? InfoToggleRow ?: InfoToggleRow(context)
                row.bind(name, state.enabled, tint, description)
                row.setOnToggleListener { viewModel.setFeatureEnabled(name, it) }
                row
            }
            "hook_slider" -> {
                val row = convertView as? OptionSliderView ?: OptionSliderView(context)
                val sliderState = state as ControlState.SliderState
                row.bind(
                    title = name,
                    enabled = sliderState.enabled,
                    tint = tint,
                    currentValue = sliderState.currentValue,
                    minValue = sliderState.minBound,
                    maxValue = sliderState.maxBound,
                    infoText = description
                )
                row.setOnToggleListener { viewModel.setFeatureEnabled(name, it) }
                row.setOnSliderChanged { viewModel.setSliderValue(name, it) }
                row.setOnFocusChangedListener(onEditTextFocusChanged)
                row
            }
            "hook_text" -> {
                val row = convertView as? TextInputRow ?: TextInputRow(context)
                val textState = state as ControlState.TextModifierState
                row.bind(
                    title = name,
                    toggled = textState.enabled,
                    tint = tint,
                    textValue = textState.currentValue.toInt().toString(),
                    description = description
                )
                row.setOnToggleListener { viewModel.setFeatureEnabled(name, it) }
                row.setOnTextChanged { viewModel.setTextValue(name, it) }
                row.setOnFocusChangedListener(onEditTextFocusChanged)
                row
            }
            "text_switch" -> {
                val row = convertView as? InfoToggleRow ?: InfoToggleRow(context)
                row.bind(name, state.enabled, tint, description)
                row.setOnToggleListener { viewModel.setFeatureEnabled(name, it) }
                row
            }
            else -> View(context)
        }
    }
}
