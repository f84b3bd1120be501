package net.zenmelor.stock

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.zenmelor.stubserver.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** J6 by typing, with the camera permission granted so the scanner binds on the stand-in too. */
@RunWith(AndroidJUnit4::class)
class ScanTest : AppTest() {
    // Outside the activity rule, so the permission is there when the activity starts.
    @get:Rule(order = -2) val camera = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(ApplicationProvider.getApplicationContext<Application>())
                    .grantPermissions(Manifest.permission.CAMERA)
                base.evaluate()
            }
        }
    }

    private fun lookup(code: String) {
        rule.onNodeWithTag("code_field").performTextClearance()
        rule.onNodeWithTag("code_field").performTextInput(code)
        rule.onNodeWithTag("lookup").performClick()
    }

    @Test fun looksUpAddsAndOpensTheBatch() {
        signIn()
        lookup("0001001")
        waitForText("One scan adds 1 unit")
        rule.onNodeWithText("Blue Widget").assertExists()
        lookup("NOPE-999")
        waitForText("No item matches")
        lookup("CASE-WID-12")
        waitForText("One scan adds 12 units")
        rule.onNodeWithTag("scan_add").performScrollTo().performClick()
        waitForText("Added 12 units of Blue Widget to the batch.")
        rule.onNodeWithText("Open batch").performClick()
        // The batch list is lazy: its line is composed once scrolled to.
        rule.waitUntil(10_000) {
            runCatching { rule.onNodeWithTag("batch_list").performScrollToNode(hasTestTag("batch_line_1")) }.isSuccess
        }
        rule.onNodeWithTag("batch_line_1").assert(hasAnyDescendant(hasText("Blue Widget")))
    }

    @Test fun aRefetchStartedBeforeANewLookupLandsDoesNotReplaceIt() {
        signIn()
        lookup("0001001")
        waitForText("Blue Widget")
        // The stub answers one request at a time: holding it queues the lookup, then the refetch.
        synchronized(StubServer::class.java) {
            lookup("0001002")
            (rule.activity.application as StockApplication).dataChanged()
            rule.waitForIdle()
        }
        waitForText("Red Gadget")
        // Without the mend, the refetch of Blue Widget lands next and replaces the new result.
        runCatching { waitFor(hasText("Blue Widget"), 3_000) }
        rule.onNodeWithText("Red Gadget").assertExists()
    }
}
