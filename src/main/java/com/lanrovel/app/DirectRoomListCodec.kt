/*
 * Converts a list of local rooms to a compact text string and back, checking the same rules in
 * both directions: at most 32 rooms, unique ids and non-blank names that are unique when case is
 * ignored. encode throws IllegalArgumentException when any rule is broken, while decode returns
 * null for any malformed or rule-breaking text.
 */
package com.lanrovel.app

import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Locale
import java.util.UUID

object DirectRoomListCodec {
    const val MAX_ROOMS = 32
    const val MAX_NAME_LENGTH = 48
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    // Format: "1" version prefix, then one "id:name" row per room separated by ';',
    // with both fields URL-safe Base64 encoded.
    fun encode(rooms: List<DirectLocalRoom>): String {
        require(rooms.size <= MAX_ROOMS)
        require(rooms.map { it.id }.distinct().size == rooms.size)
        require(
            rooms
                .map { it.name.trim().take(MAX_NAME_LENGTH).lowercase(Locale.ROOT) }
                .all { it.isNotBlank() },
        )
        // Names are compared after the same trim, truncation and lowercasing that the loop below
        // applies, so "Den" and " den " count as duplicates and fail this check.
        require(
            rooms
                .map { it.name.trim().take(MAX_NAME_LENGTH).lowercase(Locale.ROOT) }
                .distinct()
                .size == rooms.size,
        )
        // An empty list encodes to just "1;", which decode handles as a special case.
        return buildString {
            append("1;")
            rooms.forEachIndexed { index, room ->
                val id = UUID.fromString(room.id).toString()
                val name = room.name.trim().take(MAX_NAME_LENGTH)
                require(name.isNotBlank())
                if (index > 0) append(';')
                append(encodeText(id))
                append(':')
                append(encodeText(name))
            }
        }
    }

    fun decode(raw: String?): List<DirectLocalRoom>? {
        // Input longer than 12,000 characters is rejected before it is split.
        if (raw == null || raw.length > 12_000) return null
        if (raw == "1;") return emptyList()
        val parts = raw.split(';')
        // Part 0 is the version, so lastIndex equals the room count: 33 parts means 32 rooms and
        // passes, while 34 parts fails.
        if (parts.firstOrNull() != "1" || parts.lastIndex > MAX_ROOMS) return null
        val rooms = parts.drop(1).map { entry ->
            val pair = entry.split(':', limit = 2)
            // Because map is inline, this return null exits decode itself, so one bad row rejects
            // the whole string.
            if (pair.size != 2) return null
            val id = decodeText(pair[0])?.let { value ->
                runCatching { UUID.fromString(value).toString() }.getOrNull()
            } ?: return null
            // Unlike encode, an over-long name is rejected here rather than truncated.
            val name = decodeText(pair[1])?.trim()
                ?.takeIf { it.isNotBlank() && it.length <= MAX_NAME_LENGTH }
                ?: return null
            DirectLocalRoom(id, name)
        }
        if (rooms.map { it.id }.distinct().size != rooms.size) return null
        if (rooms.map { it.name.lowercase(Locale.ROOT) }.distinct().size != rooms.size) return null
        return rooms
    }

    private fun encodeText(value: String): String =
        encoder.encodeToString(value.toByteArray(StandardCharsets.UTF_8))

    private fun decodeText(value: String): String? = runCatching {
        String(decoder.decode(value), StandardCharsets.UTF_8)
    }.getOrNull()
}
