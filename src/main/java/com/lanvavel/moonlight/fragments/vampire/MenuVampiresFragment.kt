/*
 * Adds the vampires layout to the popup and lists the public NPCs of NpcViewModel in a
 * three-column grid. Any change to the list rebinds the whole grid. A click builds a package name
 * from the NPC id. It launches that app when it is installed, and otherwise opens its store page
 * through a market URI.
 */
package com.lanvavel.moonlight.fragments.vampire

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.adapters.MenuVampiresItemAdapter
import com.lanvavel.moonlight.fragments.PopupFragment
import com.lanvavel.moonlight.models.entities.Npc
import com.lanvavel.moonlight.models.viewmodels.NpcViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The public vampires, locked or not. An available one opens its own app, or its store page when
 * that app is not installed.
 */
open class MenuVampiresFragment(isPreloadedPopup: Boolean = false) : PopupFragment(isPreloadedPopup) {
    /**
     * Koin's viewModel() scopes this ViewModel to the fragment, unlike the shared session
     * ViewModel.
     */
    private val mNpcViewModel: NpcViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addView(R.layout.fragment_menu_vampires)
        setupNavigationButtons(NavigationButtonsConfiguration.CLOSE_ONE)

        // The second click argument is not used.
        val adapter = MenuVampiresItemAdapter().apply { onClickNpc = { npc, _ -> openVampireApp(npc) } }
        view.findViewById<RecyclerView>(R.id.vampires_list).apply {
            layoutManager = GridLayoutManager(context, 3)
            this.adapter = adapter
        }
        // A null list shows an empty grid.
        mNpcViewModel.publicNpcs.observe(viewLifecycleOwner) { npcs ->
            adapter.publicNpcs = npcs ?: listOf()
            adapter.notifyDataSetChanged()
        }
    }

    private fun openVampireApp(npc: Npc) {
        // For example, the NPC with id 3 gives "com.lanvavel.moonlight." followed by
        // Config.NPC[3].
        val packageName = "com.lanvavel.moonlight.${Config.NPC[npc.id]}"
        // getLaunchIntentForPackage returns null when no installed app matches the package, so the
        // store intent is used then.
        startActivity(
            requireContext().packageManager.getLaunchIntentForPackage(packageName)
                ?: Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        )
    }
}
