/*
 * Runs one update at a time. updateLive2dResources picks the model folders that are missing or
 * empty, then starts and binds DownloadFileService with every archive request. It hands the
 * service a Messenger for its replies. On the finished message, the manager unbinds and stops the
 * service. It then unzips the completed archives on a background thread and posts the progress
 * back to the main thread. The running flag spans the whole update and blocks both a second update
 * and reset.
 */
package com.lanvavel.moonlight.managers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.lanvavel.moonlight.models.entities.Live2dProgress
import com.lanvavel.moonlight.models.entities.Npc
import com.lanvavel.moonlight.services.ServiceState
import com.lanvavel.moonlight.services.api.ApiService
import com.lanvavel.moonlight.services.file.DownloadFileService
import com.lanvavel.moonlight.services.file.DownloadFileService.DownloadFileRequest
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.File
import java.io.Serializable
import java.util.zip.ZipFile

/**
 * Keeps the Live2D models of the NPCs under filesDir/live2d/<id>-<security>/: a missing one is
 * downloaded as an archive through DownloadFileService, then unzipped. [progress] follows both
 * steps; isUpToDate turns false while they run. Live2D is on while the "animation_key" preference is.
 */
class Live2dManager(private val mContext: Context) : KoinComponent {
    private val mAppManager: AppManager by inject()
    /**
     * Starts true. Writes use setValue, so they happen on the main thread, and the unzip thread
     * posts its final write through mainHandler.
     */
    private val isUpToDateHolder = MutableLiveData<Boolean>(true)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so that the finished message can unbind it.
     */
    private var connection: ServiceConnection? = null
    private var running = false
    val progress = Live2dProgress()
    val rootDirectory = File(mContext.filesDir, "live2d")

    var isUpToDate: Boolean?
        get() = isUpToDateHolder.value
        private set(value) {
            isUpToDateHolder.value = value
        }

    /**
     * True when the preference was never set.
     */
    fun isLive2dEnabled(): Boolean = mAppManager.getPref(ANIMATION_KEY, true) as Boolean

    fun setLive2dEnabled(enabled: Boolean) = mAppManager.setPref(ANIMATION_KEY, enabled)

    /**
     * Removing the owner's earlier observers first leaves a single observer, even when this is
     * called again with the same owner.
     */
    fun observeUpdate(owner: LifecycleOwner, observer: Observer<in Boolean>) {
        isUpToDateHolder.removeObservers(owner)
        isUpToDateHolder.observe(owner, observer)
    }

    /** Left as is while an update runs. */
    fun reset() {
        if (!running) isUpToDate = true
    }

    /** Does nothing while Live2D is off or when every model is already there. */
    fun updateLive2dResources(npcs: List<Npc>) {
        if (!isLive2dEnabled() || running) return
        // A model key is "<id>-<security>" and is made distinct, so NPCs that share a model
        // download it once. For example, id 4 with security "x" is missing when live2d/4-x/ is
        // absent or empty. It is then requested from "<assetUrl>/live2d/4-x.zip" into
        // live2d/4-x.zip.
        val downloads = npcs.map { "${it.id}-${it.security}" }.distinct()
            .filter { File(rootDirectory, it).list().isNullOrEmpty() }
            .map { DownloadFileRequest("${ApiService.assetUrl}/live2d/$it.zip", "$rootDirectory/$it.zip") }
        // When no model is missing, progress and isUpToDate stay untouched.
        if (downloads.isEmpty()) return

        running = true
        isUpToDate = false
        progress.downloadProgress = 0
        progress.unzipProgess = 0
        progress.active = true

        // The requests travel as one serializable ArrayList, and the intent data is the first
        // archive URL.
        val intent = Intent(mContext, DownloadFileService::class.java)
            .putExtra(DownloadFileService.DOWNLOAD_REQUESTS, ArrayList(downloads) as Serializable)
            .putExtra(DownloadFileService.DOWNLOAD_AUTO_START, true)
            .setData(Uri.parse(downloads[0].url))
        // The replies are handled on the main looper, so progress and LiveData writes happen on
        // the main thread.
        val replies = Messenger(Handler(Looper.getMainLooper()) { msg -> onServiceMessage(intent, msg); true })
        connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // Hands the reply Messenger to the service in a message whose what is -1.
                Messenger(service).send(Message.obtain(null, -1).apply { replyTo = replies })
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }.also { mContext.bindService(intent, it, Context.BIND_AUTO_CREATE) }
        mContext.startService(intent)
    }

    private fun onServiceMessage(intent: Intent, msg: Message) {
        // what is a set of ServiceState flags. A single message can carry progress together with
        // the finish, and arg1 is taken as the download progress.
        if (msg.what and ServiceState.PROGRESS.flag != 0) progress.downloadProgress = msg.arg1
        if (msg.what and ServiceState.FINISHED.flag == 0) return

        // The service is released before unzipping, and connection is cleared.
        connection?.let { mContext.unbindService(it) }
        connection = null
        mContext.stopService(intent)
        // A failure is only logged. The archives listed as completed are still unzipped.
        if (msg.what and ServiceState.FAILED.flag != 0) {
            Log.e(Live2dManager::class.java.name, msg.data.getParcelable<DownloadFileRequest>(ServiceState.FAILED.name).toString())
        }
        // A missing list becomes empty, and the update then ends at once with everything at 100.
        val archives = msg.data.getParcelableArrayList<DownloadFileRequest>(ServiceState.COMPLETED.name).orEmpty()
        progress.downloadProgress = 100
        Thread {
            // Overall progress is (index + fraction) * 100 / count. For example, with 2 archives
            // and the second one half done, (1 + 0.5) * 100 / 2 gives 75.
            archives.forEachIndexed { index, archive ->
                unzip(File(archive.path)) { fraction -> mainHandler.post { progress.unzipProgess = ((index + fraction) * 100 / archives.size).toInt() } }
            }
            // The final state is posted to the main thread, which clears running and sets
            // isUpToDate to true.
            mainHandler.post {
                progress.unzipProgess = 100
                progress.active = false
                running = false
                isUpToDate = true
            }
        }.start()
    }

    /** Unpacks live2d/<name>.zip into live2d/<name>/ and deletes the archive. */
    private fun unzip(archive: File, onProgress: (Float) -> Unit) {
        // For example, live2d/4-x.zip unpacks into live2d/4-x/.
        val directory = File(archive.parentFile, archive.nameWithoutExtension)
        // Any error is logged and the archive is still deleted. A later update retries the model
        // only if its folder is still empty.
        try {
            ZipFile(archive).use { zip ->
                val entries = zip.entries().toList()
                entries.forEachIndexed { index, entry ->
                    val target = File(directory, entry.name)
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        // Parent folders are created here too, for files whose directory entries
                        // are not in the archive.
                        target.parentFile?.mkdirs()
                        zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                    }
                    // For example, after the 3rd of 10 entries this reports 0.3.
                    onProgress((index + 1f) / entries.size)
                }
            }
        } catch (e: Exception) {
            Log.e(Live2dManager::class.java.name, "${archive.name}: ${e.message}")
        }
        archive.delete()
    }

    companion object {
        const val ANIMATION_KEY = "animation_key"
    }
}
