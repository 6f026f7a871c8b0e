package app.janus.event

/**
 * An unsolicited message from the Janus gateway (plugin event, trickle, slow link, timeout, error);
 * Gson picks the concrete type from the "janus" field (JanusMessageAdapterFactory).
 */
interface JanusEvent
