/*
 * Opens the first pick from the Picks tab, checks its header and line text inside the detail, then
 * goes back and asserts the detail is gone.
 */
package net.zenmelor.stock

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PicksTest : AppTest() {
    @Test fun listAndDetail() {
        signIn()
        rule.onNodeWithTag("tab_picks").performClick()
        waitForText("SO-2001")
        rule.onNodeWithTag("pick_1").performClick()
        waitForTag("pick_detail")
        // Header and both lines, inside the detail (not the list row behind it).
        listOf("Northwind Cafe", "Blue Widget", "WID-001", "Main Warehouse", "3 units", "Red Gadget").forEach {
            // The ancestor matcher keeps matching text in the list row behind the detail from
            // satisfying the wait.
            waitFor(hasText(it, substring = true) and hasAnyAncestor(hasTestTag("pick_detail")))
        }
        rule.onNodeWithTag("back").performClick()
        waitForTag("pick_1")
        // Finding pick_1 alone does not prove the detail has left, so the UI is allowed to settle
        // before absence is checked.
        rule.waitForIdle()
        rule.onNodeWithTag("pick_detail").assertDoesNotExist()
    }
}
