/*
 * Runs download jobs for clients in other components, keeping one job per distinct intent for as
 * long as the service lives. onBind and onStartCommand both go through job, which creates the job
 * the first time its intent is seen. Job downloads on its own thread and hands every message to
 * the main thread, where its client list and last message are kept. download streams one URL into
 * a temporary file and then renames it into place.
 */
package com.lanvavel.moonlight.services.file

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import android.os.RemoteException
import android.util.Log
import com.lanvavel.moonlight.services.ServiceState
import kotlinx.android.parcel.Parcelize
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.Serializable

/**
 * Downloads the files of each intent it is bound or started with ("DownloadFileService::DOWNLOAD_REQUESTS")
 * one after the other on a worker thread. Each intent (told apart by its data, the first file's URL)
 * is a job of its own, with its own Messenger as the binder. Clients register by sending any message
 * with their replyTo Messenger; they get PROGRESS messages (arg1 = percent of the job's files) and a
 * last FINISHED message, flagged COMPLETED with the downloaded requests and/or FAILED with the first
 * failed one. A client that registers after the end gets that last message at once.
 */
class DownloadFileService : Service() {
    /**
     * Both the messenger handler and post run on this looper, so clients and lastMessage are only
     * touched from the main thread and need no locking.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by filterEquals, which ignores extras: an intent with the same data but other requests
     * reuses the existing job. Jobs are never removed, so a finished job keeps answering late
     * clients.
     */
    private val jobs = mutableMapOf<Intent.FilterComparison, Job>()

    override fun onBind(intent: Intent): IBinder = job(intent).messenger.binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let { job(it) }
        // The service is not recreated after being killed, and a null intent creates no job.
        return START_NOT_STICKY
    }

    @Suppress("UNCHECKED_CAST")
    private fun job(intent: Intent) = jobs.getOrPut(Intent.FilterComparison(intent)) {
        // A missing or mistyped extra gives an empty list, and a job without requests never starts
        // a worker.
        Job((intent.getSerializableExtra(DOWNLOAD_REQUESTS) as? List<DownloadFileRequest>).orEmpty())
            .also { if (intent.getBooleanExtra(DOWNLOAD_AUTO_START, true)) it.start() }
    }

    private inner class Job(private val requests: List<DownloadFileRequest>) {
        private val clients = mutableListOf<Messenger>()
        private var worker: Thread? = null
        private var lastMessage: Message? = null
        /**
         * Any incoming message registers its replyTo and then calls start. start does nothing once
         * the worker exists; with auto start turned off, this call is what begins the job.
         */
        val messenger = Messenger(Handler(Looper.getMainLooper()) { msg ->
            msg.replyTo?.let { client ->
                clients.add(client)
                lastMessage?.let { send(client, it) }
            }
            start()
            true
        })

        fun start() {
            // start only runs on the main thread, so this check and the assignment below cannot
            // race, and each job runs once.
            if (worker != null || requests.isEmpty()) return
            worker = Thread {
                val client = OkHttpClient()
                val completed = ArrayList<DownloadFileRequest>()
                var failed: DownloadFileRequest? = null
                requests.forEachIndexed { index, request ->
                    try {
                        // Progress covers the whole job. With 4 files, halfway through the second
                        // one (index 1, fraction 0.5) gives 1.5 × 100 / 4 = 37 percent.
                        download(client, request) { fraction ->
                            post(Message.obtain(null, ServiceState.PROGRESS.flag, ((index + fraction) * 100 / requests.size).toInt(), 0))
                        }
                        completed.add(request)
                    } catch (e: Exception) {
                        Log.e(DownloadFileService::class.java.name, "${request.url}: ${e.message}")
                        // A failure is logged and the loop goes on, so one bad URL does not stop
                        // the others; only the first failure is reported.
                        if (failed == null) failed = request
                    }
                }
                val bundle = Bundle()
                var what = ServiceState.FINISHED.flag
                if (completed.isNotEmpty()) {
                    what = what or ServiceState.COMPLETED.flag
                    bundle.putParcelableArrayList(ServiceState.COMPLETED.name, completed)
                }
                failed?.let {
                    what = what or ServiceState.FAILED.flag
                    bundle.putParcelable(ServiceState.FAILED.name, it)
                }
                // For example, two files done and one failed gives what = FINISHED | COMPLETED |
                // FAILED = 0x0E, with both bundle keys set.
                post(Message.obtain(null, what).apply { data = bundle }, last = true)
            }.apply { start() }
        }

        private fun post(message: Message, last: Boolean = false) {
            mainHandler.post {
                if (last) lastMessage = message
                // Iterates over a copy because send removes clients whose process is gone.
                clients.toList().forEach { send(it, message) }
            }
        }

        private fun send(client: Messenger, message: Message) {
            try {
                // Each client gets its own copy, since one Message cannot be sent twice; the
                // original stays available for later clients and for lastMessage.
                client.send(Message.obtain(message))
            } catch (e: RemoteException) {
                clients.remove(client)
            }
        }
    }

    /** Writes the file beside its target first, so a broken download never leaves a partial file. */
    private fun download(client: OkHttpClient, request: DownloadFileRequest, onProgress: (Float) -> Unit) {
        client.newCall(Request.Builder().url(request.url).build()).execute().use { response ->
            val body = response.body()
            if (!response.isSuccessful || body == null) throw Exception("HTTP ${response.code()}")
            val target = File(request.path)
            target.parentFile?.mkdirs()
            val temp = File(target.path + ".part")
            // contentLength is -1 when the server sends no length, and then no progress is
            // reported within that file.
            val length = body.contentLength()
            var read = 0L
            body.byteStream().use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        read += count
                        if (length > 0) onProgress(read.toFloat() / length)
                    }
                }
            }
            if (!temp.renameTo(target)) throw Exception("cannot write ${request.path}")
        }
    }

    /**
     * Parcelable for the result bundle, and Serializable for the request list put in the intent
     * extra.
     */
    @Parcelize
    data class DownloadFileRequest(val url: String, val path: String) : Parcelable, Serializable

    companion object {
        const val DOWNLOAD_REQUESTS = "DownloadFileService::DOWNLOAD_REQUESTS"
        const val DOWNLOAD_AUTO_START = "DownloadFileService::DOWNLOAD_AUTO_START"
    }
}
