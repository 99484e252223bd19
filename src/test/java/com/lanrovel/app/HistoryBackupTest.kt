/*
 * Tests the scan history backup two ways. Through the UI, it exports an encrypted file, deletes a
 * run, and imports the file with a wrong password and then the right one. Through the codec, it
 * round-trips a plain backup, detects an edited row, and reads an older plain layout. The content
 * resolver is shadowed so that the export writes into a byte buffer the import reads back, and
 * answerPicker replies to each document picker the app opens. type and waitForText poll for up to
 * 30 s because encryption and decryption finish off the main thread.
 */
package com.lanrovel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanrovel.stubs.AndroidKeyStoreStub
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** An encrypted history backup is exported to a file, refused with a wrong password, and merged with the right one. */
@RunWith(AndroidJUnit4::class)
class HistoryBackupTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context by lazy { ApplicationProvider.getApplicationContext<Context>() }
    /**
     * One clock reading serves both the run times and the decoding, so retention is judged against
     * the same now the runs were made from.
     */
    private val now = System.currentTimeMillis()
    /**
     * A shared timeline of 8 s from start to finish with one mDNS response of count 2.
     */
    private val events = listOf(
        DirectScanEvent(DirectScanEventKind.SCAN_STARTED, 0),
        DirectScanEvent(DirectScanEventKind.MDNS_RESPONSE, 1_200, count = 2),
        DirectScanEvent(DirectScanEventKind.SCAN_FINISHED, 8_000),
    )

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
    }

    // The field takes text again only once the last decryption has handed the form back.
    private fun type(label: String, value: String) {
        // Matches by label text a node that also accepts text input, so a read-only label with the
        // same text is not picked.
        val field = hasText(label) and hasSetTextAction()
        compose.waitUntil(30_000) { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(field).performTextInput(value)
    }

    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Answers the document picker the app opened with [uri], as the system picker would. */
    private fun answerPicker(scenario: ActivityScenario<MainActivity>, uri: Uri) {
        var request: Intent? = null
        // Polls until the app has started an activity for result, and keeps that intent so the
        // reply answers this exact request.
        compose.waitUntil(30_000) {
            // Each recorded start is taken once, so each call answers the next picker the app
            // opens.
            scenario.onActivity { request = shadowOf(it).nextStartedActivityForResult?.intent }
            request != null
        }
        // Delivers RESULT_OK with the document uri as data, which the app's result handling
        // receives.
        scenario.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    @Test
    fun encryptedBackupIsRefusedWithAWrongPasswordAndMergedWithTheRightOne() {
        // Two runs, one and two minutes old. The counts k, k, 0 give them different summaries.
        val store = SecureStore(context)
        (2 downTo 1).forEach { k ->
            store.appendDirectScanRun(DirectScanRun(now - k * 60_000L, DirectScanDiagnostics.summary(k, k, 0, emptyList()), events = events, eventTimelineComplete = true))
        }
        // The document the picker hands back; what the app writes to it is what it later reads.
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Ascan-history.json")
        // Writes to the uri land in saved. Each read gets a new stream over what saved holds at
        // that moment, so the import sees the exported bytes.
        val saved = ByteArrayOutputStream()
        shadowOf(context.contentResolver).registerOutputStream(uri, saved)
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(saved.toByteArray()) }
        val password = "correct horse battery"

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.openPage("设备")

            type("加密导出密码（至少 12 个字符）", password)
            compose.click("加密导出")
            answerPicker(scenario, uri)
            // Export is done only once bytes have been written.
            compose.waitUntil(30_000) { saved.size() > 0 }

            // The newest run is deleted, so the backup holds one run the history lacks.
            compose.onAllNodesWithText("删除").onFirst().performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("匹配 1 条，共 1 条本机扫描摘要").assertExists()
            // A fresh SecureStore reads storage itself, so this checks that the deletion was
            // persisted and not only shown.
            val kept = SecureStore(context).directScanHistory()
            assertEquals(1, kept.size)

            compose.click("导入备份")
            answerPicker(scenario, uri)
            // The import recognises the file as encrypted and asks for a password before any
            // preview.
            waitForText("此文件使用密码加密")

            type("备份密码", "not the right one")
            compose.click("解密并预览")
            val refused = "密码错误或备份文件已损坏；现有历史记录未更改。"
            // Decryption runs off the main thread, so the message comes a moment later.
            waitForText(refused)
            // The whole history is compared, so a wrong password must leave it unchanged, not
            // merely the same size.
            assertEquals(kept, SecureStore(context).directScanHistory())

            type("备份密码", password)
            compose.click("解密并预览")
            // With the right password both runs decode. One equals the kept run, so the merge adds
            // one and reports one duplicate.
            waitForText("备份中有 2 条可用记录")
            compose.onNodeWithText("合并后新增 1 条，与现有记录重复 1 条", substring = true).assertExists()
            compose.click("合并到历史")
            compose.onNodeWithText("匹配 2 条，共 2 条本机扫描摘要").assertExists()
            // Storage holds both runs again.
            assertEquals(2, SecureStore(context).directScanHistory().size)
        }
    }

    @Test
    fun plainBackupsRoundTripAreTamperCheckedAndDoNotReadAsEncrypted() {
        val run = DirectScanRun(now - 60_000, DirectScanDiagnostics.summary(3, 2, 1, emptyList()), events = events, eventTimelineComplete = true)
        // With 30-day retention, a run one minute old is kept when decoding.
        val retention = DirectScanHistoryRetentionOption.DAYS_30.retentionMs
        fun decode(raw: String) = DirectScanHistoryBackupCodec.decodeDetailed(raw, now, retention)
        // runId is left out of the comparison; only the stored facts are compared.
        fun facts(r: DirectScanRun) = listOf(r.completedAtMs, r.summary, r.events, r.eventTimelineComplete)

        // !! fails the test if encode gives no backup for a single run.
        val plain = DirectScanHistoryBackupCodec.encode(listOf(run), now)!!
        assertEquals(facts(run), facts(decode(plain).value!!.runs.single()))
        assertFalse(DirectScanHistoryEncryptedBackup.isEncrypted(plain))
        // Each row begins with completedAtMs and "|", so only that run's timestamp changes, and
        // the header's digest no longer matches the content.
        val tampered = plain.replace("\n${run.completedAtMs}|", "\n${run.completedAtMs - 1_000}|")
        assertEquals(DirectScanHistoryBackupDecodeIssue.CHECKSUM_MISMATCH, decode(tampered).issue)

        // A version 3 plain backup (rows without the timeline flag) shares its version number
        // with the encrypted form, yet must be read as plain.
        val summary = Base64.getUrlEncoder().withoutPadding().encodeToString(run.summary.toByteArray())
        // A row built by hand: time, base64url summary without padding, then the encoded events,
        // with no timeline-flag field.
        val row = "${run.completedAtMs}|$summary|${DirectScanHistoryCodec.encodeEventsForBackup(run.events)}"
        val head = "GATHER_HOME_SCAN_HISTORY|3|$now"
        // SHA-256 over the header and the row joined by a newline, written as lower-case hex after
        // the header. This is the check that the edited backup above fails.
        val digest = MessageDigest.getInstance("SHA-256").digest("$head\n$row".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val legacy = "$head|$digest\n$row"
        assertFalse(DirectScanHistoryEncryptedBackup.isEncrypted(legacy))
        // Decoding succeeds and the events come back intact from the older row layout.
        assertEquals(run.events, decode(legacy).value!!.runs.single().events)
    }
}
