/*
 * Holds the variable ids that each binding's setVariable matches on. DataBinderMapperImpl reads
 * these fields by reflection, so renaming a constant changes the name it reports for that id.
 */
package com.lanvavel.moonlight

/**
 * Binding variable ids, in the generated order (by name). The numbers the code uses keep their
 * meaning: 4 fragment, 8 isFreeLevel, 13 remoteConfig (WalletEmptyAlertFragment's setVariable).
 */
object BR {
    const val _all = 0
    const val active = 1
    const val context = 2
    const val downloadProgress = 3
    const val fragment = 4
    const val freeAmount = 5
    const val isFreeLevel = 8
    const val mPlayerData = 9
    const val marketing = 10
    const val remoteConfig = 13
    const val unzipProgess = 14
    const val vampireName = 15
}
