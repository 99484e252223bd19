package com.lanrovel.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the button that merges the previewed backup into the scan history.
 */
@Composable
internal fun DirectDiscoveryMergeLabel() {
    Text("合并到历史")
}
