/*
 * Drives the story screen from StoryViewModel.story. Each new StoryData first starts its music and
 * sound, then either ends the episode or lays out its moment across the NPC, move, bubble and
 * answer views. Answers go back to the view model through onResponse, and the next StoryData
 * returns through the same observer. The startingEpisode flag ties a request to its answer: it is
 * set just before episodeStart, and the next showStory reads and clears it. Music and sound play
 * through two bound services, bound in onCreate, unbound in onDestroy, and paused and resumed with
 * the activity.
 */
package com.lanvavel.moonlight.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import androidx.lifecycle.Observer
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.delegates.IConnectedMenuHandler
import com.lanvavel.moonlight.delegates.Live2dNpcsCheckerHandler
import com.lanvavel.moonlight.fragments.alert.StorylineEndFragment
import com.lanvavel.moonlight.fragments.bank.BankFragment
import com.lanvavel.moonlight.fragments.vampire.MenuVampiresFragment
import com.lanvavel.moonlight.managers.Live2dManager
import com.lanvavel.moonlight.managers.MusicManager
import com.lanvavel.moonlight.managers.SfxManager
import com.lanvavel.moonlight.models.entities.Music
import com.lanvavel.moonlight.models.entities.Sound
import com.lanvavel.moonlight.models.entities.StoryData
import com.lanvavel.moonlight.models.entities.moments.DialogScene
import com.lanvavel.moonlight.models.entities.moments.DialogSceneMoment
import com.lanvavel.moonlight.models.entities.moments.MomentEnum
import com.lanvavel.moonlight.models.entities.moments.Null
import com.lanvavel.moonlight.models.entities.moments.NullMoment
import com.lanvavel.moonlight.models.entities.moments.Place
import com.lanvavel.moonlight.models.viewmodels.StoryViewModel
import com.lanvavel.moonlight.services.music.MusicService
import com.lanvavel.moonlight.services.music.SfxService
import com.lanvavel.moonlight.utils.StoryDatas
import com.lanvavel.moonlight.views.layouts.BubblesLayout
import com.lanvavel.moonlight.views.layouts.NpcsLayout
import com.lanvavel.moonlight.views.layouts.PlaceNameView
import com.lanvavel.moonlight.views.layouts.PlaceTransitionsLayout
import com.lanvavel.moonlight.views.layouts.SceneTransitionsLayout
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The game screen: shows each story state of StoryViewModel (the "story" extra first) through the
 * story views, and plays its music and sound.
 *
 * A dialog scene without answers is closed with end(); the null moment that ends an episode asks
 * for a rating and starts the next episode (episodeStart). A null moment in answer to episodeStart
 * means the storyline has no episode left: the storyline end prompt opens.
 */
class StoryActivity : ApplicationActivity(), IConnectedMenuHandler {
    private val mStoryViewModel: StoryViewModel by viewModel()
    private val mMusicManager: MusicManager by inject()
    private val mSfxManager: SfxManager by inject()
    private val mLive2dManager: Live2dManager by inject()
    private val live2dNpcsCheckerHandler = Live2dNpcsCheckerHandler(this)

    private lateinit var npcsLayout: NpcsLayout
    private lateinit var moves: PlaceTransitionsLayout
    private lateinit var bubbles: BubblesLayout
    private lateinit var responses: SceneTransitionsLayout
    private lateinit var placeName: PlaceNameView

    /**
     * Id of the place on screen. Its name is shown again only when a moment moves to another
     * place.
     */
    private var placeId: Int? = null
    /**
     * Counts the current moment's bubbles not yet passed with the "next" answer. While it is above
     * 1, responses.isMultipleBubbles is true.
     */
    private var remainingBubbles = 0
    /**
     * True only between a call to episodeStart and the showStory that answers it.
     */
    private var startingEpisode = false

    /**
     * Kept so that a music service connecting after playMusic can still start this music.
     */
    private var music: Music? = null
    private var musicService: MusicService? = null
    private var sfxService: SfxService? = null

