package com.callavia.android

import android.app.Application
import com.callavia.android.db.DbUtil
import com.callavia.android.db.Prefs
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.bloxsdk.AccessControl
import com.google.firebase.FirebaseApp
import dagger.hilt.android.HiltAndroidApp
import java.util.UUID

@HiltAndroidApp(Application::class)
class AppController : Hilt_AppController() {

    /**
     * super.onCreate runs first so that Hilt's generated base class injects its fields before the
     * rest of start-up.
     */
    override fun onCreate() {
        super.onCreate()
        // Firebase's own provider normally runs first; this returns the app it made, if it did.
        FirebaseApp.initializeApp(this)
        Prefs.init(this, true)
        DbUtil.init(this)
        AnalyticsCollector.init(this)
        AccessControl.init(this)
    }

    /**
     * sessionId is made the first time the companion is used and stays the same until the process
     * ends; a new process gets a new id.
     */
    companion object {
        /** One id per run of the app, for the ad requests. */
        val sessionId: String = UUID.randomUUID().toString()
    }
}
