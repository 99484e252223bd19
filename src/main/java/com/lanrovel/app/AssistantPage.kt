package com.lanrovel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Asks the server's assistant a question and shows its answer and message; a proposed automation
 * is created only after the user confirms it. Below, the server's automations with their latest
 * run.
 */
@Composable
internal fun AssistantPage(uiState: UiState, model: HomeModel) {
    val text = LocalGatherText.current
    val muted = LocalGatherMuted.current
    var question by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        OutlinedTextField(question, { question = it }, Modifier.fillMaxWidth(), label = { Text("问题") })
        Button({ model.ask(question.trim()) }, enabled = question.isNotBlank() && !uiState.busy) { Text("提问") }
        uiState.assistantAnswer?.let { Text(it, color = text) }
        uiState.assistantMessage?.let { Text(it, color = muted) }
        uiState.assistantDraft?.let { draft ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("自动化草案：${draft.optString("name")}", color = text)
                    Text("触发：${draft.optString("trigger")}", color = muted)
                    Button({ model.confirmDraft() }, enabled = !uiState.busy) { Text("确认创建自动化") }
                }
            }
        }

        Text("自动化", style = MaterialTheme.typography.titleSmall, color = text)
        if (uiState.automations.isEmpty()) Text("暂无自动化", color = muted)
        uiState.automations.forEach { automation ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${automation.name} · ${if (automation.enabled) "已启用" else "已停用"}", color = text)
                    Text("触发：${automation.trigger}", color = muted)
                    Text("条件：${automation.condition ?: "无"}", color = muted)
                    // Actions name devices by id; show the device's name when it is known.
                    val actions = automation.actions.joinToString("，") { action ->
                        val device = uiState.devices.firstOrNull { it.id == action.deviceId }
                        "${device?.let { it.displayName ?: it.name } ?: action.deviceId} ${if (action.power) "打开" else "关闭"}"
                    }
                    Text("动作：${actions.ifEmpty { "无" }}", color = muted)
                    // Run ids grow with each run, so the largest is the latest whatever the list order.
                    val lastRun = uiState.automationRuns[automation.id]?.maxByOrNull { it.id }
                    Text(
                        lastRun?.let { run -> "最近运行：${run.status}${run.error?.let { "（$it）" } ?: ""}" } ?: "尚未运行",
                        color = muted,
                    )
                }
            }
        }
    }
}
