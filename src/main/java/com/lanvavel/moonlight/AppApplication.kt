/*
 * Starts the app: it stores itself in instance, then starts Koin with the application context and
 * appModule.
 */
package com.lanvavel.moonlight

import android.app.Application

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class AppApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set before startKoin, so code run while the modules start already finds the instance.
        instance = this

        startKoin {
            androidContext(this@AppApplication)
            modules(appModule)
        }
    }

    companion object {
        /** The running application, set in onCreate. */
        @JvmField
        var instance: AppApplication? = null

        fun getInstance(): AppApplication? = instance
    }
}
