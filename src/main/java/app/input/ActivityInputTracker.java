/*
 * Wraps the window callback of each known activity while tracking is on, so that it can record the
 * latest raw touch position and watch key presses for a fixed sequence of codes 24 and 25.
 * Activities become known through transition messages passed to onMessage, and are kept in a weak
 * map together with their installed wrapper, or null while tracking is off. startTracking wraps
 * every registered window and stopTracking puts the wrapped callbacks back. The wrapper forwards
 * every callback to the original one, and adds its observation only after key and touch events
 * have been dispatched. Key presses build up in a shared list, which a main-looper task clears 15
 * seconds after the first press of an attempt.
 */
package app.input;

import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import app.core.TransitionListener;
import com.heapanalytics.android.eventdef.HeapEVClient;
import com.heapanalytics.android.eventdef.KonamiCallback;
import app.core.TransitionMessage;

public class ActivityInputTracker implements DaggerCalendarComponent, TransitionListener
{
    /**
     * Shared instance, created in the static block below.
     */
    public static final ActivityInputTracker instance;
    /**
     * Expected key codes in order; detectVolumeSequence compares keyPresses against this array by
     * position, so its length of twelve is the number of presses a full match needs.
     */
    private static final int[] volumeKeySequence;
    private Handler handler;
    /**
     * True between startTracking and stopTracking; it decides whether newly registered activities
     * get wrapped and whether getLastTouchPoint returns a value.
     */
    private boolean tracking;
    /**
     * NaN in either coordinate means no touch has been recorded since the last reset or stop.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Weak keys let activities that are no longer referenced drop out of the map; the value is the
     * wrapper installed on that activity's window, or null when none is installed.
     */
    private WeakHashMap<Activity, WindowCallbackWrapper> callbacksByActivity;
    private KonamiCallback listener;
    /**
     * Codes of the current attempt; while it lasts they always form a matching prefix of
     * volumeKeySequence.
     */
    private List<Integer> keyPresses;
    private Runnable clearKeysTask;
    
