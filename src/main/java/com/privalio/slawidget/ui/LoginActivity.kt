/*
 * Signs a user in and stores the account the server returns. login checks both fields locally,
 * then calls ApiClient. On success PrefManager keeps the admin id, login type and company codes
 * and MainActivity opens; otherwise a toast shows the server's message or a fallback.
 */
package com.privalio.slawidget.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.privalio.slawidget.R
import com.privalio.slawidget.api.ApiClient
import com.privalio.slawidget.util.PrefManager
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var etId: EditText
    private lateinit var etPw: EditText
    private lateinit var btnLogin: Button
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        etId        = findViewById(R.id.etId)
        etPw        = findViewById(R.id.etPw)
        btnLogin    = findViewById(R.id.btnLogin)
        progressBar = findViewById(R.id.progressBar)

        btnLogin.setOnClickListener { login() }
    }

    private fun login() {
        // Only the id is trimmed; the password is sent exactly as typed.
        val id = etId.text.toString().trim()
        val pw = etPw.text.toString()
        if (id.isEmpty() || pw.isEmpty()) {
            Toast.makeText(this, "아이디와 비밀번호를 입력하세요", Toast.LENGTH_SHORT).show()
            return
        }

        progressBar.visibility = View.VISIBLE
        // The button stays disabled until the reply arrives, so repeated taps cannot start
        // parallel logins; the finally block turns it back on whatever the outcome.
        btnLogin.isEnabled = false
        lifecycleScope.launch {
            try {
                val res = ApiClient.service.login(id, pw)
                // An ok result without admin_id is treated as a failed login and shows the
                // message.
                if (res.result == "ok" && res.admin_id != null) {
                    // A reply without login_type is stored as admin.
                    PrefManager.saveLogin(this@LoginActivity, res.admin_id, res.login_type ?: "admin", res.dp_codes)
                    // 업체가 선택되지 않았으면 MainActivity 가 업체 선택으로 넘긴다
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    // Removes the login screen, so Back from MainActivity does not return to it.
                    finish()
                } else {
                    Toast.makeText(this@LoginActivity, res.message ?: "로그인 실패", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@LoginActivity, "연결 오류: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                progressBar.visibility = View.GONE
                btnLogin.isEnabled = true
            }
        }
    }
}
