package data

/**
 * Owner of the repository bindings (emoji converter, notification and dialog mappers); the
 * component passes it to their providers.
 */
interface DataModule
