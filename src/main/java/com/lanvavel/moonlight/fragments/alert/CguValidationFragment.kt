/*
 * Holds the player on the terms of use: back does not close it and no navigation button is shown,
 * which leaves the accept button as its only control. Accepting stores the agreement through
 * AppManager and then closes this popup by its tag.
 */
package com.lanvavel.moonlight.fragments.alert

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.managers.AppManager
import com.lanvavel.moonlight.utils.setOnSingleClickListener
import org.koin.android.ext.android.inject

/**
 * Asks for the terms of use until they are accepted; accepting stores "cgu_agreement".
 */
class CguValidationFragment : PopupFragment(isClosableOnBack = false) {
    private val mAppManager: AppManager by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addView(R.layout.fragment_cgu_validation)
        setupNavigationButtons(NavigationButtonsConfiguration.NONE)

        view.findViewById<Button>(R.id.cgu_accept).setOnSingleClickListener {
            // The flag is written before the popup closes.
            mAppManager.setPref("cgu_agreement", true)
            appActivity.closeButtonAction(tag)
        }
    }
}
