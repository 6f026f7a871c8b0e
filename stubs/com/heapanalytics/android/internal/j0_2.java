/*
 * Stand-in for an obfuscated Heap SDK internal (not in the served heap-android-client 1.1.1): the
 * tab tracker. A tab change becomes a Heap event named after the tab host and the tab.
 */
package com.heapanalytics.android.internal;

import android.widget.TabHost;
import com.heapanalytics.android.Heap;
import java.util.HashMap;
import java.util.Map;

public class j0_2 implements m_2 {

    public void m(TabHost tabHost, String tabId) {
        Map<String, String> properties = new HashMap<>();
        properties.put("tab", String.valueOf(tabId));
        properties.put("tabHostId", String.valueOf(tabHost.getId()));
        Heap.track("Tab change", properties);
    }
}
