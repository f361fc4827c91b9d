/*
 * Checks MainActivity against SlaApiServer with an admin login and two selected companies. It
 * covers the figures shown per tab, manual and timed refresh, dropping a reply for a tab already
 * left, logging out an unknown account, and the update offer.
 */
package com.privalio.slawidget

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import com.privalio.slawidget.ui.LoginActivity
import com.privalio.slawidget.ui.MainActivity
import com.privalio.slawidget.util.PrefManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun selectTwoCompanies() {
        Stub.server
        // Every test starts with this admin login and two chosen companies; a test may overwrite
        // the login afterwards.
        PrefManager.saveLogin(app, "A001", "admin", null)
        PrefManager.saveSelectedCompanies(app, listOf("DP01", "DP03"), listOf("강남점", "송파점"))
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun rendersTheSelectedTabAndRefreshes() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Stub.waitUntil { text(a, R.id.tvDpName) == "강남점" }
        assertEquals(2, a.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        assertEquals("운행 중 라이더 12명", text(a, R.id.tvRunning))
        // DP01 in SlaApiServer has 12 running, target 150 and 120 done, so remain is 30; 120 done
        // of 120 answered gives 100%.
        assertEquals("성공까지 30건 남았어요!", text(a, R.id.tvGreeting))
        assertEquals("100%", text(a, R.id.tvAcceptRate))
        assertEquals("총 120건", text(a, R.id.tvAcceptDone))
        assertEquals(listOf("95%", "88%", "1,234건"),
            listOf(R.id.tvWeekAllow, R.id.tvWeekDone, R.id.tvWeekComplete).map { text(a, it) })
        val peaks = a.findViewById<LinearLayout>(R.id.llPeaks)
        assertEquals(4, peaks.childCount)
        // DP01's peaks are 40/40, 30/45, 35/50 and 15/20, and only the first, which reaches its
        // target, shows its status view.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE),
            (0 until 4).map { peaks.getChildAt(it).findViewById<View>(R.id.tvPeakStatus).visibility })

        a.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        Stub.waitUntil { text(a, R.id.tvDpName) == "송파점" }
        // DP03 has 20 done and 2 denied.
        assertEquals("총 20건(-2)", text(a, R.id.tvAcceptDone))

        // Changes the server's counts directly; 80 done against target 80 leaves nothing to go.
        Stub.server.setCounts("DP03", 80, 0)
        a.findViewById<ImageButton>(R.id.btnRefresh).performClick()
        Stub.waitUntil { text(a, R.id.tvGreeting) == "🎉 오늘 목표 달성!" }

        Stub.server.setCounts("DP03", 70, 30)
        // Advances the main looper by 30 seconds without a click, so the new rate must come from a
        // timed refresh; 70 done of 100 answered gives 70%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        Stub.waitUntil { text(a, R.id.tvAcceptRate) == "70%" }
        assertNull(ShadowDialog.getLatestDialog()) // the server's version is the installed one
    }

    @Test
    fun aLateAnswerForTheTabLeftBehindIsNotShown() {
        val shown = mutableListOf<String>()
        // The stand-in answers nothing while its lock is held, so the first tab's answer comes after the switch.
        val a = synchronized(Stub.server) {
            Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
                it.findViewById<TextView>(R.id.tvDpName).addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable) { shown += s.toString() }
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                })
                it.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
            }
        }
        Stub.waitUntil { text(a, R.id.tvDpName) == "송파점" }
        // Every text change is recorded, so a reply for the first tab drawn even briefly would
        // appear here.
        assertEquals(listOf("송파점"), shown)
        // The dropped reply must not surface as an error either.
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun anAccountTheServerDoesNotKnowIsLoggedOut() {
        // X999 matches no account in SlaApiServer, which answers fail for it.
        PrefManager.saveLogin(app, "X999", "admin", null)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Stub.waitUntil { a.isFinishing }
        assertFalse(PrefManager.isLoggedIn(a))
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun aNewerVersionIsOfferedAndOpensItsDownload() {
        // Sets a version higher than the installed one.
        Stub.server.setLatestVersion(2, "1.1")
        try {
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Stub.waitUntil { ShadowDialog.getLatestDialog() != null }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Lets any work the click posted to the main looper run before the started activity is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            val view = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            // SlaApiServer builds this URL from the request's Host header plus the download path.
            assertEquals("${Stub.server.baseUrl()}download/slawidget.apk", view.dataString)
        } finally {
            // Restored so that later tests using this same server see no newer version.
            Stub.server.setLatestVersion(1, "1.0")
        }
    }
}
