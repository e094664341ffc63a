/*
 * Builds one shared Retrofit service for the backend. Requests pass through OkHttp, which first
 * adds a bearer token from the session store and then logs headers with Authorization masked.
 * Moshi converts JSON. Until init supplies a Context, sessionManager stays null and requests go
 * out without a token.
 */
package com.ralletia.jawpressureble.services

import android.content.Context
import com.ralletia.jawpressureble.data.auth.SessionManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object ApiClient {

    private const val BASE_URL = "https://api.jawpressure.example:8002/"

    private var sessionManager: SessionManager? = null

    fun init(context: Context) {
        sessionManager = SessionManager(context.applicationContext)
    }

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.HEADERS
        redactHeader("Authorization")
    }

    /**
     * Adds:
     *  - Authorization: Bearer <token>
     */
    private val authInterceptor = Interceptor { chain ->
        val original = chain.request()

        // Do NOT attach token for login
        if (original.url.encodedPath.contains("/api/loginEmployee")) {
            return@Interceptor chain.proceed(original)
        }

        // runBlocking blocks the OkHttp call thread until the token flow emits its first value; a
        // null sessionManager gives null here.
        val token = runBlocking { sessionManager?.tokenFlow?.first() }

        // With no usable token, the request is forwarded unchanged rather than failing locally.
        if (token.isNullOrBlank()) {
            return@Interceptor chain.proceed(original)
        }

        val request = original.newBuilder()
            .addHeader("Authorization", "Bearer $token")
            .build()

        chain.proceed(request)
    }

    /**
     * Auth runs before logging, so the logged headers include the added Authorization header,
     * which the logger masks.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(loggingInterceptor)
        .build()

    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    val apiService: ApiService = retrofit.create(ApiService::class.java)
}
