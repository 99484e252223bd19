/*
 * Seeds SecureStore with three runs, ten, twenty and thirty minutes old, then drives the history
 * list on the 设备 page. The 已完成 filter and a text search narrow the match count, the filter is
 * still chosen after a second launch, and deleting the top row removes the newest completed run
 * from storage.
 */
package com.lanrovel.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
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
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The scan history is filtered and searched, keeps its filter over a restart, and deletes a run. */
@RunWith(AndroidJUnit4::class)
class ScanHistoryTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
    }

    private fun matchCount(matched: Int, total: Int) =
        compose.onNodeWithText("匹配 $matched 条，共 $total 条本机扫描摘要").assertExists()

    @Test
    fun filterAndSearchNarrowTheListTheFilterSurvivesARestartAndDeleteRemovesARun() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = SecureStore(context)
        val now = System.currentTimeMillis()
        val minute = 60_000L
        // found has no issues, limited has one SSDP issue, and silent has zero counts.
        val found = DirectScanRun(now - 10 * minute, DirectScanDiagnostics.summary(3, 2, 1, emptyList()))
        val limited = DirectScanRun(now - 20 * minute, DirectScanDiagnostics.summary(1, 1, 0, listOf("SSDP 搜索失败：网络不可达")))
        val silent = DirectScanRun(now - 30 * minute, DirectScanDiagnostics.summary(0, 0, 0, emptyList()))
        // Appended oldest first, while the list shows newest first.
        listOf(silent, limited, found).forEach { store.appendDirectScanRun(it) }

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openPage("设备")
            matchCount(3, 3)
            compose.click("已完成")
            // limited, whose summary lists an issue, drops out. found and silent stay, as the
            // deletion below confirms.
            matchCount(2, 3)
            // The search applies on top of the filter, and only silent's summary contains the
            // searched text.
            compose.onNode(hasText("搜索摘要、结果或时间") and hasSetTextAction()).performTextInput("未收到")
            matchCount(1, 3)
            compose.onNodeWithText(silent.summary).assertExists()
        }

        // After relaunch the filter is restored but the search text is not, so two of three match
        // again.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openPage("设备")
            compose.onNode(hasContentDescription("已完成，已选中")).assertExists()
            matchCount(2, 3)
            // Newest first: the first 删除 belongs to the newest completed run.
            compose.onAllNodesWithText("删除").onFirst().performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
            matchCount(1, 2)
            // found was deleted, and storage keeps the other two newest first.
            assertEquals(listOf(limited.runId, silent.runId), SecureStore(context).directScanHistory().map { it.runId })
        }
    }
}
