package com.lanrovel.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanrovel.stubs.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A generated support report is kept as a draft across a restart and is gone once it expires. */
@RunWith(AndroidJUnit4::class)
class SupportReportTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
    }

    /** Starts the app on the Settings page and hands its model to [block]. */
    private fun onSettings(block: (HomeModel) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        val model = scenario.model()
        compose.openPage("设置")
        block(model)
    }

    @Test
    fun draftSurvivesARestartUntilItExpires() {
        lateinit var draft: SupportReportDraft
        onSettings { model ->
            compose.click("生成报告")
            compose.waitForIdle()
            draft = checkNotNull(model.state.supportDraft)
            compose.onNodeWithText("版本：v1.0.0.01-Revise1", substring = true).assertExists()
        }
        onSettings { model ->
            assertEquals(draft, model.state.supportDraft)
            compose.onNodeWithText("版本：v1.0.0.01-Revise1", substring = true).assertExists()
        }

        // The same draft, written one moment more than its lifetime ago.
        val store = SecureStore(ApplicationProvider.getApplicationContext<Context>())
        assertTrue(store.saveSupportDraft(draft.report, draft.sections, draft.format, System.currentTimeMillis() - SupportReportDraftCodec.TTL_MS - 1))
        onSettings { model ->
            assertNull(model.state.supportDraft)
            compose.onNodeWithText("有效期至", substring = true).assertDoesNotExist()
        }
    }
}
