/*
 * Mirrors Live2dManager's progress object in two progress bars. It draws once when the view is
 * created, then again on every property change through a callback that is added there and removed
 * in onDestroyView. The update LiveData, tied to the view lifecycle, closes the popup when it
 * emits true. The popup cannot be closed with back and shows no buttons.
 */
package com.lanvavel.moonlight.fragments.alert

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.databinding.Observable
import androidx.lifecycle.Observer
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.managers.Live2dManager
import org.koin.android.ext.android.inject

/**
 * Shows the download and unzip progress of the Live2D models, and closes once they are up to date.
 */
class Live2dLoaderFragment : PopupFragment(isClosableOnBack = false, hasInterstitialAd = false) {
    private val mLive2dManager: Live2dManager by inject()

    /**
     * Held in a field so that the same instance can be removed later.
     */
    private val progressCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) = showProgress()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addView(R.layout.fragment_live2d_loader)
        setupNavigationButtons(NavigationButtonsConfiguration.NONE)

        // Draws the current values first, since the callback fires only on later changes.
        showProgress()
        mLive2dManager.progress.addOnPropertyChangedCallback(progressCallback)
        mLive2dManager.observeUpdate(viewLifecycleOwner, Observer {
            if (it) appActivity.closeButtonAction(tag)
        })
    }

    override fun onDestroyView() {
        // Removed with the view, so the manager stops calling into this fragment once its views
        // are gone.
        mLive2dManager.progress.removeOnPropertyChangedCallback(progressCallback)
        super.onDestroyView()
    }

    private fun showProgress() {
        // A callback that arrives when no view exists is ignored.
        val view = view ?: return
        view.findViewById<ProgressBar>(R.id.live2d_download_progress).progress = mLive2dManager.progress.downloadProgress
        view.findViewById<ProgressBar>(R.id.live2d_unzip_progress).progress = mLive2dManager.progress.unzipProgess
    }
}
