package com.lanrovel.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Content of the refresh button: a spinner while a server refresh or a direct scan runs, the
 * refresh icon otherwise.
 */
@Composable
internal fun RefreshIcon(state: UiState) {
    if (state.busy || state.directScanning) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp).semantics { contentDescription = "正在刷新" },
            strokeWidth = 2.dp,
        )
    } else {
        Icon(Icons.Default.Refresh, contentDescription = "刷新", tint = LocalGatherText.current)
    }
}
