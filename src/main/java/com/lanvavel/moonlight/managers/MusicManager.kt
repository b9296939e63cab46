/*
 * Keeps a LiveData flag saying whether a music file is stored locally and, when it is missing,
 * downloads it through DownloadFileService. updateMusicResources works out the local path and the
 * URL, lowers the flag, binds to and starts the service, and registers mDownloadMessenger with it.
 * The service's replies reach DownloadHandler. On a FINISHED state, DownloadHandler unbinds and
 * stops the service, and it raises the flag only if a non-empty COMPLETED list arrives. Flag
 * writes go through LiveData, so they belong on the main thread, including the write in init.
 */
package com.lanvavel.moonlight.managers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.lanvavel.moonlight.models.entities.Music
import com.lanvavel.moonlight.services.ServiceState
import com.lanvavel.moonlight.services.api.ApiService
import com.lanvavel.moonlight.services.file.DownloadFileService
import com.lanvavel.moonlight.services.file.DownloadFileService.DownloadFileRequest
import java.io.File
import java.io.Serializable
import org.koin.ext.getFullName

class MusicManager(private val mContext: Context) {
    private val isUpToDateHolder = MutableLiveData<Boolean>()
    internal var downloadService: Intent? = null
    internal var downloadConnection: ServiceConnection? = null
    /**
     * Handler() takes the Looper of the thread that constructs this manager, so the service's
     * replies are handled on that thread.
     */
    internal var mDownloadMessenger = Messenger(DownloadHandler(this))

    init {
        isUpToDateHolder.value = true
    }

    var isUpToDate: Boolean?
        get() = isUpToDateHolder.value
        set(value) {
            isUpToDateHolder.value = value
        }

    fun observeUpdate(owner: LifecycleOwner, observer: Observer<in Boolean>) {
        // Removing the owner's earlier observers first means a repeated call replaces the observer
        // instead of adding another one.
        isUpToDateHolder.removeObservers(owner)
        isUpToDateHolder.observe(owner, observer)
    }

    fun reset() {
        isUpToDateHolder.value = true
    }

    fun updateMusicResources(music: Music) {
        downloadService = null

        // A null type puts the file directly in filesDir, as its URL directly under sound/. mkdirs
        // also creates missing parent directories.
        val directory = File(mContext.filesDir, music.type ?: "")
        if (!directory.exists()) {
            directory.mkdirs()
        }

        val downloads = mutableListOf<DownloadFileRequest>()
        val remoteName = "${music.id}-${music.security}.mp3"
        // Only whether the file exists is checked. For id 12, security ab and type bgm, it looks
        // for filesDir/bgm/12-ab.mp3 and, if that file is absent, fetches
        // assetUrl/sound/bgm/12-ab.mp3.
        if (!File("${directory}/${remoteName}").exists()) {
            downloads.add(
                DownloadFileRequest(
                    "${ApiService.assetUrl}/sound/${music.type?.let { "$it/" } ?: ""}${remoteName}",
                    "${directory}/${remoteName}"
                )
            )
        }

        // With the file already present, the flag turns true at once and the service is never
        // touched.
        if (downloads.isEmpty()) {
            isUpToDate = true
        } else {
            isUpToDate = false

            val serviceIntent = Intent(mContext, DownloadFileService::class.java).apply {
                putExtra(DownloadFileService.DOWNLOAD_REQUESTS, downloads as Serializable)
                putExtra(DownloadFileService.DOWNLOAD_AUTO_START, true)
                // The first URL as data makes each download a binding of its own.
                data = Uri.parse(downloads[0].url)
            }

            downloadService = serviceIntent
            mContext.bindService(
                serviceIntent,
                object : ServiceConnection {
                    override fun onServiceDisconnected(name: ComponentName?) {
                        // A plain Handler ignores every message, so anything sent to this
                        // messenger after a disconnect is dropped.
                        mDownloadMessenger = Messenger(Handler())
                    }

                    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                        // The message carries a what of -1, and its replyTo holds the messenger
                        // through which the service reports its states to DownloadHandler.
                        val msg: Message = Message.obtain(DownloadHandler(this@MusicManager), -1)
                        msg.replyTo = mDownloadMessenger
                        Messenger(service).send(msg)
                    }
                }.also { downloadConnection = it },
                Context.BIND_AUTO_CREATE
            )
            // Starting the service as well as binding it keeps it running until DownloadHandler
            // unbinds and stops it.
            mContext.startService(downloadService)
        }
    }

    companion object {
        /**
         * It holds the manager explicitly because it is nested in the companion rather than
         * declared as an inner class.
         */
        class DownloadHandler(private val musicManager: MusicManager) : Handler() {
            override fun handleMessage(msg: Message) {
                Log.d(DownloadHandler::class.getFullName(), "${msg.what} => ${msg.data}")
                // what is tested as a bit set, and a message without the FINISHED bit is only
                // logged.
                if (msg.what and ServiceState.FINISHED.flag != 0) {
                    // Doesn't need to keep the download service
                    musicManager.downloadConnection?.let { musicManager.mContext.unbindService(it) }
                    // Clearing the connection stops a second FINISHED message from unbinding it
                    // again, which unbindService rejects with an exception.
                    musicManager.downloadConnection = null
                    if (musicManager.downloadService != null) {
                        musicManager.mContext.stopService(musicManager.downloadService)
                        musicManager.downloadService = null
                    }

                    // COMPLETED is checked first, so a message with both the COMPLETED and FAILED
                    // bits takes only this branch.
                    if (msg.what and ServiceState.COMPLETED.flag != 0) {
                        val completed =
                            msg.data.getParcelableArrayList<Parcelable>(ServiceState.COMPLETED.name)
                        // A missing or empty list leaves the flag false.
                        if (completed?.isNotEmpty() == true) {
                            musicManager.isUpToDate = true
                        }
                    } else if (msg.what and ServiceState.FAILED.flag != 0) {
                        // Logs the failed request, or just the state name when the bundle holds no
                        // request.
                        Log.e(
                            DownloadHandler::class.getFullName(),
                            msg.data.getParcelable<DownloadFileRequest>(ServiceState.FAILED.name)?.toString()
                                ?: ServiceState.FAILED.name
                        )
                    }
                }
            }
        }
    }
}