    public ActivityInputTracker() {
        this.tracking = false;
        this.lastTouchX = Float.NaN;
        this.lastTouchY = Float.NaN;
        this.callbacksByActivity = new WeakHashMap<Activity, WindowCallbackWrapper>();
        this.listener = null;
        this.keyPresses = new ArrayList<Integer>();
        // Bound to the main looper, so clearKeysTask always runs on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.clearKeysTask = new Runnable() {
            @Override
            public void run() {
                ActivityInputTracker.this.keyPresses.clear();
            }
        };
    }
    
    @Override
    public void onMessage(final TransitionMessage transitionMessage) {
        // Selects by enum ordinal; types other than 0 and 5 are ignored.
        switch (transitionMessage.getType().ordinal()) {
            case 5: {
                // Only forgets the activity; a wrapper already on its window is left in place.
                this.callbacksByActivity.remove((Activity)transitionMessage.getPayload());
                break;
            }
            case 0: {
                final Activity activity = (Activity)transitionMessage.getPayload();
                // A repeated registration is ignored, so an activity is never wrapped twice.
                if (this.callbacksByActivity.containsKey(activity)) {
                    return;
                }
                WindowCallbackWrapper wrapper = null;
                if (this.tracking && !this.callbacksByActivity.containsKey((Object)activity)) {
                    final Window window = activity.getWindow();
                    final Window.Callback callback = window.getCallback();
                    if (!(callback instanceof WindowCallbackWrapper)) {
                        window.setCallback((Window.Callback)(wrapper = new WindowCallbackWrapper(callback)));
                    }
                    else {
                        // Finding our wrapper already on a window that isn't in the map means the
                        // map and the windows are out of step, so the code fails fast instead of
                        // wrapping a wrapper.
                        throw new IllegalStateException("startTracking called but some windows already have our callback");
                    }
                }
                // Null is stored while tracking is off, so startTracking can later find this
                // activity and wrap it.
                this.callbacksByActivity.put(activity, wrapper);
                break;
            }
        }
    }
    
    public void resetTouch() {
        this.lastTouchX = Float.NaN;
        this.lastTouchY = Float.NaN;
    }
    
    public Point getLastTouchPoint() {
        if (this.tracking && !Float.isNaN(this.lastTouchX) && !Float.isNaN(this.lastTouchY)) {
            // The cast truncates toward zero, so a raw position of 12.9 becomes 12.
            return new Point((int)this.lastTouchX, (int)this.lastTouchY);
        }
        return null;
    }
    
    /**
     * May be null; a completed sequence then only clears the recorded presses.
     */
    public void setListener(final KonamiCallback listener) {
        this.listener = listener;
    }
    
    public void startTracking() {
        // Repeated calls do nothing, which keeps windows from being wrapped twice.
        if (this.tracking) {
            return;
        }
        this.tracking = true;
        for (final Map.Entry<Activity, WindowCallbackWrapper> entry : this.callbacksByActivity.entrySet()) {
            final Window window = entry.getKey().getWindow();
            final Window.Callback callback = window.getCallback();
            if (!(callback instanceof WindowCallbackWrapper)) {
                final WindowCallbackWrapper windowCallbackWrapper = new WindowCallbackWrapper(callback);
                window.setCallback((Window.Callback)windowCallbackWrapper);
                // The wrapper is recorded so that stopTracking can reach its delegate.
                entry.setValue(windowCallbackWrapper);
            }
            else {
                throw new IllegalStateException("startTracking called but some windows already have our callback");
            }
        }
    }
    
    public void stopTracking() {
        if (!this.tracking) {
            return;
        }
        this.tracking = false;
        for (final Map.Entry<Activity, WindowCallbackWrapper> entry : this.callbacksByActivity.entrySet()) {
            // Sets the window's callback back to the one wrapped at start, replacing whatever the
            // window holds now; the null value keeps the entry so a later startTracking wraps it
            // again.
            entry.getKey().getWindow().setCallback(entry.getValue().delegate);
            entry.setValue(null);
        }
        // Cleared so that a stale point isn't returned after tracking restarts.
        this.lastTouchX = Float.NaN;
        this.lastTouchY = Float.NaN;
    }
    
    static {
        instance = new ActivityInputTracker();
        volumeKeySequence = new int[] { 24, 24, 24, 25, 25, 25, 24, 24, 24, 25, 25, 25 };
    }
    
    private class WindowCallbackWrapper implements Window.Callback
    {
        /**
         * The original callback; every method forwards to it, and stopTracking reinstalls it.
         */
        private Window.Callback delegate;
        
        public WindowCallbackWrapper(final Window.Callback callback) {
            // A window with no callback can't be wrapped, and this throws NullPointerException
            // with the given message.
            Objects.requireNonNull(callback, "Inner callback cannot be null");
            this.delegate = callback;
        }
        
        // Notifies the listener once the full volume key sequence is pressed before the clear task runs.
        private void detectVolumeSequence(final KeyEvent keyEvent) {
            // Events whose action isn't 0 are skipped, and so are key codes other than 24 and 25.
            if (keyEvent.getAction() != 0) {
                return;
            }
            if (keyEvent.getKeyCode() != 25 && keyEvent.getKeyCode() != 24) {
                return;
            }
            if (ActivityInputTracker.this.keyPresses.isEmpty()) {
                // Only the first press of an attempt schedules the clear, so the 15 second limit
                // runs from that press and later presses don't extend it.
                ActivityInputTracker.this.handler.postDelayed(ActivityInputTracker.this.clearKeysTask, 15000L);
            }
            ActivityInputTracker.this.keyPresses.add(keyEvent.getKeyCode());
            int index;
            boolean matches;
            // Checks the whole list as a prefix of the sequence. With presses 24, 24, 24, 25 every
            // entry matches and index ends at 4, which is below 12, so the method waits for more;
            // with 24, 25 the mismatch at index 1 clears the list.
            for (index = 0, matches = true; index < ActivityInputTracker.this.keyPresses.size(); ++index) {
                if (ActivityInputTracker.this.keyPresses.get(index) != ActivityInputTracker.volumeKeySequence[index]) {
                    matches = false;
                    break;
                }
            }
            if (!matches) {
                // On a mismatch the pending clear is cancelled and all presses are dropped,
                // including the one that broke the match, so a new attempt starts from the next
                // press.
                ActivityInputTracker.this.handler.removeCallbacks(ActivityInputTracker.this.clearKeysTask);
                ActivityInputTracker.this.keyPresses.clear();
                return;
            }
            else if (index < ActivityInputTracker.volumeKeySequence.length) {
                return;
            }
            // The full sequence matched, so the timer and the list are reset before the listener
            // is told, which lets the next attempt start clean.
            ActivityInputTracker.this.handler.removeCallbacks(ActivityInputTracker.this.clearKeysTask);
            ActivityInputTracker.this.keyPresses.clear();
            if (ActivityInputTracker.this.listener != null) {
                ((HeapEVClient)ActivityInputTracker.this.listener).notifyKonamiEntered();
            }
        }
        
        /**
         * This method and the others without extra logic pass straight through to the delegate.
         */
        public boolean dispatchGenericMotionEvent(final MotionEvent motionEvent) {
            return this.delegate.dispatchGenericMotionEvent(motionEvent);
        }
        
        public boolean dispatchKeyEvent(final KeyEvent keyEvent) {
            // Dispatch happens first, and its result is returned unchanged, so the app's key
            // handling doesn't depend on detection.
            final boolean dispatchKeyEvent = this.delegate.dispatchKeyEvent(keyEvent);
            try {
                this.detectVolumeSequence(keyEvent);
            }
            catch (ThreadDeath threadDeath) {
                // ThreadDeath is rethrown so the thread can stop; any other error from detection
                // is reported and swallowed, so observation never breaks dispatch.
                throw threadDeath;
            }
            catch (Throwable t) {
                app.core.ErrorReporter.report(t);
            }
            return dispatchKeyEvent;
        }
        
        public boolean dispatchKeyShortcutEvent(final KeyEvent keyEvent) {
            return this.delegate.dispatchKeyShortcutEvent(keyEvent);
        }
        
        public boolean dispatchPopulateAccessibilityEvent(final AccessibilityEvent accessibilityEvent) {
            return this.delegate.dispatchPopulateAccessibilityEvent(accessibilityEvent);
        }
        
        public boolean dispatchTouchEvent(final MotionEvent motionEvent) {
            final boolean dispatchTouchEvent = this.delegate.dispatchTouchEvent(motionEvent);
            try {
                // Recorded for every touch event that passes through, whatever its action, so the
                // stored point is that of the most recent event, in raw screen coordinates.
                ActivityInputTracker.this.lastTouchX = motionEvent.getRawX();
                ActivityInputTracker.this.lastTouchY = motionEvent.getRawY();
            }
            catch (ThreadDeath threadDeath) {
                throw threadDeath;
            }
            catch (Throwable t) {
                app.core.ErrorReporter.report(t);
            }
            return dispatchTouchEvent;
        }
        
        public boolean dispatchTrackballEvent(final MotionEvent motionEvent) {
            return this.delegate.dispatchTrackballEvent(motionEvent);
        }
        
        public void onActionModeFinished(final ActionMode actionMode) {
            this.delegate.onActionModeFinished(actionMode);
        }
        
        public void onActionModeStarted(final ActionMode actionMode) {
            this.delegate.onActionModeStarted(actionMode);
        }
        
        public void onAttachedToWindow() {
            this.delegate.onAttachedToWindow();
        }
        
        public void onContentChanged() {
            this.delegate.onContentChanged();
        }
        
        public boolean onCreatePanelMenu(final int featureId, final Menu menu) {
            return this.delegate.onCreatePanelMenu(featureId, menu);
        }
        
        public View onCreatePanelView(final int featureId) {
            return this.delegate.onCreatePanelView(featureId);
        }
        
        public void onDetachedFromWindow() {
            this.delegate.onDetachedFromWindow();
        }
        
        public boolean onMenuItemSelected(final int featureId, final MenuItem menuItem) {
            return this.delegate.onMenuItemSelected(featureId, menuItem);
        }
        
        public boolean onMenuOpened(final int featureId, final Menu menu) {
            return this.delegate.onMenuOpened(featureId, menu);
        }
        
        public void onPanelClosed(final int featureId, final Menu menu) {
            this.delegate.onPanelClosed(featureId, menu);
        }
        
        public void onPointerCaptureChanged(final boolean hasCapture) {
            this.delegate.onPointerCaptureChanged(hasCapture);
        }
        
        public boolean onPreparePanel(final int featureId, final View view, final Menu menu) {
            return this.delegate.onPreparePanel(featureId, view, menu);
        }
        
        public void onProvideKeyboardShortcuts(final List<KeyboardShortcutGroup> list, final Menu menu, final int deviceId) {
            this.delegate.onProvideKeyboardShortcuts(list, menu, deviceId);
        }
        
        public boolean onSearchRequested() {
            return this.delegate.onSearchRequested();
        }
        
        public boolean onSearchRequested(final SearchEvent searchEvent) {
            return this.delegate.onSearchRequested(searchEvent);
        }
        
        public void onWindowAttributesChanged(final WindowManager.LayoutParams layoutParams) {
            this.delegate.onWindowAttributesChanged(layoutParams);
        }
        
        public void onWindowFocusChanged(final boolean hasFocus) {
            this.delegate.onWindowFocusChanged(hasFocus);
        }
        
        public ActionMode onWindowStartingActionMode(final ActionMode.Callback callback) {
            return this.delegate.onWindowStartingActionMode(callback);
        }
        
        public ActionMode onWindowStartingActionMode(final ActionMode.Callback callback, final int type) {
            return this.delegate.onWindowStartingActionMode(callback, type);
        }
    }
}
