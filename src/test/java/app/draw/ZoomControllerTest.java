/*
 * Stacks a plain video view, a DrawingView and an empty overlay in one FrameLayout inside a
 * Robolectric activity, hands all three to a ZoomController, then feeds raw MotionEvents in
 * through the root view. A double tap at the overlay's centre must leave both the video and the
 * drawing at scale 3. A later rightward drag must then raise the video's X translation while the
 * drawing's translation stays equal to it, so the two layers stay aligned.
 */
package app.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import app.events.AnnotationEvent;
import java.time.Duration;
import net.evvotec.anymeeting.ui.features.meeting.screensharein.view.DrawingView;
import net.evvotec.anymeeting.ui.features.meeting.video.view.AnnotationListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Viewing a share (job 33): the share page's double tap zooms in, and a drag then pans the zoomed screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the zoom's matrix is set from itself, which the legacy graphics shadows lose
public class ZoomControllerTest {

    /**
     * Dispatching from the root view sends the event through normal hit testing, so the topmost
     * child, the overlay, receives it. The down argument is the gesture's start time and at is
     * this event's own time; the event is recycled once dispatch returns.
     */
    private static void touch(View view, long down, long at, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void doubleTapZoomsAndDragPans() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout page = new FrameLayout(activity);
        View video = new View(activity);
        DrawingView drawing = new DrawingView(activity, null);
        FrameLayout overlay = new FrameLayout(activity);
        page.addView(video);
        page.addView(drawing);
        page.addView(overlay);
        activity.setContentView(page);
        // Both callbacks are left empty, because the assertions read scale and translation from
        // the views themselves.
        new ZoomController(overlay, video, drawing).setZoomListener(new AnnotationListener() {
            @Override
            public void onScaleChanged(boolean isScaled, boolean isAtEdge) {
            }

            @Override
            public void onAnnotationEvent(AnnotationEvent event) {
            }
        });
        // Running the pending layout first gives the overlay a real size; before that its width
        // and height are 0 and the computed centre would be the corner.
        shadowOf(Looper.getMainLooper()).idle();
        float x = overlay.getWidth() / 2f, y = overlay.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // i / 2 * 120 is integer division, so the down times run down, down, down+120, down+120
        // while the event times step by 60 ms: a tap from 0 to 60 ms, then a second from 120 to
        // 180 ms.
        for (int i = 0; i < 4; i++) {
            touch(overlay, down + i / 2 * 120, down + i * 60, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, x, y);
        }
        // Each round sleeps 100 ms and idles the looper 100 ms, so ten rounds move both the real
        // clock and the looper clock about one second, past the end of the zoom animation.
        for (int i = 0; i < 10; i++) { // the zoom animates on the wall's time
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(3f, video.getScaleX(), 0.01f);
        assertEquals(3f, drawing.getScaleX(), 0.01f);

        float before = video.getTranslationX();
        // A fresh down time makes the drag a gesture of its own rather than a continuation of the
        // double tap.
        down = SystemClock.uptimeMillis();
        touch(overlay, down, down, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves, 10 px and 30 ms apart, carry the finger 100 px right of the centre before it
        // lifts at 600 ms.
        for (int i = 1; i <= 10; i++) touch(overlay, down, down + i * 30, MotionEvent.ACTION_MOVE, x + 10 * i, y);
        touch(overlay, down, down + 600, MotionEvent.ACTION_UP, x + 100, y);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.getTranslationX() + " after " + before, video.getTranslationX() > before);
        assertEquals(video.getTranslationX(), drawing.getTranslationX(), 0.01f);
    }
}
