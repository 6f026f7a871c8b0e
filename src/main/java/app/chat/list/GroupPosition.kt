/*
 * Enumerates a chat message's place within a run of grouped messages, with one value for ungrouped
 * ones.
 */
package app.chat.list

/**
 * Where a chat message stands in a run of messages from one sender to one recipient within a
 * minute: first (TOP), inside (CENTER), last (BOTTOM), or alone (NONE).
 */
enum class GroupPosition {
    TOP,
    CENTER,
    BOTTOM,
    NONE
}
