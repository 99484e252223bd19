package com.lanrovel.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanrovel.stubs.AndroidKeyStoreStub
import com.lanrovel.stubs.LanDeviceStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A direct device's name, note and local room survive a restart; its power switches only after a grant. */
@RunWith(AndroidJUnit4::class)
class DirectDeviceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
    }

    /** Scans with Wi-Fi active until the stand-in's SSDP entry is read, and opens it. */
    private fun scanAndOpen(scenario: ActivityScenario<MainActivity>, device: LanDeviceStub): HomeModel {
        val model = scenario.model().apply { useNetwork(wifi = true) }
        compose.openPage("设备")
        compose.onNodeWithText("扫描局域网").performClick()
        compose.waitFor { model.state.directDevices.any { it.controllable } }
        compose.finishDirectScan(model)
        compose.onNode(hasText(device.friendlyName) and hasText("SSDP/UPnP 1", substring = true) and hasClickAction())
            .performSemanticsAction(SemanticsActions.OnClick)
        return model
    }

    @Test
    fun nameNoteAndLocalRoomSurviveARestart() {
        val device = LanDeviceStub.startInNamespace()
        // Within the 4,096-character limit, yet past 12,000 characters once encoded.
        val note = "台灯".repeat(1_500)
        lateinit var id: String
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.openPage("房间")
                compose.onNode(hasSetTextAction() and hasText("房间名称")).performTextInput("书房")
                compose.onNodeWithText("新建房间").performClick()
                val model = scanAndOpen(scenario, device)
                id = model.state.directDevices.single { it.controllable }.id
                compose.onNode(hasSetTextAction() and hasText("名称")).performTextInput("书房插座")
                compose.onNode(hasSetTextAction() and hasText("备注")).performTextInput(note)
                compose.click("书房")
                compose.click("保存")
                compose.waitForIdle()
            }
        } finally {
            device.stop()
        }

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val model = scenario.model()
            val saved = model.state.directDevices.single { it.id == id }
            assertEquals(listOf("书房插座", note, model.state.localRooms.single().id), listOf(saved.displayName, saved.notes, saved.roomId))
            // Shown under its room, and its detail shows the note and the chosen room.
            compose.openPage("房间")
            compose.onNodeWithText("书房插座").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNode(hasSetTextAction() and hasText(note)).assertExists()
            compose.onNode(hasText("书房") and isSelected()).assertExists()
        }
    }

    @Test
    fun powerSwitchesOnlyAfterAGrant() {
        val device = LanDeviceStub.startInNamespace(power = false)
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                val model = scanAndOpen(scenario, device)
                fun plug() = model.state.directDevices.single { it.controllable }

                compose.onNodeWithText("! 需要授权").assertExists()
                compose.onNodeWithText("打开").assertDoesNotExist()
                model.switchDirectPower(plug(), true)
                assertEquals("尚未授权本机控制此设备。", model.state.error)

                compose.onNodeWithText("授权控制").performSemanticsAction(SemanticsActions.OnClick)
                compose.onNodeWithText("打开").performSemanticsAction(SemanticsActions.OnClick)
                compose.waitFor { plug().controlPower == true }
                assertTrue(device.power)
                compose.onNodeWithText("✓ 已授权控制").assertExists()
                compose.onNodeWithText("● 已开启").assertExists()
            }
        } finally {
            device.stop()
        }
    }
}
