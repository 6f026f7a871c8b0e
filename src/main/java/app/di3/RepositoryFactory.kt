/*
 * Builds small mappers from one untyped dependency provider, selected by providerId. Id 0 expects
 * a Gson and returns an EmojiConverter, id 1 expects a ResourcesProvider and returns a
 * NotificationMapper, and any other id expects a ResourcesProvider and returns a
 * UiCalendarDataMapper. A dependency of the wrong type fails at the cast when get() runs.
 */
package app.di3

import app.meeting.dialogs.UiCalendarDataMapper
import app.notification.NotificationMapper
import audio.EmojiConverter
import data.DataModule
import resources.ResourcesProvider

class RepositoryFactory<T>(
    private val module: DataModule,
    private val dependencyProvider: javax.inject.Provider<*>,
    val providerId: Int
) : javax.inject.Provider<T> {
    @Suppress("UNCHECKED_CAST")
    override fun get(): T = build() as T

    private fun build(): Any? {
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
