/*
 * Two Retrofit calls on the backend, an auth check and a message-count increment, each parsed as
 * LoginResponseDataModel.
 */
package com.zenlelix.APIs

import com.zenlelix.Models.LoginResponseDataModel
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST

interface RequestAPIs {
    @GET("checkAuth")
    fun checkAuth(): Call<LoginResponseDataModel>

    @POST("addMsgCount")
    fun addMsgCount(): Call<LoginResponseDataModel>
}
