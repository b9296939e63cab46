/*
 * Shows an earned action point count in a one-button popup. The amount is stored in the arguments
 * when the popup is constructed and formatted into action_point_earned_text once the view exists.
 * The OK button closes the popup through the activity by its tag.
 */
package com.lanvavel.moonlight.fragments.alert

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.utils.setOnSingleClickListener

/**
 * Tells the player how many action points were earned.
 */
class ActionPointEarnedAlertFragment(amount: Int = 0) : PopupFragment() {

    init {
        // Kept in the arguments rather than in a field; the default of 0 gives the no-argument
        // constructor that fragments need.
        arguments = Bundle().apply { putInt(ARG_AMOUNT, amount) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addView(R.layout.fragment_action_point_earned)
        setupNavigationButtons(NavigationButtonsConfiguration.CLOSE_ONE)

        view.findViewById<TextView>(R.id.action_point_earned_text).text =
            getString(R.string.action_point_earned_text, requireArguments().getInt(ARG_AMOUNT))
        view.findViewById<Button>(R.id.action_point_earned_ok).setOnSingleClickListener {
            appActivity.closeButtonAction(tag)
        }
    }

    companion object {
        private const val ARG_AMOUNT = "amount"
    }
}
