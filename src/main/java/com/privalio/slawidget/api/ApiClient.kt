/*
 * Exposes one shared Retrofit service for the SLA API, built over a single OkHttp client, and both
 * are created lazily the first time service is read. Each request passes through an interceptor
 * that adds the app API key header and then through a logging interceptor. Connect, read and write
 * timeouts all use the same configured number of seconds.
 */
package com.privalio.slawidget.api

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    private val okHttp: OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor().apply {
            // 헤더만 기록하고 API 키는 가림 (본문의 비밀번호가 로그에 남지 않도록)
            level = HttpLoggingInterceptor.Level.HEADERS
            // The key is added by the interceptor registered before this logger, so redacting it
            // here keeps it out of the logged headers.
            redactHeader("X-Api-Key")
        }
        OkHttpClient.Builder()
            .connectTimeout(ApiConfig.TIMEOUT_SEC, TimeUnit.SECONDS)
            .readTimeout(ApiConfig.TIMEOUT_SEC, TimeUnit.SECONDS)
            .writeTimeout(ApiConfig.TIMEOUT_SEC, TimeUnit.SECONDS)
            .addInterceptor(Interceptor { chain ->
                val req = chain.request().newBuilder()
                    .addHeader("X-Api-Key", ApiConfig.APP_API_KEY)
                    .build()
                chain.proceed(req)
            })
            .addInterceptor(logging)
            .build()
    }

    /**
     * Reading service builds okHttp too; Kotlin lazy is synchronized by default, so concurrent
     * first callers get one instance.
     */
    val service: SlaApiService by lazy {
        Retrofit.Builder()
            .baseUrl(ApiConfig.BASE_URL)
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SlaApiService::class.java)
    }
}
