/*
 * Plays the story screen against the game server. openStory creates a player at a chosen episode,
 * moment and action point balance, signs in through the launcher's intent extras, presses Home's
 * play button and launches the StoryActivity it starts. The tests then drive the scene with touch
 * events and answer taps. They check the place name, bubble text, answers, popups, server
 * requests, the player's points, downloaded files and the shadow media players. Each test destroys
 * its screen afterwards.
 */
package com.lanvavel.moonlight.activities

import android.content.Intent
import android.os.Looper
import android.net.Uri
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.lanvavel.moonlight.models.entities.AdRewardView
import com.google.android.gms.ads.InterstitialAd
import com.lanvavel.moonlight.fragments.alert.Live2dLoaderFragment
import com.lanvavel.moonlight.live2d.CharactersManager
import com.lanvavel.moonlight.managers.AppManager
import com.lanvavel.moonlight.views.layouts.NpcsLayout
import java.io.File
import org.koin.android.ext.android.get
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.lanvavel.moonlight.AppTest
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.gameserver.Player
import com.lanvavel.moonlight.fragments.alert.RatingAlertFragment
import com.lanvavel.moonlight.fragments.alert.StorylineEndFragment
import com.lanvavel.moonlight.fragments.alert.WalletEmptyAlertFragment
import com.lanvavel.moonlight.fragments.bank.BankFragment
import com.lanvavel.moonlight.fragments.vampire.MenuVampiresFragment
import com.lanvavel.moonlight.managers.Live2dManager
import com.lanvavel.moonlight.managers.RatingManager
import com.lanvavel.moonlight.services.api.ApiService
import com.lanvavel.moonlight.services.firebase.RemoteConfigService
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lanvavel.moonlight.views.NpcView
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import com.lanvavel.moonlight.views.PlaceHoverView
import com.lanvavel.moonlight.views.layouts.PlaceNameView
import com.lanvavel.moonlight.views.layouts.SceneTransitionsLayout
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class StoryActivityTest : AppTest() {
    /**
     * The server's record of the test's player, read after actions to check its points.
     */
    private lateinit var player: Player
    private lateinit var story: StoryActivity
    /**
     * Kept so that closeStory and the pause test can drive the lifecycle.
     */
    private lateinit var screen: ActivityController<StoryActivity>

    /** Closes the screen, so its error observers (ErrorManager is static) do not outlive the test. */
    @After
    fun closeStory() {
        screen.pause().stop().destroy()
    }

    /** Signed in through the launcher (which loads the session), then the home's play button opens the story. */
    private fun openStory(episode: Int = 0, moment: Int? = null, points: Int = 120, animation: Boolean = false): StoryActivity {
        // Written before any screen opens, so the animation setting the test chooses applies from
        // the start.
        RuntimeEnvironment.getApplication().getSharedPreferences("moonlight", 0).edit().putBoolean(Live2dManager.ANIMATION_KEY, animation).commit()
        player = server.addPlayer("Mina").apply {
            // By default the player has a full 120 of 120 points, and each dialog costs 30.
            lastConnection = LocalDate.now(); actionPoints = points; maxDailyActionPoints = 120; dialogPrice = 30
            this.episode = episode; this.moment = moment; nextEpisode = episode
        }
        ApiService.publicKey = "anonymous"; ApiService.privateKey = "anonymous"
        // The keys reach the launcher as intent extras, not as stored preferences.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, Intent().putExtra("public_key", player.publicKey)
            .putExtra("private_key", player.privateKey)).setup()
        val home = launch<HomeActivity>(nextStartedActivity())
        launcher.pause().stop().destroy()
        val play = home.get().findViewById<View>(R.id.home_play)
        waitUntil { play.isEnabled }
        play.performClick()
        screen = launch(nextStartedActivity())
        story = screen.get()
        // Home is destroyed, so only the story screen holds observers during the test.
        home.pause().stop().destroy()
        return story
    }

    private fun <T : View> v(id: Int) = story.findViewById<T>(id)

    /** The view and all views under it. */
    private fun View.flatten(): Sequence<View> = generateSequence(listOf(this)) { vs -> vs.flatMap { (it as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: listOf() }.takeIf { it.isNotEmpty() } }.flatten()

    private fun answers() = v<SceneTransitionsLayout>(R.id.story_responses).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    private fun answerText(view: View) = view.findViewById<TextView>(com.lanvavel.moonlight.beliath.R.id.dialog_response_index).text.toString() +
        view.findViewById<TextView>(R.id.dialog_response_response).text

    /** A finger down and up at (x, y) of the view, as on the screen. */
    private fun tap(view: View, x: Float = 1f, y: Float = 1f) {
        // Both events use the current uptime and meta state 0, and their coordinates are in the
        // view's own frame.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
    }

    /** Taps an answer once the screen has laid it out. */
    private fun choose(index: Int) {
        // 100 ms of looper time lets the answers be laid out, so their sizes and tops are real.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The tap goes to the responses layout, which routes it: x is half the answer's width from
        // the layout's left edge, and y is the answer's vertical middle.
        answers()[index].let { tap(v(R.id.story_responses), it.width / 2f, it.top + it.height / 2f) }
    }

    /** The bubble's text, typed to its end by a tap on it. */
    private fun bubbleText() = v<TextView>(R.id.storyl_bubble_text).also { tap(it) }.text.toString()

    @Test
    fun aPlaceShowsItsNameAndMovesAndAMoveShowsTheNextMoment() {
        openStory()
        // "Manor hall" is the place of the starting moment.
        waitUntil { v<PlaceNameView>(R.id.story_place_name).text.toString() == "Manor hall" }
        // Both the story fetch and the episode start must have reached the server.
        assertTrue(server.requests.containsAll(listOf("GET /v2/story", "POST /v2/story/episode/start")))
        // Only PlaceHoverView children count as moves, and two destinations are served here.
        val moves = v<ViewGroup>(R.id.story_moves).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }.filterIsInstance<PlaceHoverView>()
        assertEquals(2, moves.size)

        // A press shows the destination's name; a finger lifted elsewhere on the layout hides it.
        val layout = v<ViewGroup>(R.id.story_moves)
        // Pressing the image (child 1) of the second move shows that destination's name as the
        // only visible TextView in the layout.
        moves[1].getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        val name = (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<TextView>().single { it.visibility == View.VISIBLE }
        val box = android.graphics.Rect().also { name.getHitRect(it) }
        // The finger is lifted 10 px beyond the name's hit rect, outside it, and this must hide
        // the name.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, box.right + 10f, box.bottom + 10f, 0))
        assertEquals(View.GONE, name.visibility)

        (moves[1].getChildAt(1) as PlaceHoverView.MoveImageView).performClick()
        // Clicking that image moves the player, and the next moment has one answer and a greeting
        // in its bubble.
        waitUntil { answers().size == 1 && bubbleText() == "Good evening, Mina. We were waiting for you." }
        assertTrue(server.requests.contains("POST /v2/story/move"))
        // The move buttons are cleared once a scene moment is shown.
        assertEquals(0, v<ViewGroup>(R.id.story_moves).childCount)
    }

    @Test
    fun aSceneShowsNpcsBubblesAndLetteredAnswersAndATalkShowsTheNextMoment() {
        // Moment 1 starts directly in the scene.
        openStory(moment = 1)
        waitUntil { answers().size == 1 && bubbleText() == "Good evening, Mina. We were waiting for you." }
        assertEquals("Next", answerText(answers()[0]).trim())
        // flatten walks breadth-first: each level maps to all children of its ViewGroups, and an
        // empty level ends the walk, so a root holding a and b, where b holds c, gives root, a, b,
        // c.
        val npcs = v<ViewGroup>(R.id.story_npcs).flatten().filterIsInstance<NpcView>().toList()
        // Ids 1 and 4 are the NPCs that the moment serves.
        assertEquals(listOf(1, 4), npcs.map { it.id }.sorted())

        // "Next" leads to the moment with three lettered answers.
        choose(0)
        waitUntil { answers().size == 3 && bubbleText() == "Do come in, Mina. The night is young." }
        assertEquals(listOf("A. Thank you, I will.", "B. Who are you?", "C. I should not stay, Mina has to go."), answers().map(::answerText))

        // Choosing B, the second answer, posts a talk.
        choose(1)
        waitUntil { answers().size == 1 && bubbleText() == "Follow me. And stay close." }
        assertTrue(server.requests.contains("POST /v2/story/talk"))
        // 120 points minus one dialogPrice of 30 leaves 90.
        assertEquals(90, player.actionPoints)
    }

    /**
     * Returns at once, without waiting, the first fragment of T, which may not have a view yet.
     */
    private inline fun <reified T> shown() = story.supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()

    private fun click(fragment: androidx.fragment.app.Fragment, id: Int) = fragment.requireView().findViewById<View>(id).performClick()

    @Test
    fun anEpisodeEndAsksForARatingOnceAndStartsTheNextEpisode() {
        // Moment 3 closes the episode, and its only answer is "Close".
        openStory(moment = 3)
        waitUntil { answers().size == 1 && bubbleText().startsWith("Sleep well") }
        assertEquals("Close", answerText(answers()[0]).trim())

        choose(0)
        // After the end, the rating popup shows and the next episode has already opened in the
        // Garden.
        waitUntil { shown<RatingAlertFragment>()?.view != null && v<PlaceNameView>(R.id.story_place_name).text.toString() == "Garden" }
        assertTrue(server.requests.containsAll(listOf("POST /v2/story/end", "POST /v2/story/episode/start")))
        click(shown<RatingAlertFragment>()!!, R.id.rating_never)
        // "Never" stores NOT_REMIND under APPLICATION_RATING_STATE; 0 is the fallback when nothing
        // is stored.
        assertEquals(RatingManager.NOT_REMIND, story.getSharedPreferences("moonlight", 0).getInt(RatingManager.APPLICATION_RATING_STATE, 0))
    }

    @Test
    fun laterAsksAgainAtTheNextEndAndRateOpensTheStorePage() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("moonlight", 0)
        openStory(moment = 3)
        waitUntil { answers().size == 1 && bubbleText().startsWith("Sleep well") }
        choose(0)
        waitUntil { shown<RatingAlertFragment>()?.view != null && v<PlaceNameView>(R.id.story_place_name).text.toString() == "Garden" }
        // "Later" stores SHOW_LATER and closes the popup.
        click(shown<RatingAlertFragment>()!!, R.id.rating_later)
        waitUntil { shown<RatingAlertFragment>() == null }
        assertEquals(RatingManager.SHOW_LATER, prefs.getInt(RatingManager.APPLICATION_RATING_STATE, 0))

        // The last move leads to the Garden moment, whose answer ends the next episode.
        v<View>(R.id.story_moves).flatten().filterIsInstance<PlaceHoverView.MoveImageView>().last().performClick()
        waitUntil { answers().size == 1 && bubbleText().startsWith("The roses") }
        choose(0)
        // With SHOW_LATER stored, the popup asks again at this next end.
        waitUntil { shown<RatingAlertFragment>()?.view != null }
        click(shown<RatingAlertFragment>()!!, R.id.rating_rate)
        assertEquals(RatingManager.RATED, prefs.getInt(RatingManager.APPLICATION_RATING_STATE, 0))
        // "Rate" stores RATED and opens the store page for the app's own package.
        assertEquals(Uri.parse("market://details?id=${story.packageName}"), nextStartedActivity().data)
    }

    @Test
    fun theStorylineEndOpensTheVampiresOrRestartsTheStoryline() {
        // Episode 1, moment 1 is the last moment of the storyline.
        openStory(episode = 1, moment = 1)
        // With the state RATED, no rating popup competes with the storyline end popup.
        story.mRatingManager.updateState(RatingManager.RATED)
        waitUntil { answers().size == 1 && bubbleText().startsWith("The roses") }

        choose(0)
        waitUntil { shown<StorylineEndFragment>()?.view != null }
        assertEquals(null, shown<RatingAlertFragment>())
        click(shown<StorylineEndFragment>()!!, R.id.storyline_end_no)
        // "No" opens the vampires menu.
        waitUntil { shown<MenuVampiresFragment>() != null }

        // The storyline end popup is still there after "no", so its "yes" can be clicked.
        click(shown<StorylineEndFragment>()!!, R.id.storyline_end_yes)
        // "Yes" replays the storyline from its first place and closes the popup.
        waitUntil { v<PlaceNameView>(R.id.story_place_name).text.toString() == "Manor hall" && shown<StorylineEndFragment>() == null }
        assertTrue(server.requests.contains("POST /v2/replay/storyline"))
    }

    @Test
    fun aTalkWithAnEmptyWalletOpensTheAlertWhoseButtonOpensTheBank() {
        // With no points, "Next" still goes through, and the first lettered answer then opens the
        // empty wallet alert.
        openStory(moment = 1, points = 0)
        waitUntil { answers().size == 1 && bubbleText().startsWith("Good evening") }
        choose(0)
        waitUntil { answers().size == 3 }
        choose(0)
        waitUntil { shown<WalletEmptyAlertFragment>()?.view != null }

        click(shown<WalletEmptyAlertFragment>()!!, R.id.wallet_empty_bank)
        waitUntil { shown<BankFragment>() != null }
        // The three answers of that moment are still shown: the refused talk did not advance the
        // story.
        assertEquals(3, answers().size)
    }

    @Test
    fun theWalletEmptyAdButtonCreditsTheRemoteConfigReward() {
        val config = FirebaseRemoteConfig.getInstance()
        // The current defaults are kept so that the finally block can restore them for later
        // tests.
        val defaults = RemoteConfigService.run { config.all }
        // Turns the ad reward on and sets pub_reward_pas to 45.
        config.setDefaultsAsync(defaults + mapOf("pub_reward_enabled" to true, "pub_reward_pas" to 45))
        RemoteConfigService.isAdRewardEnabled.value = null
        try {
            openStory(moment = 1, points = 0)
            // What a sign-in hands over (the launcher's stored session starts no countdown): no ad seen yet.
            RemoteConfigService.updateCountdown(AdRewardView(86_400))
            waitUntil { answers().size == 1 && bubbleText().startsWith("Good evening") }
            choose(0)
            waitUntil { answers().size == 3 }
            choose(0)
            waitUntil { shown<WalletEmptyAlertFragment>()?.view != null }
            // Two seconds of looper time let the ad button settle into its shown, enabled state.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            val ad = shown<WalletEmptyAlertFragment>()!!.requireView().findViewById<Button>(R.id.wallet_empty_ad)
            assertEquals(listOf(View.VISIBLE, true), listOf(ad.visibility, ad.isEnabled))
            assertEquals(story.getString(R.string.watch_video), ad.text.toString())

            // The player is expected to reach 45 points from 0, the configured pub_reward_pas,
            // while this call passes 10.
            RewardedAd.fillNext(10)
            ad.performClick()
            waitUntil { player.actionPoints == 45 }
            assertTrue(server.requests.contains("POST /v2/marketing/ad-reward"))
        } finally {
            // Restores the saved defaults even when the test fails.
            config.setDefaultsAsync(defaults)
        }
    }

    /**
     * Builds a DataSource for a file under filesDir as a file Uri, the form the media players are
     * compared with.
     */
    private fun source(file: String) = RuntimeEnvironment.getApplication().let { DataSource.toDataSource(it, Uri.fromFile(File(it.filesDir, file))) }

    /** The media players made from now on; [files] (under filesDir) are known as ten-minute tracks. */
    private fun mediaPlayers(vararg files: String) = mutableListOf<ShadowMediaPlayer>().also { players ->
        files.forEach { ShadowMediaPlayer.addMediaInfo(source(it), ShadowMediaPlayer.MediaInfo(600_000, 0)) }
        // Every MediaPlayer created after this call adds its shadow to the returned list.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    @Test
    fun musicAndSoundAreDownloadedWhenMissingAndPlayFollowingThePrefs() {
        // Both files get media info before they exist, so their players can prepare once the files
        // are downloaded.
        val players = mediaPlayers("music/1-m01a.mp3", "sfx/2-s02b.mp3")
        val app = RuntimeEnvironment.getApplication()
        val (music, sound) = listOf("music/1-m01a.mp3", "sfx/2-s02b.mp3").map(::source)
        // Gives the data sources of the players that are actually playing now.
        fun playing() = players.filter { it.isReallyPlaying }.map { it.dataSource }

        openStory()
        // The place's music plays first, on its own.
        waitUntil { playing() == listOf(music) }
        // A non-zero length shows the track was downloaded and not created empty.
        assertTrue(File(app.filesDir, "music/1-m01a.mp3").length() > 0)
        v<View>(R.id.story_moves).flatten().filterIsInstance<PlaceHoverView.MoveImageView>().last().performClick()
        // The next moment adds its sound alongside the running music.
        waitUntil { playing().toSet() == setOf(music, sound) }
        waitUntil { File(app.filesDir, "sfx/2-s02b.mp3").exists() }
        // The music and sound services the story binds; the download services are let go.
        waitUntil { shadowOf(app).boundServiceConnections.size == 2 }

        val prefs = story.get<AppManager>()
        // Volume 3 is expected to give 0.3 on the sound's player, a tenth per step.
        prefs.setPref("volume", 3)
        waitUntil { players.any { it.dataSource == sound && it.leftVolume == 0.3f } }
        prefs.setPref("sound", false)
        // With the sound pref off nothing plays, the music included.
        waitUntil { playing().isEmpty() }
    }

    /** Moment [index] of the first episode, as the game server serves it. */
    private fun moment(index: Int) = server.data["episodes"].asJsonArray[0].asJsonObject["moments"].asJsonArray[index].asJsonObject

    /** The hall's music, then a move to a moment with another one: the old and new players, the new one prepared now. */
    private fun crossfade(): Pair<ShadowMediaPlayer, ShadowMediaPlayer> {
        // The file name joins id and security, so 3 and m03c give music/3-m03c.mp3 as used below.
        moment(1).add("music", JsonParser().parse("""{"id": 3, "security": "m03c", "type": "music"}"""))
        // Only the hall's track gets automatic preparation.
        val players = mediaPlayers("music/1-m01a.mp3")
        // Prepared only when the test says, so the fade's ticks follow the test's clock.
        ShadowMediaPlayer.addMediaInfo(source("music/3-m03c.mp3"), ShadowMediaPlayer.MediaInfo(600_000, -1))
        openStory()
        // The old track must be playing before the move.
        waitUntil { players.any { it.dataSource == source("music/1-m01a.mp3") && it.isReallyPlaying } }
        v<View>(R.id.story_moves).flatten().filterIsInstance<PlaceHoverView.MoveImageView>().last().performClick()
        waitUntil { players.any { it.dataSource == source("music/3-m03c.mp3") } }
        // Preparing the new player here starts the fade at a known point of the test clock.
        val new = players.first { it.dataSource == source("music/3-m03c.mp3") }.apply { invokePreparedListener() }
        return players.first { it.dataSource == source("music/1-m01a.mp3") } to new
    }

    @Test
    fun aNewTrackFadesInWhileTheOldOneFadesOut() {
        val (old, new) = crossfade()
        // 2500 ms in, both tracks are expected at 0.5, with the old one fading down from 1 and the
        // new one up from 0, half of a 5 s fade.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(listOf(0.5f, 0.5f), listOf(old.leftVolume, new.leftVolume))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        // After 5 s the old track has stopped and the new one plays at full volume.
        assertEquals(listOf(false, true, 1f), listOf(old.isReallyPlaying, new.isReallyPlaying, new.leftVolume))
    }

    @Test
    fun aPauseDuringTheCrossfadeHoldsTheMusicUntilTheScreenResumes() {
        val (old, new) = crossfade()
        // The screen is paused one second into the fade.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        screen.pause()
        // For five seconds while paused, neither player may play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf(false, false), listOf(old.isReallyPlaying, new.isReallyPlaying))
        screen.resume()
        // Resuming goes straight to the new track at full volume, and the old one stays stopped.
        assertEquals(listOf(false, true, 1f), listOf(old.isReallyPlaying, new.isReallyPlaying, new.leftVolume))
    }

    @Test
    fun aSoundWithoutTypeIsFetchedAndPlayedFromTheFilesFolder() {
        // The sound's type is set to JSON null.
        moment(1)["sound"].asJsonObject.add("type", JsonNull.INSTANCE)
        // The media info is for a file at the root of filesDir, where an untyped sound is
        // expected.
        val players = mediaPlayers("2-s02b.mp3")
        openStory(moment = 1)
        waitUntil { players.any { it.dataSource == source("2-s02b.mp3") && it.isReallyPlaying } }
        // The sound is fetched from the server's assets sound path.
        assertTrue(server.requests.contains("GET /assets/sound/2-s02b.mp3"))
    }

    @Test
    fun withAnimationTheNpcModelsAreDownloadedWithProgressAndDrawnByLive2d() {
        // The model file that a Live2D download for name leaves under filesDir.
        fun model(name: String) = File(story.filesDir, "live2d/$name/$name.model3.json")
        openStory(moment = 2, animation = true)
        // Waits for the first model to be loaded, the loader popup to be gone and the moment's
        // answer to be shown.
        waitUntil { model("1-b31a").exists() && shown<Live2dLoaderFragment>() == null && answers().size == 1 }
        val bars = mutableListOf<Int>()
        // Each time the loader popup stops, its download and unzip bars are recorded; false leaves
        // nested fragments out.
        story.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentStopped(fm: FragmentManager, f: Fragment) {
                if (f is Live2dLoaderFragment) bars += listOf(R.id.live2d_download_progress, R.id.live2d_unzip_progress).map { f.requireView().findViewById<ProgressBar>(it).progress }
            }
        }, false)
        choose(0)
        waitUntil { bars.isNotEmpty() }
        // Both bars are at 100 when the loader closes.
        assertEquals(listOf(100, 100), bars)
        assertTrue(model("4-v1ad").exists())
        val npcs = v<NpcsLayout>(R.id.story_npcs)
        // Reads the layout's private charactersManager field by reflection.
        val live2d = NpcsLayout::class.java.getDeclaredField("charactersManager").apply { isAccessible = true }.get(npcs) as CharactersManager
        // One model with its name and expression; sorting by name keeps the comparison independent
        // of load order.
        assertEquals(listOf("vladimir" to "smile"), live2d.models.map { it.name to it.expression }.sortedBy { it.first })
        // With Live2D drawing the characters, no NpcView is left.
        assertEquals(0, npcs.flatten().filterIsInstance<NpcView>().count())
    }

    @Test
    fun aMomentsSoundAndItsLive2dModelsDownloadSideBySide() {
        openStory(moment = 1, animation = true)
        // All three files must appear before waitUntil's timeout.
        waitUntil { listOf("live2d/1-b31a/1-b31a.model3.json", "live2d/4-v1ad/4-v1ad.model3.json", "sfx/2-s02b.mp3").all { File(story.filesDir, it).exists() } }
    }

    @Test
    fun popupsShowAPreloadedInterstitialAndGoOnWithoutOne() {
        // Resets the static count of shown interstitials.
        InterstitialAd.shown = 0
        openStory(episode = 1, moment = 1)
        story.mRatingManager.updateState(RatingManager.RATED)
        waitUntil { answers().size == 1 && bubbleText().startsWith("The roses") }
        // Fills the next interstitial ad once the last moment is shown.
        InterstitialAd.fillNext()

        choose(0)
        waitUntil { shown<StorylineEndFragment>()?.view != null }
        // The storyline end popup appears without showing an interstitial.
        assertEquals(0, InterstitialAd.shown)
        click(shown<StorylineEndFragment>()!!, R.id.storyline_end_no)
        waitUntil { shown<MenuVampiresFragment>()?.view != null }
        // Closing it with "no" shows the preloaded interstitial once, as the vampires menu opens.
        assertEquals(1, InterstitialAd.shown)
    }
}
