/*
 * Wraps the plain history backup text from DirectScanHistoryBackupCodec in password-based AES-GCM
 * encryption, and unwraps it again. encode derives a 256-bit key with PBKDF2-HMAC-SHA256 from the
 * password and a random salt, then encrypts the codec text under a random nonce. The six-field
 * ASCII header (magic, version, creation time, iteration count, salt, nonce) is bound to the
 * ciphertext as authenticated data, and the ciphertext follows as a seventh field. decode checks
 * every header field and the exact Base64 form before it derives the key, decrypts, and requires
 * the inner creation time to equal the outer one before handing the text back to the codec. Both
 * methods zero the caller's password array on every path, so callers cannot reuse it afterwards.
 */
package com.lanrovel.app

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

internal object DirectScanHistoryEncryptedBackup {
    /**
     * Each backup records the iteration count, and decode accepts only this exact value, so
     * changing it makes earlier backups decode as INVALID.
     */
    const val MIN_PASSWORD_LENGTH = 12
    const val MAX_PASSWORD_LENGTH = 128
    const val PBKDF2_ITERATIONS = 600_000

    private const val MAGIC = "GATHER_HOME_SCAN_HISTORY"
    private const val VERSION = "3"
    private const val SALT_BYTES = 16
    private const val NONCE_BYTES = 12
    private const val KEY_BITS = 256
    private const val TAG_BITS = 128
    /**
     * The header and URL-safe Base64 are all ASCII, so the output's byte count equals its char
     * count, and the 32,768-char cap is the one that binds in encode.
     */
    private const val MAX_ENCODED_BACKUP_CHARS = 32_768
    private const val MAX_CIPHERTEXT_BYTES = 98_304
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    /**
     * The URL decoder also accepts padded input, which is why decode re-encodes each field and
     * compares it with the original.
     */
    private val decoder = Base64.getUrlDecoder()

    fun isEncrypted(raw: String): Boolean {
        // The encrypted header has seven fields; a legacy plain backup of the same version has four.
        val header = raw.substringBefore('\n').split('|', limit = 7)
        // Only the first line is inspected, and the magic is not checked here; decode does the
        // full validation.
        return header.size == 7 && header.getOrNull(1) == VERSION
    }

