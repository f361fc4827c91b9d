/*
 * Declares the four SLA endpoints, whose relative paths Retrofit resolves against the configured
 * base URL. Each is a suspend call whose reply Gson parses into a model class.
 */
package com.privalio.slawidget.api

import com.privalio.slawidget.model.CompanyResponse
import com.privalio.slawidget.model.LoginResponse
import com.privalio.slawidget.model.SlaResponse
import com.privalio.slawidget.model.VersionResponse

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface SlaApiService {

    /**
     * The id and pw values go in a form-encoded POST body, not the URL.
     */
    @FormUrlEncoded
    @POST("login_api.asp")
    suspend fun login(
        @Field("id") id: String,
        @Field("pw") pw: String
    ): LoginResponse

    /**
     * Both values are sent as URL query parameters.
     */
    @GET("company_api.asp")
    suspend fun getCompanies(
        @Query("admin_id") adminId: String,
        @Query("login_type") loginType: String
    ): CompanyResponse

    /**
     * Sends dpcode as well as the two values used for the company lookup.
     */
    @GET("sla_api.asp")
    suspend fun getSlaData(
        @Query("admin_id") adminId: String,
        @Query("dpcode") dpCode: String,
        @Query("login_type") loginType: String
    ): SlaResponse

    /**
     * Takes no parameters.
     */
    @GET("version_api.asp")
    suspend fun getVersion(): VersionResponse
}
