package com.lanrovel.app

import android.app.ActivityManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** A recorded crash is shown on the next start, can be reviewed and cleared. */
@RunWith(AndroidJUnit4::class)
class CrashReviewTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun recordedCrashIsReviewedAndClearedOnTheNextStart() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val file = File(context.noBackupFilesDir, "crash-diagnostics.txt")
        CrashDiagnosticsStore(file).record(IllegalStateException("boom"), 1_700_000_000_000, "test env", "main")

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Enough memory that only the crash can force reduced effects.
            scenario.onActivity { shadowOf(it.getSystemService(ActivityManager::class.java)).setMemoryClass(1024) }
            compose.onNodeWithText("IllegalStateException: boom", substring = true).assertExists()
            compose.onNodeWithText("关闭").performClick()
            compose.onNodeWithText("查看报告").assertExists()

            compose.openPage("设置")
            compose.onNodeWithText("当前仍使用简化视觉效果", substring = true).assertExists()
            compose.onNodeWithText("查看崩溃报告").performScrollTo().performClick()
            compose.onNodeWithText("崩溃诊断报告").assertExists()
            compose.onNodeWithText("清除报告").performClick()
            compose.waitForIdle()

            compose.onNodeWithText("查看报告").assertDoesNotExist()
            compose.onNodeWithText("当前仍使用简化视觉效果", substring = true).assertDoesNotExist()
            assertNull(CrashDiagnosticsStore(file).pendingReport())
        }
    }
}
