/*
 * Seeds two identical complete runs. Each run's timeline tries two UPnP descriptions, with one
 * success and one failure. The test checks that the 发现与描述 report preset adds the UPnP totals line
 * and is still selected after a relaunch. It also checks that copying puts exactly the renderer's
 * text for that preset on the clipboard.
 */
package com.lanrovel.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanrovel.stubs.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A report preset changes the report and is kept over a restart; copy exports the rendered report. */
@RunWith(AndroidJUnit4::class)
class ScanReportTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
    }

    @Test
    fun presetChangesTheReportSurvivesARestartAndCopyExportsTheRenderedText() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val now = System.currentTimeMillis()
        // Each run as a complete scan records it: two UPnP descriptions tried, one read.
        val events = listOf(
            DirectScanEvent(DirectScanEventKind.SCAN_STARTED, 0),
            DirectScanEvent(DirectScanEventKind.MDNS_RESPONSE, 1_200, count = 2),
            DirectScanEvent(DirectScanEventKind.SSDP_RESPONSE, 1_500),
            DirectScanEvent(DirectScanEventKind.UPNP_STARTED, 2_000, count = 2),
            DirectScanEvent(DirectScanEventKind.UPNP_SUCCEEDED, 2_600),
            DirectScanEvent(DirectScanEventKind.UPNP_FAILED, 3_100),
            DirectScanEvent(DirectScanEventKind.SCAN_FINISHED, 8_000),
        )
        // Two runs of this timeline sum to 4 tried, 2 succeeded and 2 failed, the figures in
        // upnpLine below.
        val store = SecureStore(context)
        (1..2).forEach { k ->
            store.appendDirectScanRun(
                DirectScanRun(
                    completedAtMs = now - k * 60_000L,
                    summary = DirectScanDiagnostics.summary(3, 2, 1, emptyList()),
                    events = events,
                    eventTimelineComplete = true,
                ),
            )
        }
        val upnpLine = "UPnP 描述读取：尝试 4，成功 2，失败 2"

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openPage("设备")
            // The preset shown at first does not include the UPnP line.
            compose.onNodeWithText(upnpLine, substring = true).assertDoesNotExist()
            compose.click("发现与描述")
            compose.onNodeWithText(upnpLine, substring = true).assertExists()
        }

        // A second launch must restore the chosen preset from storage.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val model = scenario.model()
            compose.openPage("设备")
            compose.onNode(hasContentDescription("报告预设：发现与描述，已选择")).assertExists()
            compose.onNodeWithText(upnpLine, substring = true).assertExists()

            // Copying asks for confirmation before anything reaches the clipboard.
            compose.click("复制")
            compose.click("确认")
            compose.waitForIdle()
            // The expected text is built from the same history and the DISCOVERY sections, so the
            // clipboard must hold the rendered report and nothing more.
            val expected = DirectScanSessionReportRenderer.text(
                DirectScanSessionReportPolicy.build(model.state.directScanHistory),
                DirectScanReportPreset.DISCOVERY.sections,
            )
            // !! fails the test if nothing was copied.
            val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
            assertEquals(expected, clip.getItemAt(0).text.toString())
        }
    }
}
