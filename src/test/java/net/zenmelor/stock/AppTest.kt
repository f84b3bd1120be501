/*
 * Base for the app's UI tests. A Compose rule launches MainActivity, and a class-level hook starts
 * the stub server once and publishes its URL in the stock.baseUrl system property before any
 * activity starts. Helpers poll the semantics tree for a tag or text, and fill in and submit the
 * sign-in form.
 */
package net.zenmelor.stock

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import net.zenmelor.stubserver.StubServer
import org.junit.BeforeClass
import org.junit.Rule

/** Starts MainActivity from the manifest against the stub server, which runs in this JVM. */
abstract class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    fun waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 10_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    fun waitForTag(tag: String) = waitFor(hasTestTag(tag))

    fun waitForText(text: String) = waitFor(hasText(text, substring = true))

    fun signIn(email: String = MANAGER, password: String = PASSWORD) {
        waitForTag("email")
        rule.onNodeWithTag("email").performTextInput(email)
        rule.onNodeWithTag("password").performTextInput(password)
        rule.onNodeWithTag("sign_in").performClick()
        // The Scan tab appearing marks a completed sign-in.
        waitForTag("tab_scan")
    }

    companion object {
        const val MANAGER = "manager@acme.test"
        const val CLERK = "clerk@acme.test"
        const val PASSWORD = "secret123"

        @JvmStatic @BeforeClass
        fun startServer() {
            // Runs before any test's activity rule, so the app can read this URL when it starts.
            System.setProperty("stock.baseUrl", StubServer.start())
        }
    }
}
