/*
 * Plays looping background music on two MediaPlayers so that a new track can crossfade over the
 * one already playing. play(Music) picks a player, records it in indexPlayer and prepares the file
 * asynchronously. onPrepared() then either starts it through resume() or, if the other player is
 * still playing, fades the old one out and the new one in over 5000 ms. The "sound" preference
 * gates every start. isPaused and isPlayerReleased are shared with the Handler-driven fade
 * runnables, so those runnables stop touching the players once onUnbind releases them.
 */
package com.lanvavel.moonlight.services.music

import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Log
import com.lanvavel.moonlight.managers.AppManager
import com.lanvavel.moonlight.models.entities.Music
import org.koin.android.ext.android.inject
import java.io.File
import java.util.logging.Level
import java.util.logging.Logger

class MusicService: Service(), MediaPlayer.OnPreparedListener {
    /**
     * 0 selects player1 and 1 selects player2; resume() starts only the selected player.
     */
    private var indexPlayer = 0
    private var music: Music? = null
    private val player1 = MediaPlayer()
    private val player2 = MediaPlayer()
    private val musicBind = MusicBinder()
    /**
     * Starts true so the setEnabled() call in init takes its resume branch.
     */
    private var isPaused = true
    private var isPlayerReleased = true
    private val mManager: AppManager by inject()

    init {
        initPlayer(player1)
        initPlayer(player2)
        isPlayerReleased = false
        setEnabled()
    }

    private fun isMusicEnabled() : Boolean {
        return mManager.getPref("sound", true) as Boolean
    }

    override fun onPrepared(mp: MediaPlayer?) {
        if (isMusicEnabled()){
            Log.d("MUSIC[$mp]", "Duration : ${mp?.duration}")
            // For example, if player1 is still looping track A when track B finishes preparing on
            // player2, the second branch fades player1 out while player2 fades in.
            when {
                mp === player1 && player2.isPlaying -> {
                    fadeOut(player2, CROSSFADE_DURATION)
                    fadeIn(player1, CROSSFADE_DURATION)
                }
                mp === player2 && player1.isPlaying -> {
                    fadeOut(player1, CROSSFADE_DURATION)
                    fadeIn(player2, CROSSFADE_DURATION)
                }
                else -> resume()
            }
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return musicBind
    }

    override fun onUnbind(intent: Intent): Boolean {
        stop()
        // After release the players are unusable; isPlayerReleased lets fade runnables still
        // queued on the Handler skip them.
        player1.release()
        player2.release()
        isPlayerReleased = true
        return super.onUnbind(intent)
    }

    inner class MusicBinder: Binder() {
        fun getService(): MusicService {
            return this@MusicService
        }
    }

    fun stop() {
        if (player1.isPlaying) player1.stop()
        if (player2.isPlaying) player2.stop()
        // Clearing music lets a later play() of the same track reload it instead of being skipped
        // by the security check.
        music = null
    }

    fun resume() {
        if (isMusicEnabled()){
            music?.let {
                if (indexPlayer == 0) {
                    player1.start()
                    player1.isLooping = true
                } else {
                    player2.start()
                    player2.isLooping = true
                }
            }
            // Marked unpaused even when no track is loaded yet, so the next setEnabled() call
            // pauses.
            isPaused = false
        }
    }

    fun pause() {
        if (player1.isPlaying) player1.pause()
        if (player2.isPlaying) player2.pause()
        isPaused = true
    }

    fun play(music: Music, player: MediaPlayer) {
        val uri = Uri.fromFile(getSoundsFile(music))
        try {
            player.reset()
            // A player that a crossfade faded out starts its next track at full volume again.
            player.setVolume(MUSIC_VOLUME, MUSIC_VOLUME)
            player.setDataSource(this, uri)
            player.prepareAsync()
        } catch (e: Exception) {
            Logger.getGlobal().log(Level.WARNING, e.toString())
            // Clearing music on failure lets the same track be retried, since the security
            // comparison in play(Music) then differs.
            this.music = null
        }
    }

    fun play(music: Music, forcePlay: Boolean = false) {
        // A track whose security matches the current one is ignored unless forcePlay is set.
        if (forcePlay || this.music?.security != music.security){
            this.music = music
            // While player1 is playing the new track goes to player2; otherwise it goes to
            // player1, whatever player2 is doing.
            if (player1.isPlaying) {
                play(music, player2)
                indexPlayer = 1
            }
            else {
                play(music, player1)
                indexPlayer = 0
            }
        }
    }

    private fun initPlayer(player: MediaPlayer) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            player.setAudioAttributes(audioAttributes)
        }
        player.setOnPreparedListener(this)
        player.isLooping = false
    }

    fun setEnabled() {
        // Acts as a toggle: each call flips between pause() and resume().
        if (!isPaused) pause()
        else resume()
    }

    /**
     * For example, id 12 loads "12-<security>.mp3" from the folder named after the music type, or
     * from filesDir itself when the type is null.
     */
    private fun getSoundsFile(music: Music) : File = File(
        "$filesDir/${music.type ?: ""}",
        "${music.id}-${music.security}.mp3")

    // Lowers the volume every 100 ms over the given duration, then stops the player
    private fun fadeOut(player: MediaPlayer, duration: Int) {
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            private val deviceVolume = MUSIC_VOLUME
            private var volume = 0f
            private var time = duration.toFloat()
            override fun run() {
                // If this outgoing player has stopped but the service is not paused, resume()
                // starts the player chosen by indexPlayer, which after a crossfade is the incoming
                // one.
                if (!isPlayerReleased && !isPaused && !player.isPlaying)
                    resume()
                time -= 100f
                // With a duration of 5000, the first tick gives 1 * 4900 / 5000 = 0.98 and the
                // fiftieth gives 0, after which the player is stopped.
                volume = deviceVolume * time / duration
                if (!isPlayerReleased)
                    player.setVolume(volume, volume)
                if (time > 0)
                    handler.postDelayed(this, 100)
                else if(!isPlayerReleased)
                    player.stop()
            }
        }, 100)
    }

    // Raises the volume every 100 ms over the given duration
    private fun fadeIn(player: MediaPlayer, duration: Int) {
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            private val deviceVolume = MUSIC_VOLUME
            private var volume = 0f
            private var time = 0f
            override fun run() {
                if (!isPlayerReleased && !isPaused && !player.isPlaying)
                    resume()
                time += 100f
                // With a duration of 5000, the volume rises by 0.02 per tick and reaches 1 on the
                // fiftieth tick, when rescheduling ends.
                volume = deviceVolume * time / duration
                if (!isPlayerReleased) {
                    player.setVolume(volume, volume)
                }
                if (time < duration) {
                    handler.postDelayed(this, 100)
                }
            }
        }, 100)
    }

    companion object {
        private const val CROSSFADE_DURATION = 5000
        private const val MUSIC_VOLUME = 1f
    }
}
