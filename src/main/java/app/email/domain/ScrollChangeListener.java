/*
 * Forwards a view's scroll changes to a helper in ShadowAndFilesKt. The constructor used fixes the
 * type, and the type picks the ScrollView or NestedScrollView variant. The listener keeps the
 * container and a target view and passes both on, with the scrolled view and its new and old
 * offsets.
 */
package app.email.domain;

import android.view.View;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

public final class ScrollChangeListener implements View.OnScrollChangeListener {
    // 0 for a ScrollView, 1 for a NestedScrollView
    public final int type;
    /**
     * Typed as Object so one field can hold either container; onScrollChange casts it back
     * according to type.
     */
    public final Object scrollView;
    public final View targetView;

    public ScrollChangeListener(ScrollView scrollView, View view) {
        this.type = 0;
        this.scrollView = scrollView;
        this.targetView = view;
    }

    @Override // android.view.View.OnScrollChangeListener
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Any type other than 0 takes the NestedScrollView path, but only the two constructors set
        // it, to 0 or 1.
        switch (this.type) {
            case 0:
                ShadowAndFilesKt.onScrollViewShadow((ScrollView) this.scrollView, this.targetView, view, scrollX, scrollY, oldScrollX, oldScrollY);
                return;
            default:
                ShadowAndFilesKt.onNestedScrollShadow((NestedScrollView) this.scrollView, this.targetView, view, scrollX, scrollY, oldScrollX, oldScrollY);
                return;
        }
    }

    public ScrollChangeListener(NestedScrollView nestedScrollView, View view) {
        this.type = 1;
        this.scrollView = nestedScrollView;
        this.targetView = view;
    }
}
