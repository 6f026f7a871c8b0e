// Stand-in for TensorFlow Lite's GPU delegate (its library is Android-native): holds no native handle.
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public final class GpuDelegate implements Delegate {
    @Override
    public long getNativeHandle() {
        // Always 0 here, while the real delegate returns its native handle.
        return 0L;
    }

    @Override
    public void close() {
    }
}
