// Stand-in for WebRTC's PeerConnection: no media or network runs here; it writes session descriptions from its transceivers and data channels, and reports ICE gathering, connection and remote tracks to its observer as offer and answer are set.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.webrtc.MediaStreamTrack.MediaType;
import org.webrtc.RtpTransceiver.RtpTransceiverDirection;

public class PeerConnection {
    /**
     * Has no NEW or CLOSED, which WebRTC's enum has, so a connection here is first reported at
     * CHECKING and never reported as closed.
     */
    public enum IceConnectionState { CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED }

    /**
     * Lacks WebRTC's NEW, so gathering is first reported at GATHERING.
     */
    public enum IceGatheringState { GATHERING, COMPLETE }

    /**
     * Lacks WebRTC's HAVE_LOCAL_PRANSWER, HAVE_REMOTE_PRANSWER and CLOSED, so provisional answers
     * have no state here.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }

    public enum IceTransportsType { ALL, NOHOST, RELAY }

    public enum ContinualGatheringPolicy { GATHER_ONCE }

    public enum SdpSemantics { UNIFIED_PLAN }

    public static class IceServer {
        public final String uri;
        public final List<String> urls;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        private IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.urls = Collections.singletonList(uri);
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(uri, username, password);
            }
        }
    }

    /**
     * The stub reads only iceTransportsType and cryptoOptions from this, and it never contacts the
     * ICE servers, unlike WebRTC.
     */
    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public boolean enableDscp;
        public CryptoOptions cryptoOptions;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    // Callbacks run in order on one thread, after the call that caused them has returned.
    private static final Executor SIGNALING_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });
    private static final Pattern RTPMAP = Pattern.compile("(?m)^a=rtpmap:(\\d+) ([^/\\s]+)[^\\r\\n]*");
    private static final String TAG = "PeerConnection";

    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final long sessionId = Math.abs(UUID.randomUUID().getMostSignificantBits() >> 2);
    private int sessionVersion;
    private int nextMid;
    private String dataMid;
    private String iceUfrag;
    private String icePwd;
    private String gatheredUfrag;
    private SignalingState signalingState = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean connected;
    private volatile boolean closed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
        newIceCredentials();
    }

    public synchronized RtpSender addTrack(MediaStreamTrack track) {
        return addTransceiver(track, new RtpTransceiver.RtpTransceiverInit(
                RtpTransceiverDirection.SEND_RECV, Collections.emptyList())).getSender();
    }

    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(newMid(), track.type, track, init);
        transceivers.add(transceiver);
        post(observer::onRenegotiationNeeded);
        return transceiver;
    }

    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        // The Init is ignored, so ordering, retransmit and id settings have no effect, unlike in
        // WebRTC.
        DataChannel channel = new DataChannel(label);
        dataChannels.add(channel);
        if (dataMid == null) {
            dataMid = newMid();
            post(observer::onRenegotiationNeeded);
        } else if (connected && dataNegotiated()) {
            post(() -> channel.setState(DataChannel.State.OPEN));
        }
        return channel;
    }

    public synchronized List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) {
            senders.add(transceiver.getSender());
        }
        return senders;
    }

    public synchronized List<RtpReceiver> getReceivers() {
        List<RtpReceiver> receivers = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) {
            receivers.add(transceiver.getReceiver());
        }
        return receivers;
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    // One media section per transceiver, then the data channels' section; IceRestart starts a new ICE generation.
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed || signalingState == SignalingState.HAVE_REMOTE_OFFER) {
            created(sdpObserver, null, "createOffer called in state " + signalingState);
            return;
        }
        // IceRestart is the only constraint read, whereas WebRTC also takes keys such as
        // OfferToReceiveAudio and OfferToReceiveVideo.
        if (constraints.isTrue("IceRestart")) {
            newIceCredentials();
            connected = false;
        }
        StringBuilder sdp = sessionHeader();
        for (RtpTransceiver transceiver : transceivers) {
            mediaSection(sdp, transceiver, transceiver.direction, null);
        }
        if (dataMid != null) {
            dataSection(sdp, dataMid);
        }
        created(sdpObserver, new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()), null);
    }

    // Answers each section of the remote offer, with the codecs both sides have.
    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            created(sdpObserver, null, "createAnswer called in state " + signalingState);
            return;
        }
        // The constraints are not read at all here.
        StringBuilder sdp = sessionHeader();
        for (String remote : sections(remoteDescription.description)) {
            String mid = attribute(remote, "mid");
            RtpTransceiver transceiver = transceiver(mid);
            // A remote section with no matching transceiver that is not a data section is left out
            // of the answer. JSEP instead answers every offered section in order and rejects the
            // unused ones with port 0.
            if (transceiver != null) {
                RtpTransceiverDirection offered = RtpTransceiverDirection.of(remote);
                mediaSection(sdp, transceiver, RtpTransceiverDirection.of(
                        transceiver.direction.sends() && offered.receives(),
                        transceiver.direction.receives() && offered.sends()), remote);
            } else if (remote.startsWith("m=application")) {
                dataSection(sdp, mid);
            }
        }
        created(sdpObserver, new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()), null);
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        setDescription(sdpObserver, sdp, true);
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        setDescription(sdpObserver, sdp, false);
    }

    /**
     * The result rests only on the section index check, and the candidate text is never parsed or
     * used. WebRTC parses the candidate and passes it to its ICE agent.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        return !closed && remoteDescription != null
                && candidate.sdpMLineIndex < sections(remoteDescription.description).size();
    }

    /**
     * The report is built at once from the descriptions. Its entries hold only kind, track id and
     * codec, with none of the packet, byte or candidate-pair figures that WebRTC reports.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        RTCStatsReport report = statsReport();
        post(() -> callback.onStatsDelivered(report));
    }

    // No encoder runs here to take the rates; they are only checked: min <= current <= max for the values given.
    public boolean setBitrate(Integer min, Integer current, Integer max) {
        return ordered(min, current) && ordered(current, max) && ordered(min, max);
    }

    /**
     * Marks the connection closed and closes its data channels. Once closed, post drops every
     * callback still queued, and later offers, answers and descriptions fail. Transceivers and
     * tracks are kept, whereas WebRTC frees the native connection here.
     */
    public synchronized void dispose() {
        closed = true;
        for (DataChannel channel : dataChannels) {
            channel.setState(DataChannel.State.CLOSED);
        }
    }

    private static boolean ordered(Integer lower, Integer higher) {
        return lower == null || higher == null || lower <= higher;
    }

    private void post(Runnable callback) {
        SIGNALING_THREAD.execute(() -> {
            if (!closed) {
                callback.run();
            }
        });
    }

    private void created(SdpObserver sdpObserver, SessionDescription sdp, String error) {
        if (error != null) {
            Logging.e(TAG, error);
            post(() -> sdpObserver.onCreateFailure(error));
        } else {
            post(() -> sdpObserver.onCreateSuccess(sdp));
        }
    }

    private void setDescription(SdpObserver sdpObserver, SessionDescription sdp, boolean local) {
        SignalingState offered = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState next;
        if (sdp.type == SessionDescription.Type.OFFER) {
            next = signalingState == SignalingState.STABLE || signalingState == offered ? offered : null;
        } else {
            next = signalingState != SignalingState.STABLE && signalingState != offered ? SignalingState.STABLE : null;
        }
        if (closed || next == null) {
            String error = "Cannot set " + (local ? "local " : "remote ") + sdp.type.canonicalForm() + " in state " + signalingState;
            Logging.e(TAG, error);
            post(() -> sdpObserver.onSetFailure(error));
            return;
        }
        if (local) {
            localDescription = sdp;
        } else {
            remoteDescription = sdp;
            applyRemoteSections(sdp);
        }
        post(sdpObserver::onSetSuccess);
        if (next != signalingState) {
            signalingState = next;
            post(() -> observer.onSignalingChange(next));
        }
        if (local && !iceUfrag.equals(gatheredUfrag)) {
            gatherCandidates();
        }
        if (next == SignalingState.STABLE && !connected) {
            connect();
        }
    }

    // Makes a receiving transceiver for each new remote media section and reports each track the remote side starts sending.
    private void applyRemoteSections(SessionDescription sdp) {
        for (String section : sections(sdp.description)) {
            String mid = attribute(section, "mid");
            if (section.startsWith("m=application")) {
                dataMid = dataMid == null ? mid : dataMid;
                continue;
            }
            MediaType type = section.startsWith("m=audio") ? MediaType.MEDIA_TYPE_AUDIO
                    : section.startsWith("m=video") ? MediaType.MEDIA_TYPE_VIDEO : null;
            if (type == null || mid == null) {
                continue;
            }
            RtpTransceiver transceiver = transceiver(mid);
            if (transceiver == null) {
                transceiver = new RtpTransceiver(mid, type, null, new RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiverDirection.RECV_ONLY, Collections.emptyList()));
                transceivers.add(transceiver);
            }
            boolean receiving = RtpTransceiverDirection.of(section).sends() && transceiver.direction.receives();
            if (receiving && !transceiver.receiving) {
                String streamId = attribute(section, "msid");
                MediaStream[] streams = streamId == null || streamId.equals("-")
                        ? new MediaStream[0] : new MediaStream[] {new MediaStream(streamId)};
                RtpReceiver receiver = transceiver.getReceiver();
                post(() -> observer.onAddTrack(receiver, streams));
            }
            transceiver.receiving = receiving;
        }
    }

    // Only a loopback host candidate exists here (no STUN or TURN server is reached), so other policies gather none.
    private void gatherCandidates() {
        gatheredUfrag = iceUfrag;
        post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
        if (config.iceTransportsType == IceTransportsType.ALL) {
            List<String> sections = sections(localDescription.description);
            for (int i = 0; i < sections.size(); i++) {
                IceCandidate candidate = new IceCandidate(attribute(sections.get(i), "mid"), i,
                        "candidate:" + (i + 1) + " 1 udp 2130706431 127.0.0.1 9 typ host");
                post(() -> observer.onIceCandidate(candidate));
            }
        }
        post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
    }

    /**
     * Reports CHECKING and then CONNECTED as soon as signaling is stable, without running any
     * connectivity checks. COMPLETED, FAILED and DISCONNECTED are never reported, unlike WebRTC,
     * where those states follow from the checks.
     */
    private void connect() {
        connected = true;
        post(() -> observer.onIceConnectionChange(IceConnectionState.CHECKING));
        post(() -> observer.onIceConnectionChange(IceConnectionState.CONNECTED));
        post(() -> observer.onIceConnectionReceivingChange(true));
        if (dataNegotiated()) {
            for (DataChannel channel : dataChannels) {
                post(() -> channel.setState(DataChannel.State.OPEN));
            }
        }
    }

    private boolean dataNegotiated() {
        return localDescription.description.contains("m=application")
                && remoteDescription.description.contains("m=application");
    }

    private synchronized RTCStatsReport statsReport() {
        double now = System.currentTimeMillis() * 1000.0;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        SessionDescription answer = localDescription != null && localDescription.type == SessionDescription.Type.ANSWER
                ? localDescription : remoteDescription;
        boolean encrypted = config.cryptoOptions != null && config.cryptoOptions.requireFrameEncryption;
        for (RtpTransceiver transceiver : transceivers) {
            RtpSender sender = transceiver.getSender();
            if (sender.track() != null && transceiver.direction.sends() && (!encrypted || sender.frameEncryptor != null)) {
                addRtpStats(stats, now, "outbound-rtp", transceiver, sender.track(), answer);
            }
            RtpReceiver receiver = transceiver.getReceiver();
            if (transceiver.receiving && (!encrypted || receiver.frameDecryptor != null)) {
                addRtpStats(stats, now, "inbound-rtp", transceiver, receiver.track(), answer);
            }
        }
        return new RTCStatsReport(now, stats);
    }

    // An RTP stream entry and, once negotiated, an entry for the codec the answer chose for it.
    private static void addRtpStats(Map<String, RTCStats> stats, double now, String type, RtpTransceiver transceiver,
            MediaStreamTrack track, SessionDescription answer) {
        Map<String, Object> members = new HashMap<>();
        members.put("kind", track.kind());
        members.put("mediaType", track.kind());
        members.put("trackIdentifier", track.id);
        Matcher codec = RTPMAP.matcher(answer == null ? "" : section(answer, transceiver.mid));
        if (codec.find()) {
            String codecId = "C" + transceiver.mid + "_" + codec.group(1);
            Map<String, Object> codecMembers = new HashMap<>();
            codecMembers.put("mimeType", track.kind() + "/" + codec.group(2));
            codecMembers.put("payloadType", Long.parseLong(codec.group(1)));
            stats.put(codecId, new RTCStats(now, codecId, "codec", codecMembers));
            members.put("codecId", codecId);
        }
        String id = type + "_" + transceiver.mid;
        stats.put(id, new RTCStats(now, id, type, members));
    }

    private StringBuilder sessionHeader() {
        return new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(++sessionVersion)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    // In an answer (remote given) the codecs are the remote section's that this side has; in an offer, this side's own.
    private void mediaSection(StringBuilder sdp, RtpTransceiver transceiver, RtpTransceiverDirection direction, String remote) {
        boolean audio = transceiver.type == MediaType.MEDIA_TYPE_AUDIO;
        StringBuilder payloadTypes = new StringBuilder();
        StringBuilder codecs = new StringBuilder();
        if (remote != null) {
            VideoCodecInfo[] ours = factory.videoCodecs(false);
            Matcher rtpmap = RTPMAP.matcher(remote);
            while (rtpmap.find()) {
                String name = rtpmap.group(2);
                if (audio ? name.equalsIgnoreCase("opus") : VideoCodecInfo.isIn(ours, name)) {
                    payloadTypes.append(' ').append(rtpmap.group(1));
                    codecs.append(rtpmap.group()).append("\r\n");
                    Matcher fmtp = Pattern.compile("(?m)^a=fmtp:" + rtpmap.group(1) + " [^\\r\\n]*").matcher(remote);
                    if (fmtp.find()) {
                        codecs.append(fmtp.group()).append("\r\n");
                    }
                }
            }
        } else if (audio) {
            payloadTypes.append(" 111");
            codecs.append("a=rtpmap:111 opus/48000/2\r\n");
        } else {
            int payloadType = 96;
            for (VideoCodecInfo codec : factory.videoCodecs(true)) {
                payloadTypes.append(' ').append(payloadType);
                codecs.append("a=rtpmap:").append(payloadType).append(' ').append(codec.name).append("/90000\r\n");
                if (!codec.params.isEmpty()) {
                    List<String> params = new ArrayList<>();
                    for (Map.Entry<String, String> param : codec.params.entrySet()) {
                        params.add(param.getKey() + "=" + param.getValue());
                    }
                    codecs.append("a=fmtp:").append(payloadType).append(' ').append(String.join(";", params)).append("\r\n");
                }
                payloadType++;
            }
        }
        sdp.append("m=").append(audio ? "audio" : "video").append(" 9 UDP/TLS/RTP/SAVPF").append(payloadTypes).append("\r\n");
        transport(sdp, transceiver.mid);
        sdp.append("a=").append(direction.sdp).append("\r\n");
        MediaStreamTrack track = transceiver.getSender().track();
        if (track != null && direction.sends()) {
            String streamId = transceiver.streamIds.isEmpty() ? "-" : transceiver.streamIds.get(0);
            sdp.append("a=msid:").append(streamId).append(' ').append(track.id).append("\r\n");
        }
        sdp.append(codecs);
        List<String> rids = transceiver.getSender().rids();
        if (remote == null && direction.sends() && rids.size() > 1) {
            for (String rid : rids) {
                sdp.append("a=rid:").append(rid.replace("~", "")).append(" send\r\n");
            }
            sdp.append("a=simulcast:send ").append(String.join(";", rids)).append("\r\n");
        }
    }

    private void dataSection(StringBuilder sdp, String mid) {
        sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
        transport(sdp, mid);
        sdp.append("a=sctp-port:5000\r\n");
    }

    private void transport(StringBuilder sdp, String mid) {
        sdp.append("c=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(iceUfrag).append("\r\na=ice-pwd:").append(icePwd)
                .append("\r\na=mid:").append(mid).append("\r\n");
    }

    private void newIceCredentials() {
        iceUfrag = UUID.randomUUID().toString().substring(0, 8);
        icePwd = UUID.randomUUID().toString().replace("-", "");
    }

    private String newMid() {
        String mid;
        do {
            mid = String.valueOf(nextMid++);
        } while (transceiver(mid) != null || mid.equals(dataMid));
        return mid;
    }

    private RtpTransceiver transceiver(String mid) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.mid.equals(mid)) {
                return transceiver;
            }
        }
        return null;
    }

    private static List<String> sections(String sdp) {
        List<String> sections = new ArrayList<>();
        for (String part : sdp.split("\r?\n(?=m=)")) {
            if (part.startsWith("m=")) {
                sections.add(part);
            }
        }
        return sections;
    }

    private static String section(SessionDescription sdp, String mid) {
        for (String section : sections(sdp.description)) {
            if (mid.equals(attribute(section, "mid"))) {
                return section;
            }
        }
        return "";
    }

    // The first word after "a=<name>:" in a section, or null.
    private static String attribute(String section, String name) {
        Matcher matcher = Pattern.compile("(?m)^a=" + name + ":(\\S+)").matcher(section);
        return matcher.find() ? matcher.group(1) : null;
    }
}
