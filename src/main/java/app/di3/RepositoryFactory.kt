package app.di3

import app.meeting.dialogs.UiCalendarDataMapper
import app.notification.NotificationMapper
import audio.EmojiConverter
import data.DataModule
import resources.ResourcesProvider

/**
 * dependencyProvider must give a gson instance for id 0 and a ResourcesProvider for any other id,
 * or the cast throws.
 */
class RepositoryFactory(
    private val module: DataModule,
    private val dependencyProvider: javax.inject.Provider<Any?>,
    val providerId: Int
) : javax.inject.Provider<Any?> {
    override fun get(): Any? {
        return when (providerId) {
            0 -> {
                val gson = dependencyProvider.get() as com.google.gson.Gson
                EmojiConverter(gson)
            }

            1 -> {
                val resourcesProvider = dependencyProvider.get() as ResourcesProvider
                NotificationMapper(resourcesProvider)
            }

            else -> {
                val resourcesProvider = dependencyProvider.get() as ResourcesProvider
                UiCalendarDataMapper(resourcesProvider)
            }
        }
    }
}
