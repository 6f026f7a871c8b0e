/*
 * Every override ignores positions, counts and payloads and forwards to onDataChanged, so a
 * subclass learns that data changed but not where.
 */
package recycler

import androidx.recyclerview.widget.RecyclerView

/** Reports every kind of adapter data change through the one [onDataChanged] call. */
abstract class AdapterChangeObserver : RecyclerView.AdapterDataObserver() {
    /**
     * Called once per notification: inserting five items in one range gives one call.
     */
    abstract fun onDataChanged()

    override fun onChanged() = onDataChanged()

    override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = onDataChanged()

    override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) = onDataChanged()

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = onDataChanged()

    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onDataChanged()

    override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = onDataChanged()
}
