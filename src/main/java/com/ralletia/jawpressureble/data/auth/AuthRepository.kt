/*
 * Logs in through the API service, then hands the returned token and the submitted email, password
 * and remember flag to the session manager, whose token and credential flows it also passes on;
 * logout calls only clearToken.
 */
package com.ralletia.jawpressureble.data.auth

import com.ralletia.jawpressureble.data.model.LoginRequest
import com.ralletia.jawpressureble.data.model.LoginResponse
import com.ralletia.jawpressureble.services.ApiService
import kotlinx.coroutines.flow.Flow

class AuthRepository(
    private val apiService: ApiService,
    private val sessionManager: SessionManager
) {
    suspend fun login(email: String, password: String, rememberPassword: Boolean): LoginResponse {
        // If this call throws, nothing reaches the session manager.
        val response = apiService.loginEmployee(LoginRequest(email, password))
        sessionManager.saveToken(response.token)
        sessionManager.saveCredentials(email, password, rememberPassword)
        return response
    }

    fun tokenFlow(): Flow<String?> = sessionManager.tokenFlow
    fun credentialsFlow(): Flow<SavedCredentials?> = sessionManager.credentialsFlow

    suspend fun logout() {
        sessionManager.clearToken()
    }
}
