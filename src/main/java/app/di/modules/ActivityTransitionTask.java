/*
 * Runnable that TransitionDispatcher.onStarted posts to the main looper; when run, it passes its
 * stored key to the listener's f method.
 */
package app.di.modules;

class ActivityTransitionTask implements Runnable {
    final TransitionDispatcher dispatcher;
    final FragmentInfoKey key;

    ActivityTransitionTask(TransitionDispatcher dispatcher, FragmentInfoKey key) {
        this.dispatcher = dispatcher;
        this.key = key;
    }

    @Override
    public void run() {
        dispatcher.listener.f(key);
    }
}
