/*
 * Builds a Retrofit client for the bank API. Its interceptor sends every request to the host of
 * bankUrl with the same fixed app headers as the main API, but with no key or signature. It also
 * records the status code of each response. The OkHttp builder is kept and built again on each
 * initRetrofit, so reload only has to reset bankUrl.
 */
package com.lanvavel.moonlight.services.api

import android.content.Context
import com.lanvavel.moonlight.AppApplication
import com.lanvavel.moonlight.R
import io.gsonfire.GsonFireBuilder
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object BankApiService {
    lateinit var api: Retrofit
    private val httpClient: OkHttpClient.Builder
    var bankUrl: String = ""
    /**
     * Code of the latest response seen by the interceptor; it stays 0 until one arrives and keeps
     * its old value when a call throws before any response.
     */
    var status: Int = 0

    init {
        // The same precondition applies here: AppApplication.instance must already be set.
        bankUrl = AppApplication.instance!!.applicationContext.getString(R.string.api_url) + "bma/v1/"

        httpClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val original: Request = chain.request()

                val unixTime = System.currentTimeMillis()

                val appVersion = runCatching {
                    AppApplication.instance?.applicationContext?.packageManager?.let{ pm ->
                        pm.getPackageInfo(AppApplication.instance?.applicationContext?.packageName, 0)?.versionName ?: "noVersion"
                    } ?: "noVersion"
                }.getOrDefault("noVersion")

                // Keep the request path but send it to the host of the current bank url
                val url = URI(original.url().uri().scheme, URI(bankUrl).authority, original.url().uri().path, original.url().uri().query, original.url().uri().fragment).toURL()
                val request: Request = original.newBuilder()
                    .url(url)
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .header("X-Moonlight-Version", 1.toString())
                    .header("X-Lanvavel-Timestamp", unixTime.toString())
                    .header("X-Moonlight-Storyline", 3.toString())
                    .header("X-Amoursucre-Platform", "android-$appVersion")
                    .build()

                val response = chain.proceed(request)
                // Set from whatever thread runs the call, so when calls overlap it holds the code
                // of whichever response came last.
                status = response.code()

                response
            }
        // Timeouts go on the builder before initRetrofit builds the client; moving these lines
        // after that call would leave the first client with default timeouts.
        httpClient.readTimeout(10, TimeUnit.SECONDS)
        httpClient.connectTimeout(10, TimeUnit.SECONDS)
        initRetrofit()
    }

    private fun initRetrofit() {
        // A plain lenient parser with no type selectors, created anew on each rebuild.
        val gsonParser = GsonFireBuilder().createGsonBuilder()
            .setLenient().create()

        api = Retrofit.Builder()
            .baseUrl(bankUrl)
            .addConverterFactory(GsonConverterFactory.create(gsonParser))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(httpClient.build())
            .build()
    }

    /**
     * Only bankUrl is reread; the interceptor uses its host from the next request on, and api is
     * rebuilt on the new base url.
     */
    fun reload(ctx: Context){
        bankUrl = ctx.getString(R.string.api_url) + "bma/v1/"
        initRetrofit()
    }
}
