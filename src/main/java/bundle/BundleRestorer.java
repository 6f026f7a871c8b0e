/*
 * Contract for objects that restore their state from a saved Bundle.
 */
package bundle;

import android.os.Bundle;

public interface BundleRestorer {
    void restoreState(Bundle bundle);
}
