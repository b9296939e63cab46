/*
 * Lists journal pictures three per row from PictureViewModel's LiveData, replacing the adapter's
 * list on each non-empty emission, and opens ReplayIntroFragment from its button. A tap on an
 * illustration shows MenuJournalIllustrationFragment and forces the pending transaction to run. It
 * then finds that fragment by its class name as tag and hands it the picture.
 */
package com.lanvavel.moonlight.fragments.journal

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.adapters.MenuJournalItemAdapter
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.models.viewmodels.PictureViewModel
import com.lanvavel.moonlight.utils.setOnSingleClickListener
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The journal: the album of illustrations, locked or open (an open one is shown full size), and
 * the intro replay.
 */
class MenuJournalFragment : PopupFragment(isPreloadedPopup = true) {
    /**
     * Uses viewModel rather than sharedViewModel, so the pictures come from this fragment's own
     * view model.
     */
    private val mPictureViewModel: PictureViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addView(R.layout.fragment_menu_journal)
        setupNavigationButtons(NavigationButtonsConfiguration.CLOSE_ONE)

        val adapter = MenuJournalItemAdapter().apply {
            // executePendingTransactions makes the show take effect at once, so the lookup by tag
            // can find the fragment; if no such fragment is found, the picture is not set.
            onIlluClick = { picture ->
                // Shows the illustration popup already added, if any; the picture loads into its
                // view, which must exist first.
                appActivity.showFragment(MenuJournalIllustrationFragment())
                val fragmentManager = appActivity.supportFragmentManager
                fragmentManager.executePendingTransactions()
                (fragmentManager.findFragmentByTag(MenuJournalIllustrationFragment::class.java.name) as? MenuJournalIllustrationFragment)?.picture = picture
            }
        }
        view.findViewById<RecyclerView>(R.id.journal_list).apply {
            layoutManager = GridLayoutManager(context, 3)
            this.adapter = adapter
        }
        mPictureViewModel.pictures.observe(viewLifecycleOwner) { pictures ->
            if (pictures.isNullOrEmpty()) return@observe
            // Copied into a new mutable list; notifyDataSetChanged then redraws every cell.
            adapter.pictures = pictures.toMutableList()
            adapter.notifyDataSetChanged()
        }

        view.findViewById<Button>(R.id.journal_replay_intro).setOnSingleClickListener {
            appActivity.alert(ReplayIntroFragment())
        }
    }
}
