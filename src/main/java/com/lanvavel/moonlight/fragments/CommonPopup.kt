/*
 * Builds a popup from subclass content. After PopupFragment sets up its own view, onCreateContent
 * inflates the content into contentView, the result is attached and registered with addView, and
 * the close-all and previous buttons are set. A subclass may replace those buttons after calling
 * super. The hosting ApplicationActivity is captured on attach, so openNewPopup can still run
 * after this fragment has been removed.
 */
package com.lanvavel.moonlight.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanvavel.moonlight.activities.ApplicationActivity
import com.lanvavel.moonlight.utils.alertSelf

/**
 * Popup whose content a subclass builds in [onCreateContent], with the previous and close-all
 * buttons. [openNewPopup] replaces it with another popup, and still works once it was removed.
 */
abstract class CommonPopup(isPreloadedPopup: Boolean = false, isClosableOnBack: Boolean = true) :
    PopupFragment(isPreloadedPopup, isClosableOnBack) {

    /**
     * Set only in onAttach and never cleared, so it outlives removal of this popup; null when the
     * host is not an ApplicationActivity.
     */
    private var host: ApplicationActivity? = null

    abstract fun onCreateContent(inflater: LayoutInflater, container: ViewGroup?): View

    override fun onAttach(context: Context) {
        super.onAttach(context)
        host = context as? ApplicationActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The container is handed over only as the parent for inflation; the next line attaches
        // the view.
        val content = onCreateContent(layoutInflater, contentView)
        contentView.addView(content)
        addView(content)
        setupNavigationButtons(NavigationButtonsConfiguration.CLOSE_ALL_AND_PREVIOUS)
    }

    /**
     * Closes this popup (when still shown) and shows [popup] in its place; a preloaded popup
     * already added is shown again rather than added twice.
     */
    fun openNewPopup(popup: PopupFragment) {
        // Without an ApplicationActivity host nothing happens.
        val activity = host ?: return
        // Skips closing when this popup was already removed, so it is not closed twice.
        if (isAdded) activity.closeButtonAction(tag)
        if (popup.isPreloadedPopup) activity.showFragment(popup) else popup.alertSelf(activity)
    }
}
