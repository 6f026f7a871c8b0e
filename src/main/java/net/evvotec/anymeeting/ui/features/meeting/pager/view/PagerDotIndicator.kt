/*
 * Draws up to four page dots for a ViewPager2 whose adapter may put a screen-share page first, and
 * that page gets no dot. attachToPager registers a page callback and an adapter observer. Scroll
 * events update currentPosition, selectedItem and the fractional scrollOffset, and adjustForScroll
 * moves selectedDot, the highlighted slot among the visible dots. With more than four pages, the
 * row shifts while the highlight stays on slot 1 or 2: one extra dot is drawn offset by the
 * scroll, and edge dots shrink when pages lie beyond them. Data changes clamp selectedDot back
 * into range.
 */
package net.evvotec.anymeeting.ui.features.meeting.pager.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.meeting.pager.MeetingPagerAdapter
import recycler.AdapterChangeObserver
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.round
import kotlin.math.roundToInt

class PagerDotIndicator(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val dotPaint: Paint
    private val selectedPaint: Paint
    private var pagerRef: WeakReference<ViewPager2>? = null
    private var pageChangeListener: PageChangeListener? = null
    private var dataObserver: DataObserver? = null
    /**
     * True while the screen-share page is shown; no dot is highlighted then.
     */
    private var atFirstPage: Boolean = false
    /**
     * Page index without the screen-share page; selectedItem is this index rounded together with
     * the scroll fraction.
     */
    private var currentPosition = 0
    private var selectedItem = 0
    private var scrollOffset = 0F
    /**
     * Slot 0 to 3 of the highlighted dot among the four visible ones.
     */
    private var selectedDot = 0

    private val dotRadius = dpToPx(4F)
    private val smallDotRadius = dpToPx(2F)
    /**
     * Centres are 16 dp apart (two 4 dp radii plus an 8 dp gap); endX is the fourth centre, at 52
     * dp.
     */
    private val dotSpacing = dotRadius * 2 + dpToPx(8F)
    private val startX = dotRadius
    private val endX = dotSpacing * 3 + startX

    /**
     * Page on which a row shift began; it keeps the shift going after selectedItem has rounded
     * over, and onDraw resets it.
     */
    private var anchorPosition = -1
    private var idle = true

    init {
        val dotColor = ContextCompat.getColor(context, R.color.video_pager_indicator_dot_color)
        val selectedDotColor = ContextCompat.getColor(context, R.color.video_pager_indicator_selected_dot_color)

        selectedPaint = createPaint(color = selectedDotColor)
        dotPaint = createPaint(color = dotColor)

        if (isInEditMode) {
            invalidate()
        }
    }

    fun attachToPager(pager: ViewPager2) {
        pagerRef = WeakReference(pager)

        pageChangeListener = PageChangeListener()
        pagerRef?.get()?.registerOnPageChangeCallback(pageChangeListener!!)

        dataObserver = DataObserver()
        pager.adapter?.registerAdapterDataObserver(dataObserver!!)
        // Taken from the raw currentItem, without the screen-share adjustment that adjustForScroll
        // makes.
        selectedItem = pagerRef?.get()?.currentItem ?: 0
    }

    fun detachFromPager() {
        // Unregistering needs the pager; if it has already been collected, the references are only
        // dropped.
        pagerRef?.get()?.run {
            pageChangeListener?.apply {
                unregisterOnPageChangeCallback(this)
            }
            pageChangeListener = null
            dataObserver?.apply {
                adapter?.unregisterAdapterDataObserver(this)
            }
            dataObserver = null
        }
        pagerRef = null
    }

    private fun createPaint(
        style: Paint.Style = Paint.Style.FILL,
        antiAlias: Boolean = true, color: Int
    ) =
            Paint().apply {
                this.style = style
                isAntiAlias = antiAlias
                this.color = color
            }

    private fun dpToPx(dp: Float) = dp * resources.displayMetrics.density

    private fun isCloseTo(firstCoordinate: Float, secondCoordinate: Float) =
            abs(firstCoordinate - secondCoordinate) < dotSpacing / 2

    private fun getPagerAdapter(): MeetingPagerAdapter? {
        return pagerRef?.get()?.adapter as? MeetingPagerAdapter
    }

    // The screen share page gets no dot of its own
    private fun getDotCount(): Int {
        return when {
            isInEditMode -> 4
            else -> getPagerAdapter().let { adapter ->
                when {
                    // Without an adapter, both branches fall back to a single dot.
                    adapter?.hasScreenShare ?: false -> (adapter?.itemCount ?: 1) - 1
                    else -> (adapter?.itemCount ?: 1) - 0
                }
            }
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        var totalDots = getDotCount()
        if (totalDots > 4) {
            totalDots = 4
        }
        // The anchor holds only on the page where it was set and only while a scroll fraction
        // remains.
        if (anchorPosition != currentPosition || scrollOffset == 0F) {
            anchorPosition = -1
        }
        // While the visible dots shift along, one extra dot is drawn and the row is offset by the scroll
        val scrollEndTriggerCondition = when (selectedDot) {
            // Slot 1 shifts while selectedItem rounds one ahead of currentPosition or while
            // anchored, and only if a page lies before the row; for example, currentPosition 0
            // with offset 0.3 gives 0+1, which is not above 1, so no shift.
            1 -> (currentPosition + ceil(abs(scrollOffset)).toFloat()) > 1
                && (currentPosition == selectedItem - 1 || currentPosition == anchorPosition )
            // Slot 2 shifts while selectedItem has not rounded past currentPosition or while
            // anchored, and only while at least two pages follow currentPosition.
            2 -> (getDotCount() - 2) > currentPosition
                && (currentPosition == selectedItem || currentPosition == anchorPosition)
            else -> false
        }

        var scrollOffsetMultiplied = 0F
        val numberOfPosition = if (scrollEndTriggerCondition){
            anchorPosition = currentPosition
            // At 2x density the spacing is 32 px, so an offset of -0.25 moves every dot 8 px left.
            scrollOffsetMultiplied = scrollOffset * dotSpacing
            totalDots + 1
        }else {totalDots}

        if (numberOfPosition > 0) {
            for (index in 0 until numberOfPosition) {
                val dotX = startX + (index * dotSpacing) + scrollOffsetMultiplied
                if (canvas != null) {
                    // Edge dots are drawn smaller when more pages lie beyond them
                    if ((selectedItem - selectedDot > 0 && isCloseTo(dotX, startX))
                        || ((selectedItem - selectedDot + 4 < getDotCount()) && isCloseTo(dotX, endX))
                    ) {
                        canvas.drawCircle(dotX,
                            dotRadius,
                            smallDotRadius,
                            if (isCloseTo(selectedDot * dotSpacing + startX, dotX) && !atFirstPage) selectedPaint else dotPaint)
                    } else {
                        canvas.drawCircle(dotX,
                            dotRadius,
                            dotRadius,
                            if (isCloseTo(selectedDot * dotSpacing + startX, dotX) && !atFirstPage) selectedPaint else dotPaint)
                    }
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val measuredHeight = dotRadius * 2
        var totalDots = getDotCount()
        if (totalDots > 4) {
            totalDots = 4
        }
        // The width spans the first dot's left edge to the last dot's right edge: 8 dp plus 16 dp
        // per further dot, so 56 dp for four.
        val measuredWidth = if (totalDots > 0) measuredHeight + dotSpacing * (totalDots - 1) else 0F
        setMeasuredDimension(measuredWidth.roundToInt(), measuredHeight.roundToInt())
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        var currentState = state

        if (currentState is Bundle) {
            selectedDot = currentState.getInt("selectedDotPosition")
            selectedItem = currentState.getInt("selectedItemPosition")
            // currentPosition is restored from the selected item; these keys must match
            // onSaveInstanceState.
            currentPosition = currentState.getInt("selectedItemPosition")
            currentState = currentState.getParcelable("superState") as Parcelable?
        }
        super.onRestoreInstanceState(currentState)
    }

    override fun onSaveInstanceState(): Parcelable? {
        val state = Bundle()
        state.putParcelable("superState", super.onSaveInstanceState())
        state.putInt("selectedDotPosition", selectedDot)
        state.putInt("selectedItemPosition", selectedItem)
        return state
    }

    private inner class PageChangeListener : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            // During a drag or settle, onPageScrolled already reports the page, so a bare
            // selection is applied only when idle.
            if (idle) {
                adjustForScroll(position, 0F)
            }
        }

        override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
        ) {
            adjustForScroll(position, positionOffset)
        }

        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            idle = state == RecyclerView.SCROLL_STATE_IDLE
        }
    }

    private inner class DataObserver : AdapterChangeObserver() {
        override fun onDataChanged() {
            // The dot count may have changed the width, so the view is remeasured; then
            // selectedDot is clamped and, when idle, recomputed from the current item.
            requestLayout()
            adjustForDataChange()
            pagerRef?.let {
                if (idle) it.get()?.run {
                    adjustForScroll(this.currentItem, 0F)
                }
            }
        }
    }

    private fun adjustForScroll(position: Int, positionOffset: Float) {
        val hasShareScreen = getPagerAdapter()?.hasScreenShare ?: false
        // With screen share, page 0 is that page. The scroll away from it uses offset 0, so the
        // dots stay still. For example, position 2 with offset 0.4 gives currentPosition 1,
        // selectedItem round(1.4)=1 and scrollOffset -0.4.
        atFirstPage = hasShareScreen && round(position + positionOffset) == 0F
        val newCurrentPosition = if (hasShareScreen && position > 0) position - 1 else position
        val newOffset = if (hasShareScreen && position == 0) 0F else positionOffset
        val oldSelected = selectedItem
        currentPosition = newCurrentPosition
        selectedItem = round(newCurrentPosition + newOffset).toInt()
        scrollOffset = newOffset * -1

        // With more than four dots, the highlight moves one slot per change of selectedItem. At
        // slot 2 going up, or slot 1 going down, it stays and the row shifts instead, unless near
        // the end or start. Anchored scrolls never move it.
        if (getDotCount() > 4) {
            when {
                selectedItem != 0 -> {
                    when {
                        selectedItem > oldSelected -> {
                            if ((selectedDot != 2 || getDotCount() - 2 <= currentPosition)
                                && currentPosition != anchorPosition) {
                                selectedDot++
                            }
                        }
                        selectedItem < oldSelected -> {
                            if ((selectedDot != 1 || (currentPosition + ceil(abs(scrollOffset)).toFloat()) <= 1)
                                && currentPosition != anchorPosition) {
                                selectedDot--
                            }
                        }
                    }
                }
                else -> selectedDot = selectedItem
            }
        } else {
            selectedDot = selectedItem
        }
        invalidate()
    }

    private fun adjustForDataChange() {
        // Only the last page keeps slot 3. For example, with 6 dots, selectedItem 5 gives slot 3;
        // with 3 dots, item 2 gives slot 2. The checks run in order, so each sees the previous
        // one's result.
        if (selectedDot == 3 && selectedItem < getDotCount() - 1) {
            selectedDot = 2
            invalidate()
        }
        if (selectedItem == getDotCount() - 1) {
            selectedDot = min(3, getDotCount() - 1)
            invalidate()
        }

        if (selectedDot == 1 && selectedItem == getDotCount() - 2) {
            selectedDot = 2
            invalidate()
        }
    }
}
