/*
 * Shows the signed-in player and the home data, and sends the player on to the other screens.
 * Three view models feed it through LiveData: StoryViewModel's homeInit makes Play usable,
 * HomeViewModel's homeData fills the text views, and ReplayViewModel's replaySuccess reacts to an
 * intro replay. Both Play and a replayed intro open StoryActivity and finish this screen. Bank and
 * vampires open as alerts; account and journal open as fragments.
 */
package com.lanvavel.moonlight.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.delegates.IConnectedMenuHandler
import com.lanvavel.moonlight.fragments.account.AccountFragment
import com.lanvavel.moonlight.fragments.bank.BankFragment
import com.lanvavel.moonlight.fragments.journal.MenuJournalFragment
import com.lanvavel.moonlight.fragments.vampire.MenuVampiresFragment
import com.lanvavel.moonlight.models.entities.ReplayResponse
import com.lanvavel.moonlight.models.entities.Session
import com.lanvavel.moonlight.models.entities.StoryData
import com.lanvavel.moonlight.models.viewmodels.HomeViewModel
import com.lanvavel.moonlight.models.viewmodels.ReplayViewModel
import com.lanvavel.moonlight.models.viewmodels.StoryViewModel
import com.lanvavel.moonlight.utils.NpcResourceResolver
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The signed-in hub: the player and the home data, and the routes to the story, bank, account,
 * journal, vampires and options (android:onClick in its layout).
 */
class HomeActivity : ApplicationActivity(), IConnectedMenuHandler {
    private val mStoryViewModel: StoryViewModel by viewModel()
    private val mHomeViewModel: HomeViewModel by viewModel()
    private val mReplayViewModel: ReplayViewModel by viewModel()

    /**
     * Null until homeInit delivers a story. openPlay does nothing while it is null.
     */
    private var currentStory: StoryData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Without the extra (home button, error), the player data already held is shown.
        intent.getParcelableExtra<Session>("session")?.let {
            // The session from the intent replaces the held one before showPlayer reads it below.
            mPlayerData.session = it
            mPlayerData.hasData = true
        }
        showPlayer(mPlayerData.session)
        // Any later change of the session redraws the name and the avatar.
        mPlayerData.observableSession.observe(this, Observer { showPlayer(it) })

        loadingObserver(mStoryViewModel)
        loadingObserver(mHomeViewModel)

        mStoryViewModel.homeInit.observe(this, Observer { story ->
            currentStory = story
            // Enabled here once a story is known, because openPlay needs currentStory.
            findViewById<Button>(R.id.home_play).isEnabled = true
        })
        // The observer above is attached first, so the result of this request reaches homeInit's
        // handler.
        mStoryViewModel.fetchHomeInit()

        mHomeViewModel.homeData.observe(this, Observer { homeData ->
            findViewById<TextView>(R.id.home_sign).text = getString(R.string.home_sign, homeData.signOfTheDay.translatedName)
            findViewById<TextView>(R.id.home_next_release).text = getString(R.string.home_next_release, homeData.nextRelease)
            findViewById<TextView>(R.id.home_news).text = homeData.news.joinToString("\n") { it.title }
            // Only the first progression is shown. With none, home_story keeps its current text.
            homeData.progressions.firstOrNull()?.let {
                findViewById<TextView>(R.id.home_story).text = getString(R.string.home_story, it.storylineName, it.episodeNumber)
            }
        })

        // A replayed intro is played at once.
        mReplayViewModel.replaySuccess.observe(this, Observer<ReplayResponse?> {
            // A null response, a failed one, or a replay of anything but the intro leaves the
            // screen as it is.
            if (it != null && it.success && it.isIntro) {
                // With a null story, StoryActivity gets no extras and fetches the current story
                // itself.
                startActivity(StoryActivity.newIntent(this, null))
                finish()
            }
        })
    }

    private fun showPlayer(session: Session) {
        findViewById<TextView>(R.id.home_name).text = session.user.firstname
        // An avatar id missing from profileAvatarMap leaves the previous image in place.
        NpcResourceResolver.profileAvatarMap[session.user.player.avatar]?.let {
            findViewById<ImageView>(R.id.home_avatar).setImageResource(it)
        }
    }

    fun openPlay(view: View) {
        // A tap before homeInit has delivered returns here without doing anything.
        val story = currentStory ?: return
        startActivity(StoryActivity.newIntent(this, story))
        // finish drops this hub from the back stack.
        finish()
    }

    /**
     * openBank and openVampires override a shared handler, and StoryActivity overrides them with
     * the same bodies, so both screens open the same two panels.
     */
    override fun openBank(view: View) {
        alert(BankFragment())
    }

    fun openAccount(view: View) {
        showFragment(AccountFragment())
    }

    fun openJournal(view: View) {
        showFragment(MenuJournalFragment())
    }

    override fun openVampires(view: View) {
        alert(MenuVampiresFragment())
    }
}
