/*
 * Stands in for a certificate authority's work for the two HTTPS stand-ins (HomeServerStub,
 * ReleasesStub): it makes an RSA key and a self-signed X.509 v3 certificate in code, with a tiny
 * DER writer, because the JDK's sun.security.x509 classes are not exported without extra flags
 * and keytool files would tie the stand-ins to a tool run.
 */
package com.lanrovel.stubs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** A key pair with its self-signed certificate. */
internal class StubIdentity(val keyPair: KeyPair, val certificate: X509Certificate) {

    /** Lowercase hex SHA-256 of the DER certificate, the way PinnedTrustManager computes it. */
    val fingerprint: String
        get() = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
            .joinToString("") { "%02x".format(it) }

    /** A PKCS12 key store holding the key and certificate under [ALIAS]. */
    fun keyStore(password: CharArray): KeyStore =
        KeyStore.getInstance("PKCS12", "SUN").apply {
            load(null, null)
            setKeyEntry(ALIAS, keyPair.private, password, arrayOf(certificate))
        }

    /**
     * A server-side TLS context from the first provider that has one. Under Robolectric that is
     * Conscrypt, and it must be: with Conscrypt ahead of the JDK's EC parameters, the JDK's own TLS
     * engine fails to initialise (NamedGroup meets ECFieldF2m curves Conscrypt cannot describe).
     */
    fun serverContext(): SSLContext {
        val password = "stub".toCharArray()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore(password), password)
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, SecureRandom()) }
    }

    companion object {
        const val ALIAS = "stub"

        /** Makes a fresh RSA-2048 key and a SHA256withRSA certificate valid from yesterday for two years. */
        fun create(commonName: String, dnsNames: List<String>, ipAddresses: List<String>): StubIdentity {
            val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val now = System.currentTimeMillis()
            val name = Der.seq(Der.set(Der.seq(Der.oid("2.5.4.3"), Der.utf8(commonName))))
            val algorithm = Der.seq(Der.oid("1.2.840.113549.1.1.11"), Der.NULL)
            val altNames = Der.seq(
                *(dnsNames.map { Der.tagged(0x82, it.toByteArray(Charsets.US_ASCII)) } +
                    ipAddresses.map { Der.tagged(0x87, InetAddress.getByName(it).address) }).toTypedArray(),
            )
            val tbs = Der.seq(
                Der.tagged(0xa0, Der.int(BigInteger.valueOf(2))),
                Der.int(BigInteger(63, SecureRandom()).add(BigInteger.ONE)),
                algorithm,
                name,
                Der.seq(Der.utcTime(Date(now - DAY_MS)), Der.utcTime(Date(now + 730 * DAY_MS))),
                name,
                keyPair.public.encoded,
                Der.tagged(0xa3, Der.seq(Der.seq(Der.oid("2.5.29.17"), Der.tagged(0x04, altNames)))),
            )
            val signature = Signature.getInstance("SHA256withRSA").run {
                initSign(keyPair.private)
                update(tbs)
                sign()
            }
            val der = Der.seq(tbs, algorithm, Der.tagged(0x03, byteArrayOf(0) + signature))
            val certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(der)) as X509Certificate
            return StubIdentity(keyPair, certificate)
        }

        private const val DAY_MS = 24L * 60 * 60 * 1000
    }
}

/** The few DER encodings a certificate needs. */
private object Der {
    val NULL = byteArrayOf(0x05, 0x00)

    fun tagged(tag: Int, content: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(tag)
        val size = content.size
        when {
            size < 0x80 -> out.write(size)
            size < 0x100 -> { out.write(0x81); out.write(size) }
            size < 0x10000 -> { out.write(0x82); out.write(size shr 8); out.write(size and 0xff) }
            else -> { out.write(0x83); out.write(size shr 16); out.write((size shr 8) and 0xff); out.write(size and 0xff) }
        }
        out.write(content)
        return out.toByteArray()
    }

    fun seq(vararg parts: ByteArray) = tagged(0x30, parts.fold(ByteArray(0)) { all, part -> all + part })
    fun set(vararg parts: ByteArray) = tagged(0x31, parts.fold(ByteArray(0)) { all, part -> all + part })
    fun int(value: BigInteger) = tagged(0x02, value.toByteArray())
    fun utf8(value: String) = tagged(0x0c, value.toByteArray(Charsets.UTF_8))

    fun utcTime(date: Date): ByteArray {
        val format = SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return tagged(0x17, format.format(date).toByteArray(Charsets.US_ASCII))
    }

    fun oid(dotted: String): ByteArray {
        val arcs = dotted.split('.').map(String::toLong)
        val out = ByteArrayOutputStream()
        out.write((arcs[0] * 40 + arcs[1]).toInt())
        for (arc in arcs.drop(2)) {
            // Base-128, most significant group first, high bit set on all but the last.
            val groups = generateSequence(arc) { (it shr 7).takeIf { rest -> rest > 0 } }.map { (it and 0x7f).toInt() }.toList().reversed()
            groups.forEachIndexed { index, group -> out.write(if (index < groups.size - 1) group or 0x80 else group) }
        }
        return tagged(0x06, out.toByteArray())
    }
}
