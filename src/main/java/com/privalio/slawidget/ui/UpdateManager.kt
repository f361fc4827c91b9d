/*
 * Checks the server's latest version once per call and offers a dialog whose positive button opens
 * download_url with ACTION_VIEW.
 */
package com.privalio.slawidget.ui

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.lifecycleScope
import com.privalio.slawidget.api.ApiClient
import kotlinx.coroutines.launch

/** 서버의 최신 버전이 설치된 버전보다 높으면 업데이트를 제안한다. 실패는 조용히 넘긴다. */
object UpdateManager {

    fun checkAndUpdate(activity: AppCompatActivity) {
        activity.lifecycleScope.launch {
            try {
                val res = ApiClient.service.getVersion()
                val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
                // PackageInfoCompat gives the installed code as a long. An equal code offers
                // nothing, so server 2 against installed 1 shows the dialog but 1 against 1 does
                // not.
                if (res.result != "ok" || res.version_code <= PackageInfoCompat.getLongVersionCode(info)) return@launch

                // The message falls back to the numeric code when no version name is given.
                AlertDialog.Builder(activity)
                    .setTitle("업데이트 안내")
                    .setMessage("새 버전(${res.version_name ?: res.version_code})이 있습니다. 지금 업데이트할까요?")
                    .setPositiveButton("업데이트") { _, _ ->
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(res.download_url)))
                    }
                    .setNegativeButton("나중에", null)
                    .show()
            } catch (_: Exception) {
            }
        }
    }
}
