/*
 * Immutable record of an update artifact's identity, size, SHA-256 digest and signing-certificate
 * digest.
 */
package com.lanrovel.app

internal data class UpdateArtifactVerification(
    val canonicalPath: String,
    val tag: String,
    val packageName: String,
    val versionName: String,
    val sizeBytes: Long,
    val sha256: String,
    val signingCertificateSha256: String
)
