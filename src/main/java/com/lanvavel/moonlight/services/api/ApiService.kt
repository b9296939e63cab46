/*
 * Builds one shared Retrofit client for the main API. Its OkHttp interceptor sends every request
 * to the host of apiUrl, signs it with an HMAC over the key, method, url, body and time, and adds
 * fixed app headers. The keys are read on each request, so setting publicKey and privateKey takes
 * effect without a rebuild. deleteKeys puts both keys back to "anonymous" and clears their stored
 * copies. reloadService rereads the resource URLs and then rebuilds api on the new base url.
 */
package com.lanvavel.moonlight.services.api

import android.content.Context
import com.lanvavel.moonlight.AppApplication
import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.models.entities.StoryData
import com.lanvavel.moonlight.models.entities.moments.Moment
import com.lanvavel.moonlight.models.entities.moments.MomentEnum
import com.lanvavel.moonlight.utils.Signature
import com.google.gson.Gson
import io.gsonfire.GsonFireBuilder
import io.gsonfire.TypeSelector
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ApiService {
    lateinit var api: Retrofit
    /**
     * Read by the interceptor on each request, both as the application header and as the first
     * part of the signed text.
     */
    var publicKey: String = "anonymous"
    /**
     * Used by the interceptor as the HMAC secret; no header carries it.
     */
    var privateKey: String = "anonymous"
    var storyLine: String = 3.toString()
    private var apiUrl: String = ""
    var assetUrl: String = ""
    var cguUrl: String = ""
    var faqUrl: String = ""
    private var bankUrl: String = ""

    private val httpClient: OkHttpClient
    private val gsonParser: Gson

    init {
        // AppApplication.instance must be set before this object is first touched, or the !!
        // throws and the object fails to initialise.
        apiUrl = AppApplication.instance!!.applicationContext.getString(R.string.api_url) + "v2/"

        httpClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val original: Request = chain.request()

                val unixTime = System.currentTimeMillis()
                // For key "anonymous" and a POST with body {"a":1} at time 1000, the signed text
                // is "anonymous+POST+<url>+{"a":1}+1000"; without a body it is
                // "anonymous+GET+<url>+1000".
                var params: String? = null
                // The body is signed only when its length is known and above zero and the method
                // is not GET; an empty body or one of unknown length (-1) adds nothing.
                if(original.body() != null && original.body()!!.contentLength() > 0 && original.method() != "GET"){
                    val buffer = Buffer()
                    original.body()!!.writeTo(buffer)
                    params = buffer.readUtf8()
                }

                // Any exception or missing package info yields "noVersion", so the platform header
                // reads "android-noVersion" instead of the request failing.
                val appVersion = runCatching {
                    AppApplication.instance?.applicationContext?.packageManager?.let{ pm ->
                        pm.getPackageInfo(AppApplication.instance?.applicationContext?.packageName ?: "noVersion", 0)?.versionName ?: "noVersion"
                    } ?: "noVersion"
                }.getOrDefault("noVersion")

                // Keep the request path but send it to the host of the current API url
                var url = URI(original.url().uri().scheme, URI(apiUrl).authority, original.url().uri().path, original.url().uri().query, original.url().uri().fragment).toURL()

                // The signature covers key, method, url, body (if any) and timestamp
                val request: Request = original.newBuilder()
                    .url(url)
                    .header("X-Lanvavel-Application", publicKey)
                    .header("X-Lanvavel-Signature", Signature.HMACSHA1("$publicKey+${original.method()}+${url}+${params?.plus("+") ?: ""}$unixTime", privateKey))
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .header("X-Moonlight-Version", 1.toString())
                    .header("X-Lanvavel-Timestamp", unixTime.toString())
                    .header("X-Moonlight-Storyline", 3.toString())
                    .header("X-Amoursucre-Platform", "android-$appVersion")
                    .build()

                chain.proceed(request)
            }
            .readTimeout(10, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .build()

        // StoryData always resolves to itself. For Moment, "type" is matched against MomentEnum
        // names ignoring case, and an absent or unknown type falls back to plain Moment.
        gsonParser = GsonFireBuilder()
            .registerTypeSelector(StoryData::class.java, TypeSelector<StoryData> { StoryData::class.java })
            // A moment is read as the kind its "type" names ("null", "place", "scene")
            .registerTypeSelector(Moment::class.java, TypeSelector<Moment> { json ->
                MomentEnum.values().find { it.name.equals(json.asJsonObject["type"]?.asString, true) }?.momentClass ?: Moment::class.java
            })
            .createGsonBuilder()
            .setLenient().create()

        // Must come after httpClient and gsonParser are assigned, because initRetrofit reads both.
        initRetrofit()
    }

    /**
     * Rebuilds api from the current apiUrl, reusing the same client and parser.
     */
    private fun initRetrofit() {
        api = Retrofit.Builder()
            .baseUrl(apiUrl)
            .addConverterFactory(GsonConverterFactory.create(gsonParser))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(httpClient)
            .build()
    }

    /**
     * Rereads each url from the given context's resources; this bankUrl is ApiService's own copy
     * and leaves BankApiService.bankUrl unchanged.
     */
    private fun updateUrlLocales(ctx: Context){
        apiUrl = ctx.getString(R.string.api_url) + "v2/"
        assetUrl = ctx.getString(R.string.asset_url)
        cguUrl = ctx.getString(R.string.lanvavel_url) + "legal/conditions"
        bankUrl = ctx.getString(R.string.api_url) + "bma/v1/"
        faqUrl = ctx.getString(R.string.web_url) + "faq"
    }

    /**
     * URLs are updated first so that initRetrofit builds on the new apiUrl.
     */
    fun reloadService(ctx: Context){
        updateUrlLocales(ctx)
        initRetrofit()
    }

    /**
     * The in-memory keys are reset at once, while apply() removes the stored keys in the
     * background.
     */
    fun deleteKeys(ctx: Context){
        publicKey = "anonymous"
        privateKey = "anonymous"
        ctx.getSharedPreferences("moonlight", Context.MODE_PRIVATE).edit().remove(
            Config.publicKey
        ).remove(Config.privateKey).apply()
    }
}
