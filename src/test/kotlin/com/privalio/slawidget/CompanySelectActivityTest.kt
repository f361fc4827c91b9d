/*
 * Drives CompanySelectActivity against SlaApiServer. The stored login decides which companies
 * appear and saved ticks are restored. save stores the ticked rows in list order before starting
 * MainActivity.
 */
package com.privalio.slawidget

import android.content.Intent
import android.widget.Button
import android.widget.ListView
import com.privalio.slawidget.ui.CompanySelectActivity
import com.privalio.slawidget.ui.MainActivity
import com.privalio.slawidget.util.PrefManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CompanySelectActivityTest {

    private fun open(adminId: String, loginType: String, authCodes: List<String>?): Pair<CompanySelectActivity, ListView> {
        Stub.server
        PrefManager.saveLogin(RuntimeEnvironment.getApplication(), adminId, loginType, authCodes)
        val activity = Robolectric.buildActivity(CompanySelectActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.lvCompanies)
        // The adapter is set only after an ok reply, so this waits for the list; a failed load
        // would end in the ten-second timeout.
        Stub.waitUntil { list.adapter != null }
        return activity to list
    }

    /**
     * The adapter holds the company names, in server order.
     */
    private fun names(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it) }

    @Test
    fun adminSeesEveryCompanyAndSavesTheTickedOnesInOrder() {
        val (activity, list) = open("A001", "admin", null)
        assertEquals(listOf("강남점", "서초점", "송파점"), names(list))
        val save = activity.findViewById<Button>(R.id.btnSave)

        save.performClick()
        // Nothing is ticked yet, so save stops at the toast and stores no selection.
        assertEquals("업체를 하나 이상 선택하세요", ShadowToast.getTextOfLatestToast())
        assertTrue(PrefManager.getSelectedCodes(activity).isEmpty())

        // Row 2 is ticked before row 0; the saved codes still follow row order.
        list.setItemChecked(2, true)
        list.setItemChecked(0, true)
        save.performClick()
        assertEquals(listOf("DP01", "DP03"), PrefManager.getSelectedCodes(activity))
        assertEquals(listOf("강남점", "송파점"), PrefManager.getSelectedNames(activity))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun otherLoginTypeSeesOnlyItsCompaniesWithTheSavedOnesTicked() {
        // Saved before the screen opens, so loadCompanies finds DP03 already chosen.
        PrefManager.saveSelectedCompanies(RuntimeEnvironment.getApplication(), listOf("DP03"), listOf("송파점"))
        val (_, list) = open("M001", "manager", listOf("DP02", "DP03"))
        // SlaApiServer lists DP02 and DP03 for M001 and the auth codes keep both, so DP01 is
        // absent.
        assertEquals(listOf("서초점", "송파점"), names(list))
        assertEquals(listOf(false, true), (0..1).map { list.isItemChecked(it) })
    }
}
