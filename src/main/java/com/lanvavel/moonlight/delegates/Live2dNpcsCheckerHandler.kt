/*
 * Resets the Live2dManager, observes its update state on the activity's lifecycle, and then starts
 * a resource update for the given NPCs, in that order. Whenever the observed value is false, a
 * Live2dLoaderFragment popup is added to the activity.
 */
package com.lanvavel.moonlight.delegates

import androidx.lifecycle.Observer

import com.lanvavel.moonlight.activities.ApplicationActivity
import com.lanvavel.moonlight.fragments.alert.Live2dLoaderFragment
import com.lanvavel.moonlight.managers.Live2dManager
import com.lanvavel.moonlight.models.entities.Npc

import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.ext.getFullName

open class Live2dNpcsCheckerHandler(val activity: ApplicationActivity): KoinComponent {
    /**
     * The manager is fetched from Koin when the handler is constructed.
     */
    private var mLive2dManager = get<Live2dManager>()

    fun checkForList(npcs: List<Npc>) {
        mLive2dManager.reset()
        mLive2dManager.observeUpdate(activity, Observer {
            if(!it)
                // The popup is tagged with the fragment's full class name.
                activity.addPopup(Live2dLoaderFragment(), Live2dLoaderFragment::class.getFullName())
        })
        mLive2dManager.updateLive2dResources(npcs)
    }
}
