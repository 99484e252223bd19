/*
 * Checks the text-size choice on the 设置 page: the title must measure taller right after 最大 is
 * picked, and a second launch must show 最大 already selected. NATIVE graphics mode gives the text
 * real layout, so its bounds follow the chosen scale.
 */
package com.lanrovel.app

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.height
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** A display choice applies at once and is there again after a restart. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DisplaySettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Unclipped bounds in root coordinates give the title's full laid-out height, even if part of
     * it is cut off on screen.
     */
    private fun titleHeight() = compose.onNodeWithText("GATHER HOME").getUnclippedBoundsInRoot().height

    @Test
    fun textScaleAppliesAtOnceAndSurvivesARestart() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openPage("设置")
            val before = titleHeight()
            // Invokes the OnClick action directly, which works even while the option sits outside
            // the visible area.
            compose.onNodeWithText("最大").performSemanticsAction(SemanticsActions.OnClick)
            assertTrue(titleHeight() > before)
        }
        // A fresh launch must read the stored choice; performScrollTo brings the option into view
        // before its selection is checked.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openPage("设置")
            compose.onNode(hasText("最大") and isSelectable()).performScrollTo().assertIsSelected()
        }
    }
}
