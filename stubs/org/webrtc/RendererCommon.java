// Stand-in for WebRTC's RendererCommon: scaling types, renderer events, the view size measure and the matrix conversion.
package org.webrtc;

import android.graphics.Matrix;
import android.graphics.Point;
import android.view.View;

public class RendererCommon {
    /**
     * Has no SCALE_ASPECT_BALANCED, which WebRTC's enum also offers.
     */
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public static class VideoLayoutMeasure {
        /**
         * Both types stay null until setScalingType is called, so every frame fills the room.
         * WebRTC starts both at SCALE_ASPECT_BALANCED.
         */
        private ScalingType matchOrientation;
        private ScalingType mismatchOrientation;

        public void setScalingType(ScalingType matchOrientation, ScalingType mismatchOrientation) {
            this.matchOrientation = matchOrientation;
            this.mismatchOrientation = mismatchOrientation;
        }

        // Takes all the room given, except that a fitted frame shrinks the side the spec does not fix.
        public Point measure(int widthSpec, int heightSpec, int frameWidth, int frameHeight) {
            int maxWidth = View.getDefaultSize(Integer.MAX_VALUE, widthSpec);
            int maxHeight = View.getDefaultSize(Integer.MAX_VALUE, heightSpec);
            Point size = new Point(maxWidth, maxHeight);
            if (frameWidth == 0 || frameHeight == 0 || maxWidth == 0 || maxHeight == 0) {
                return size;
            }
            float frameAspect = frameWidth / (float) frameHeight;
            float layoutAspect = maxWidth / (float) maxHeight;
            ScalingType type = (frameAspect > 1) == (layoutAspect > 1) ? matchOrientation : mismatchOrientation;
            if (type == ScalingType.SCALE_ASPECT_FIT) {
                if (layoutAspect > frameAspect) {
                    size.x = Math.round(maxHeight * frameAspect);
                } else {
                    size.y = Math.round(maxWidth / frameAspect);
                }
            }
            if (View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.EXACTLY) {
                size.x = maxWidth;
            }
            if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY) {
                size.y = maxHeight;
            }
            return size;
        }
    }

    // The 3x3 android.graphics.Matrix as a column-major 4x4 GL matrix (z left alone).
    public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        return new float[] {
            v[0], v[3], 0, v[6],
            v[1], v[4], 0, v[7],
            0, 0, 1, 0,
            v[2], v[5], 0, v[8],
        };
    }
}
