/*
 * Asks the user to confirm replaying the intro. Validate disables both buttons and asks the shared
 * ReplayViewModel to restart the intro. The observer watches the view model's replay responses and
 * re-enables the buttons only when an intro response reports failure, so a successful replay
 * leaves them disabled. Cancel closes this popup through the hosting activity.
 */
package com.lanvavel.moonlight.fragments.journal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.lifecycle.Observer
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.activities.ApplicationActivity
import com.lanvavel.moonlight.databinding.FragmentConfirmIntroReplayBinding
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.models.entities.ReplayResponse
import com.lanvavel.moonlight.models.viewmodels.ReplayViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ReplayIntroFragment : PopupFragment() {
    private lateinit var mBinding: FragmentConfirmIntroReplayBinding

    /**
     * The view model is shared with the activity, so replay responses started from other screens
     * arrive here too. That is why the observer checks isIntro.
     */
    private val mReplayViewModel: ReplayViewModel by sharedViewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The binding receives this fragment as its context variable, and the inflated root is
        // added to the popup content.
        mBinding = FragmentConfirmIntroReplayBinding.inflate(LayoutInflater.from(activity), contentView, true).apply { context = this@ReplayIntroFragment }
        addView(mBinding.root)
        setupNavigationButtons(NavigationButtonsConfiguration.NONE)

        // The observer is tied to this fragment's lifecycle. A null response or one that is not
        // for the intro is ignored.
        mReplayViewModel.replaySuccess.observe(this, Observer<ReplayResponse?> {
            if (it == null || !it.isIntro)
                return@Observer

            if (!it.success) {
                this@ReplayIntroFragment.view!!.findViewById<Button>(R.id.replay_intro_validate).isEnabled = true
                this@ReplayIntroFragment.view!!.findViewById<Button>(R.id.replay_intro_cancel).isEnabled = true
            }
        })
    }

    /**
     * Disabling both buttons prevents a second restart request or a cancel while one is pending.
     * Only a failed intro response turns them back on.
     */
    fun validate(view: View) {
        this.view!!.findViewById<Button>(R.id.replay_intro_validate).isEnabled = false
        this.view!!.findViewById<Button>(R.id.replay_intro_cancel).isEnabled = false

        mReplayViewModel.restartIntro()
    }

    /**
     * Closes by this fragment's tag. Nothing happens if the activity is not an
     * ApplicationActivity.
     */
    fun cancel(view: View) {
        (activity as? ApplicationActivity)?.closeButtonAction(tag)
    }
}
