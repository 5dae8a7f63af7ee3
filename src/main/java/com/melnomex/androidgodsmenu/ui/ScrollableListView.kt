package com.melnomex.androidgodsmenu.ui

import android.content.Context
import android.view.MotionEvent
import android.widget.ListView

class ScrollableListView(context: Context) : ListView(context) {

    var scrollEnabled = true
    var maxVisibleItems = 5

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val listAdapter = adapter
        if (listAdapter == null || listAdapter.count == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        var totalHeight = 0
        val desiredWidth = MeasureSpec.makeMeasureSpec(
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.EXACTLY
        )
        val max = listAdapter.count.coerceAtMost(maxVisibleItems)
        for (i in 0 until max) {
            val listItem = listAdapter.getView(i, null, this)
            listItem.measure(
                desiredWidth,
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            totalHeight += listItem.measuredHeight
        }
        totalHeight += dividerHeight * (max - 1)
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY))
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return scrollEnabled && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return scrollEnabled && super.onTouchEvent(ev)
    }
}
