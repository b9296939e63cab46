package com.lanvavel.moonlight.fragments.vampire

/**
 * The vampires menu of the login screen, which adds it once and shows it again on demand.
 */
class MenuVampiresDisconnectedFragment : MenuVampiresFragment(isPreloadedPopup = true)
