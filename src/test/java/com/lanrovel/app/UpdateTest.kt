/*
 * Drives the update flow on the Settings page against ReleasesStub, reading results from the
 * launched activity's HomeModel state. The key store stub is installed before each launch, and
 * every wait pumps Robolectric's main looper, where background results arrive. One test covers
 * check, download with progress, verification and the install-permission step. Another covers a
 * digest mismatch, a cancel and clearing the history, and a third covers a tag without a Revise
 * suffix.
 */
package com.lanrovel.app

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanrovel.stubs.AndroidKeyStoreStub
import com.lanrovel.stubs.ReleasesStub
import com.lanrovel.stubs.ReleasesStub.Release
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Check the releases, download with progress, verify, request the install; a bad or cancelled download leaves nothing. */
@RunWith(AndroidJUnit4::class)
class UpdateTest {
    /**
     * Empty rule: launch starts the activity through ActivityScenario and the rule only finds and
     * drives its UI.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The directory inspected for finished and .part APKs; after a failure or a cancel it must
     * list nothing.
     */
    private val updates = File(app.cacheDir, "gather-updates")
    /**
     * Set by each launch; assertions after launch returns read the model of the last scenario.
     */
    private lateinit var model: HomeModel

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
    }

    private fun launch(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        model = scenario.model()
        compose.openPage("设置")
        block()
    }

    /** Runs the main looper, where the model publishes its background work, until [condition] holds. */
    private fun await(condition: () -> Boolean) {
        // Without idling the shadow main looper, posted results never reach the state; waitUntil
        // gives up after 20 seconds.
        compose.waitUntil(timeoutMillis = 20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
        compose.waitForIdle()
    }

    /**
     * History is newest first (see the list asserted below), so only the latest event is compared.
     */
    private fun awaitEvent(kind: UpdateEventKind) = await { model.state.updateHistory.firstOrNull()?.kind == kind }

    private fun checkFindsTheRelease() {
        compose.click("检查更新")
        await { model.state.updateCandidate != null }
        compose.onNodeWithText("新版本 $TAG").assertExists()
    }

    @Test
    fun newerReleaseIsDownloadedVerifiedAndHandedToTheInstallStep() {
        val apk = ReleasesStub.placeholderApk(app.packageName, VERSION_NAME)
        // Robolectric cannot parse the placeholder: the archive and the installed app get the same signer.
        val signer = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)))) }
        // The installed app and the archive at the path the download is expected to use get the
        // same signer, so the signature comparison can pass.
        val packages = shadowOf(app.packageManager)
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signer
        val file = File(updates, "gather-home-$VERSION_NAME.apk")
        packages.setPackageArchiveInfo(file.absolutePath, PackageInfo().apply {
            packageName = app.packageName
            versionName = VERSION_NAME
            signingInfo = signer
        })
        val progress = mutableListOf<UpdateDownloadProgress>()
        ReleasesStub(listOf(Release(TAG, apk))).use {
            launch {
                checkFindsTheRelease()
                // Records each distinct progress value written while downloading; repeated writes
                // of an equal value are dropped.
                val observer = Snapshot.registerGlobalWriteObserver {
                    model.state.updateProgress?.takeIf { it != progress.lastOrNull() }?.let(progress::add)
                }
                try {
                    compose.click("下载并安装")
                    awaitEvent(UpdateEventKind.INSTALL_PERMISSION)
                } finally {
                    // Disposed in finally so the observer never outlives a failed wait.
                    observer.dispose()
                }
                compose.onNodeWithText("请在系统设置中允许 Gather Home 安装未知来源应用", substring = true).assertExists()
            }
        }
        val size = apk.size.toLong()
        // For an APK of N bytes the first recorded value must be (0, N) and the last (N, N).
        assertEquals(UpdateDownloadProgress(0, size), progress.first())
        assertEquals(UpdateDownloadProgress(size, size), progress.last())
        assertEquals(ReleasesStub.sha256Hex(apk), model.state.updateVerification?.sha256)
        assertArrayEquals(apk, file.readBytes())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // Newest first: the permission request is the latest event and the availability check the
        // oldest.
        assertEquals(
            listOf(UpdateEventKind.INSTALL_PERMISSION, UpdateEventKind.DOWNLOAD_VERIFIED, UpdateEventKind.DOWNLOAD_STARTED, UpdateEventKind.CHECK_AVAILABLE),
            model.state.updateHistory.map { it.kind },
        )
    }

    @Test
    fun aDigestMismatchOrACancelLeavesNoFile() {
        // Large enough that the download reports progress many times before it ends.
        val published = ByteArray(8 shl 20) { (it % 251).toByte() }
        // Changing only the last byte keeps the size and breaks only the digest: with 8 shl 20 =
        // 8,388,608 bytes the last index is 8,388,607, whose pattern byte is 8,388,607 % 251 =
        // 187, replaced by 7.
        val tampered = published.copyOf().also { it[it.size - 1] = 7 }
        launch {
            // The check sees the published bytes' digest; that stub closes before the download
            // starts.
            ReleasesStub(listOf(Release(TAG, published))).use { checkFindsTheRelease() }
            // The same asset, now serving other bytes than the digest the check saw.
            ReleasesStub(listOf(Release(TAG, tampered))).use {
                compose.click("下载并安装")
                awaitEvent(UpdateEventKind.DOWNLOAD_FAILED)
            }
            compose.onNodeWithText("APK SHA-256 校验失败。").assertExists()
            assertEquals(emptyList<String>(), updates.list().orEmpty().toList())

            ReleasesStub(listOf(Release(TAG, published))).use {
                compose.click("下载并安装")
                // Each progress step waits for the main looper; without frames, waiting for idle
                // runs it once, so the download cannot run to its end before the cancel.
                compose.mainClock.autoAdvance = false
                await { (model.state.updateProgress?.receivedBytes ?: 0L) > 0L }
                // While the download runs, its bytes sit in a .part file beside the final name.
                assertTrue(File(updates, "gather-home-$VERSION_NAME.apk.part").exists())
                compose.mainClock.advanceTimeByFrame()
                compose.click("取消下载")
                // Turned back on before waiting so later waits and clicks run frames as usual.
                compose.mainClock.autoAdvance = true
                awaitEvent(UpdateEventKind.DOWNLOAD_CANCELLED)
            }
            compose.onNodeWithText("下载已取消，未完成的临时 APK 已清理。").assertExists()
            assertEquals(emptyList<String>(), updates.list().orEmpty().toList())

            compose.click("清除更新记录")
            assertEquals(emptyList<UpdateHistoryEntry>(), model.state.updateHistory)
            // Clearing must empty both the in-memory history and the copy kept in SecureStore.
            assertEquals(emptyList<UpdateHistoryEntry>(), SecureStore(app).updateHistory())
        }
    }

    @Test
    fun aTagWithoutTheReviseSuffixIsOffered() {
        // The release tag carries no -ReviseN suffix; the candidate is expected to read it as
        // Revise0.
        ReleasesStub(listOf(Release("v1.0.1.01", ReleasesStub.placeholderApk(app.packageName, VERSION_NAME)))).use {
            launch {
                compose.click("检查更新")
                // Waits for the check to end rather than for a candidate, so a missing candidate
                // fails the assertion instead of timing out.
                await { !model.state.updateBusy }
                assertEquals("v1.0.1.01-Revise0", model.state.updateCandidate?.tag)
            }
        }
    }

    private companion object {
        /**
         * The release is published under TAG, while the archive info and file name use
         * VERSION_NAME.
         */
        const val TAG = "v1.0.1.01-Revise1"
        const val VERSION_NAME = "1.0.1.01-r1"
    }
}
