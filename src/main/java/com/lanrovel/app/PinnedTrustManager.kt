/*
 * Client trust checks always throw. Server checks hash the chain's first certificate as lowercase
 * hex and compare it with the pinned string.
 */
package com.lanrovel.app

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

// Accepts only a server whose leaf certificate matches the pinned SHA-256 fingerprint.
internal class PinnedTrustManager(private val pinnedFingerprint: String) : X509TrustManager {

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
        throw CertificateException("Client certificates are not used")
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        val certificate = chain.firstOrNull()
            ?: throw CertificateException("Missing server certificate")
        // Expired or not-yet-valid certificates are rejected before any hashing.
        certificate.checkValidity()
        val actual = MessageDigest.getInstance("SHA-256")
            .digest(certificate.encoded)
            .joinToString("") { "%02x".format(it) }
        // Compares the two strings' bytes in constant time, and differing lengths simply give
        // false.
        val matches = MessageDigest.isEqual(
            actual.toByteArray(Charsets.UTF_8),
            pinnedFingerprint.toByteArray(Charsets.UTF_8)
        )
        if (!matches) throw CertificateException("TLS certificate fingerprint mismatch")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
