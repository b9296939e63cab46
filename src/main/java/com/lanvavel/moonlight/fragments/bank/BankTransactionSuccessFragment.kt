/*
 * Shows one of two success texts, chosen from the isFreeLevel argument, with an OK button that
 * closes the popup through the activity by its tag. Build it with newInstance, since
 * requireArguments throws when the arguments are missing.
 */
package com.lanvavel.moonlight.fragments.bank

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.utils.setOnSingleClickListener

/**
 * Confirms a purchase, or the free level when isFreeLevel is set.
 */
class BankTransactionSuccessFragment : PopupFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addView(R.layout.fragment_bank_transaction_success)
        setupNavigationButtons(NavigationButtonsConfiguration.CLOSE_ONE)

        view.findViewById<TextView>(R.id.bank_success_text).setText(
            if (requireArguments().getBoolean(ARG_FREE_LEVEL)) R.string.bank_success_free else R.string.bank_success_purchase
        )
        view.findViewById<Button>(R.id.bank_success_ok).setOnSingleClickListener { appActivity.closeButtonAction(tag) }
    }

    companion object {
        private const val ARG_FREE_LEVEL = "isFreeLevel"

        /**
         * FinalizeRegistrationAlertFragment opens it with true after a free level.
         */
        fun newInstance(isFreeLevel: Boolean) = BankTransactionSuccessFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_FREE_LEVEL, isFreeLevel) }
        }
    }
}
