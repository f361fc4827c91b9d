/*
 * Lets the user tick the companies to follow and stores that choice. loadCompanies fetches the
 * list for the stored account, keeps the permitted companies and ticks the ones already saved.
 * save reads the ticks back by row, stores the chosen codes and names through PrefManager and
 * returns to MainActivity.
 */
package com.privalio.slawidget.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.privalio.slawidget.R
import com.privalio.slawidget.api.ApiClient
import com.privalio.slawidget.model.Company
import com.privalio.slawidget.util.PrefManager
import kotlinx.coroutines.launch

class CompanySelectActivity : AppCompatActivity() {

    private lateinit var lvCompanies: ListView
    private lateinit var btnSave: Button
    private lateinit var progressBar: ProgressBar

    /**
     * Holds the ListView's rows in the same order, so save can map a ticked row index back to its
     * Company through this list.
     */
    private val companies = mutableListOf<Company>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_select)

        lvCompanies = findViewById(R.id.lvCompanies)
        btnSave     = findViewById(R.id.btnSave)
        progressBar = findViewById(R.id.progressBar)

        btnSave.setOnClickListener { save() }
        loadCompanies()
    }

    private fun loadCompanies() {
        progressBar.visibility = View.VISIBLE
        // The scope is tied to the activity's lifecycle, so the request is cancelled when the
        // activity is destroyed.
        lifecycleScope.launch {
            try {
                val res = ApiClient.service.getCompanies(
                    PrefManager.getAdminId(this@CompanySelectActivity),
                    PrefManager.getLoginType(this@CompanySelectActivity),
                )
                if (res.result == "ok") {
                    // admin 이 아니면 로그인 때 받은 권한 업체만 보인다
                    val authCodes = PrefManager.getAuthCodes(this@CompanySelectActivity)
                    companies.clear()
                    // A null auth list lets every company through; otherwise only listed codes
                    // stay, so codes DP02 and DP03 against DP01 to DP03 leave two rows. A missing
                    // list gives no rows.
                    companies.addAll(res.list.orEmpty().filter { authCodes == null || it.dp_code in authCodes })
                    lvCompanies.adapter = ArrayAdapter(
                        this@CompanySelectActivity,
                        android.R.layout.simple_list_item_multiple_choice,
                        companies.map { it.dp_name },
                    )
                    val selected = PrefManager.getSelectedCodes(this@CompanySelectActivity)
                    // Earlier ticks are restored by code, so a saved code this account can no
                    // longer see is simply not shown.
                    companies.forEachIndexed { i, c -> lvCompanies.setItemChecked(i, c.dp_code in selected) }
                } else {
                    Toast.makeText(this@CompanySelectActivity, res.message ?: "업체 목록 오류", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@CompanySelectActivity, "연결 오류: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun save() {
        // Keeps list order, not tick order: ticking row 2 and then row 0 saves the codes of rows 0
        // and 2.
        val checked = companies.filterIndexed { i, _ -> lvCompanies.isItemChecked(i) }
        if (checked.isEmpty()) {
            Toast.makeText(this, "업체를 하나 이상 선택하세요", Toast.LENGTH_SHORT).show()
            return
        }
        PrefManager.saveSelectedCompanies(this, checked.map { it.dp_code }, checked.map { it.dp_name })
        // MainActivity 가 아래에 있으면 그 화면으로 돌아가고, 없으면 새로 연다
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }
}
