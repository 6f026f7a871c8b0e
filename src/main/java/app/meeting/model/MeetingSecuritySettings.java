/*
 * Bundles eight meeting permission and behaviour flags, each read and written by Gson under the
 * key that matches its field name. Instances come from the eight-argument constructor, or from the
 * mask constructor, which swaps chosen arguments for defaults: six default to true and two to
 * false. copy$default builds a new instance from an existing one, taking each flag either from the
 * caller or from the source, as a bit mask decides. Equality and hashing cover all eight flags in
 * constructor order.
 */
package app.meeting.model;

import com.google.gson.annotations.SerializedName;

public final class MeetingSecuritySettings {
    /**
     * The fields are mutable, but in this class only constructors assign them. Bit positions in
     * both mask methods follow the constructor parameter order, not this declaration order.
     */
    @SerializedName("autoLockMeeting")
    private boolean autoLockMeeting;
    @SerializedName("canMuteOthers")
    private boolean canMuteOthers;
    @SerializedName("canShareScreenOrVideo")
    private boolean canShareScreenOrVideo;
    @SerializedName("canUnmuteAudio")
    private boolean canUnmuteAudio;
    @SerializedName("canUnmuteWebcam")
    private boolean canUnmuteWebcam;
    @SerializedName("canUseBralaNo")
    private boolean canUseBralaNo;
    @SerializedName("canUseMeetingPrivateChat")
    private boolean canUseMeetingPrivateChat;
    @SerializedName("canUseMeetingNotes")
    private boolean canUseMeetingNotes;

    /**
     * Parameter order fixes the mask bits: canMuteOthers is 1, canUnmuteAudio 2, canUnmuteWebcam
     * 4, canShareScreenOrVideo 8, canUseBralaNo 16, canUseMeetingNotes 32, autoLockMeeting 64 and
     * canUseMeetingPrivateChat 128.
     */
    public MeetingSecuritySettings(boolean canMuteOthers2, boolean canUnmuteAudio2, boolean canUnmuteWebcam2, boolean canShareScreenOrVideo2, boolean canUseBralaNo2, boolean canUseMeetingNotes2, boolean autoLockMeeting2, boolean canUseMeetingPrivateChat2) {
        this.canMuteOthers = canMuteOthers2;
        this.canUnmuteAudio = canUnmuteAudio2;
        this.canUnmuteWebcam = canUnmuteWebcam2;
        this.canShareScreenOrVideo = canShareScreenOrVideo2;
        this.canUseBralaNo = canUseBralaNo2;
        this.canUseMeetingNotes = canUseMeetingNotes2;
        this.autoLockMeeting = autoLockMeeting2;
        this.canUseMeetingPrivateChat = canUseMeetingPrivateChat2;
    }

    // Each set bit of mask keeps the source's value for the matching argument.
    public static MeetingSecuritySettings copy$default(MeetingSecuritySettings source, boolean canMuteOthers, boolean canUnmuteAudio, boolean canUnmuteWebcam, boolean canShareScreenOrVideo, boolean canUseBralaNo, boolean canUseMeetingNotes, boolean autoLockMeeting, boolean canUseMeetingPrivateChat, int mask) {
        // Example: mask 254 keeps every source flag except canMuteOthers, which takes the passed
        // argument. Mask 0 ignores the source entirely, and mask 255 reproduces it. Source is
        // dereferenced only for set bits, so with mask 0 a null source does not throw.
        if ((mask & 1) != 0) {
            canMuteOthers = source.canMuteOthers;
        }
        if ((mask & 2) != 0) {
            canUnmuteAudio = source.canUnmuteAudio;
        }
        if ((mask & 4) != 0) {
            canUnmuteWebcam = source.canUnmuteWebcam;
        }
        if ((mask & 8) != 0) {
            canShareScreenOrVideo = source.canShareScreenOrVideo;
        }
        if ((mask & 16) != 0) {
            canUseBralaNo = source.canUseBralaNo;
        }
        if ((mask & 32) != 0) {
            canUseMeetingNotes = source.canUseMeetingNotes;
        }
        if ((mask & 64) != 0) {
            autoLockMeeting = source.autoLockMeeting;
        }
        if ((mask & 128) != 0) {
            canUseMeetingPrivateChat = source.canUseMeetingPrivateChat;
        }
        // A new object is always returned, and source is never modified.
        return new MeetingSecuritySettings(canMuteOthers, canUnmuteAudio, canUnmuteWebcam, canShareScreenOrVideo, canUseBralaNo, canUseMeetingNotes, autoLockMeeting, canUseMeetingPrivateChat);
    }

    /**
     * Each getter returns one flag. The class has no setters, so to get a changed value within it,
     * call copy$default.
     */
    public final boolean getAutoLockMeeting() {
        return this.autoLockMeeting;
    }

    public final boolean getCanMuteOthers() {
        return this.canMuteOthers;
    }

    public final boolean getCanShareScreenOrVideo() {
        return this.canShareScreenOrVideo;
    }

    public final boolean getCanUnmuteAudio() {
        return this.canUnmuteAudio;
    }

