/*
 * Offers registration, with two flags set by newInstance. cancelable decides whether back closes
 * the popup and whether the close button is shown. fromBank makes each closing through the popup's
 * own buttons show BankTransactionSuccessFragment in free-level mode afterwards. Register closes
 * first and then alerts RegisterFragment; later only closes.
 */
package com.lanvavel.moonlight.fragments.alert

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.fragments.bank.BankTransactionSuccessFragment
import com.lanvavel.moonlight.fragments.session.RegisterFragment
import com.lanvavel.moonlight.utils.alertSelf
import com.lanvavel.moonlight.utils.setOnSingleClickListener

/**
 * Invites an unregistered player to create an account. Opened by the bank after a free level, it
 * then shows the bank's success screen.
 */
class FinalizeRegistrationAlertFragment : PopupFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read in onCreate, before onViewCreated chooses the navigation buttons from it.
        isClosableOnBack = requireArguments().getBoolean(ARG_CANCELABLE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addView(R.layout.fragment_finalize_registration)
        setupNavigationButtons(if (isClosableOnBack) NavigationButtonsConfiguration.CLOSE_ONE else NavigationButtonsConfiguration.NONE)

        view.findViewById<Button>(R.id.finalize_register).setOnSingleClickListener {
            // The activity is captured before close removes this popup, so RegisterFragment is
            // still alerted on that activity.
            val activity = appActivity
            close()
            RegisterFragment().alertSelf(activity)
        }
        view.findViewById<Button>(R.id.finalize_later).setOnSingleClickListener { close() }
    }

    private fun close() {
        val activity = appActivity
        activity.closeButtonAction(tag)
        // Only the register and later buttons reach this; for example, newInstance(fromBank =
        // true) followed by later closes the popup and shows the free-level success.
        if (requireArguments().getBoolean(ARG_FROM_BANK)) {
            activity.showFragment(BankTransactionSuccessFragment.newInstance(true))
        }
    }

    companion object {
        private const val ARG_CANCELABLE = "cancelable"
        private const val ARG_FROM_BANK = "fromBank"

        fun newInstance(cancelable: Boolean = true, fromBank: Boolean = false) = FinalizeRegistrationAlertFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_CANCELABLE, cancelable)
                putBoolean(ARG_FROM_BANK, fromBank)
            }
        }
    }
}
