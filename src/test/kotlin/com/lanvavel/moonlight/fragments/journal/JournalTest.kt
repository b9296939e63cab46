/*
 * Robolectric tests of the journal popup opened from the home screen: the album of chapters
 * fetched from the fake server, the illustration popup for an unlocked chapter, and the
 * replay-intro prompt. Each test first calls journal(), which signs in a new player, clicks the
 * home journal button and returns the popup's view, and which also sets home, so home can only be
 * used after that call. Asynchronous results are awaited with waitUntil before views are read, and
 * server-side effects are checked through the fake server's request log.
 */
package com.lanvavel.moonlight.fragments.journal

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvavel.moonlight.AppTest
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.activities.HomeActivity
import com.lanvavel.moonlight.activities.StoryActivity
import com.lanvavel.moonlight.activities.openHome
import com.lanvavel.moonlight.activities.popup
import com.lanvavel.moonlight.activities.tap
import com.lanvavel.moonlight.gameserver.ApiError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JournalTest : AppTest() {
    /**
     * Set only by journal(); because it is lateinit, reading it before journal() runs throws.
     */
    private lateinit var home: HomeActivity

    private fun journal(): View {
        home = openHome(server.addPlayer("Mina", "mina@example.com", "secret123"))
        home.findViewById<View>(R.id.home_journal).performClick()
        return popup<MenuJournalFragment>(home).requireView()
    }

    /** The album's items, laid out as the screen would show them. */
    private fun items(list: RecyclerView): List<View> {
        // A RecyclerView outside a real window has no size and creates no children, so an exact
        // 1080 by 4000 measure and layout makes it bind its rows as child views that can then be
        // read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun albumShowsServerChaptersAndOpensAnUnlockedOne() {
        val list = journal().findViewById<RecyclerView>(R.id.journal_list)
        // The album fills only once the server answers; until then the adapter holds no items.
        waitUntil { list.adapter!!.itemCount == 2 }
        // Destructuring needs at least two children: the first chapter is expected to be unlocked
        // and the second locked.
        val (open, locked) = items(list)
        assertEquals(home.getString(R.string.positive_end), open.findViewById<TextView>(R.id.journal_illu_end).text.toString())
        assertEquals(View.GONE, open.findViewById<View>(R.id.journal_illu_lock).visibility)
        // The picture loads after the row is bound, so the test waits for a drawable instead of
        // checking at once.
        waitUntil { open.findViewById<ImageView>(R.id.journal_illu_img).drawable != null }
        assertEquals(View.VISIBLE, locked.findViewById<View>(R.id.journal_illu_lock).visibility)
        assertEquals(View.GONE, locked.findViewById<View>(R.id.journal_illu_end).visibility)

        tap(locked.findViewById(R.id.journal_illu_img))
        // Tapping a locked chapter must not open the illustration popup at all.
        assertTrue(home.supportFragmentManager.fragments.none { it is MenuJournalIllustrationFragment })

        tap(open.findViewById(R.id.journal_illu_img))
        val illustration = popup<MenuJournalIllustrationFragment>(home)
        // The popup keeps the tapped chapter's picture, and its id must match the one the fake
        // server gave that chapter.
        assertEquals(501, illustration.picture!!.id)
        waitUntil { illustration.requireView().findViewById<ImageView>(R.id.illu_img).drawable != null }
        tap(illustration.requireView().findViewById(R.id.popup_close_one))
        // Closing hides the illustration fragment rather than removing it, and the journal beneath
        // must be visible again.
        waitUntil { illustration.isHidden }
        assertTrue(popup<MenuJournalFragment>(home).isVisible)
    }

    @Test
    fun replayIntroRestoresButtonsOnFailureThenRestarts() {
        tap(journal().findViewById(R.id.journal_replay_intro))
        val prompt = popup<ReplayIntroFragment>(home).requireView()
        val validate = prompt.findViewById<View>(R.id.replay_intro_validate)
        val cancel = prompt.findViewById<View>(R.id.replay_intro_cancel)
        // Only the next request fails, so the first validate meets the error and the second one
        // goes through.
        server.failNext = ApiError("500.1", "Server unavailable")
        tap(validate)
        // Both buttons are disabled as soon as validate is tapped, and they come back only once
        // the failure has arrived.
        assertFalse(validate.isEnabled || cancel.isEnabled)
        waitUntil { validate.isEnabled && cancel.isEnabled }

        tap(validate)
        assertEquals(StoryActivity::class.java.name, nextStartedActivity().component!!.className)
        // Two posts are in the log: the failed one and the successful retry.
        assertTrue(server.requests.count { it == "POST /v2/replay/intro" } == 2)
    }

    @Test
    fun cancelClosesReplayPrompt() {
        tap(journal().findViewById(R.id.journal_replay_intro))
        tap(popup<ReplayIntroFragment>(home).requireView().findViewById(R.id.replay_intro_cancel))
        waitUntil { home.supportFragmentManager.fragments.none { it is ReplayIntroFragment } }
        // Cancel closes the prompt without sending any request whose text mentions replay.
        assertNull(server.requests.firstOrNull { it.contains("replay") })
    }
}
