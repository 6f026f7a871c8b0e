/*
 * Runnable that asks the loader's verifier whether the given files are all verified, then
 * continues SplitCompat loading along one of two paths.
 */
package app.security;

import android.util.Log;

import java.util.List;

import splitcompat.SplitCompatCallback;

final class VerifiedFilesCheckTask implements Runnable {

    final SplitCompatLoader loader;

    final List files;

    final SplitCompatCallback callback;

    VerifiedFilesCheckTask(SplitCompatLoader loader, List files, SplitCompatCallback callback) {
        this.loader = loader;
        this.files = files;
        this.callback = callback;
    }

    final public void run() {
        boolean allVerified;
        try {
            allVerified = loader.verifier.verify(files);
        } catch (Exception ex) {
            Log.e("SplitCompat", "Error checking verified files.", ex);
            callback.onError(-11);
            return;
        }
        // If all files are verified, the run goes to onFilesVerified. Otherwise loadFiles receives
        // the files with the callback.
        if (allVerified) {
            SplitCompatLoader.onFilesVerified(loader, callback);
        } else {
            SplitCompatLoader.loadFiles(loader, files, callback);
        }
    }
}
