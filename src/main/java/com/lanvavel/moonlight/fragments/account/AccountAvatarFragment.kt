/*
 * Builds one Avatar for each entry of NpcResourceResolver.avatarMap. Each Avatar gets a click
 * listener built with the map key that calls editAvatar on the shared ProfileViewModel. The
 * avatars are shown four per row, and the player's current avatar is passed to the adapter. When
 * avatarChangeSuccess reports no error, response.data is written into the session held by
 * PlayerData. The shared view model is reset on detach.
 */
package com.lanvavel.moonlight.fragments.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.adapters.AccountAvatarAdapter
import com.lanvavel.moonlight.adapters.Avatar
import com.lanvavel.moonlight.fragments.CommonPopup
import com.lanvavel.moonlight.models.entities.PlayerData
import com.lanvavel.moonlight.models.viewmodels.ProfileViewModel
import com.lanvavel.moonlight.utils.NpcResourceResolver
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Lets the player pick an avatar; the current one is selected, a pick is saved on the server.
 */
class AccountAvatarFragment : CommonPopup() {
    private val mProfileViewModel: ProfileViewModel by sharedViewModel()
    private val mPlayerData: PlayerData by inject()

    override fun onCreateContent(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_account_avatar, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The key goes to the listener and the value is the image resource; the grid follows the
        // map's order.
        val avatars = NpcResourceResolver.avatarMap.map { (index, resourceId) ->
            Avatar(resourceId, AccountAvatarAdapter.HolderViewClickListener(index) { mProfileViewModel.editAvatar(it) })
        }
        view.findViewById<RecyclerView>(R.id.account_avatar_list).apply {
            layoutManager = GridLayoutManager(context, 4)
            // The stored avatar is read once, when the view is created.
            adapter = AccountAvatarAdapter(avatars.toTypedArray(), mPlayerData.session.user.player.avatar)
        }

        // Observed with the view lifecycle, so results stop arriving once the view is destroyed; a
        // response with an error leaves the stored avatar unchanged.
        mProfileViewModel.avatarChangeSuccess.observe(viewLifecycleOwner) { response ->
            if (response.error != null) return@observe
            mPlayerData.session.user.player.avatar = response.data
            // Re-posts the session so views bound to it show the new avatar.
            mPlayerData.session = mPlayerData.session
        }
    }

    override fun onDetach() {
        // Reset before super, so the next popup that shares this view model does not see this
        // change's result.
        mProfileViewModel.reset()
        super.onDetach()
    }
}
