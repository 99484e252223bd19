/*
 * One history record with an event kind, an optional release tag and a timestamp.
 */
package com.lanrovel.app

internal data class UpdateHistoryEntry(
    val kind: UpdateEventKind,
    val tag: String?,
    val occurredAt: Long,
)
