/*
 * Declares a client for a Janus RTC session: creating and attaching sessions, sending messages,
 * subscribing to typed events and detaching. Methods that take a Continuation and return Object
 * follow the Kotlin coroutine calling convention, so Java callers must supply the continuation.
 */
package net.evvotec.anymeeting.janus.janus.rtc;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function3;

import janus.message.JanusMessage;
import models.PluginData;
import janus.response.ResultData;

public interface JanusRtcClient {
    <T> void subscribeToEvents(JanusMessage message, Class<T> classType,
                               Function3<? super ResultData<T>, ? super T, ? super Exception, Boolean> block);

    void sendMessage(String message, Object payload);

    Object createSession(PluginData pluginData, Continuation<? super Unit> continuation);

    void detach(JanusMessage message);

    Object attachSession(PluginData pluginData, String s, RtcDataChannelListener handleEvent, Continuation<? super Long> o);

}
