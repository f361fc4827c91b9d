/*
 * Runs a dashboard screen that shows figures fetched for the selected code, with one tab per
 * stored name. onCreate sends a logged-out user to the login screen; otherwise it binds views and
 * loads the stored code and name lists, and loadCompanyList builds the tabs and starts refreshing.
 * Every fetch goes through fetchData, which reads credentials from PrefManager, calls the API in
 * lifecycleScope and hands a good result to renderData, which fills the text views and rebuilds
 * the peak cards. dpCodes, dpNames and currentIndex are shared by the tab listener, the buttons
 * and the handler loop.
 */
package com.privalio.slawidget.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.privalio.slawidget.R
import com.privalio.slawidget.api.ApiClient
import com.privalio.slawidget.model.PeakData
import com.privalio.slawidget.model.SlaData
import com.privalio.slawidget.util.PrefManager
import com.google.android.material.tabs.TabLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    // ── Views ────────────────────────────────────
    private lateinit var tabLayout: TabLayout
    private lateinit var llPeaks: LinearLayout
    private lateinit var tvDpName: TextView
    private lateinit var tvToday: TextView
    private lateinit var tvRunning: TextView
    private lateinit var tvGreeting: TextView
    private lateinit var tvAcceptRate: TextView
    private lateinit var tvAcceptDone: TextView
    private lateinit var tvWeekAllow: TextView
    private lateinit var tvWeekDone: TextView
    private lateinit var tvWeekComplete: TextView
    private lateinit var tvLastUpdate: TextView
    lateinit var progressBar: ProgressBar
    private lateinit var btnRefresh: ImageButton
    private lateinit var btnSettings: ImageButton

    // ── 상태 ─────────────────────────────────────
    private val dpCodes    = mutableListOf<String>()
    private val dpNames    = mutableListOf<String>()
    /**
     * Position of the selected tab, set by the tab listener; every fetch reads dpCodes at this
     * index.
     */
    private var currentIndex = 0
    /**
     * Handle of the latest fetch coroutine, kept so the next fetch can cancel it.
     */
    private var fetchJob: Job? = null

    // ── 30초 자동 갱신 ────────────────────────────
    private val handler = Handler(Looper.getMainLooper())
    private val REFRESH_MS = 30_000L
    /**
     * Reposts itself after each run, forming a loop that fetches the current tab every 30 seconds
     * until its callbacks are removed; it reads currentIndex when it runs, so a tab change takes
     * effect on the next tick.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            if (dpCodes.isNotEmpty()) fetchData(dpCodes[currentIndex])
            handler.postDelayed(this, REFRESH_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!PrefManager.isLoggedIn(this)) {
            goLogin()
            return
        }

        setContentView(R.layout.activity_main)
        // Views must be bound before loadCompanyList, which touches tabLayout and, through
        // fetchData, progressBar.
        bindViews()
        UpdateManager.checkAndUpdate(this)
        loadCompanyList()
    }

    private fun bindViews() {
        tabLayout    = findViewById(R.id.tabLayout)
        llPeaks      = findViewById(R.id.llPeaks)
        tvDpName     = findViewById(R.id.tvDpName)
        tvToday      = findViewById(R.id.tvToday)
        tvRunning    = findViewById(R.id.tvRunning)
        tvGreeting   = findViewById(R.id.tvGreeting)
        tvAcceptRate = findViewById(R.id.tvAcceptRate)
        tvAcceptDone = findViewById(R.id.tvAcceptDone)
        tvWeekAllow    = findViewById(R.id.tvWeekAllow)
        tvWeekDone     = findViewById(R.id.tvWeekDone)
        tvWeekComplete = findViewById(R.id.tvWeekComplete)
        tvLastUpdate = findViewById(R.id.tvLastUpdate)
        progressBar  = findViewById(R.id.progressBar)
        btnRefresh   = findViewById(R.id.btnRefresh)
        btnSettings  = findViewById(R.id.btnSettings)

        btnRefresh.setOnClickListener {
            if (dpCodes.isNotEmpty()) fetchData(dpCodes[currentIndex])
        }
        btnSettings.setOnClickListener {
            startActivity(Intent(this, CompanySelectActivity::class.java))
        }
    }

    private fun loadCompanyList() {
        // Clearing first lets onResume call this again without duplicating entries.
        dpCodes.clear()
        dpNames.clear()
        dpCodes.addAll(PrefManager.getSelectedCodes(this))
        dpNames.addAll(PrefManager.getSelectedNames(this))

        // With no stored selection there is nothing to show, so the user is sent to pick codes and
        // this screen closes.
        if (dpCodes.isEmpty()) {
            goCompanySelect()
            return
        }

        // 탭 세팅
        tabLayout.removeAllTabs()
        dpNames.forEach { name ->
            tabLayout.addTab(tabLayout.newTab().setText(name))
        }

        // The listener is added after the tabs exist, so adding them triggers no fetch; the
        // initial fetch comes from restartAutoRefresh below. Reselecting the current tab fetches
        // at once without resetting the timer.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                currentIndex = tab.position
                restartAutoRefresh()
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {
                if (dpCodes.isNotEmpty()) fetchData(dpCodes[currentIndex])
            }
        })

        restartAutoRefresh()
    }

    private fun restartAutoRefresh() {
        // Removing first keeps only one pending runnable, so switching tabs or resuming resets the
        // 30-second countdown instead of starting a second loop.
        handler.removeCallbacks(refreshRunnable)
        if (dpCodes.isNotEmpty()) fetchData(dpCodes[currentIndex])
        handler.postDelayed(refreshRunnable, REFRESH_MS)
    }

    private fun fetchData(dpCode: String) {
        // A new fetch cancels the pending one, so a late answer for another tab is never shown.
        fetchJob?.cancel()
        progressBar.visibility = View.VISIBLE
        val adminId   = PrefManager.getAdminId(this)
        val loginType = PrefManager.getLoginType(this)

        fetchJob = lifecycleScope.launch {
            try {
                val res = ApiClient.service.getSlaData(adminId, dpCode, loginType)
                // Only a result of "ok" with data present is rendered; anything else falls to the
                // message branch, which uses a default text when message is null.
                if (res.result == "ok" && res.data != null) {
                    renderData(res.data)
                } else {
                    val msg = res.message ?: "데이터 오류"
                    // 인증 오류이면 로그인 화면으로
                    if (msg.contains("인증 실패") || msg.contains("접근 권한")) {
                        PrefManager.logout(this@MainActivity)
                        goLogin()
                    } else {
                        Toast.makeText(this@MainActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any thrown error, network or parsing, ends in a toast; a cancelled fetch does
                // not. The finally block hides the spinner on every path.
                Toast.makeText(this@MainActivity, "연결 오류: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    fun renderData(d: SlaData) {
        // 업체 정보
        tvDpName.text  = d.dp_name
        tvToday.text   = d.today
        tvRunning.text = "운행 중 라이더 ${d.running}명"

        // 목표 달성 힌트
        tvGreeting.text = if (d.remain > 0) "성공까지 ${d.remain}건 남았어요!" else "🎉 오늘 목표 달성!"

        // 수락률
        tvAcceptRate.text = "${d.accept_rate}%"
        // The deny count is appended only when positive: total_done 120 with total_deny 3 shows "총
        // 120건(-3)", and with total_deny 0 just "총 120건".
        val denyTxt = if (d.total_deny > 0) "(-${d.total_deny})" else ""
        tvAcceptDone.text = "총 ${d.total_done}건$denyTxt"

        // 이번주 현황
        tvWeekAllow.text    = "${d.week_allow}%"
        tvWeekDone.text     = "${d.week_done}%"
        // %,d groups digits using the default locale, so 12345 becomes "12,345건" where that locale
        // uses commas.
        tvWeekComplete.text = String.format("%,d건", d.week_complete)

        // 마지막 갱신 시간
        val time = SimpleDateFormat("HH:mm:ss", Locale.KOREA).format(Date())
        // The time is taken at render, and fetchData calls renderData only for a successful
        // response, so it marks the last good update rather than the last attempt.
        tvLastUpdate.text = "마지막 갱신: $time (30초 자동갱신)"

        // 오늘 피크
        renderPeaks(listOf(
            "아침점심피크" to d.peaks.morning,
            "오후늦피크"   to d.peaks.afternoon,
            "저녁피크"     to d.peaks.evening,
            "심야늦피크"   to d.peaks.night,
        ))
    }

    private fun renderPeaks(peaks: List<Pair<String, PeakData>>) {
        // Cards are rebuilt from scratch on every render, so refreshes replace them rather than
        // append; their order follows the list built in renderData.
        llPeaks.removeAllViews()
        for ((label, p) in peaks) {
            // item_peak.xml 레이아웃을 inflate해서 붙임
            val card = layoutInflater.inflate(R.layout.item_peak, llPeaks, false)

            // The card was inflated with attachToRoot false, which gives it llPeaks' layout params
            // without adding it; addView at the end attaches it.
            card.findViewById<TextView>(R.id.tvPeakLabel).text = label
            card.findViewById<TextView>(R.id.tvPeakPct).text   = "${p.pct}%"
            card.findViewById<TextView>(R.id.tvPeakCount).text = "${p.done}/${p.target}건"

            // 퍼센트 바 (0~100 보정)
            val pb = card.findViewById<ProgressBar>(R.id.pbPeak)
            pb.max      = 100
            // The bar is clamped while the text keeps the raw value: pct 130 shows "130%" with a
            // full bar, and pct -5 shows "-5%" with an empty one.
            pb.progress = p.pct.coerceIn(0, 100)

            // 달성 뱃지
            val tvStatus = card.findViewById<TextView>(R.id.tvPeakStatus)
            // The badge needs a positive target, so a peak with target 0 gets no badge even when
            // pct is 100 or more; GONE also frees the badge's space.
            if (p.target > 0 && p.pct >= 100) {
                tvStatus.text       = "성공"
                tvStatus.visibility = View.VISIBLE
                tvStatus.setBackgroundResource(R.drawable.bg_pill_success)
            } else {
                tvStatus.visibility = View.GONE
            }

            llPeaks.addView(card)
        }
    }

    override fun onResume() {
        super.onResume()
        // 선택 업체가 바뀌었으면 목록 다시 로드
        val newCodes = PrefManager.getSelectedCodes(this)
        // Kotlin != on lists compares contents in order, so a reordered selection also reloads;
        // only codes are compared, not names. On first start the lists match, so the fetch begun
        // in onCreate is cancelled and restarted here.
        if (newCodes != dpCodes) {
            loadCompanyList()
        } else {
            restartAutoRefresh()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the timer while the screen is paused; a fetch already launched is not cancelled
        // here, and onResume starts the loop again.
        handler.removeCallbacks(refreshRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes any callback still pending, so the main-looper handler holds no runnable
        // referring to this activity after destruction.
        handler.removeCallbacks(refreshRunnable)
    }

    fun goLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        // finish() removes this screen, so going back from login does not return to the dashboard.
        finish()
    }

    private fun goCompanySelect() {
        startActivity(Intent(this, CompanySelectActivity::class.java))
        finish()
    }
}
