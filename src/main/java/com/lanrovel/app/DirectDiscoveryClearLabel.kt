package com.lanrovel.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the button that drops the pending encrypted import and the typed password.
 */
@Composable
internal fun DirectDiscoveryClearLabel() {
    Text("取消导入")
}
