package com.privalio.slawidget.api

/**
 * SLA API 연결 설정.
 * BASE_URL 끝에는 반드시 "/" 가 붙어야 한다 (Retrofit 요구사항).
 * 시스템 속성 slawidget.baseUrl 이 있으면 그 주소를 쓴다 (예: 이 기기의 대체 서버).
 */
object ApiConfig {
    val BASE_URL: String = System.getProperty("slawidget.baseUrl", "https://slawidget.example/html/widget/")
    /**
     * This limit applies separately to connect, read and write, not to the whole call.
     */
    const val TIMEOUT_SEC = 15L

    /** 모든 요청에 X-Api-Key 헤더로 붙는 앱 전용 API 키. */
    const val APP_API_KEY = "YOUR_API_KEY"
}
