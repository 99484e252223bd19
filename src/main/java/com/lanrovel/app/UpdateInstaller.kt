/*
 * Checks a downloaded APK and then hands it to the system installer. verify must run first. It
 * requires the file to sit directly in the cache subdirectory, match the declared size and
 * SHA-256, carry this app's package name and the candidate's version, be newer than the installed
 * version, and be signed by the same certificates. It returns a record of what it checked.
 * requestInstall re-checks that record's path and size, then either opens the unknown-sources
 * settings screen or launches the installer through a FileProvider URI.
 */
package com.lanrovel.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Locale

internal object UpdateInstaller {
    fun verify(
        context: Context,
        file: File,
        candidate: UpdateCandidate,
    ): UpdateArtifactVerification {
        // Canonicalizing resolves links and relative parts, so the parent comparison below is
        // between real paths.
        val updateDirectory = File(context.cacheDir, "gather-updates").canonicalFile
        // Rejects symbolic links, and files in nested subdirectories or outside the update
        // directory.
        check(!Files.isSymbolicLink(file.toPath()) && file.isFile &&
            file.canonicalFile.parentFile == updateDirectory
        ) { "更新文件不在应用私有缓存目录中。" }
        // The size must equal the release's declared size and also lie within 1..MAX_APK_BYTES.
        check(file.length() == candidate.apk.size && file.length() in 1..UpdateNetworkPolicy.MAX_APK_BYTES) {
            "APK 文件大小与 Release 声明不一致。"
        }
        // For example, "sha256:AB12…" becomes "ab12…", which matches the lowercase hex that
        // sha256(file) produces.
        val expected = checkNotNull(candidate.apk.digest) { "Release 缺少可信 SHA-256 摘要。" }
            .removePrefix("sha256:")
            .lowercase(Locale.ROOT)
        val actual = sha256(file)
        // Compares the bytes of the two hex strings with MessageDigest.isEqual.
        check(MessageDigest.isEqual(actual.toByteArray(), expected.toByteArray())) {
            "APK SHA-256 与 Release 声明的摘要不一致，已阻止安装。"
        }
        val packageManager = context.packageManager
        // From Android P onward, signing certificates are requested; older releases use the
        // deprecated signatures flag. signingDigests reads the field that matches.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val installed = packageManager.getPackageInfo(context.packageName, flags)
        val archive = packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: error("下载的文件不是有效 Android 安装包。")
        check(archive.packageName == context.packageName) { "APK 应用标识与 Gather Home 不匹配。" }
        val archiveVersion = AppVersion.parse(archive.versionName)
        check(archiveVersion == candidate.version) { "APK 版本与 GitHub Release 标签不一致。" }
        val installedVersion = AppVersion.parse(installed.versionName)
        // If the installed version name does not parse, the newer-than check is skipped. Otherwise
        // the archive version must be strictly greater.
        check(installedVersion == null || archiveVersion > installedVersion) { "当前版本已是最新版本。" }
        val installedSigners = signingDigests(installed)
        val archiveSigners = signingDigests(archive)
        // An installed app with no readable signers fails this check, and the archive's set of
        // signer digests must match it exactly.
        check(installedSigners.isNotEmpty() && installedSigners == archiveSigners) {
            "APK 签名与已安装应用不一致，已阻止安装。"
        }
        return UpdateArtifactVerification(
            canonicalPath = file.canonicalPath,
            tag = candidate.tag,
            packageName = archive.packageName ?: "",
            versionName = archive.versionName ?: "",
            sizeBytes = file.length(),
            sha256 = actual,
            signingCertificateSha256 = installedSigners.sorted().joinToString(","),
        )
    }

    fun requestInstall(
        context: Context,
        verification: UpdateArtifactVerification,
    ): InstallRequestResult {
        val file = File(verification.canonicalPath)
        val updateDirectory = File(context.cacheDir, "gather-updates").canonicalFile
        // Repeats the location checks and compares the file size with the verified size, so a file
        // moved, linked or resized since verify is rejected.
        check(!Files.isSymbolicLink(file.toPath()) && file.isFile &&
            file.canonicalPath == verification.canonicalPath &&
            file.canonicalFile.parentFile == updateDirectory &&
            file.length() == verification.sizeBytes
        ) { "已校验的 APK 文件发生变化，请重新下载。" }
        // Without install permission, the method opens the settings screen and returns
        // PermissionRequired. The caller has to call again once the user grants it.
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return InstallRequestResult.PermissionRequired
        }
        // The authority is the package name plus ".updates" and must match a declared FileProvider
        // covering this directory.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.updates",
            file,
        )
        context.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI. NEW_TASK is needed when
                // the context is not an Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
        return InstallRequestResult.Launched
    }

    @Suppress("DEPRECATION")
    private fun signingDigests(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A null signingInfo gives an empty set.
            info.signingInfo?.apkContentsSigners
        } else {
            info.signatures
        }
        return signatures.orEmpty().map { sha256(it.toByteArray()) }.toSet()
    }

    /**
     * Reads the file in 32 KiB chunks and returns 64 lowercase hex characters.
     */
    private fun sha256(file: File): String = file.inputStream().use { input ->
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(32_768)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
