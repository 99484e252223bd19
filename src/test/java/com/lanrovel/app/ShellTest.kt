/*
 * Launches MainActivity through the Android compose rule and walks the bottom bar, clicking the
 * selectable item titled after each Page entry and checking it then reports itself selected, after
 * the shell's title text has shown.
 */
package com.lanrovel.app

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The shell starts and every page can be reached from the bottom bar. */
@RunWith(AndroidJUnit4::class)
class ShellTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun everyPageIsReachableFromTheBottomBar() {
        compose.onAllNodesWithText("GATHER HOME").onFirst().assertExists()
        // Driven by Page.entries, so a new page is covered without editing the test; matching on
        // both the title and isSelectable keeps out other nodes with the same text.
        Page.entries.forEach { page ->
            val item = compose.onNode(hasText(page.title) and isSelectable())
            item.performClick()
            item.assertIsSelected()
        }
        // Runs after the loop, so it checks whichever page was selected last.
        compose.onAllNodesWithText("高对比度").onFirst().assertExists()
    }
}
