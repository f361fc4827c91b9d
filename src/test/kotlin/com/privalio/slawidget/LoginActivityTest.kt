/*
 * Walks LoginActivity through an empty password, a wrong one and the right one for SlaApiServer's
 * manager account, checking what gets stored each time.
 */
package com.privalio.slawidget

import android.widget.Button
import android.widget.EditText
import com.privalio.slawidget.ui.LoginActivity
import com.privalio.slawidget.ui.MainActivity
import com.privalio.slawidget.util.PrefManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun refusesEmptyAndWrongPasswordsAndStoresARightLogin() {
        Stub.server
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Fills both fields and taps the button, as a user would.
        fun login(id: String, pw: String) {
            activity.findViewById<EditText>(R.id.etId).setText(id)
            activity.findViewById<EditText>(R.id.etPw).setText(pw)
            activity.findViewById<Button>(R.id.btnLogin).performClick()
        }

        login("manager", "")
        // Read at once: the empty-field check returns before any request is made.
        assertEquals("아이디와 비밀번호를 입력하세요", ShadowToast.getTextOfLatestToast())

        login("manager", "wrong")
        // The toast carries SlaApiServer's fail message, which login shows in place of its own
        // fallback.
        Stub.waitUntil { ShadowToast.getTextOfLatestToast() == "아이디 또는 비밀번호가 올바르지 않습니다" }
        assertFalse(PrefManager.isLoggedIn(activity))

        login("manager", "manager1234")
        // finish runs only after a stored login, so this waits for the reply.
        Stub.waitUntil { activity.isFinishing }
        assertEquals("M001", PrefManager.getAdminId(activity))
        assertEquals("manager", PrefManager.getLoginType(activity))
        // These codes are the manager account's permitted companies from the login reply.
        assertEquals(listOf("DP02", "DP03"), PrefManager.getAuthCodes(activity))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(PrefManager.isLoggedIn(activity))
    }
}
