package com.lanrovel.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

/**
 * One bottom-bar item per Page for the narrow layout, the counterpart of RailItems. Choosing a
 * page also closes any open device.
 */
@Composable
internal fun RowScope.BottomNavItems(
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
    val colors = NavigationBarItemDefaults.colors(
        selectedIconColor = text,
        selectedTextColor = text,
        unselectedIconColor = muted,
        unselectedTextColor = muted,
    )
    Page.entries.forEach { entry ->
        NavigationBarItem(
            selected = page.value == entry,
            onClick = {
                selected.value = null
                // Cleared with the device so the next one opened is looked up in the right list.
                selectedDirect.value = false
                page.value = entry
            },
            icon = { Icon(entry.icon, contentDescription = null) },
            // Six items share a phone's width, so a long title is cut rather than wrapped.
            label = { Text(entry.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            colors = colors,
        )
    }
}
