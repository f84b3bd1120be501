/*
 * Tallies scans against a purchase order, then receives it. Each scan goes through the code field
 * inside po_detail. A unit code adds one and a pack code adds its pack size, while an unknown code
 * only gives a message. Submitting clears the counts and shows the server's result.
 */
package net.zenmelor.stock

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ReceivingTest : AppTest() {
    private fun scan(code: String) {
        // The code field sits inside the scrolling detail, so it is brought into view before
        // typing.
        rule.onNodeWithTag("po_detail").performScrollToNode(hasTestTag("code_field"))
        rule.onNodeWithTag("code_field").performTextInput(code)
        rule.onNodeWithTag("lookup").performClick()
    }

    @Test
    fun tallyAndReceive() {
        signIn()
        rule.onNodeWithTag("tab_receiving").performClick()
        waitForTag("po_1")
        rule.onNodeWithTag("po_1").performClick()
        waitForTag("po_detail")
        scan("0001001")
        waitForText("Added 1 unit to Blue Widget.")
        rule.onNodeWithTag("po_detail").performScrollToNode(hasTestTag("po_line_11"))
        rule.onNodeWithTag("po_line_qty_11").assert(hasText("1"))
        // A pack code adds its pack size on top: 1 + 12.
        scan("CASE-WID-12")
        // The submit button shows the running total, 13 after 1 + 12.
        waitFor(hasText("Receive 13"))
        scan("NOPE-9")
        waitForText("No line on this order matches NOPE-9")
        rule.onNodeWithTag("receive_submit").performClick()
        // The figures clear (the button drops its count) and the server's message shows.
        waitFor(hasText("Receive"))
        rule.onNodeWithTag("po_detail").performScrollToNode(
            hasTestTag("receive_result") and hasAnyDescendant(hasText("Received", substring = true)),
        )
    }
}
