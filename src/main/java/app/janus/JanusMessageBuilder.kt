/*
 * Turns client activity into BelmeVan payload objects for the stats socket, stamping each with
 * appId and the given session. Notes and events carry a text and a list of lanes. Janus traffic in
 * both directions uses one BelmeVanJanusEvent class, whose direction comes from argument order
 * alone: a received message puts clientPrefix first and janusPrefix last, and a sent one swaps
 * them. Peer reports go through Gson: createPeerCreateMessage wraps the peer's setup data, and
 * buildStatsMessages turns each peer's WebRTC report into JSON keyed by stats id. The builder
 * keeps no state between calls.
 */
package app.janus

import app.analytics.BelmeVanCreateStatsEvent
import app.analytics.BelmeVanEvent
import app.analytics.BelmeVanJanusEvent
import app.analytics.BelmeVanNote
import app.analytics.BelmeVanPayload
import app.analytics.BelmeVanStatsEvent
import app.analytics.BelmeVanStatsExtra
import app.call.RtcPeerConnection
import app.stats.MediaStats
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.json.JSONObject

/**
 * Builds the BelmeVan stats-socket payloads: notes over the client, connection events between
 * lanes, the Janus messages sent and received, and the per-peer create and stats reports.
 * Every payload carries the app id as its env and the meeting code as its session.
 */
class JanusMessageBuilder(private val gson: Gson, private val appId: String, private val apiUrl: String) {

    /** A note shown over the given lanes, e.g. "network: wifi" over the client. */
    fun createTextMessage(text: String, items: List<String>, session: String): BelmeVanPayload =
        BelmeVanNote(appId, text, items, session)

    /** An event on the given lanes, e.g. "initiate connection" on the client and its namespace. */
    fun createEvent(text: String, items: List<String>, session: String): BelmeVanPayload =
        BelmeVanEvent(appId, text, items, session)

    /** The video layout taken, e.g. "video: grid". */
    fun createModeEvent(mode: String, items: List<String>, session: String): BelmeVanPayload =
        createEvent(mode, items, session)

    /**
     * Lanes are given client first, then namespace.
     */
    fun createConnectMessage(namespacePrefix: String, clientPrefix: String, session: String): BelmeVanPayload =
        createEvent("initiate connection", listOf(clientPrefix, namespacePrefix), session)

    /** A Janus message received: from the Janus lane to the client; related is its transaction. */
    fun createEventMessage(
        janusPrefix: String,
        clientPrefix: String,
        session: String,
        transaction: String?,
        eventName: String,
        data: JSONObject?
    ): BelmeVanPayload =
        BelmeVanJanusEvent(clientPrefix, appId, data?.toString(), transaction, session, janusPrefix, eventName)

    /** A Janus message sent: from the client to the Janus lane. */
    fun createRequestMessage(
        janusPrefix: String,
        clientPrefix: String,
        session: String,
        transaction: String?,
        eventName: String,
        data: JSONObject?
    ): BelmeVanPayload =
        BelmeVanJanusEvent(janusPrefix, appId, data?.toString(), transaction, session, clientPrefix, eventName)

    /**
     * The "create" report of a new peer connection; null until the local attendee and the ICE
     * config are known.
     */
    fun createPeerCreateMessage(
        peer: RtcPeerConnection,
        clientPrefix: String,
        attendee: BelmeVanStatsExtra.StatsAttendee?,
        iceConfig: BelmeVanStatsExtra.StatsConfig?,
        session: String
    ): BelmeVanCreateStatsEvent? {
        // Returns null instead of throwing, so callers must skip the report until both are known.
        if (attendee == null || iceConfig == null) return null
        // Stamped with the wall-clock time in milliseconds at the moment of building.
        val extra = BelmeVanStatsExtra(attendee, iceConfig, peer.peerId, System.currentTimeMillis(), apiUrl)
        // The extra goes in as a JsonObject tree, whereas the getstats reports below are
        // serialized to a string.
        return BelmeVanCreateStatsEvent(
            appId,
            "create",
            gson.toJsonTree(extra).asJsonObject,
            listOf(clientPrefix, peer.peerId),
            session
        )
    }

    /**
     * One "getstats" report per peer of the snapshot, keyed by peer id: its extra is the peer's
     * WebRTC report (stats by id, timestamps in ms), its lanes the client, the peer and the
     * peer's streams.
     */
    fun buildStatsMessages(
        stats: MediaStats,
        participantStreams: Map<String, List<String>>,
        clientPrefix: String,
        session: String
    ): List<Pair<String, BelmeVanStatsEvent>> =
        stats.items.groupBy { it.peerId }.map { (peerId, items) ->
            val report = JsonObject()
            // groupBy never yields an empty group, so first() cannot throw; only the first item's
            // report of each peer is used.
            items.first().report.statsMap.values.forEach { rtcStats ->
                val entry = gson.toJsonTree(rtcStats.members).asJsonObject
                // Added after the members, so id, type and timestamp override any member of the
                // same name.
                entry.addProperty("id", rtcStats.id)
                entry.addProperty("type", rtcStats.type)
                // Microseconds to milliseconds, e.g. 2 500 000 becomes 2500.
                entry.addProperty("timestamp", rtcStats.timestampUs / 1000)
                // Keyed by the stats id, as in the report's own map.
                report.add(rtcStats.id, entry)
            }
            // Lanes are the client, the peer, then that peer's streams, e.g. peer p1 with streams
            // s1 and s2 gives [client, p1, s1, s2]; a peer with no entry gets only the first two.
            peerId to BelmeVanStatsEvent(
                appId,
                "getstats",
                gson.toJson(report),
                listOf(clientPrefix, peerId) + participantStreams[peerId].orEmpty(),
                session
            )
        }
}
