/*
 * Lists the configured languages in a two-column grid and applies the tapped one as the app locale
 * through appActivity.
 */
package com.lanvavel.moonlight.fragments.option

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvavel.moonlight.Config
import com.lanvavel.moonlight.R
import com.lanvavel.moonlight.adapters.Language
import com.lanvavel.moonlight.adapters.LanguageSelectAdapter
import com.lanvavel.moonlight.fragments.PopupFragment

class LanguageSelectFragment : PopupFragment(isPreloadedPopup = true), LanguageSelectAdapter.ItemClickListener {
    /**
     * The adapter is kept so onItemClick can look up the item at a clicked position.
     */
    var adapter: LanguageSelectAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addView(R.layout.fragment_menu_language)

        view.findViewById<RecyclerView>(R.id.settings_language_choices).apply {
            layoutManager = GridLayoutManager(context, 2)
            // Each entry of Config.AVAILABLE_LANGUAGES becomes one Language, built from the
            // entry's value and key in the map's iteration order.
            adapter = LanguageSelectAdapter(context, Config.AVAILABLE_LANGUAGES.map { Language(it.value, it.key) }.toTypedArray()).apply {
                this@LanguageSelectFragment.adapter = this
                setClickListener(this@LanguageSelectFragment)
            }
        }

        setupNavigationButtons(NavigationButtonsConfiguration.CLOSE_ALL_AND_PREVIOUS)
    }

    /* Language Select Adapter implementation */
    override fun onItemClick(view: View, position: Int) {
        // The method returns without changing the locale when there is no adapter or no item at
        // that position.
        val selectedLocale = adapter?.getItem(position)?.value ?: return

        appActivity.setNewLocale(selectedLocale)
    }
}