    private val musicConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of another type leaves musicService null, and every call through it is then
            // skipped.
            musicService = (service as? MusicService.MusicBinder)?.getService()
            // The service may connect after playMusic has run. The stored music starts here only
            // if its file is already up to date; otherwise the observer registered in playMusic
            // starts it.
            if (mMusicManager.isUpToDate == true) music?.let { musicService?.play(it) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            musicService = null
        }
    }

    private val sfxConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            sfxService = (service as? SfxService.SfxBinder)?.getService()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            sfxService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_story)

        npcsLayout = findViewById(R.id.story_npcs)
        moves = findViewById(R.id.story_moves)
        bubbles = findViewById(R.id.story_bubbles)
        responses = findViewById(R.id.story_responses)
        placeName = findViewById(R.id.story_place_name)

        // The listener's first argument is ignored; only the answer id is passed on.
        responses.onTransitionSelectedListener = { _, id -> onResponse(id) }

        loadingObserver(mStoryViewModel)
        // A refused request (wallet empty...) leaves the answers usable again.
        mStoryViewModel.loading.observe(this, Observer { if (!it) responses.isEnabled = true })
        // A null story is ignored, and the screen keeps its last moment.
        mStoryViewModel.story.observe(this, Observer { it?.let(::showStory) })

        // The connection callbacks arrive later, so musicService and sfxService may still be null
        // when the first story shows; both play paths check for that.
        bindService(Intent(this, MusicService::class.java), musicConnection, Context.BIND_AUTO_CREATE)
        bindService(Intent(this, SfxService::class.java), sfxConnection, Context.BIND_AUTO_CREATE)
        // Sound and volume follow the settings, also while they are changed over the story.
        mAppManager.prefChanged.observe(this, Observer { key ->
            when (key) {
                "sound" -> if (mAppManager.getPref("sound", true) as Boolean) resumeSound() else pauseSound()
                "volume" -> sfxService?.setVolume()
            }
        })

        val story = intent.getParcelableExtra<StoryData>("story")
        // The extra is used only on a first creation. After a recreation the view model still
        // holds its story, and when it holds none the current story is fetched.
        if (savedInstanceState == null && story != null) mStoryViewModel.story.value = story
        else if (mStoryViewModel.story.value == null) mStoryViewModel.fetchStory()
    }

    override fun onResume() {
        super.onResume()
        // Read on every resume, so a change of the Live2D setting made on another screen applies
        // on return.
        npcsLayout.useLive2dActors = mLive2dManager.isLive2dEnabled()
        npcsLayout.onResume()
        resumeSound()
    }

    override fun onPause() {
        npcsLayout.onPause()
        pauseSound()
        super.onPause()
    }

    override fun onDestroy() {
        npcsLayout.onDestroy()
        // Both connections were bound in onCreate, and each is unbound once here.
        unbindService(musicConnection)
        unbindService(sfxConnection)
        super.onDestroy()
    }

    private fun resumeSound() {
        musicService?.resume()
        sfxService?.resume()
    }

    private fun pauseSound() {
        musicService?.pause()
        sfxService?.pause()
    }

    private fun showStory(story: StoryData) {
        // Read and cleared before anything else, so the flag only ever describes the answer to the
        // latest episodeStart.
        val fromEpisodeStart = startingEpisode
        startingEpisode = false

        // Music and sound start for every story, the episode-ending one included.
        story.music?.let(::playMusic)
        story.sound?.let(::playSound)

        val moment = story.moment
        if (moment is NullMoment) {
            clearMoment()
            // Example: the null moment that ends an episode clears the scene and calls
            // episodeStart with the flag set. If the answer is again a null moment, the flag sends
            // it to the storyline end prompt instead of another episodeStart, which would
            // otherwise repeat without end.
            if (fromEpisodeStart) {
                alert(StorylineEndFragment.newInstance(null))
            } else {
                // The rating is offered with the ending moment, before the next episode is
                // requested.
                mRatingManager.tryToShowRating(moment)
                startingEpisode = true
                mStoryViewModel.episodeStart()
            }
            return
        }
        // StoryDatas gives showMoment the place, actors, moves, bubbles, dialogs and moment type.
        showMoment(StoryDatas(moment, story.music, story.sound))
    }

    private fun showMoment(datas: StoryDatas) {
        // A moment without a place keeps the current place and its name.
        datas.place?.let { place ->
            npcsLayout.setPlace(place)
            // The name shows only when the place id changes. placeId starts null, so the first
            // place's name is shown.
            if (place.id != placeId) placeName.setPlaceName(place.name, true)
            placeId = place.id
        }

        // The layout receives a new ArrayList copy, not the moment's own list.
        npcsLayout.setActors(ArrayList(datas.actors))
        // Only actors whose emotion has a Live2D model are checked, and the checker is not called
        // when there are none.
        datas.actors.filter { it.emotion.live2d != null }.map { it.emotion.npc }
            .takeIf { it.isNotEmpty() }?.let { live2dNpcsCheckerHandler.checkForList(it) }
        moves.setTransitions(datas.moves, mStoryViewModel)

        // Reset for each moment from its bubble count; onResponse counts it down.
        remainingBubbles = datas.bubbles.size
        bubbles.visibility = if (datas.bubbles.isEmpty()) View.GONE else View.VISIBLE
        // sorted returns a new list, so datas.bubbles stays in its original order.
        bubbles.setBubbles(datas.bubbles.sorted().toMutableList())

        // Answers show only for a scene. Any other moment hides them and clears their dialogs, so
        // no earlier answer can still be picked.
        if (datas.momentType == MomentEnum.SCENE) {
            responses.visibility = View.VISIBLE
            responses.setDialogs(datas.dialogs)
            responses.isMultipleBubbles = remainingBubbles > 1
        } else {
            responses.visibility = View.GONE
            responses.setDialogs(null)
        }
    }

    /**
     * Empties every moment view but keeps the place and its name.
     */
    private fun clearMoment() {
        npcsLayout.setActors(null)
        moves.setTransitions(listOf(), mStoryViewModel)
        bubbles.visibility = View.GONE
        responses.visibility = View.GONE
        responses.setDialogs(null)
    }

    /** -2 is the "next" answer of several bubbles, -1 the "close" answer of a scene without any. */
    private fun onResponse(id: Int) {
        when (id) {
            -2 -> {
                // Example: with 3 bubbles, the first -2 leaves 2 and keeps isMultipleBubbles true,
                // and the second leaves 1 and turns it off for the last bubble.
                bubbles.showNextBulle()
                remainingBubbles--
                responses.isMultipleBubbles = remainingBubbles > 1
            }
            -1 -> mStoryViewModel.end()
            else -> mStoryViewModel.talk(id)
        }
    }

    /** The music plays once its file is there, downloaded first when missing. */
    private fun playMusic(music: Music) {
        this.music = music
        mMusicManager.updateMusicResources(music)
        // The observer is tied to this activity and plays this call's music once the manager
        // reports true.
        mMusicManager.observeUpdate(this, Observer { upToDate ->
            if (upToDate == true) musicService?.play(music)
        })
    }

    private fun playSound(sound: Sound) {
        // Same flow as playMusic, except the sound is not kept for a service that connects later.
        mSfxManager.updateSoundResources(sound)
        mSfxManager.observeUpdate(this, Observer { upToDate ->
            if (upToDate == true) sfxService?.play(sound)
        })
    }

    override fun openBank(view: View) {
        alert(BankFragment())
    }

    override fun openVampires(view: View) {
        alert(MenuVampiresFragment())
    }

    companion object {
        /** The story screen on [story], or on the story fetched from the server when null. */
        fun newIntent(context: Context, story: StoryData?) = Intent(context, StoryActivity::class.java).apply {
            // With no story, the intent carries no extras, and onCreate fetches the story.
            story ?: return@apply
            // storyType holds a class name: DialogScene for a dialog scene, Place, Null, or
            // StoryData for any other moment.
            putExtra("storyType", when (story.moment) {
                is DialogSceneMoment -> DialogScene::class.java.name
                is Place -> Place::class.java.name
                is Null -> Null::class.java.name
                else -> StoryData::class.java.name
            })
            // Stored as a Parcelable under "story", the key that onCreate reads back.
            putExtra("story", story)
        }
    }
}
