/*
 * Converts a support report draft to a pipe-delimited string and back. Parsing rejects input that
 * is malformed, oversized or expired, or whose lifetime is not exactly the TTL. encode stamps
 * creation and expiry from the caller's clock. decode recognises the "v2" or legacy layout and
 * passes timestamps, section list and payload to decodeParts, which enforces the limits encode
 * applied. Any exception from enum lookup or Base64/UTF-8 decoding becomes null through
 * runCatching.
 */
package com.lanrovel.app

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.Base64

internal object SupportReportDraftCodec {
    /**
     * 86,400,000 ms; decodeParts requires expiry minus creation to equal exactly this.
     */
    const val TTL_MS = 24L * 60L * 60L * 1000L
    const val MAX_REPORT_BYTES = 12 * 1024
    private const val MAX_ENCODED_CHARS = 20 * 1024

    // Format: "v2|created|expires|format|sections|base64url(report)"
    fun encode(
        report: String,
        sections: Set<DeviceHealthSection>,
        format: SupportReportFormat,
        nowMillis: Long
    ): String? {
        val utf8 = report.toByteArray(StandardCharsets.UTF_8)
        // The limit counts UTF-8 bytes, not characters: 5,000 three-byte characters make 15,000
        // bytes and are rejected.
        if (nowMillis <= 0L || report.isBlank() || utf8.size > MAX_REPORT_BYTES || sections.isEmpty()) return null
        // Sorting makes the output independent of the set's iteration order.
        val sectionNames = sections.map { it.name }.sorted().joinToString(",")
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString(utf8)
        val encoded = "v2|$nowMillis|${nowMillis + TTL_MS}|${format.name}|$sectionNames|$payload"
        return encoded.takeIf { it.length <= MAX_ENCODED_CHARS }
    }

    // Accepts the "v2" layout and the older unversioned "created|expires|sections|payload" layout (plain text).
    fun decode(encoded: String?, nowMillis: Long): SupportReportDraft? {
        return runCatching {
            if (encoded.isNullOrBlank() || encoded.length > MAX_ENCODED_CHARS || nowMillis <= 0L) return@runCatching null
            // With limit 6, extra pipes stay in the last field, where the Base64 decoder throws on
            // them.
            val parts = encoded.split('|', limit = 6)
            if (parts.firstOrNull() == "v2") {
                if (parts.size != 6) return@runCatching null
                val createdAt = parts[1].toLongOrNull() ?: return@runCatching null
                val expiresAt = parts[2].toLongOrNull() ?: return@runCatching null
                // An unknown format name throws and yields null.
                val format = SupportReportFormat.valueOf(parts[3])
                decodeParts(parts[4], parts[5], createdAt, expiresAt, format, nowMillis)
            } else {
                // The legacy layout has no format field, so it always decodes as TEXT.
                if (parts.size != 4) return@runCatching null
                val createdAt = parts[0].toLongOrNull() ?: return@runCatching null
                val expiresAt = parts[1].toLongOrNull() ?: return@runCatching null
                decodeParts(parts[2], parts[3], createdAt, expiresAt, SupportReportFormat.TEXT, nowMillis)
            }
        }.getOrNull()
    }

    private fun decodeParts(
        sectionStorage: String,
        payload: String,
        createdAt: Long,
        expiresAt: Long,
        format: SupportReportFormat,
        nowMillis: Long
    ): SupportReportDraft? {
        // Example: created 1,000 with now 2,000 needs expiry 86,401,000. A creation time later
        // than now is rejected.
        if (createdAt <= 0L || createdAt > nowMillis || expiresAt - createdAt != TTL_MS || expiresAt <= nowMillis) return null
        val sectionNames = sectionStorage.split(',')
        val sections = sectionNames.map(DeviceHealthSection::valueOf).toSet()
        // Duplicate section names are rejected.
        if (sections.isEmpty() || sections.size != sectionNames.size) return null
        val bytes = Base64.getUrlDecoder().decode(payload)
        if (bytes.isEmpty() || bytes.size > MAX_REPORT_BYTES) return null
        // Strict decoder: malformed UTF-8 throws instead of being replaced.
        val report = StandardCharsets.UTF_8
            .newDecoder()
            .decode(ByteBuffer.wrap(bytes))
            .toString()
        if (report.isBlank()) return null
        return SupportReportDraft(
            report = report,
            sections = sections,
            createdAtMs = createdAt,
            expiresAtMs = expiresAt,
            format = format
        )
    }
}
