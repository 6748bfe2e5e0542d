/*
 * Declares the three POST calls of the fund request screen and gives a Retrofit service for them.
 * The two JSON calls send and receive Gson JsonObject bodies, and the slip upload is a multipart
 * form whose text fields travel as RequestBody parts.
 */
package com.lanmevel.retrofit

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/** The backend calls of the fund request screen. */
interface ApiService {

    @POST("addpoint_lastpointrequest")
    fun Addpoint_lastpointrequest_Api(@Body body: JsonObject): Call<JsonObject>

    @POST("fundrequestadd")
    fun FundRequestadd(@Body body: JsonObject): Call<JsonObject>

    /**
     * No part name is given here, so the file's form name comes from the MultipartBody.Part the
     * caller builds.
     */
    @Multipart
    @POST("uploadslip")
    fun uploadSlip(
        @Part slip: MultipartBody.Part,
        @Part("app_key") appKey: RequestBody,
        @Part("env_type") env: RequestBody,
        @Part("fund_request_id") fundRequestId: RequestBody
    ): Call<JsonObject>
}

/**
 * service is a getter, so each access builds a new Retrofit from the current baseUrl; a later
 * change reaches later accesses, not services already made.
 */
object RetrofitClient {

    /** The backend's address: this machine, unless a run or test points it at another server. */
    var baseUrl = "http://localhost:8080/"

    // Callbacks are handed to the main thread, as on a phone: the screen's callbacks touch views.
    val service: ApiService
        get() = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
            .create(ApiService::class.java)
}
