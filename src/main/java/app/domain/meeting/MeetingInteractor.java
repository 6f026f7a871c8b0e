/*
 * Declares the contract for meeting state and actions: most members expose values as LiveData for
 * observers, setters push inputs back, and each method taking a Continuation is a Kotlin suspend
 * function seen from Java. Three getters return MutableLiveData, so holders of the interface can
 * also post into those streams; the rest are read-only to callers.
 */
package app.domain.meeting;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Collection;
import java.util.List;

import app.audio.AudioDevice;
import app.chat.ChatMessage;
import app.chat.ChatRecipient;
import app.chat.UndeliveredChatMessage;
import app.dialog.Emoji;
import app.feedback.domain.CallRatingData;
import app.firebase.FirebaseInfo;
import app.meeting.error.MeetingError;
import app.meeting.error.MeetingFailureException;
import app.meeting.model.AttendantLoginInfo;
import app.meeting.model2.ConnectionState;
import app.meeting.model2.EmojiReaction;
import app.meeting.model2.MeetingJoinInfo;
import app.meeting.model2.VideoData;
import app.notification.domain.MeetingNotification;
import app.stats.MediaStats;
import app.util.event.Event;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import model.Attendee;

public interface MeetingInteractor {

    LiveData<String> getTitle();

    LiveData<ConnectionState> getSettings();

    LiveData<Boolean> getIsEnabled();

    LiveData<List<UndeliveredChatMessage>> getCalendarList();

    LiveData<Boolean> getConnectivity();

    LiveData<AudioDevice> getMenuItems();

    LiveData<Boolean> getIsSignedIn();

    LiveData<List<Event<MeetingNotification>>> getItemList();

    LiveData<MeetingJoinInfo> getUserEvents();

    LiveData<Event<EmojiReaction>> getLastError();

    LiveData<Event<MeetingFailureException>> getAvailability();

    LiveData<String> getErrorMessage();

    /**
     * Suspends until joining finishes; the returned Object is either the MeetingJoinInfo itself or
     * the coroutine suspension marker, in which case the result arrives later through $completion.
     */
    Object joinMeeting(String selectedMeeting, String userEmail, String profileId, Continuation<? super MeetingJoinInfo> $completion);

    LiveData<Attendee> getCalendarData();

    LiveData<VideoData> getUserInfo();

    LiveData<MediaStats> getProfile();

    LiveData<Boolean> getIsBusy();

    void setSelectedId(String s);

    void initialize(Context context);

    LiveData<VideoData> getCurrentUser();

    LiveData<List<ChatMessage>> getEventList();

    /**
     * Returns a plain value rather than a stream, so callers are not notified of later changes.
     */
    AttendantLoginInfo getNavigator();

    void setVisible(boolean b);

    void reset();

    void dismiss();

    /**
     * Completes with Unit, so callers learn only success or a thrown failure; the four strings are
     * passed positionally and isImpersonatedIdp follows them.
     */
    Object createAccount(String s, String s1, String s2, String s3, boolean isImpersonatedIdp, Continuation<? super Unit> $completion);

    void setFilter(Emoji filter);

    MutableLiveData<Event<CallRatingData>> getProgress();

    void setLoading(boolean isLoading);

    void setRefreshing(boolean isRefreshing);

    void setAutoSync(boolean autoSync);

    Object updateCalendarSettings(String email, String account, Continuation<? super Unit> $completion);

    /**
     * Each position yields its own LiveData of VideoData collections; whether repeated calls share
     * one stream is left to the implementation.
     */
    LiveData<Collection<VideoData>> getEventsForDay(int position);

    boolean isSyncing();

    MutableLiveData<Boolean> getSwitchState();

    boolean isEmpty();

    void setTabIndex(int tab);

    LiveData<ChatRecipient> getSelectedItem();

    void selectItem(ChatRecipient item);

    void setTimestamp(long now);

    void onError(Throwable throwable);

    void putSetting(String key, ChatRecipient value);

    void refresh();

    MutableLiveData<Event<MeetingError>> getEventUpdate();

    LiveData<Event<Boolean>> getLoadResult();

    LiveData<Collection<Attendee>> getRemoteCalendars();

    LiveData<FirebaseInfo> getSignInState();

    LiveData<Collection<VideoData>> getAccountList();

    Object updateSyncFlag(boolean enabled, Continuation<? super Unit> $completion);
}
