package com.lanrovel.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Inside of the recovery banner that MainActivityContent shows while a crash report is pending.
 * It says why effects are reduced and opens the report.
 */
@Composable
internal fun CrashReviewBannerContent(crashReview: MutableState<CrashReviewState>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets long text wrap instead of pushing the button off the banner.
        Text(
            "上次运行时应用意外退出；已暂时启用简化视觉效果。",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(
            onClick = { crashReview.value = CrashReviewPolicy.reduce(crashReview.value, CrashReviewAction.REVIEW_NOW) },
        ) { Text("查看报告") }
    }
}
