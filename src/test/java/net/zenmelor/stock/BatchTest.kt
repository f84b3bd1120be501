/*
 * Drives the batch screen end to end. open() signs in, opens the batch, and enters each code
 * through the lookup field, then waits for a line tagged with the code's last character. Each test
 * picks a mode and posts. It then checks either a success message with the lines gone, or errors
 * placed on the reason field and on one line.
 */
package net.zenmelor.stock

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BatchTest : AppTest() {
    /** Scrolls the batch list to [tag], waiting until it exists (the list is lazy). */
    private fun show(tag: String) = rule.waitUntil(10_000) {
        // performScrollToNode throws while the node is not yet in the lazy list, so runCatching
        // turns each attempt into a boolean for waitUntil to poll.
        runCatching { rule.onNodeWithTag("batch_list").performScrollToNode(hasTestTag(tag)) }.isSuccess
    }

    private fun click(tag: String) {
        show(tag)
        rule.onNodeWithTag(tag).performClick()
    }

    private fun open(vararg codes: String) {
        signIn()
        rule.onNodeWithTag("open_batch").performClick()
        waitForTag("batch_post")
        codes.forEach { code ->
            show("code_field")
            rule.onNodeWithTag("code_field").performTextInput(code)
            rule.onNodeWithTag("lookup").performClick()
            // The tag uses only the code's last character, so "0001002" waits for batch_line_2,
            // and two codes sharing a last character would share a tag.
            show("batch_line_${code.takeLast(1)}")
        }
    }

    @Test fun postsAnIssueAndClears() {
        open("0001001", "0001002")
        click("batch_mode_issue")
        rule.onNodeWithTag("batch_post").performClick()
        show("batch_result")
        waitForText("Posted 2 movements.")
        // A count of zero for both lines shows the batch was cleared after posting.
        rule.onAllNodesWithTag("batch_line_1").assertCountEquals(0)
        rule.onAllNodesWithTag("batch_line_2").assertCountEquals(0)
    }

    @Test fun placesLocalAndServerErrors() {
        open("0001002")
        click("batch_mode_adjust")
        rule.onNodeWithTag("batch_post").performClick()
        // Adjust with no reason fails before any request, with its message under the reason field.
        show("batch_reason")
        waitForText("Give a reason for the adjustment.")
        // Issuing more than is on hand: the server's 422 names the item, so its line shows it.
        click("batch_mode_issue")
        show("batch_qty_2")
        // A quantity of 999 makes the issue larger than the stock on hand, so the server rejects
        // it.
        rule.onNodeWithTag("batch_qty_2").performTextReplacement("999")
        rule.onNodeWithTag("batch_post").performClick()
        show("batch_line_error_2")
    }
}
