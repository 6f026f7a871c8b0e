/*
 * Runnable that TransitionDispatcher.onResumed posts to the main looper; when run, it passes its
 * stored key to the listener's i method.
 */
package app.di.modules;

class ResumeTransitionTask implements Runnable {
    final TransitionDispatcher dispatcher;
    final FragmentInfoKey key;

    ResumeTransitionTask(TransitionDispatcher dispatcher, FragmentInfoKey key) {
        this.dispatcher = dispatcher;
        this.key = key;
    }

    @Override
    public void run() {
        dispatcher.listener.i(key);
    }
}
