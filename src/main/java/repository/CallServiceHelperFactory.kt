/*
 * Each get builds a new MeetingRepository and hands it out as a MeetingViewModel, reading every
 * provider afresh, so whether repositories share a connection, device list or mapper depends on
 * how those providers are scoped.
 */
package repository

import app.janus.events.MeetingServerConnection
import app.network2.CameraDeviceList
import app.network2.NetworkObserver
import audio.AudioRouteResolver
import audio.EmojiConverter
import audio.EventMapper
import audio.MeetingMapper
import audio.ParticipantMapper
import call.audio.MeetingRepository
import javax.inject.Provider
import meeting.MeetingViewModel

/**
 * The meeting repository over the meeting server connection, devices, network and mappers.
 */
internal class CallServiceHelperFactory(
    private val meetingServerConnectionProvider: Provider<MeetingServerConnection>,
    private val cameraDeviceListProvider: Provider<CameraDeviceList>,
    private val meetingMapperProvider: Provider<MeetingMapper>,
    private val eventMapperProvider: Provider<EventMapper>,
    private val audioRouteResolverProvider: Provider<AudioRouteResolver>,
    private val networkObserverProvider: Provider<NetworkObserver>,
    private val participantMapperProvider: Provider<ParticipantMapper>,
    private val emojiConverterProvider: Provider<EmojiConverter>
) : Provider<MeetingViewModel> {
    /**
     * Providers are read only here, not when the factory is built, so a dependency is created or
     * fetched only when a repository is requested.
     */
    override fun get(): MeetingViewModel = MeetingRepository(
        meetingServerConnectionProvider.get(), cameraDeviceListProvider.get(), meetingMapperProvider.get(),
        eventMapperProvider.get(), audioRouteResolverProvider.get(), networkObserverProvider.get(),
        participantMapperProvider.get(), emojiConverterProvider.get()
    )
}
