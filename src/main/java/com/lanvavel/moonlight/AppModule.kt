/*
 * Builds the Koin dependency graph as one module per feature and gathers them into a single list
 * for startup. Most modules hand their Module to a separate declaration function. The Facebook,
 * billing and bank transaction modules declare their bindings inline. Repositories are singletons
 * that wrap a static API instance, and view models get their dependencies resolved by type.
 */
package com.lanvavel.moonlight

import com.lanvavel.moonlight.managers.BillingManager
import com.lanvavel.moonlight.models.repositories.BankTransactionRepository
import com.lanvavel.moonlight.models.repositories.FacebookRepository
import com.lanvavel.moonlight.models.viewmodels.BankTransactionViewModel
import com.lanvavel.moonlight.models.viewmodels.FacebookViewModel
import com.lanvavel.moonlight.services.api.ApiService
import com.lanvavel.moonlight.services.api.BankApiService
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The Module is passed as `this`, so all of its bindings are defined inside
 * sessionModuleDeclaration; the modules below follow the same pattern.
 */
val sessionModule = module { sessionModuleDeclaration(this) }

val userModule = module { userModuleDeclaration(this) }

val storyModule = module { storyModuleDeclaration(this) }

val npcModule = module { npcModuleDeclaration(this) }

val pictureModule = module { pictureModuleDeclaration(this) }

val profileModule = module { profileModuleDeclaration(this) }

val replayModule = module { replayModuleDeclaration(this) }

val homeModule = module { homeModuleDeclaration(this) }

val managerModule = module { managerModuleDeclaration(this) }

val facebookModule = module {
    // A single FacebookRepository is created on first lookup and then shared by every consumer.
    single { FacebookRepository(ApiService.api) }
    // Both constructor arguments are looked up by type, so each type must be bound by some module
    // in appModule.
    viewModel { FacebookViewModel(get(), get()) }
}

val billingManagerModule = module {
    // androidContext() only works if the Android context was supplied when Koin was started.
    single { BillingManager(androidContext()) }
}

val bankTransactionModule = module {
    single { BankTransactionRepository(BankApiService.api) }
    viewModel { BankTransactionViewModel(get()) }
}

val localeModule = module { localeModuleDeclaration(this) }

val faqModule = module { faqModuleDeclaration(this) }

val supportModule = module { supportModuleDeclaration(this) }

val marketingModule = module { marketingModuleDeclaration(this) }

val live2dManagerModule = module { live2dManagerModuleDeclaration(this) }

val musicManagerModule = module { musicManagerModuleDeclaration(this) }

val soundManagerModule = module { soundManagerModuleDeclaration(this) }

val ratingManagerModule = module { ratingManagerModuleDeclaration(this) }

/**
 * The list holds all twenty modules declared above, and a binding resolves only if its module is
 * in this list.
 */
val appModule: List<Module> = listOf(
    managerModule,
    sessionModule,
    userModule,
    storyModule,
    npcModule,
    pictureModule,
    profileModule,
    replayModule,
    homeModule,
    facebookModule,
    billingManagerModule,
    bankTransactionModule,
    localeModule,
    faqModule,
    supportModule,
    marketingModule,
    live2dManagerModule,
    musicManagerModule,
    soundManagerModule,
    ratingManagerModule
)
