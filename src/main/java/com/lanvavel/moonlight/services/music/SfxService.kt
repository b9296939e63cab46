/*
 * Plays one sound file at a time on a single looping MediaPlayer, loading it from filesDir by
 * type, id and security. play() resets the player and prepares the file asynchronously.
 * onPrepared() then starts it through resume(), which checks the "sound" preference first. The
 * volume comes from the "volume" preference, divided by ten.
 */
package com.lanvavel.moonlight.services.music

import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import com.lanvavel.moonlight.managers.AppManager
import com.lanvavel.moonlight.models.entities.Sound
import org.koin.android.ext.android.inject
import java.io.File
import java.util.logging.Level
import java.util.logging.Logger

class SfxService: Service(),
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener {
    private var sound: Sound? = null
    private val player = MediaPlayer()
    private val sfxBind = SfxBinder()
    private var isPaused = true
    private val mManager: AppManager by inject()

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            player.setAudioAttributes(audioAttributes)
        }
        player.setOnPreparedListener(this)
        player.setOnCompletionListener(this)
        player.setOnErrorListener(this)
        player.isLooping = true
        setVolume()
        setEnabled()
    }

    fun isMusicEnabled() : Boolean {
        return mManager.getPref("sound", true) as Boolean
    }

    fun getVolume() : Int {
        // Defaults to 5, which setVolume(Int) turns into 0.5 on both channels.
        return mManager.getPref("volume", 5) as Int
    }

    fun setVolume(value: Int){
        // Divides by ten, so a stored 7 becomes 0.7 on each channel.
        player.setVolume(value / 10f, value / 10f)
    }

    override fun onCompletion(mp: MediaPlayer?) {

    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call
        // onCompletion(), which does nothing here.
        return false
    }

    override fun onPrepared(mp: MediaPlayer?) {
        resume()
    }

    override fun onBind(intent: Intent): IBinder {
        return sfxBind
    }

    override fun onUnbind(intent: Intent): Boolean {
        player.stop()
        player.release()
        sound = null
        return super.onUnbind(intent)
    }

    inner class SfxBinder: Binder() {
        fun getService(): SfxService {
            return this@SfxService
        }
    }

    private fun getSoundsFile(sound: Sound) : File = File(
        "$filesDir/${sound.type ?: ""}",
        "${sound.id}-${sound.security}.mp3")

    fun resume() {
        if (isMusicEnabled())
        {
            // With no sound loaded there is nothing to start, but isPaused is still cleared.
            if (sound != null) player.start()
            isPaused = false
        }
    }

    fun pause(){
        // isPaused is left unchanged here; setEnabled() is what marks the service as paused.
        player.pause()
    }

    fun play(sound: Sound) {
        // Asking for the current sound again is ignored, so its loop is not restarted.
        if (this.sound?.security != sound.security) {
            this.sound = sound
            player.reset()
            val uri = Uri.fromFile(getSoundsFile(sound))
            try {
                player.setDataSource(this, uri)
                player.prepareAsync()
            } catch (e: Exception) {
                Logger.getGlobal().log(Level.WARNING, e.toString())
                // Clearing sound lets a retry with the same sound pass the security check.
                this.sound = null
            }
        }
    }

    fun setVolume() {
        setVolume(getVolume())
    }

    fun setEnabled(){
        // If a sound is playing and the preference is off, it pauses. If nothing is playing and
        // the service is marked paused, it calls resume(), which still checks the preference.
        if (player.isPlaying){
            if (!isMusicEnabled()){
                pause()
                isPaused = true
            }
        } else
            if (isPaused)
                resume()
    }
}
