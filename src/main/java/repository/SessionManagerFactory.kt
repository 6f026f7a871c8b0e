/*
 * Each get builds a new MeetingApiRepository from the three REST APIs and the meeting mapper and
 * hands it out as a CalendarRepository.
 */
package repository

import audio.MeetingMapper
import call.audio.MeetingApiRepository
import javax.inject.Provider
import meeting.CalendarRepository
import net.evvotec.anymeeting.data.datasource.rest.CalendarApi
import net.evvotec.anymeeting.data.datasource.rest.FirebirdApi
import net.evvotec.anymeeting.data.datasource.rest.FirebirdHostApi

/**
 * The meeting and calendar REST repository.
 */
class SessionManagerFactory(
    private val firebirdApiProvider: Provider<FirebirdApi>,
    private val firebirdHostApiProvider: Provider<FirebirdHostApi>,
    private val calendarApiProvider: Provider<CalendarApi>,
    private val mapperProvider: Provider<MeetingMapper>
) : Provider<CalendarRepository> {
    /**
     * Every provider is queried on each call, so sharing of API instances follows the providers'
     * scopes.
     */
    override fun get(): CalendarRepository = MeetingApiRepository(
        firebirdApiProvider.get(), firebirdHostApiProvider.get(), calendarApiProvider.get(), mapperProvider.get()
    )
}
