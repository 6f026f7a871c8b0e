// Stand-in for TensorFlow Lite's Interpreter (its runtime is Android-native): runs no model, fills the outputs given.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

public final class Interpreter {
    /** The caller keeps output 1 as its mask, so the stand-in model has two outputs. */
    private static final int OUTPUT_TENSOR_COUNT = 2;

    private boolean closed;

    /**
     * Any non-null buffer is accepted, while TensorFlow Lite rejects one that does not hold a
     * valid model.
     */
    public Interpreter(ByteBuffer model, Options options) {
        if (model == null) {
            throw new IllegalArgumentException("model must not be null");
        }
    }

    public int getOutputTensorCount() {
        return OUTPUT_TENSOR_COUNT;
    }

    /**
     * Fills every float32 output buffer, whatever its size, with 1.0: each value counts as fully
     * foreground, so a mask made from it keeps the whole frame.
     */
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (closed) {
            throw new IllegalStateException("The interpreter is closed");
        }
        // Inputs are only checked for presence: their contents and shapes are never read, while
        // TensorFlow Lite rejects inputs that do not fit the model.
        if (inputs == null || inputs.length == 0) {
            throw new IllegalArgumentException("No inputs given");
        }
        if (outputs == null || outputs.isEmpty()) {
            throw new IllegalArgumentException("No outputs given");
        }
        for (Map.Entry<Integer, Object> output : outputs.entrySet()) {
            int index = output.getKey();
            if (index < 0 || index >= OUTPUT_TENSOR_COUNT) {
                throw new IllegalArgumentException("Invalid output tensor index: " + index);
            }
            if (!(output.getValue() instanceof ByteBuffer)) {
                throw new IllegalArgumentException("Output " + index + " is not a ByteBuffer");
            }
            ByteBuffer buffer = (ByteBuffer) output.getValue();
            // Absolute puts in the buffer's own byte order leave its position as it was.
            for (int at = 0; at + Float.BYTES <= buffer.capacity(); at += Float.BYTES) {
                buffer.putFloat(at, 1f);
            }
        }
    }

    public void close() {
        closed = true;
    }

    /** No model runs here, so delegates and the thread count change nothing. */
    public static class Options {
        public Options addDelegate(Delegate delegate) {
            return this;
        }

        public Options setNumThreads(int numThreads) {
            return this;
        }
    }
}
