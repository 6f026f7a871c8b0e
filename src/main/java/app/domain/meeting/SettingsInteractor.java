/*
 * Declares a settings contract of plain boolean, int and VideoQuality getters and setters, plus
 * two suspend functions for work that may suspend before completing.
 */
package app.domain.meeting;

import app.meeting.model.VideoQuality;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface SettingsInteractor {

    boolean isDeleted();

    boolean isConnected();

    /**
     * Returns the Boolean directly or the suspension marker, in which case $completion later
     * receives the answer.
     */
    Object checkEnabled(Continuation<? super Boolean> $completion);

    VideoQuality getPreferences();

    boolean isReady();

    void setVersion(int version);

    boolean isSyncEnabled();

    void setMode(int mode);

    void setExpired(boolean expired);

    int getCount();

    boolean isLoggedIn();

    /**
     * Completes with Unit, so success shows only as returning without an exception.
     */
    Object loadState(Continuation<? super Unit> $completion);

    VideoQuality getSettings();

    boolean isFirstRun();

    void setCount(int count);

    void setSettings(VideoQuality settings);

    void setDirty(boolean dirty);

    void setConnected(boolean connected);

    void setPreferences(VideoQuality preferences);

    boolean isDirty();

    int getMode();

    void setNotified(boolean isLoading);

    void setFirstRun(boolean run);

    void setSyncEnabled(boolean syncEnabled);

    boolean isExpired();

    boolean isVisible();
}
