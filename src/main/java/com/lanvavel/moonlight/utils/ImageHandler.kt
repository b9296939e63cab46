/*
 * Image utilities: it keeps one shared Picasso instance, builds asset URLs, and blurs bitmaps with
 * RenderScript. The Picasso instance is built on first use with an OkHttp disk cache that
 * CacheUtils sizes from free storage, and it is also installed as Picasso's global singleton. URL
 * helpers join the asset base URL, type, resolution, format, id/security pairs and a version.
 * fastBlur downsizes the bitmap, applies a RenderScript blur, and uses a flag so the API 24
 * cache-directory workaround runs only until it has been tried once.
 */
package com.lanvavel.moonlight.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.StatFs
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import com.lanvavel.moonlight.services.api.ApiService
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

object ImageHandler {

    /**
     * The lowercase name returned by toString is the path segment used in asset URLs.
     */
    enum class ImageMLType(internal val mTypeName: String) {
        EMOTION("emotion"), PLACE("place"), PICTURE("picture");

        override fun toString(): String {
            return this.mTypeName
        }
    }

    private var instance: Picasso? = null

    /**
     * Builds the client only when none exists yet; after that, Picasso.get() returns the
     * registered singleton.
     */
    fun getSharedInstance(context: Context): Picasso {
        if (instance == null) {
            val cacheDirectory: File = File(context.cacheDir, "moonlight-cache")
            val sizeOfDiskCache: Long = CacheUtils.calculateDiskCacheSize(cacheDirectory)
            val cache: Cache = Cache(cacheDirectory, sizeOfDiskCache)

            instance = Picasso.Builder(context)
                .loggingEnabled(false)
                .downloader(OkHttp3Downloader(
                    OkHttpClient.Builder()
                        .cache(cache)
                        .build()
                ))
                .executor(Executors.newSingleThreadExecutor())
                .build().also {
                    Picasso.setSingletonInstance(it)
                }
        }
        return Picasso.get()
    }

    fun formatedPNG(
        imageType: ImageMLType,
        resolution: String,
        format: String,
        imageId: Int,
        security: String,
        version: Int
    ): String = formatedImageUrl(
        imageType,
        resolution,
        format,
        listOf(Pair(imageId, security)),
        version,
        ".png"
    )

    fun formatedJPG(
        imageType: ImageMLType,
        resolution: String,
        format: String,
        imageId: Int,
        security: String,
        version: Int
    ): String = formatedImageUrl(
        imageType,
        resolution,
        format,
        listOf(Pair(imageId, security)),
        version,
        ".jpg"
    )

    /**
     * Set by fixRenderScriptCacheDir after its first attempt, whether or not that attempt
     * succeeds.
     */
    var renderScriptFixed: Boolean = false

    /**
     * Returns null for a null input, the input unblurred on OutOfMemoryError, and otherwise a
     * scaled, blurred copy.
     */
    fun fastBlur(context: Context, sentBitmap: Bitmap?, radius: Int): Bitmap? {
        if (sentBitmap == null)
            return null

        try {
            var sentBitmapHeight = 720

            if (sentBitmap.height < sentBitmapHeight)
                // Images shorter than 720 pixels are scaled to one pixel less than their own
                // height: 1000x500 becomes 998x499, and a 1080x1920 image becomes 405x720.
                sentBitmapHeight = sentBitmap.height - 1

            val bitmap = Bitmap.createScaledBitmap(
                sentBitmap,
                sentBitmapHeight * sentBitmap.width / sentBitmap.height,
                sentBitmapHeight,
                true
            )

            fixRenderScriptCacheDir(context)
            val rs: RenderScript = RenderScript.create(context)
            val input = Allocation.createFromBitmap(rs, bitmap)
            val output = Allocation.createFromBitmap(rs, bitmap)
            val script: ScriptIntrinsicBlur =
                ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
            script.setRadius(radius.toFloat())
            script.setInput(input)
            script.forEach(output)
            // The blurred pixels overwrite the scaled copy, never sentBitmap, so the caller's
            // bitmap is left as it was.
            output.copyTo(bitmap)
            script.destroy()
            input.destroy()
            output.destroy()
            rs.destroy()
            return bitmap
        } catch (e: OutOfMemoryError) {
            return sentBitmap
        }
    }

    /**
     * On API 24, points the RenderScript cache directory to the app cache dir through reflection.
     */
    private fun fixRenderScriptCacheDir(context: Context) {
        if (Build.VERSION.SDK_INT != 24 || renderScriptFixed) {
            return
        }

        kotlin.runCatching {
            val cacheDirClass = Class.forName("android.renderscript.RenderScriptCacheDir")
            val mCacheDir = cacheDirClass.getDeclaredField("mCacheDir")
            mCacheDir.isAccessible = true
            mCacheDir.set(null, context.cacheDir)
        }.onFailure {
            it.printStackTrace()
            // The flag is set on failure too, so the reflection is not retried.
            renderScriptFixed = true
        }.onSuccess {
            renderScriptFixed = true
        }
    }

    private fun formatedImageUrl(
        imageType: ImageMLType,
        resolution: String,
        format: String,
        securities: List<Pair<Int, String>>,
        version: Int,
        extension: String
    ): String {
        // Example: type EMOTION, resolution "hd", format "sq", pair (12, "ab") and version 3 with
        // ".png" give assetUrl/emotion/hd/sq/12-ab~3.png.
        var formated = "${ApiService.assetUrl}/${imageType.toString()}/${resolution}/${format}/"
        for (data in securities) {
            // An id of 0 or an empty security string gives the segment "no".
            formated += if (data.first == 0 || data.second == "") {
                "no"
            } else {
                "${data.first}-${data.second}"
            }

            // Pair segments are joined with underscores.
            if (securities.indexOf(data) != securities.size - 1) {
                formated += "_"
            }
        }

        return "$formated~$version$extension"
    }

    object CacheUtils {
        private const val MAX_DISK_CACHE_SIZE = 512 * 1024 * 1024
        private const val MIN_DISK_CACHE_SIZE = 32 * 1024 * 1024
        private const val MAX_TOTAL_SPACE_USE_FRACTION = 0.25f
        private const val MAX_AVAILABLE_SPACE_USE_FRACTION = 0.9f

        internal fun calculateDiskCacheSize(dir: File): Long {
            // The available-space estimate is clamped to the range 32 MiB to 512 MiB, so a failed
            // estimate of 0 becomes 32 MiB.
            return max(min(calculateAvailableCacheSize(dir), MAX_DISK_CACHE_SIZE.toLong()), MIN_DISK_CACHE_SIZE.toLong())
        }

        internal fun calculateAvailableCacheSize(dir: File): Long {
            var size = 0L

            try {
                val statFs = StatFs(dir.absolutePath)

                val total = statFs.totalBytes

                val available = statFs.availableBytes

                // Takes the smaller of 90% of free space and 25% of total space: with 10 GiB free
                // of 64 GiB, this gives min(9, 16) = 9 GiB, which is later capped at 512 MiB.
                size = min(
                    available * MAX_AVAILABLE_SPACE_USE_FRACTION,
                    total * MAX_TOTAL_SPACE_USE_FRACTION
                ).toLong()
            } catch (_: IllegalArgumentException) {
            }

            return size
        }
    }
}
