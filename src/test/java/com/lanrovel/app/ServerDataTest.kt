package com.lanrovel.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanrovel.stubs.AndroidKeyStoreStub
import com.lanrovel.stubs.HomeServerStub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The paired server's devices are listed and filtered, edited, and asked about. */
@RunWith(AndroidJUnit4::class)
class ServerDataTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
    }

    /** Waits for background work: the main looper must run for its results to reach the state. */
    private fun await(condition: () -> Boolean) = compose.waitFor(10_000, condition)

    /** Starts the app connected to [server] and paired with it; pairing refreshes the data. */
    private fun paired(server: HomeServerStub, block: (HomeModel) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val model = scenario.model()
            model.saveManualServer("127.0.0.1", server.port.toString(), server.fingerprint)
            model.pair(server.pairingCode)
            await { model.state.devices.isNotEmpty() && !model.state.busy }
            block(model)
        }

    /** Asserts that exactly the stand-in's devices matching [shown] are listed. */
    private fun assertListed(server: HomeServerStub, shown: (HomeServerStub.Device) -> Boolean) = server.home.devices.forEach {
        if (shown(it)) compose.onNodeWithText(it.label).assertExists() else compose.onNodeWithText(it.label).assertDoesNotExist()
    }

    /** The Devices page lists the server's devices; the status filter and the search narrow them. */
    @Test
    fun devicesAreListedAndNarrowed() = HomeServerStub().use { server ->
        paired(server) {
            compose.openPage("设备")
            assertListed(server) { true }
            compose.onNode(hasText("离线") and isSelectable()).performSemanticsAction(SemanticsActions.OnClick)
            assertListed(server) { !it.online }
            compose.onNode(hasText("全部") and isSelectable()).performSemanticsAction(SemanticsActions.OnClick)
            compose.onNode(hasSetTextAction() and hasText("搜索设备")).performTextInput("客厅")
            assertListed(server) { "客厅" in it.label }
        }
    }

    /** A name edited on the detail page is saved at the server and shown after a refresh. */
    @Test
    fun editedNameIsSavedAtTheServer() = HomeServerStub().use { server ->
        paired(server) { model ->
            val device = server.home.devices.first()
            compose.openPage("设备")
            compose.click(device.label)
            compose.onNode(hasSetTextAction() and hasText("名称")).performTextReplacement("餐厅主灯")
            compose.click("保存")
            await { !model.state.busy }
            assertEquals("餐厅主灯", server.home.devices.first { it.id == device.id }.displayName)

            compose.click("返回")
            compose.onNodeWithContentDescription("刷新").performClick()
            await { !model.state.busy }
            compose.onNodeWithText("餐厅主灯").assertExists()
        }
    }

    /** A question naming a device gets the server's answer, message and draft; automations are listed. */
    @Test
    fun questionGetsTheServersAnswer() = HomeServerStub().use { server ->
        paired(server) { model ->
            val question = "晚上7点打开${server.home.devices.first { it.controllable }.label}"
            val reply = model.request(model.state.server!!, "/api/assistant", "POST", model.store.token(), JSONObject().put("question", question))
            compose.openPage("AI 管家")
            compose.onNode(hasSetTextAction() and hasText("问题")).performTextInput(question)
            compose.click("提问")
            await { model.state.assistantAnswer != null }
            compose.onNodeWithText(reply.getString("answer")).assertExists()
            compose.onNodeWithText(reply.getString("message")).assertExists()
            compose.onNodeWithText("自动化草案：${reply.getJSONObject("draft").getString("name")}").assertExists()
            compose.onNodeWithText("${server.home.automations.first().name} · 已启用").assertExists()
        }
    }

    /**
     * Error paths: a role that may not edit sees the device read-only, and a refresh against
     * a server that is gone reports that it cannot connect.
     */
    @Test
    fun viewerCannotEditAndALostServerIsReported() = HomeServerStub(pairingRole = "viewer").use { server ->
        paired(server) { model ->
            compose.openPage("设备")
            compose.click(server.home.devices.first().label)
            compose.onNodeWithText("当前角色（viewer）只能查看").assertExists()
            compose.onNodeWithText("保存").assertDoesNotExist()

            server.close()
            compose.onNodeWithContentDescription("刷新").performClick()
            await { !model.state.busy }
            assertEquals("刷新失败：无法连接到服务器。", model.state.error)
        }
    }
}
