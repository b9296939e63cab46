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
 * Downloads the files of its start intent ("DownloadFileService::DOWNLOAD_REQUESTS") one after the
 * other on a worker thread. Clients register by sending any message with their replyTo Messenger;
 * they get PROGRESS messages (arg1 = percent of all files) and a last FINISHED message, flagged
 * COMPLETED with the downloaded requests and/or FAILED with the first failed one. A client that
 * registers after the end gets that last message at once.
 */
class DownloadFileService : Service() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val clients = mutableListOf<Messenger>()
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { msg ->
        msg.replyTo?.let { client ->
            clients.add(client)
            lastMessage?.let { send(client, it) }
        }
        if (!autoStart) start()
        true
    })
    private val requests = mutableListOf<DownloadFileRequest>()
    private var autoStart = true
    private var worker: Thread? = null
    private var lastMessage: Message? = null

    override fun onBind(intent: Intent): IBinder {
        readRequests(intent)
        return messenger.binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let { readRequests(it) }
        return START_NOT_STICKY
    }

    @Suppress("UNCHECKED_CAST")
    private fun readRequests(intent: Intent) {
        if (worker != null || requests.isNotEmpty()) return
        (intent.getSerializableExtra(DOWNLOAD_REQUESTS) as? List<DownloadFileRequest>)?.let { requests.addAll(it) }
        autoStart = intent.getBooleanExtra(DOWNLOAD_AUTO_START, true)
        if (autoStart) start()
    }

    private fun start() {
        if (worker != null || requests.isEmpty()) return
        worker = Thread {
            val client = OkHttpClient()
            val completed = ArrayList<DownloadFileRequest>()
            var failed: DownloadFileRequest? = null
            requests.forEachIndexed { index, request ->
                try {
                    download(client, request) { fraction ->
                        post(Message.obtain(null, ServiceState.PROGRESS.flag, ((index + fraction) * 100 / requests.size).toInt(), 0))
                    }
                    completed.add(request)
                } catch (e: Exception) {
                    Log.e(DownloadFileService::class.java.name, "${request.url}: ${e.message}")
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
            post(Message.obtain(null, what).apply { data = bundle }, last = true)
        }.apply { start() }
    }

    /** Writes the file beside its target first, so a broken download never leaves a partial file. */
    private fun download(client: OkHttpClient, request: DownloadFileRequest, onProgress: (Float) -> Unit) {
        client.newCall(Request.Builder().url(request.url).build()).execute().use { response ->
            val body = response.body()
            if (!response.isSuccessful || body == null) throw Exception("HTTP ${response.code()}")
            val target = File(request.path)
            target.parentFile?.mkdirs()
            val temp = File(target.path + ".part")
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

    private fun post(message: Message, last: Boolean = false) {
        mainHandler.post {
            if (last) lastMessage = message
            clients.toList().forEach { send(it, message) }
        }
    }

    private fun send(client: Messenger, message: Message) {
        try {
            client.send(Message.obtain(message))
        } catch (e: RemoteException) {
            clients.remove(client)
        }
    }

    @Parcelize
    data class DownloadFileRequest(val url: String, val path: String) : Parcelable, Serializable

    companion object {
        const val DOWNLOAD_REQUESTS = "DownloadFileService::DOWNLOAD_REQUESTS"
        const val DOWNLOAD_AUTO_START = "DownloadFileService::DOWNLOAD_AUTO_START"
    }
}
