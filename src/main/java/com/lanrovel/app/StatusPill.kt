package com.lanrovel.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Small rounded label in the title row, green when positive (paired) and amber otherwise.
 */
@Composable
internal fun StatusPill(text: String, positive: Boolean) {
    val tone = if (positive) Color(0xFF2E9E5B) else Color(0xFFC27C0E)
    Surface(shape = RoundedCornerShape(50), color = tone.copy(alpha = 0.16f), contentColor = tone) {
        Text(text, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
    }
}
