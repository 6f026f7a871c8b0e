/*
 * Each Analytics entry names one of these tiers; the only entry, PUB, uses PROD.
 */
package net.evvotec.anymeeting

/**
 * The kind of back end a build talks to; the calendar client maps each to its own environment.
 */
enum class BuildEnvironment {
    PROD,
    PREPROD,
    QA,
    DEV
}
