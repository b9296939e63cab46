/*
 * Shows the end-of-storyline popup, which offers to replay the current storyline or to go to the
 * vampire menu. "Yes" asks the shared ReplayViewModel to restart the storyline. The popup closes
 * only after that view model's replaySuccess reports success. At that point the shared
 * StoryViewModel refetches the story first, and then the popup closes itself by its tag. "No"
 * opens MenuVampiresFragment as a new alert.
 */
package com.lanvavel.moonlight.fragments.alert

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.lifecycle.Observer
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.databinding.FragmentPopupPromptStorylineEndBinding
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.fragments.vampire.MenuVampiresFragment
import com.lanvavel.moonlight.models.entities.ReplayResponse
import com.lanvavel.moonlight.models.viewmodels.ReplayViewModel
import com.lanvavel.moonlight.models.viewmodels.StoryViewModel
import com.lanvavel.moonlight.utils.setOnSingleClickListener
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class StorylineEndFragment : PopupFragment() {

    private lateinit var mBinding: FragmentPopupPromptStorylineEndBinding

    private val mStoryViewModel by sharedViewModel<StoryViewModel>()
    private val mReplayViewModel by sharedViewModel<ReplayViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The binding is inflated straight into the popup's contentView, and its root is then
        // passed to addView.
        mBinding = FragmentPopupPromptStorylineEndBinding.inflate(LayoutInflater.from(activity), contentView, true)
        addView(mBinding.root)

        // The layout's vampireName variable is filled with the app name string.
        mBinding.vampireName = getString(R.string.app_name)

        setupNavigationButtons(NavigationButtonsConfiguration.NONE)

        // The fragment itself is the lifecycle owner here. A null response, or one whose success
        // is false, is ignored and the popup stays open.
        mReplayViewModel.replaySuccess.observe(this, Observer<ReplayResponse?> { success ->
            if (success != null && success.success) {
                mStoryViewModel.fetchStory()
                appActivity.closeButtonAction(tag)
            }
        })

        // Tapping "Yes" closes nothing directly. Closing waits for the replaySuccess observer
        // above.
        requireView().findViewById<Button>(R.id.storyline_end_yes).setOnSingleClickListener {
            mReplayViewModel.restartCurrentStoryline()
        }

        requireView().findViewById<Button>(R.id.storyline_end_no).setOnSingleClickListener {
            appActivity.alert(MenuVampiresFragment())
        }
    }

    companion object {

        /**
         * The args Bundle is attached unchanged and may be null.
         */
        fun newInstance(args: Bundle?): StorylineEndFragment {
            val fragment = StorylineEndFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
