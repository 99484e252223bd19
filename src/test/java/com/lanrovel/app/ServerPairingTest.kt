package com.lanrovel.app

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanrovel.stubs.AndroidKeyStoreStub
import com.lanrovel.stubs.HomeServerStub
import com.lanrovel.stubs.NsdAnnouncer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The server is found (or typed in), saved and paired; bad entries are refused. */
@RunWith(AndroidJUnit4::class)
class ServerPairingTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
    }

    private fun launch(block: (HomeModel) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        val model = scenario.model()
        compose.waitForIdle()
        block(model)
    }

    /** Waits for background work: the main looper must run for its results to reach the state. */
    private fun await(condition: () -> Boolean) = compose.waitFor(10_000, condition)

    /** Types into a field of the open dialog, found by its label. */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label) and hasAnyAncestor(isDialog())).performTextReplacement(value)

    private fun confirm(label: String) =
        compose.onNode(hasText(label) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()

    /** The announcement is found, the server shows on Home and is still there after a restart. */
    @Test
    fun announcedServerIsFoundAndKept() = HomeServerStub().use { server ->
        val address = "127.0.0.1:${server.port}"
        launch { model ->
            assertTrue(server.announce() > 0)
            await { model.state.server != null }
            compose.onNodeWithText(address, substring = true).assertExists()
        }
        launch { model ->
            assertEquals(server.fingerprint, model.state.server?.fingerprint)
            compose.onNodeWithText(address, substring = true).assertExists()
        }
    }

    /** A server typed by hand, a wrong code leaves it unpaired, the right one stores a token. */
    @Test
    fun typedServerPairsOnlyWithTheRightCode() = HomeServerStub().use { server ->
        launch { model ->
            compose.onNodeWithText("连接服务器").performClick()
            type("主机 IP", "127.0.0.1")
            type("端口", server.port.toString())
            // As people copy it: upper case, in colon-separated pairs.
            type("证书 SHA-256 指纹", server.fingerprint.uppercase().chunked(2).joinToString(":"))
            confirm("保存")

            compose.onNode(hasText("配对") and hasClickAction()).performClick()
            type("配对码", "%06d".format((server.pairingCode.toInt() + 1) % 1_000_000))
            confirm("配对")
            await { model.state.error != null }
            compose.onNodeWithText("配对失败", substring = true).assertExists()
            compose.onAllNodesWithText("待配对").onFirst().assertExists()
            assertNull(SecureStore(context).token())

            compose.onNode(hasText("配对") and hasClickAction()).performClick()
            type("配对码", server.pairingCode)
            confirm("配对")
            await { model.state.paired && !model.state.busy }
            compose.onAllNodesWithText("已配对").onFirst().assertExists()
            assertNotNull(SecureStore(context).token())
        }
    }

    /**
     * Error paths: an announcement without a SHA-256 fingerprint, a bad port or fingerprint
     * typed by hand, and a server whose certificate is not the saved one are all refused.
     */
    @Test
    fun badFingerprintsAndPortsAreRefused() = HomeServerStub().use { server ->
        launch { model ->
            // A SHA-1 fingerprint (40 hex) is not the SHA-256 the app pins.
            NsdAnnouncer.announce("old", HomeServerStub.SERVICE_TYPE, "127.0.0.1", server.port, mapOf("fingerprint" to "ab".repeat(20)))
            compose.onNodeWithText("服务端没有提供有效的 HTTPS 指纹。请更新服务端。").assertExists()
            assertNull(model.state.server)

            compose.onNodeWithText("连接服务器").performClick()
            type("主机 IP", "127.0.0.1")
            type("端口", "70000")
            type("证书 SHA-256 指纹", server.fingerprint)
            confirm("保存")
            compose.onNodeWithText("端口必须是 1 到 65535 之间的数字。").assertExists()
            type("端口", server.port.toString())
            type("证书 SHA-256 指纹", server.fingerprint.drop(1))
            confirm("保存")
            compose.onNodeWithText("证书指纹必须是 64 位十六进制 SHA-256。").assertExists()
            assertNull(model.state.server)

            // A valid fingerprint that is not this server's: the pinned connection must fail.
            type("证书 SHA-256 指纹", "0".repeat(64))
            confirm("保存")
            model.pair(server.pairingCode)
            await { model.state.error != null }
            assertEquals("配对失败：服务器证书与已保存的指纹不一致。", model.state.error)
            assertNull(SecureStore(context).token())
        }
    }
}
