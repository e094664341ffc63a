/*
 * Declares the backend REST endpoints as suspend functions that Retrofit implements. Paths are
 * relative to ApiClient's base URL, and request and response bodies go through its Moshi
 * converter.
 */
package com.ralletia.jawpressureble.services

import com.ralletia.jawpressureble.data.model.CreateCustomerRequest
import com.ralletia.jawpressureble.data.model.CreateJawPressureRecordRequest
import com.ralletia.jawpressureble.data.model.CustomerDto
import com.ralletia.jawpressureble.data.model.JawPressureRecordDto
import com.ralletia.jawpressureble.data.model.JawPressureRecordsResponse
import com.ralletia.jawpressureble.data.model.LoginRequest
import com.ralletia.jawpressureble.data.model.LoginResponse
import com.ralletia.jawpressureble.data.model.SendRecordsByEmailRequest
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiService {

    /**
     * This path is the one the auth interceptor skips, so login is sent without a bearer token.
     */
    @POST("api/loginEmployee")
    suspend fun loginEmployee(@Body body: LoginRequest): LoginResponse

    @GET("api/getCustomers")
    suspend fun getCustomers(): List<CustomerDto>

    @POST("api/createCustomer")
    suspend fun createCustomer(@Body body: CreateCustomerRequest): CustomerDto

    /**
     * Nothing is returned, so the response body is ignored; as with the other suspend calls, a
     * non-2xx status throws HttpException.
     */
    @DELETE("api/deleteCustomer/{id}")
    suspend fun deleteCustomer(@Path("id") id: Int)

    @POST("api/createJawPressureRecord")
    suspend fun createJawPressureRecord(
        @Body body: CreateJawPressureRecordRequest
    ): JawPressureRecordDto

    /**
     * customerId is a String here, while deleteCustomer takes an Int; Retrofit URL-encodes the
     * value into the path.
     */
    @GET("api/getJawPressureRecords/{customerId}")
    suspend fun getJawPressureRecords(
        @Path("customerId") customerId: String
    ): JawPressureRecordsResponse

    @POST("api/sendRecordsByEmail")
    suspend fun sendRecordsByEmail(
        @Body body: SendRecordsByEmailRequest
    )
}
