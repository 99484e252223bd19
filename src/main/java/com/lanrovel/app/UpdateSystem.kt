/*
 * Update helpers: a version name becomes its release tag, or "unknown" if it will not parse, and a
 * stream is read whole under a byte cap.
 */
package com.lanrovel.app

import java.io.ByteArrayOutputStream
import java.io.InputStream

internal fun diagnosticReleaseTag(versionName: String?): String =
    AppVersion.parse(versionName)?.releaseTag() ?: "unknown"

internal fun InputStream.readBounded(maxBytes: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val count = read(buffer)
        if (count < 0) break
        // Exactly maxBytes passes; one byte more throws before anything is written.
        if (output.size() + count > maxBytes) error("GitHub 更新信息超出大小限制。")
        output.write(buffer, 0, count)
    }
    return output.toByteArray()
}
