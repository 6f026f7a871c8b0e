package app.di.provider

import java.lang.reflect.Type

/**
 * The model types the JanusMessageBuilder's Gson gives adapters of its own.
 */
class ModelAdapterFactory {
    /** The boxed Double: message numbers are written rounded by RoundedDoubleAdapter. */
    val adapterFactoryWithoutEmptyObjects: Type = Double::class.javaObjectType
}
