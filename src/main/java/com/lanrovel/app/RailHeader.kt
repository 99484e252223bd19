package com.lanrovel.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Header of the wide-layout NavigationRail: the app icon above the page items. It is decorative
 * because the title row beside it already names the app.
 */
@Composable
internal fun ColumnScope.RailHeader() {
    Image(
        painter = painterResource(R.drawable.ic_launcher_foreground),
        contentDescription = null,
        modifier = Modifier.padding(vertical = 12.dp).size(40.dp),
    )
}
