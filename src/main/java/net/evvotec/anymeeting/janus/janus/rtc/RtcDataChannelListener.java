/*
 * Receives each Janus event that arrives over an RTC data channel.
 */
package net.evvotec.anymeeting.janus.janus.rtc;

import app.janus.event.JanusEvent;

public interface RtcDataChannelListener {
    void onDataChannelMessage(JanusEvent event);
}
