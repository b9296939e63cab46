package com.lanvavel.moonlight.fragments.alert

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.managers.RatingManager
import com.lanvavel.moonlight.utils.setOnSingleClickListener
import org.koin.android.ext.android.inject

/**
 * Asks the player to rate the app: rate (opens the store page), later, or never.
 */
class RatingAlertFragment : PopupFragment() {
    private val mRatingManager: RatingManager by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addView(R.layout.fragment_rating)
        setupNavigationButtons(NavigationButtonsConfiguration.NONE)

        view.findViewById<Button>(R.id.rating_rate).setOnSingleClickListener {
            // The state is saved and the popup closed before the store page opens.
            answer(RatingManager.RATED)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${requireContext().packageName}")))
        }
        view.findViewById<Button>(R.id.rating_later).setOnSingleClickListener { answer(RatingManager.SHOW_LATER) }
        view.findViewById<Button>(R.id.rating_never).setOnSingleClickListener { answer(RatingManager.NOT_REMIND) }
    }

    private fun answer(@RatingManager.State state: Int) {
        mRatingManager.updateState(state)
        appActivity.closeButtonAction(tag)
    }
}
