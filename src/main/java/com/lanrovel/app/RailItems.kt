package com.lanrovel.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/**
 * One rail item per Page for the wide layout. Choosing a page also closes any open device, so
 * the page itself shows instead of the detail that covers it.
 */
@Composable
internal fun ColumnScope.RailItems(
    contrast: ContrastPalette?,
    appText: Long,
    appMuted: Long,
    page: MutableState<Page>,
    selected: MutableState<Device?>,
    selectedDirect: MutableState<Boolean>,
) {
    // A high-contrast palette wins over the theme's packed ARGB colours.
    val text = contrast?.let { Color(it.text) } ?: Color(appText)
    val muted = contrast?.let { Color(it.muted) } ?: Color(appMuted)
    val colors = NavigationRailItemDefaults.colors(
        selectedIconColor = text,
        selectedTextColor = text,
        unselectedIconColor = muted,
        unselectedTextColor = muted,
    )
    Page.entries.forEach { entry ->
        NavigationRailItem(
            selected = page.value == entry,
            onClick = {
                selected.value = null
                // Cleared with the device so the next one opened is looked up in the right list.
                selectedDirect.value = false
                page.value = entry
            },
            icon = { Icon(entry.icon, contentDescription = null) },
            label = { Text(entry.title) },
            colors = colors,
        )
    }
}
