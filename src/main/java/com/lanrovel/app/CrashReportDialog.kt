package com.lanrovel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows the pending crash report while crashReview asks for it. onClear deletes the stored
 * report; the state change itself goes through CrashReviewPolicy.
 */
@Composable
internal fun CrashReportDialog(crashReview: MutableState<CrashReviewState>, onClear: () -> Unit) {
    val state = crashReview.value
    val report = state.report
    // Both are checked: a state copied with the flag set but no report shows nothing.
    if (state.isDialogVisible && report != null) {
        AlertDialog(
            // Tapping outside or Back only closes the dialog; the report stays pending.
            onDismissRequest = { crashReview.value = CrashReviewPolicy.reduce(crashReview.value, CrashReviewAction.DISMISS) },
            title = { Text("崩溃诊断报告") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("报告只保存在本机。清除后不再强制使用简化视觉效果。", fontSize = 12.sp)
                    // A stack trace can be long, so only this part scrolls and the buttons stay
                    // in view.
                    Text(
                        report,
                        modifier = Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                        fontFamily = FontFamily.Monospace,
                        fontSize = 11.sp,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    crashReview.value = CrashReviewPolicy.reduce(crashReview.value, CrashReviewAction.CLEAR)
                    onClear()
                }) { Text("清除报告") }
            },
            dismissButton = {
                TextButton(onClick = {
                    crashReview.value = CrashReviewPolicy.reduce(crashReview.value, CrashReviewAction.DISMISS)
                }) { Text("关闭") }
            },
        )
    }
}
