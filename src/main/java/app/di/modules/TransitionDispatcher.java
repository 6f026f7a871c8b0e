/*
 * Maps four fragment lifecycle points to the listener methods f (started), g (view ready), h
 * (stopped) and i (resumed). The started, stopped and resumed calls, and view-ready for an already
 * attached view, are posted to a main-looper Handler. For a view not yet attached, g is called
 * directly from the attach callback, without a post.
 */
package app.di.modules;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.heapanalytics.android.internal.x_2;

// Posts fragment transition callbacks to the listener on the main thread.
public class TransitionDispatcher {
  private final Handler handler;
  /**
   * Package-private so ActivityTransitionTask and ResumeTransitionTask can call it.
   */
  final x_2 listener;

  public TransitionDispatcher(x_2 listener) {
    this.handler = new Handler(Looper.getMainLooper());
    this.listener = listener;
  }

  public void onStarted(final FragmentInfoKey key) {
    handler.post(new ActivityTransitionTask(this, key));
  }

  public void onViewReady(final FragmentInfoKey key) {
    // Ensure the listener gets run after the View is attached to its window.
    final View view = key.getView();
    // With no view, g is never called for this key.
    if (view == null) {
      return;
    }
    // A non-null window token means the view is already attached, so the call is posted right
    // away.
    if (view.getWindowToken() != null) {
      handler.post(new Runnable() {
        public void run() {
          listener.g(key);
        }
      });
    } else {
      view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
          try {
            listener.g(key);
          } finally {
            // Removed in finally, so g fires at most once per call even if it throws.
            view.removeOnAttachStateChangeListener(this);
          }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
        }
      });
    }
  }

  public void onStopped(final FragmentInfoKey key) {
    handler.post(new Runnable() {
      public void run() {
        listener.h(key);
      }
    });
  }

  public void onResumed(final FragmentInfoKey key) {
    handler.post(new ResumeTransitionTask(this, key));
  }
}
