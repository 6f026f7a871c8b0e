/*
 * Builds one of two objects, and each get() returns a fresh instance. Providerid 0, set by the
 * NotificationModule constructor, gives a NotificationsObserver built from a NotificationMapper2
 * and a MeetingInteractor. Providerid 1, set by the DataModule constructor, gives a
 * MeetingDialogMapper built from a Context and a ResourcesProvider. The two provider slots are
 * untyped, and what they must supply follows from the id.
 */
package app.di3

import android.content.Context
import app.domain.meeting.MeetingInteractor
import app.meeting.dialogs.MeetingDialogMapper
import app.notification.NotificationMapper2
import app.service.notifications.NotificationsObserver
import data.DataModule
import resources.ResourcesProvider

/**
 * Private, so the id is fixed by the module type passed in, which keeps build()'s cast of module
 * consistent with the branch taken.
 */
class MeetingNotificationFactory<T> private constructor(
    private val module: Any,
    private val notificationMapperProvider: javax.inject.Provider<*>,
    private val meetingInteractorProvider: javax.inject.Provider<*>,
    val providerId: Int
) : javax.inject.Provider<T> {
    constructor(
        module: NotificationModule,
        notificationMapperProvider: javax.inject.Provider<*>,
        meetingInteractorProvider: javax.inject.Provider<*>,
    ) : this(module, notificationMapperProvider, meetingInteractorProvider, 0)

    constructor(
        module: DataModule,
        notificationMapperProvider: javax.inject.Provider<*>,
        meetingInteractorProvider: javax.inject.Provider<*>,
    ) : this(module, notificationMapperProvider, meetingInteractorProvider, 1)

    @Suppress("UNCHECKED_CAST")
    override fun get(): T = build() as T

    private fun build(): Any? {
        return when (providerId) {
            0 -> {
                val notificationModule = module as NotificationModule
                val notificationMapper = notificationMapperProvider.get() as NotificationMapper2
                val meetingInteractor = meetingInteractorProvider.get() as MeetingInteractor
                NotificationsObserver(
                    notificationMapper = notificationMapper,
                    meetingInteractor = meetingInteractor
                )
            }

            else -> {
                val dataModule = module as DataModule
                // Whatever their names, here the first slot must supply a Context and the second a
                // ResourcesProvider, and any other object fails these casts at get().
                val context = notificationMapperProvider.get() as Context
                val resourcesProvider = meetingInteractorProvider.get() as ResourcesProvider
                MeetingDialogMapper(context, resourcesProvider)
            }
        }
    }
}
