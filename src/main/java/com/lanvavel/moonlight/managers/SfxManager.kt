/*
 * Downloads one sound file through DownloadFileService and exposes a LiveData flag that is false
 * while the download runs. updateSoundResources builds the local path and the URL, lowers the
 * flag, binds to and starts the service, and registers mDownloadMessenger with it. The inner
 * DownloadHandler receives the service's states. On FINISHED it unbinds and stops the service, and
 * it raises the flag only when a non-empty COMPLETED list arrives. Flag writes go through
 * LiveData, so they belong on the main thread.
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
import com.lanvavel.moonlight.models.entities.Sound
import com.lanvavel.moonlight.services.ServiceState
import com.lanvavel.moonlight.services.api.ApiService
import com.lanvavel.moonlight.services.file.DownloadFileService
import com.lanvavel.moonlight.services.file.DownloadFileService.DownloadFileRequest
import java.io.File
import java.io.Serializable
import org.koin.ext.getFullName

class SfxManager(private val mContext: Context) {
    private val isUpToDateHolder = MutableLiveData<Boolean>()
    internal var downloadService: Intent? = null
    internal var downloadConnection: ServiceConnection? = null
    /**
     * The handler takes the Looper of the thread constructing this manager, so the service's
     * replies run there.
     */
    internal var mDownloadMessenger = Messenger(DownloadHandler())

    init {
        isUpToDateHolder.value = true
    }

    var isUpToDate: Boolean?
        get() = isUpToDateHolder.value
        set(value) {
            isUpToDateHolder.value = value
        }

    fun observeUpdate(owner: LifecycleOwner, observer: Observer<in Boolean>) {
        // Dropping the owner's earlier observers makes a repeated call replace the observer rather
        // than add one.
        isUpToDateHolder.removeObservers(owner)
        isUpToDateHolder.observe(owner, observer)
    }

    fun reset() {
        isUpToDateHolder.value = true
    }

    fun updateSoundResources(sound: Sound) {
        downloadService = null

        // A null type puts the file directly in filesDir, as its URL directly under sound/.
        val directory = File(mContext.filesDir, sound.type ?: "")
        if (!directory.exists()) {
            directory.mkdirs()
        }

        val downloads = mutableListOf<DownloadFileRequest>()
        val remoteName = "${sound.id}-${sound.security}.mp3"
        // There is no existence check here: the request is always added, so a stored file is
        // fetched again. For id 7, security x and no type, the URL ends in sound/7-x.mp3 and the
        // target is filesDir/7-x.mp3.
        downloads.add(
            DownloadFileRequest(
                "${ApiService.assetUrl}/sound/${sound.type?.let { "$it/" } ?: ""}${remoteName}",
                "${directory}/${remoteName}"
            )
        )

        // The flag is lowered before binding because a download always follows.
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
                    // Messages reaching this plain Handler are ignored, so replies that arrive
                    // after a disconnect go nowhere.
                    mDownloadMessenger = Messenger(Handler())
                }

                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    // The message carries a what of -1, and its replyTo holds the messenger the
                    // service answers with its states.
                    val msg: Message = Message.obtain(DownloadHandler(), -1)
                    msg.replyTo = mDownloadMessenger
                    Messenger(service).send(msg)
                }
            }.also { downloadConnection = it },
            Context.BIND_AUTO_CREATE
        )
        // Starting the service as well as binding it keeps it running until DownloadHandler unbinds
        // and stops it.
        mContext.startService(downloadService)
    }

    /**
     * As an inner class, it reads and clears the manager's fields directly.
     */
    inner class DownloadHandler : Handler() {
        override fun handleMessage(msg: Message) {
            Log.d(DownloadHandler::class.getFullName(), "${msg.what} => ${msg.data}")
            // what is a bit set, and a message without the FINISHED bit is only logged.
            if (msg.what and ServiceState.FINISHED.flag != 0) {
                // Doesn't need to keep the download service
                downloadConnection?.let { mContext.unbindService(it) }
                // Nulling the connection stops a second FINISHED message from unbinding twice,
                // which unbindService rejects.
                downloadConnection = null
                if (downloadService != null) {
                    mContext.stopService(downloadService)
                    downloadService = null
                }

                // COMPLETED wins over FAILED when both bits are set.
                if (msg.what and ServiceState.COMPLETED.flag != 0) {
                    val completed =
                        msg.data.getParcelableArrayList<Parcelable>(ServiceState.COMPLETED.name)
                    // A missing or empty list keeps the flag false.
                    if (completed?.isNotEmpty() == true) {
                        isUpToDate = true
                    }
                } else if (msg.what and ServiceState.FAILED.flag != 0) {
                    // Logs the failed request, or the state name if the bundle has no request.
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
