/*
 * Turns the repository's replay statistics into LiveData holding a list of chapter entries.
 * getChaptersForReplay subscribes to the repository's one-value stream on a single background
 * thread and delivers on the main thread. Any error is turned by the error function below into an
 * error-carrying Response. The stream is then adapted to LiveData and mapped to ChapterForReplay
 * items.
 */
package com.lanvavel.moonlight.models.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.LiveDataReactiveStreams
import androidx.lifecycle.Transformations

import com.lanvavel.moonlight.models.entities.Response
import com.lanvavel.moonlight.models.entities.ResponseArray
import com.lanvavel.moonlight.models.entities.ResponseEmpty
import com.lanvavel.moonlight.models.entities.ResponseLong
import com.lanvavel.moonlight.models.entities.replay.EpisodeReport
import com.lanvavel.moonlight.models.repositories.EpisodeReportRepository

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import kotlin.reflect.KClass

class EpisodeReportViewModel(private val mRepository: EpisodeReportRepository) : ApplicationViewModel() {
    /**
     * Get all chapters information
     */
    fun getChaptersForReplay(): LiveData<List<ChapterForReplay>> {
        return mRepository
                .getStatistics()
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(`EpisodeReportViewModel$getChaptersForReplay$$inlined$doCustomSubscribe$1`<Response<EpisodeReport>, Response<EpisodeReport>>(this))
                .doOnSubscribe(`ApplicationViewModel$doCustomSubscribe$1`<Response<EpisodeReport>>(this))
                .doOnError(`ApplicationViewModel$doCustomSubscribe$2`<Response<EpisodeReport>>(this))
                .doOnSuccess(`ApplicationViewModel$doCustomSubscribe$3`<Response<EpisodeReport>>(this))
                .doOnSuccess(`ApplicationViewModel$doCustomSubscribe$4`<Response<EpisodeReport>>(this))
                .toFlowable()
                .let {
                    // fromPublisher rethrows stream errors, so the onErrorReturn above keeps a
                    // failed request from reaching it as an error.
                    LiveDataReactiveStreams.fromPublisher(it)
                }
                .let {
                    // Maps each delivered Response to the chapter list, so observers see
                    // List<ChapterForReplay> rather than the raw Response.
                    Transformations.map(it, `EpisodeReportViewModel$getChaptersForReplay$1`.INSTANCE)
                }
    }

    class ChapterForReplay(
            var chapterName: String = "",
            val chapterNumber: Int,
            val chapterId: Int,
            val hasIllustration: Boolean? = null
    ) {
        /**
         * Rendering an item as text shows only its chapterName, never its number or id.
         */
        override fun toString(): String {
            return chapterName
        }
    }

}

class `EpisodeReportViewModel$getChaptersForReplay$$inlined$doCustomSubscribe$1`<T, R>(private val viewModel: ApplicationViewModel) :
    Function<Throwable, T> {
    /**
     * Passes the throwable to viewModel.postError and uses its result as the second constructor
     * argument of the response it returns.
     */
    override fun apply(error: Throwable): T {
        // Builds the error response matching the expected response kind
        val responseType: KClass<*> = Response::class
        // Compares the KClass by equality; for example, ResponseLong yields a value of 0L and
        // ResponseArray yields an empty list. The result is cast to T without a check.
        return when (responseType) {
            ResponseEmpty::class -> {
                ResponseEmpty(null, viewModel.postError(error), null) as T
            }
            ResponseArray::class -> {
                ResponseArray<Any>(null, viewModel.postError(error), listOf()) as T
            }
            ResponseLong::class -> {
                ResponseLong(null, viewModel.postError(error), 0L) as T
            }
            else -> {
                Response<Any>(null, viewModel.postError(error), null) as T
            }
        }
    }
}
