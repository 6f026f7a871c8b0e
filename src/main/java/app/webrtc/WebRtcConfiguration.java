/*
 * Holds four fixed WebRTC switches, with value equality, hashing and a readable string. The mask
 * constructor lets a caller pass only some values and take defaults for the rest. The no-argument
 * constructor passes mask 15, which gives enableDscp true, enableHardwareAec false,
 * iceTransportsRelay false and useHwCodecs true.
 */
package app.webrtc;


public final class WebRtcConfiguration {

    private final boolean enableDscp;

    private final boolean enableHardwareAec;

    private final boolean iceTransportsRelay;

    private final boolean useHwCodecs;

    public WebRtcConfiguration(boolean enableDscp, boolean enableHardwareAec, boolean iceTransportsRelay, boolean useHwCodecs) {
        this.enableDscp = enableDscp;
        this.enableHardwareAec = enableHardwareAec;
        this.iceTransportsRelay = iceTransportsRelay;
        this.useHwCodecs = useHwCodecs;
    }

    public WebRtcConfiguration() {
        // 15 is binary 1111, so all four arguments are replaced and the false values passed here
        // for enableDscp and useHwCodecs are ignored.
        this(false, false, false, false, 15);
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public WebRtcConfiguration(boolean enableDscp, boolean enableHardwareAec, boolean iceTransportsRelay, boolean useHwCodecs, int mask) {
        // Example: mask 5 (bits 1 and 4) with all-false arguments gives enableDscp true and
        // iceTransportsRelay false, and keeps the caller's false values for enableHardwareAec and
        // useHwCodecs.
        enableDscp = (mask & 1) != 0 ? true : enableDscp;
        enableHardwareAec = (mask & 2) != 0 ? false : enableHardwareAec;
        iceTransportsRelay = (mask & 4) != 0 ? false : iceTransportsRelay;
        useHwCodecs = (mask & 8) != 0 ? true : useHwCodecs;
        this.enableDscp = enableDscp;
        this.enableHardwareAec = enableHardwareAec;
        this.iceTransportsRelay = iceTransportsRelay;
        this.useHwCodecs = useHwCodecs;
    }

    public final boolean getEnableDscp() {
        return this.enableDscp;
    }

    public final boolean getEnableHardwareAec() {
        return this.enableHardwareAec;
    }

    public final boolean getIceTransportsRelay() {
        return this.iceTransportsRelay;
    }

    public final boolean getUseHwCodecs() {
        return this.useHwCodecs;
    }

    /**
     * component1 to component4 return the fields in the order of the constructor's parameters.
     */
    public final boolean component1() {
        return this.enableDscp;
    }

    public final boolean component2() {
        return this.enableHardwareAec;
    }

    public final boolean component3() {
        return this.iceTransportsRelay;
    }

    public final boolean component4() {
        return this.useHwCodecs;
    }

    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(!(obj instanceof WebRtcConfiguration)) {
            return false;
        }
        WebRtcConfiguration other = (WebRtcConfiguration) obj;
        return this.enableDscp == other.enableDscp && this.enableHardwareAec == other.enableHardwareAec && this.iceTransportsRelay == other.iceTransportsRelay && this.useHwCodecs == other.useHwCodecs;
    }

    public int hashCode() {
        // Each flag adds 0 or 1 before the multiplication by 31; with all four true the result is
        // ((1*31+1)*31+1)*31+1 = 30784, and equal configurations always hash alike.
        int result = (this.enableDscp ? 1 : 0) * 31;
        result = (result + (this.enableHardwareAec ? 1 : 0)) * 31;
        result = (result + (this.iceTransportsRelay ? 1 : 0)) * 31;
        return result + (this.useHwCodecs ? 1 : 0);
    }

    public String toString() {
        // The labels capitalise differently from the getters, for example enableDSCP, so the log
        // text does not exactly match the field names.
        StringBuilder a = new StringBuilder("WebRtcConfiguration(enableDSCP=");
        a.append(this.enableDscp);
        a.append(", enableHardwareAEC=");
        a.append(this.enableHardwareAec);
        a.append(", iceTransportsRelay=");
        a.append(this.iceTransportsRelay);
        a.append(", useHWCodecs=");
        return a.append(this.useHwCodecs).append(')').toString();
    }
}
