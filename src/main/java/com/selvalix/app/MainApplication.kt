/*
 * Application subclass whose onCreate adds nothing beyond the platform default.
 */
package com.selvalix.app

import android.app.Application

class MainApplication:Application() {

    override fun onCreate() {
        super.onCreate()
    }
}