    fun encode(runs: List<DirectScanRun>, createdAtMs: Long, password: CharArray): String? {
        // For example, an 11-char password returns null without deriving a key, but its array is
        // still wiped.
        if (password.size !in MIN_PASSWORD_LENGTH..MAX_PASSWORD_LENGTH) {
            password.fill('\u0000')
            return null
        }

        val inner = DirectScanHistoryBackupCodec.encode(runs, createdAtMs) ?: run {
            password.fill('\u0000')
            return null
        }
        val plaintext = inner.toByteArray(Charsets.UTF_8)
        // Salt and nonce are drawn fresh on every call, so each backup gets its own key and nonce.
        val salt = ByteArray(SALT_BYTES).also(SecureRandom()::nextBytes)
        val nonce = ByteArray(NONCE_BYTES).also(SecureRandom()::nextBytes)
        var key: ByteArray? = null
        var ciphertext: ByteArray? = null
        return try {
            key = deriveKey(password, salt)
            // The same header string becomes both the output prefix and the AAD, so editing the
            // time, iterations, salt or nonce breaks the tag check in decode.
            val headerText = header(createdAtMs, salt, nonce)
            val aad = headerText.toByteArray(Charsets.US_ASCII)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(TAG_BITS, nonce),
            )
            cipher.updateAAD(aad)
            // The GCM output carries the 16-byte tag at its end, which is why decode requires at
            // least 16 ciphertext bytes.
            ciphertext = cipher.doFinal(plaintext)
            aad.fill(0)
            val payload = encoder.encodeToString(ciphertext)
            val encoded = headerText + "|" + payload
            // An oversized result returns null instead of a truncated backup.
            encoded.takeIf {
                it.length <= MAX_ENCODED_BACKUP_CHARS &&
                    it.toByteArray(Charsets.UTF_8).size <= MAX_CIPHERTEXT_BYTES
            }
        } catch (e: Exception) {
            null
        } finally {
            plaintext.fill(0)
            password.fill('\u0000')
            key?.fill(0)
            ciphertext?.fill(0)
            salt.fill(0)
            nonce.fill(0)
        }
    }

    fun decode(
        raw: String?,
        password: CharArray,
        nowMs: Long,
        retentionMs: Long,
    ): DirectScanHistoryEncryptedBackupResult {
        var salt: ByteArray? = null
        var nonce: ByteArray? = null
        var ciphertext: ByteArray? = null
        var key: ByteArray? = null
        var plaintext: ByteArray? = null
        return try {
            // These cheap checks run before the costly key derivation.
            if (
                raw.isNullOrBlank() ||
                raw.length > MAX_ENCODED_BACKUP_CHARS ||
                nowMs <= 0L ||
                password.size !in MIN_PASSWORD_LENGTH..MAX_PASSWORD_LENGTH
            ) {
                return DirectScanHistoryEncryptedBackupResult(
                    issue = DirectScanHistoryEncryptedBackupIssue.INVALID,
                )
            }

            val fields = raw.split('|', limit = 7)
            if (fields.size != 7 || fields[0] != MAGIC || fields[1] != VERSION) {
                return DirectScanHistoryEncryptedBackupResult(
                    issue = DirectScanHistoryEncryptedBackupIssue.INVALID,
                )
            }
            // The timestamp must lie in 1..nowMs; with nowMs = 1000, a header time of 1001
            // (future) or 0 is INVALID.
            val headerCreatedAt = fields[2].toLongOrNull()
            if (headerCreatedAt == null || headerCreatedAt !in 1..nowMs) {
                return DirectScanHistoryEncryptedBackupResult(
                    issue = DirectScanHistoryEncryptedBackupIssue.INVALID,
                )
            }
            if (fields[3].toIntOrNull() != PBKDF2_ITERATIONS) {
                return DirectScanHistoryEncryptedBackupResult(
                    issue = DirectScanHistoryEncryptedBackupIssue.INVALID,
                )
            }

            // A malformed Base64 field throws IllegalArgumentException, and runCatching turns it
            // into an INVALID result.
            salt = runCatching { decoder.decode(fields[4]) }
                .getOrElse {
                    return DirectScanHistoryEncryptedBackupResult(
                        issue = DirectScanHistoryEncryptedBackupIssue.INVALID,
                    )
                }
            nonce = runCatching { decoder.decode(fields[5]) }
                .getOrElse {
                    return DirectScanHistoryEncryptedBackupResult(
                        issue = DirectScanHistoryEncryptedBackupIssue.INVALID,
                    )
                }
            ciphertext = runCatching { decoder.decode(fields[6]) }
                .getOrElse {
                    return DirectScanHistoryEncryptedBackupResult(
                        issue = DirectScanHistoryEncryptedBackupIssue.INVALID,
                    )
                }
            // Reject non-canonical Base64 so the AAD matches exactly what was encrypted.
            if (
                salt.size != SALT_BYTES ||
                nonce.size != NONCE_BYTES ||
                ciphertext.size !in 16..MAX_CIPHERTEXT_BYTES ||
                encoder.encodeToString(salt) != fields[4] ||
                encoder.encodeToString(nonce) != fields[5] ||
                encoder.encodeToString(ciphertext) != fields[6]
            ) {
                // Also reached when salt is not 16 bytes, the nonce is not 12, or the ciphertext
                // is shorter than the bare tag.
                return DirectScanHistoryEncryptedBackupResult(
                    issue = DirectScanHistoryEncryptedBackupIssue.INVALID,
                )
            }

            key = deriveKey(password, salt)
            // The AAD is rebuilt from the received fields, which the canonical check above keeps
            // byte-identical to what encode authenticated.
            val aad = fields.take(6).joinToString("|").toByteArray(Charsets.US_ASCII)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(TAG_BITS, nonce),
            )
            cipher.updateAAD(aad)
            // A wrong password or any change to the header or payload throws AEADBadTagException
            // here, which maps to PASSWORD_OR_DATA_INVALID.
            plaintext = cipher.doFinal(ciphertext)
            aad.fill(0)

            // A fresh CharsetDecoder reports malformed UTF-8 by throwing, which ends as INVALID
            // rather than being silently replaced.
            val inner = Charsets.UTF_8
                .newDecoder()
                .decode(ByteBuffer.wrap(plaintext))
                .toString()
            // The third pipe field of the inner first line must repeat the outer timestamp; for
            // example, outer 5000 with inner 4999 or a missing field is INVALID.
            val innerHeaderCreatedAt = inner.substringBefore('\n')
                .split('|')
                .getOrNull(2)
                ?.toLongOrNull()
            if (innerHeaderCreatedAt != headerCreatedAt) {
                return DirectScanHistoryEncryptedBackupResult(
                    issue = DirectScanHistoryEncryptedBackupIssue.INVALID,
                )
            }

            // Any codec rejection is flattened to INVALID, and the codec result's other details
            // are not passed on.
            val result = DirectScanHistoryBackupCodec.decodeDetailed(inner, nowMs, retentionMs)
            DirectScanHistoryEncryptedBackupResult(
                value = result.value,
                issue = if (result.value == null) {
                    DirectScanHistoryEncryptedBackupIssue.INVALID
                } else {
                    null
                },
            )
        } catch (e: AEADBadTagException) {
            DirectScanHistoryEncryptedBackupResult(
                issue = DirectScanHistoryEncryptedBackupIssue.PASSWORD_OR_DATA_INVALID,
            )
        } catch (e: Exception) {
            DirectScanHistoryEncryptedBackupResult(
                issue = DirectScanHistoryEncryptedBackupIssue.INVALID,
            )
        } finally {
            // This runs on early returns too, so the password is wiped even for INVALID input.
            password.fill('\u0000')
            key?.fill(0)
            plaintext?.fill(0)
            ciphertext?.fill(0)
            salt?.fill(0)
            nonce?.fill(0)
        }
    }

    private fun header(
        createdAtMs: Long,
        salt: ByteArray,
        nonce: ByteArray,
    ): String = listOf(
        MAGIC,
        VERSION,
        createdAtMs.toString(),
        PBKDF2_ITERATIONS.toString(),
        encoder.encodeToString(salt),
        encoder.encodeToString(nonce),
    ).joinToString("|")

    /**
     * PBEKeySpec keeps its own copy of the password, and clearPassword wipes that copy; the
     * caller's array is wiped by encode or decode.
     */
    private fun deriveKey(password: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(password, salt, PBKDF2_ITERATIONS, KEY_BITS)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }
}
