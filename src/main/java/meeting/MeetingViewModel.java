/*
 * A contract between the meeting screens and meeting state. Observable state is exposed as
 * LiveData, so views receive each change within their lifecycle, while commands such as muting,
 * chatting, recording and leaving are plain setter or action methods. A few accessors return
 * MutableLiveData or MediatorLiveData, which lets callers post values or add sources directly.
 * checkPasscode, updateAudio, processIntent and leave follow the Kotlin coroutine convention: each
 * returns a result or a suspension marker and resumes the given Continuation later.
 */
package meeting;

import android.content.Intent;
import android.util.Size;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import annotation.AnnotationUpdateListener;
import annotation.StrokeRequest;
import app.chat.ChatMessage;
import app.chat.ChatRecipient;
import app.chat.UndeliveredChatMessage;
import app.dialog.Emoji;
import app.feedback.domain.CallRatingData;
import app.meeting.error.MeetingError;
import app.meeting.error.MeetingFailureException;
import app.meeting.model2.ConnectionState;
import app.meeting.model2.EmojiReaction;
import app.meeting.model2.MeetingJoinInfo;
import app.meeting.model2.MuteAction;
import app.meeting.model2.RecordingState;
import app.meeting.model2.ScreenShareInfo;
import app.meeting.model2.VideoData;
import app.meeting.model.MeetingSecuritySettings;
import app.meeting2.AnnotationNotification;
import app.meeting2.AttendeeNotification;
import app.stats.MediaStats;
import app.util.event.Event;
import app.video3.PauseReason;
import chatpreview.ChatPreview;
import codec.CodecType;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import media.DeviceInfo;
import media.MuteState;
import app.meeting.model.SessionEndReason;
import model.Attendee;
import model.AttendeeJoinRequest;
import model.AttendantConnectionInfo;
import room.RoomInfo;
import session.RoomState;
import session.SessionSettings;
import session.SettingsPreset;
import session.VideoQuality;
import app.settings.DenoiseSetting;
import settings.MeetingSettings;
import app.meeting.control.ParticipantLimit;
import videofilter.VideoFilterType;

import java.util.Collection;
import java.util.List;

public interface MeetingViewModel {

	/**
	 * Each emission is a complete Collection of AttendeeJoinRequest values, not a single change.
	 */
	LiveData<Collection<AttendeeJoinRequest>> getAllParticipants();

	CallRatingData getDialogState();

	/**
	 * It is typed as MediatorLiveData, so callers can add sources that feed this readiness flag.
	 */
	MediatorLiveData<Boolean> isUiReady();

	String getMeetingUrl();

	LiveData<List<ChatMessage>> getParticipantsByRole();

	LiveData<MuteAction> getParticipantsList();

	void setHandRaised(boolean raised);

	void setVideoEnabled(boolean enabled);

	void setMeetingCode(String code);

	void setMuted(boolean muted, PauseReason pauseReason);

	LiveData<SessionEndReason> getSessionEndReason();

	LiveData<Boolean> isRecording();

	void setCameraOn(boolean on);

	void setSpeakerOn(boolean on);

	LiveData<VideoQuality> getResolutionEvent();

	void setAutoJoin(Emoji emoji);

	void setChatVisible(boolean visible);

	LiveData<Boolean> isMuted();

	/**
	 * It returns a plain boolean snapshot with no change notification, unlike the LiveData
	 * accessors, so callers must query it again.
	 */
	boolean isInMeeting();

	void setPendingAction(VideoFilterType videoFilterType);

	LiveData<Unit> getUserResult();

	LiveData<Boolean> isChatEnabled();

	LiveData<RoomInfo> getRoomInfo();

	LiveData<Collection<VideoData>> getRemoteVideos();

	void setTimeout(long timeout);

	void setLayoutMode(int mode);

	void setMediaState(boolean audioOn, boolean videoOn);

	void setUpdateListener(AnnotationUpdateListener annotationUpdateListener);

	void setShowControls(boolean show);

	/**
	 * It is typed as MutableLiveData, so callers can write the value directly as well as through
	 * setShowControls.
	 */
	MutableLiveData<Boolean> isShowControls();

	void resetView();

	/**
	 * It returns the current SessionSettings object directly rather than an observable stream.
	 */
	SessionSettings getSettingsValue();

	void setRecordingEnabled(boolean enabled);

	LiveData<ChatPreview> getLastChatMessage();

	LiveData<Integer> getPollState();

	LiveData<VideoData> getLocalParticipant();

	LiveData<Boolean> isScreenSharing();