    public final boolean getCanUnmuteWebcam() {
        return this.canUnmuteWebcam;
    }

    public final boolean getCanUseBralaNo() {
        return this.canUseBralaNo;
    }

    public final boolean getCanUseMeetingPrivateChat() {
        return this.canUseMeetingPrivateChat;
    }

    public final boolean getCanUseMeetingNotes() {
        return this.canUseMeetingNotes;
    }

    /**
     * Mask 255 sets all eight bits, so the false arguments are ignored. The six permission flags
     * become true, and autoLockMeeting and canUseMeetingPrivateChat become false.
     */
    public MeetingSecuritySettings() {
        this(false, false, false, false, false, false, false, false, 255);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MeetingSecuritySettings)) {
            return false;
        }
        MeetingSecuritySettings meetingSecuritySettings = (MeetingSecuritySettings) obj;
        // Flags are compared in constructor order, and the first difference returns false.
        if (this.canMuteOthers != meetingSecuritySettings.canMuteOthers) {
            return false;
        }
        if (this.canUnmuteAudio != meetingSecuritySettings.canUnmuteAudio) {
            return false;
        }
        if (this.canUnmuteWebcam != meetingSecuritySettings.canUnmuteWebcam) {
            return false;
        }
        if (this.canShareScreenOrVideo != meetingSecuritySettings.canShareScreenOrVideo) {
            return false;
        }
        if (this.canUseBralaNo != meetingSecuritySettings.canUseBralaNo) {
            return false;
        }
        if (this.canUseMeetingNotes != meetingSecuritySettings.canUseMeetingNotes) {
            return false;
        }
        if (this.autoLockMeeting != meetingSecuritySettings.autoLockMeeting) {
            return false;
        }
        return this.canUseMeetingPrivateChat == meetingSecuritySettings.canUseMeetingPrivateChat;
    }

    @Override
    public int hashCode() {
        // A base-31 polynomial hash over the eight flags in constructor order, with canMuteOthers
        // as the highest-weight term. Only canUseMeetingPrivateChat true gives 1, and only
        // autoLockMeeting true gives 31. High terms pass Integer.MAX_VALUE and wrap around, as int
        // arithmetic does.
        int result = (this.canMuteOthers ? 1 : 0) * 31;
        result = (result + (this.canUnmuteAudio ? 1 : 0)) * 31;
        result = (result + (this.canUnmuteWebcam ? 1 : 0)) * 31;
        result = (result + (this.canShareScreenOrVideo ? 1 : 0)) * 31;
        result = (result + (this.canUseBralaNo ? 1 : 0)) * 31;
        result = (result + (this.canUseMeetingNotes ? 1 : 0)) * 31;
        result = (result + (this.autoLockMeeting ? 1 : 0)) * 31;
        return result + (this.canUseMeetingPrivateChat ? 1 : 0);
    }

    @Override
    public String toString() {
        // Two labels differ from the field names: canUseBralaNo prints as canUseChat, and
        // canUseMeetingNotes prints as canUseNotes. As a result, the log text does not match the
        // JSON keys.
        StringBuilder builder = new StringBuilder("MeetingSecuritySettings(canMuteOthers=");
        builder.append(this.canMuteOthers);
        builder.append(", canUnmuteAudio=");
        builder.append(this.canUnmuteAudio);
        builder.append(", canUnmuteWebcam=");
        builder.append(this.canUnmuteWebcam);
        builder.append(", canShareScreenOrVideo=");
        builder.append(this.canShareScreenOrVideo);
        builder.append(", canUseChat=");
        builder.append(this.canUseBralaNo);
        builder.append(", canUseNotes=");
        builder.append(this.canUseMeetingNotes);
        builder.append(", autoLockMeeting=");
        builder.append(this.autoLockMeeting);
        builder.append(", canUseMeetingPrivateChat=");
        return builder.append(this.canUseMeetingPrivateChat).append(')').toString();
    }

    // Each set bit of mask replaces the matching argument with its default value.
    public MeetingSecuritySettings(boolean canMuteOthers2, boolean canUnmuteAudio2, boolean canUnmuteWebcam2, boolean canShareScreenOrVideo2, boolean canUseBralaNo2, boolean canUseMeetingNotes2, boolean autoLockMeeting2, boolean canUseMeetingPrivateChat2, int mask) {
        // The first six flags default to true and the last two to false. For example, mask 64 with
        // every argument true yields all flags true except autoLockMeeting. Bits above 128 are
        // ignored.
        this((mask & 1) != 0 ? true : canMuteOthers2, (mask & 2) != 0 ? true : canUnmuteAudio2, (mask & 4) != 0 ? true : canUnmuteWebcam2, (mask & 8) != 0 ? true : canShareScreenOrVideo2, (mask & 16) != 0 ? true : canUseBralaNo2, (mask & 32) != 0 ? true : canUseMeetingNotes2, (mask & 64) != 0 ? false : autoLockMeeting2, (mask & 128) != 0 ? false : canUseMeetingPrivateChat2);
    }
}
