/*
 * Adds the option layout and a single close button when its view is created. Being preloaded, it
 * is shown again rather than added anew when CommonPopup.openNewPopup targets it.
 */
package com.lanvavel.moonlight.fragments.option

import android.os.Bundle
import android.view.View
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.PopupFragment

/**
 * Option menu; its buttons call the activity's OnClickMenuHandler through android:onClick.
 */
class OptionFragment : PopupFragment(isPreloadedPopup = true) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addView(R.layout.fragment_option)
        setupNavigationButtons(NavigationButtonsConfiguration.CLOSE_ONE)
    }
}
