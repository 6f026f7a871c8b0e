/*
 * Tracks scroll and page state for one pager, and keeps one instance per pager in a static
 * registry. Scroll state 1 sets segueing (reported by isDragging) and state 2 sets dragging.
 * onScrollEnd consumes dragging and marks the pager settled. setPage shifts the stored current
 * page into the previous slots, records the new one and clears both segueing and settled.
 */
package app.di.modules;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewPagerState {
  /**
   * Weak keys let an entry vanish once its pager is collected; find returns null for unknown or
   * collected pagers.
   */
  private static final Map<Object, ViewPagerState> registry = new WeakHashMap<>();

  private boolean dragging;
  private boolean segueing;
  private boolean segued;
  private Object pageTag;
  private int pageIndex;
  private Object previousTag;
  private int previousIndex;

  public ViewPagerState() {
    dragging = false;
    segueing = false;
    segued = true;
    pageTag = null;
    pageIndex = -1;
    previousTag = null;
    previousIndex = 0;
  }

  static void register(Object object, ViewPagerState state) {
    if (!registry.containsKey(object)) {
      registry.put(object, state);
    }
  }

  public static ViewPagerState find(Object view) {
    return registry.get(view);
  }

  public Object getPageObject() {
    return previousTag;
  }

  public int getPageIndex() {
    return previousIndex;
  }

  public Object getPreviousObject() {
    return pageTag;
  }

  public int getPreviousIndex() {
    return pageIndex;
  }

  /**
   * Returns segueing, which only state 1 sets and only setPage clears.
   */
  public boolean isDragging() {
    return segueing;
  }

  // Scroll states: 0 idle, 1 dragging, 2 settling.
  public void onScrollStateChanged(int state) {
    switch (state) {
      case 0:
        // Idle changes no flags.
        break;
      case 1:
        segueing = true;
        break;
      case 2:
        dragging = true;
        break;
      default:
        throw new IllegalArgumentException("Unknown scroll state: " + state);
    }
  }

  public void onScrollEnd() {
    // Without a prior state 2 this does nothing, so isSettled stays as it was.
    if (!dragging) {
      return;
    }
    dragging = false;
    segued = true;
  }

  public boolean isSettled() {
    return segued;
  }

  /**
   * Example: starting from previousIndex 0 and pageIndex -1, setPage(3, t) makes getPageIndex 3
   * and getPreviousIndex 0; a following setPage(4, u) gives 4 and 3.
   */
  public void setPage(int index, Object tag) {
    pageTag = previousTag;
    pageIndex = previousIndex;
    previousIndex = index;
    previousTag = tag;
    segueing = false;
    segued = false;
  }

}