	/**
	 * It completes with a Boolean for the given passcode, either returned at once or delivered
	 * later through the Continuation.
	 */
	Object checkPasscode(String passcode, Continuation<? super Boolean> continuation);

	LiveData<CodecType> getCurrentParticipant();

	/**
	 * It suspends for the audio change and completes with Unit.
	 */
	Object updateAudio(boolean enabled, Continuation<? super Unit> continuation);

	void setPreviewSize(Size size);

	void showError(String message);

	LiveData<MuteState> getSpeakers();

	void setPassword(String password);

	void setRemoteListener(StrokeRequest strokeRequest);

	void setRoomStateValue(RoomState roomState);

	void hangUp();

	LiveData<Boolean> isVideoMuted();

	LiveData<Boolean> isAudioEnabled();

	LiveData<Boolean> isSharing();

	void endMeeting();

	LiveData<ChatMessage> getMessages();

	void refresh();

	void sendMessage(String text, ChatRecipient chatRecipient);

	LiveData<Boolean> isHandRaised();

	void setFrameRate(int frameRate);

	void setHandRaisedState(boolean raised, PauseReason pauseReason);

	LiveData<MeetingJoinInfo> getMeetingDetails();

	LiveData<Event<Pair<Integer, Integer>>> getFeedback();

	LiveData<ConnectionState> getMeetingStatus();

	LiveData<VideoData> getCurrentSpeaker();

	void setParticipantCount(int count);

	/**
	 * It is also MediatorLiveData, so callers can add sources that drive the ParticipantLimit
	 * value.
	 */
	MediatorLiveData<ParticipantLimit> getMediatorState();

	void reconnect();

	LiveData<MeetingFailureException> getMeetingStats();

	LiveData<RecordingState> getMeetingAction();

	String getHost();

	void setPinnedUser(String userId, int position);

	void setPage(int page);

	void updateUserInfo(String userId, String name);

	LiveData<Boolean> isModerator();

	/**
	 * It handles the Intent as a suspending call that completes with Unit.
	 */
	Object processIntent(Intent intent, Continuation<? super Unit> continuation);

	LiveData<EmojiReaction> getNotificationState();

	/**
	 * It takes join info, connection info and MeetingSettings in one call, so a meeting is set up
	 * from all three together.
	 */
	void configureMeeting(MeetingJoinInfo meetingJoinInfo, AttendantConnectionInfo attendantConnectionInfo, MeetingSettings ralvoTor);

	void setSpeakerView(CodecType codecType);

	void setGridSize(int size);

	LiveData<ScreenShareInfo> getMeetingEvent();

	/**
	 * It returns a plain List of DeviceInfo with no change notification; call it again to see
	 * updated devices.
	 */
	List<DeviceInfo> getDevices();

	LiveData<Boolean> isRecordingStarted();

	void setAction(DenoiseSetting denoiseSetting);

	LiveData<AnnotationNotification> getConnectionState();

	LiveData<DenoiseSetting> getMeetingDetailsLive();

	SettingsPreset getSelectedPreset();

	LiveData<Boolean> isWaiting();

	void setTitle(String title);

	/**
	 * It takes the name in two parts, alongside the single-string setName.
	 */
	void setUserName(String firstName, String lastName);

	LiveData<String> getTitle();

	LiveData<MeetingSecuritySettings> getSettings();

	LiveData<Boolean> isConnected();

	void startMeeting();

	LiveData<Boolean> isDeviceReady();

	void setSearchQuery(String query);

	boolean isTitleAnimated();

	void setPreset(SettingsPreset settingsPreset);

	void setScreenShare(boolean enabled);

	void setName(String name);

	LiveData<Boolean> isLoading();

	LiveData<Event<Boolean>> getToastEvent();

	LiveData<RoomState> getRoomState();

	LiveData<Collection<Attendee>> getAttendees();

	/**
	 * Unlike getRemoteVideos, it takes a page number and returns a LiveData collection for that
	 * page.
	 */
	LiveData<Collection<VideoData>> getPageVideos(int page);

	LiveData<MediaStats> getMediaStats();

	LiveData<AttendeeNotification> getAttendeeNotification();

	void setAnnotationNotification(AnnotationNotification annotationNotification);

	LiveData<MeetingError> getMeetingError();

	void setCredentials(String first, String second);

	/**
	 * Leaving suspends and completes with Unit, unlike hangUp and endMeeting, which do not
	 * suspend.
	 */
	Object leave(Continuation<? super Unit> continuation);

	/**
	 * Undelivered messages arrive as the whole list on each change.
	 */
	LiveData<List<UndeliveredChatMessage>> getUndeliveredMessages();

	LiveData<Boolean> isReconnecting();
}
