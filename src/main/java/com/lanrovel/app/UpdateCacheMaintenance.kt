/*
 * Cleans up and validates the APK cache kept in a "gather-updates" folder under the given cache
 * directory. Before deleting or returning a file, each public method requires it to be a
 * non-symlink regular file whose canonical parent is that folder. findVerifiedDownload checks a
 * cached APK against the candidate's declared size and SHA-256 digest, and deletes the file on any
 * mismatch. removeSupersededDownloads can then delete every other complete APK except the kept
 * one. Failed deletes are counted as not deleted rather than thrown.
 */
package com.lanrovel.app

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal object UpdateCacheMaintenance {
    private val partialApkName = Regex("""^gather-home-\d+(?:\.\d+){3}-r\d+\.apk\.part$""")
    private val completeApkName = Regex("""^gather-home-\d+(?:\.\d+){3}-r\d+\.apk$""")

    /**
     * Returns how many files were actually deleted; a missing folder gives a null listing and
     * therefore 0.
     */
    fun removeIncompleteDownloads(cacheDir: File): Int {
        val directory = File(cacheDir, "gather-updates")
        return directory.listFiles().orEmpty().count { file ->
            isContainedRegularFile(file, directory) &&
                partialApkName.matches(file.name) &&
                runCatching { file.delete() }.getOrDefault(false)
        }
    }

    fun findVerifiedDownload(cacheDir: File, candidate: UpdateCandidate): File? {
        val directory = File(cacheDir, "gather-updates")
        val file = File(directory, "gather-home-${candidate.version.versionName()}.apk")
        // 检查符号链接本身，避免悬空链接在 exists() 中被当成“不存在”后绕过删除。
        if (!file.exists() && !Files.isSymbolicLink(file.toPath())) return null
        // Accepts the digest with or without a "sha256:" prefix and in any case; a candidate
        // without a digest gives null, so the file is rejected.
        val expected = candidate.apk.digest?.removePrefix("sha256:")?.lowercase()
        // Any failed check deletes the file: containment, a 64-character hex digest, a size from 1
        // to the limit, an exact length match, and a constant-time compare of the hex strings. An
        // exception while hashing also counts as a mismatch.
        if (
            !isContainedRegularFile(file, directory) || expected == null ||
                !expected.matches(Regex("^[a-f0-9]{64}$")) ||
                candidate.apk.size !in 1L..UpdateNetworkPolicy.MAX_APK_BYTES || file.length() != candidate.apk.size ||
                !runCatching { MessageDigest.isEqual(file.sha256().toByteArray(), expected.toByteArray()) }.getOrDefault(false)
        ) {
            file.delete()
            return null
        }
        return file
    }

    @Throws(IOException::class)
    fun removeSupersededDownloads(cacheDir: File, keep: File): Int {
        val directory = File(cacheDir, "gather-updates")
        // If the kept file's canonical path cannot be resolved, nothing is deleted and 0 is
        // returned.
        val keepPath = runCatching { keep.canonicalPath }.getOrNull() ?: return 0
        return directory.listFiles().orEmpty().count { file ->
            isContainedRegularFile(file, directory) &&
                completeApkName.matches(file.name) &&
                file.canonicalPath != keepPath &&
                runCatching { file.delete() }.getOrDefault(false)
        }
    }

    fun deleteVerifiedDownload(cacheDir: File, path: String?): Boolean {
        // A missing path means there is nothing to delete, so it reports success.
        if (path.isNullOrBlank()) return true
        val directory = File(cacheDir, "gather-updates")
        val file = File(path)
        return completeApkName.matches(file.name) &&
            isContainedRegularFile(file, directory) &&
            runCatching { file.delete() }.getOrDefault(false)
    }

    /**
     * Comparing the canonical parent rejects files in nested subfolders and paths that escape
     * through "..". Any exception gives false.
     */
    private fun isContainedRegularFile(file: File, directory: File): Boolean = runCatching {
        !Files.isSymbolicLink(file.toPath()) && file.isFile &&
            file.canonicalFile.parentFile == directory.canonicalFile
    }.getOrDefault(false)

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun File.sha256(): String = inputStream().use { input ->
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(32 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        // Produces 64 lowercase hex characters, the same form as the normalized expected digest.
        digest.digest().joinToString("") { "%02x".format(it) }
    }
}
