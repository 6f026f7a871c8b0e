/*
 * Forwards a view's layout changes to a helper in ShadowAndFilesKt, choosing the ScrollView or
 * NestedScrollView variant by the type its constructor fixed. The stored container and target view
 * are passed through with the view and all eight new and old bounds, in left, top, right, bottom
 * order.
 */
package app.email.domain;

import android.view.View;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

public final class ScrollLayoutChangeListener implements View.OnLayoutChangeListener {
    // 0 for a ScrollView, 1 for a NestedScrollView
    public final int type;
    /**
     * Held as Object so either container fits one field; onLayoutChange casts it according to
     * type, so type and container must stay paired.
     */
    public final Object scrollView;
    public final View targetView;

    public ScrollLayoutChangeListener(ScrollView scrollView, View view) {
        this.type = 0;
        this.scrollView = scrollView;
        this.targetView = view;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only 0 selects the ScrollView helper; any other value falls to the NestedScrollView one.
        switch (this.type) {
            case 0:
                ShadowAndFilesKt.onScrollViewShadowLayout((ScrollView) this.scrollView, this.targetView, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                return;
            default:
                ShadowAndFilesKt.onNestedScrollShadowLayout((NestedScrollView) this.scrollView, this.targetView, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                return;
        }
    }

    public ScrollLayoutChangeListener(NestedScrollView nestedScrollView, View view) {
        this.type = 1;
        this.scrollView = nestedScrollView;
        this.targetView = view;
    }
}
