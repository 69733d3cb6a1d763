/*
 * Builds a Retrofit client on the base_url string resource with Gson parsing and main-thread
 * callbacks; when isAuth is true, an interceptor adds a bearer Authorization header to every
 * request.
 */
package com.zenlelix.APIs

import android.content.Context
import androidx.core.content.ContextCompat
import com.zenlelix.R
import com.zenlelix.Utility.SharedPreferencesData
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Utility {
    fun getRetrofitInstance(context: Context, isAuth: Boolean): Retrofit? {
        val client = OkHttpClient.Builder()
        if (isAuth) {
            // The token is read once here, so a token saved after this instance is built reaches
            // no request made through it.
            val token = SharedPreferencesData.readString(context, "token", "")
            client.addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
            }
        }
        // Callbacks touch views and toasts, so they run on the main thread as on a device.
        return Retrofit.Builder()
            .baseUrl(context.getString(R.string.base_url))
            .client(client.build())
            .callbackExecutor(ContextCompat.getMainExecutor(context))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
