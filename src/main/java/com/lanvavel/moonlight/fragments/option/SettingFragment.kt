/*
 * Shows a settings popup that loads the stored volume, music and animation values from AppManager
 * preferences into a seek bar and two switches, then attaches listeners that act on the user's
 * changes. The music switch writes its preference at once. The animation switch turns Live2D and
 * GIF animation on or off. Volume is saved only when the user releases the seek bar thumb.
 */
package com.lanvavel.moonlight.fragments.option

import android.os.Bundle
import android.view.View
import android.widget.Switch
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.managers.AppManager
import com.lanvavel.moonlight.managers.Live2dManager
import com.lanvavel.moonlight.views.GlorifiedGIFView
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import org.koin.android.ext.android.inject

class SettingFragment : PopupFragment(true) {
    private val mManager: AppManager by inject()

    private val live2dManager: Live2dManager by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The layout must be added first, because every findViewById below looks up views from it.
        addView(R.layout.fragment_setting)

        val volumeBar = requireView().findViewById<RangeSeekBar>(R.id.setting_volume)
        // Defaults to 5 when no volume is stored; the Int is widened to Float because setProgress
        // takes a Float.
        volumeBar.setProgress((mManager.getPref("volume", 5) as Int).toFloat())
        val enableMusic = requireView().findViewById<Switch>(R.id.setting_music)
        enableMusic.isChecked = mManager.getPref("sound", true) as Boolean
        val enableAnimation = requireView().findViewById<Switch>(R.id.setting_animation)
        enableAnimation.isChecked = mManager.getPref("animation_key", true) as Boolean

        // Listeners are attached only after the initial isChecked values are set, so loading the
        // saved state does not fire them.
        requireView().findViewById<Switch>(R.id.setting_music).setOnCheckedChangeListener { _, isChecked ->
            mManager.setPref("sound", isChecked)
        }

        requireView().findViewById<Switch>(R.id.setting_animation).setOnCheckedChangeListener { _, isChecked ->
            live2dManager.setLive2dEnabled(isChecked)
            GlorifiedGIFView.setAnimated(isChecked)
        }

        requireView().findViewById<RangeSeekBar>(R.id.setting_volume).setOnRangeChangedListener(OnSeekChange("volume", mManager))

        setupNavigationButtons(PopupFragment.NavigationButtonsConfiguration.CLOSE_ALL_AND_PREVIOUS)
    }

    // Stores the left thumb's progress under the given key once the user releases it.
    private class OnSeekChange(private val mPrefKey: String, private val mManager: AppManager) : OnRangeChangedListener {
        /**
         * Changes during a drag are ignored, so nothing is written until the touch ends.
         */
        override fun onRangeChanged(view: RangeSeekBar?, leftValue: Float, rightValue: Float, isFromUser: Boolean) {}
        override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
        }

        override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
            // A null view gives 0, and toInt truncates, so a progress of 4.7 is stored as 4.
            mManager.setPref(mPrefKey, (view?.leftSeekBar?.progress ?: 0f).toInt())
        }
    }
}
