/*
 * Converts a SavedDirectObservation to a string of eleven dot-joined Base64url segments and back.
 * encode throws on an invalid id, a non-private IP or a non-positive time, and truncates free
 * text. decode returns null on any malformed input and re-checks the same rules plus length caps.
 */
package com.lanrovel.app

import java.util.Base64

object DirectObservationCodec {
    const val MAX_RECORDS = 100
    /**
     * Checked before splitting, so oversized input is rejected without decoding.
     */
    private const val MAX_RAW_LENGTH = 12_000
    /**
     * URL-safe Base64 output never contains '.', so segments cannot collide with the separator.
     */
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    // Format version "1" followed by ten fields, each URL-safe Base64 encoded and joined with '.'
    fun encode(value: SavedDirectObservation): String {
        // require throws IllegalArgumentException, so callers must validate before encoding.
        require(value.id.matches(Regex("^direct-[a-f0-9]{24}$")))
        require(DirectProtocol.isPrivateAddress(value.ip))
        require(value.lastSeen.isFinite() && value.lastSeen > 0.0)
        return listOf(
            "1",
            value.id,
            value.name.take(256),
            value.category.take(32),
            value.ip,
            value.protocols.distinct().take(12).joinToString("\n"),
            value.hostName.orEmpty().take(256),
            value.manufacturer.orEmpty().take(256),
            value.model.orEmpty().take(256),
            value.detail.take(1024),
            value.lastSeen.toString()
        ).joinToString(".") { encodeText(it) }
    }

    fun decode(raw: String?): SavedDirectObservation? {
        if (raw.isNullOrBlank() || raw.length > MAX_RAW_LENGTH) return null
        val parts = raw.split('.').map {
            // Because map is inline, this return exits decode itself on the first bad segment.
            decodeText(it) ?: return null
        }
        // An extra dot yields 12 parts, so the input is rejected.
        if (parts.size != 11 || parts[0] != "1") return null
        val id = parts[1]
        val ip = parts[4]
        val lastSeen = parts[10].toDoubleOrNull() ?: return null
        if (!id.matches(Regex("^direct-[a-f0-9]{24}$")) || !DirectProtocol.isPrivateAddress(ip) ||
            !lastSeen.isFinite() || lastSeen <= 0.0 ||
            parts[2].length > 256 || parts[3].length > 32 || parts[5].length > 2200 ||
            parts[9].length > 1024
        ) return null
        // Blank entries are dropped and duplicates collapsed before the count check.
        val protocols = parts[5].split('\n').filter(String::isNotBlank).distinct()
        if (protocols.size > 12) return null
        return SavedDirectObservation(
            id, parts[2], parts[3], ip, protocols,
            parts[6].ifBlank { null }, parts[7].ifBlank { null }, parts[8].ifBlank { null },
            parts[9], lastSeen
        )
    }

    private fun encodeText(value: String): String =
        encoder.encodeToString(value.toByteArray(Charsets.UTF_8))

    // Returns null when the value is not valid Base64
    private fun decodeText(value: String): String? =
        runCatching { String(decoder.decode(value), Charsets.UTF_8) }.getOrNull()
}
