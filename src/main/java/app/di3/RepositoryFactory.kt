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
    private val dependencyProvider: p4.a_2<Any?>,
    val providerId: Int
) : p4.a_2<Any?> {
    override fun get(): Any? {
        return when (providerId) {
            0 -> {
                val gson = dependencyProvider.get() as o3.k_2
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
