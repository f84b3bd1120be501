/*
 * Covers sign-in, sign-out, restoring a session on the next start, and session expiry. Tests read
 * the app's current token through StockApplication and call the stub server's logout directly over
 * HTTP. That shows either that a revoked token is refused with 401, or revokes the token behind
 * the app's back so its next request ends the session. back() reports whether Back finishes the
 * activity, which shows what lies under the current screen.
 */
package net.zenmelor.stock

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.HttpURLConnection
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SessionTest : AppTest() {
    private fun token() = (rule.activity.application as StockApplication).token()

    private fun click(tag: String) = rule.onNodeWithTag(tag).performClick()

    /** Presses Back; true when that leaves the app. */
    private fun back() = rule.activity.let { a -> rule.runOnUiThread { a.onBackPressedDispatcher.onBackPressed(); a.isFinishing } }

    /** POST /v1/logout straight to the stub server; 401 once [token] is revoked. */
    private fun logout(token: String?): Int {
        val c = URI.create(System.getProperty("stock.baseUrl") + "/logout").toURL().openConnection() as HttpURLConnection
        // doOutput makes HttpURLConnection send a POST rather than a GET.
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer $token")
        // Closing the empty stream sends the request with no body, and responseCode then waits for
        // the answer.
        c.outputStream.close()
        return c.responseCode
    }

    @Test fun signIn() {
        waitForTag("email")
        rule.onNodeWithTag("password").performTextInput(PASSWORD)
        click("sign_in")
        // The first attempt leaves the email blank, to get the required-field message.
        waitForText("The email field is required.")
        rule.onNodeWithTag("email").performTextInput(MANAGER)
        rule.onNodeWithTag("password").performTextReplacement("wrong")
        click("sign_in")
        // A wrong password shows the credentials message before the right one succeeds.
        waitForText("These credentials do not match our records.")
        rule.onNodeWithTag("password").performTextReplacement(PASSWORD)
        click("sign_in")
        waitForTag("tab_scan")
        waitForText("Acme Supplies")
        click("menu")
        waitForText("Signed in as Maria Manager (Manager)")
    }

    /** The kept token opens the next start on Scan, with the company's name. */
    @Test fun nextStart() {
        signIn()
        waitForText("Acme Supplies")
        // Closing the scenario ends the activity, and the relaunch is expected to skip sign-in
        // using the kept token.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
        waitForTag("tab_scan")
        waitForText("Acme Supplies")
    }

    @Test fun demo() {
        waitForTag("demo")
        click("demo")
        waitForTag("demo_banner")
    }

    @Test fun signOut() {
        signIn()
        val old = token()
        click("menu")
        click("sign_out")
        waitForTag("email")
        // A 401 here shows that sign-out revoked the token on the server, not only in the app.
        assertEquals(401, logout(old))
        // Nothing is under sign-in: Back leaves the app instead of reopening Scan.
        assertTrue(back())
    }

    @Test fun expiredSession() {
        signIn()
        waitForText("Acme Supplies")
        // A 200 means the token is now revoked while the app still holds it.
        assertEquals(200, logout(token()))
        // The app's next request uses the revoked token and should send it back to sign-in.
        click("tab_items")
        waitForTag("email")
        // The snackbar, not the Items list's error.
        waitFor(hasText("Your session ended. Sign in again.") and !hasAnyAncestor(hasTestTag("items_list")))
    }

    @Test fun tabs() {
        signIn()
        click("tab_picks")
        waitForTag("picks_list")
        click("tab_items")
        waitForTag("items_list")
        // Back from a second tab should land on the Scan screen with its code field, not on Picks.
        back()
        waitForTag("code_field")
    }
}
