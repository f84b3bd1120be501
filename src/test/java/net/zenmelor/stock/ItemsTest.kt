/*
 * Checks the Items tab. Bringing the list's end into view pages in a second page, and a search
 * term narrows the list. Opening an item's detail shows its codes and orders and lets it be added
 * to the batch, which the batch badge's content description reflects.
 */
package net.zenmelor.stock

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ItemsTest : AppTest() {
    /**
     * Checks without waiting, so the waitUntil below can test all three conditions together on
     * each poll.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun openItems() {
        signIn()
        rule.onNodeWithTag("tab_items").performClick()
        waitForText("Blue Widget")
    }

    @Test
    fun listLoadsMoreAndSearches() {
        openItems()
        // Page one holds items 1..20; bringing its end into view loads the second page.
        rule.onNodeWithTag("items_list").performScrollToIndex(19)
        waitForText("Part 21")
        rule.onNodeWithTag("items_list").performScrollToNode(hasText("Part 30"))
        rule.onNodeWithTag("items_search").performTextInput("gad")
        // Passes only once the search result shows and both the page-two item and the page-one
        // item are gone.
        rule.waitUntil(10_000) { shown("Red Gadget") && !shown("Part 30") && !shown("Blue Widget") }
    }

    @Test
    fun detailShowsOrdersAndAddsToBatch() {
        openItems()
        rule.onNodeWithTag("item_1").performClick()
        waitForTag("item_detail")
        val detail = rule.onNodeWithTag("item_detail")
        // Scrolling to a text fails if it is absent, so this asserts that the pack code and both
        // order numbers show in the detail.
        listOf("CASE-WID-12", "PO-1001", "SO-2001").forEach { detail.performScrollToNode(hasText(it, substring = true)) }
        detail.performScrollToNode(hasTestTag("add_to_batch"))
        rule.onNodeWithTag("add_to_batch").performClick()
        // The batch action lives in the tab chrome, so go back to the list to read its badge.
        rule.onNodeWithTag("back").performClick()
        // The description counts lines, so one add reads "Batch, 1 items".
        waitFor(hasContentDescription("Batch, 1 items"))
    }
}
