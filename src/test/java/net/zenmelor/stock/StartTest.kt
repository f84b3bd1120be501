/*
 * Checks that a fresh start opens on the sign-in form, that the app name resource resolves, and
 * that the manifest's application class is used.
 */
package net.zenmelor.stock

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest : AppTest() {
    @Test fun startsOnSignIn() {
        waitForTag("email")
        assertEquals("Stock", rule.activity.getString(R.string.app_name))
        assertTrue(rule.activity.application is StockApplication)
    }
}
