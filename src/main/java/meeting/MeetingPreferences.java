/*
 * A contract for stored meeting preferences: layout, tile count, animation, auto-mute, camera,
 * microphone, mirroring, noise suppression, volume, audio and video presets, video filter and a
 * first-launch flag, mostly as getter and setter pairs. loadPreference follows the Kotlin
 * coroutine convention and returns either a Boolean result or a suspension marker.
 */
package meeting;

import kotlin.coroutines.Continuation;
import session.SettingsPreset;
import settings.MeetingSettings;
import videofilter.VideoFilterType;

public interface MeetingPreferences {

	int getLayoutType();

	MeetingSettings getMeetingMode();

	int getTileCount();

	boolean isAnimated();

	boolean isAutoMute();

	Object loadPreference(Continuation<? super Boolean> continuation);

	void setAnimated(boolean animated);

	void setAutoMute(boolean autoMute);

	void setLayoutType(int layoutType);

	void setTileCount(int tileCount);

	void setAudioPreset(SettingsPreset preset);

	boolean isCameraEnabled();

	boolean isMicEnabled();

	SettingsPreset getAudioPreset();

	boolean isMirrorEnabled();

	boolean isNoiseSuppressionEnabled();

	void setVideoPreset(SettingsPreset preset);

	/**
	 * Volume has a setter only; no matching getter is declared.
	 */
	void setVolumeLevel(int level);

	boolean isFirstLaunch();

	SettingsPreset getVideoPreset();

	void setCameraEnabled(boolean enabled);

	void setMicEnabled(boolean enabled);

	void setMirrorEnabled(boolean enabled);

	void setNoiseSuppressionEnabled(boolean enabled);

	VideoFilterType getVideoFilter();

	void setFirstLaunch(boolean firstLaunch);

	void setVideoFilter(VideoFilterType videoFilterType);
}
