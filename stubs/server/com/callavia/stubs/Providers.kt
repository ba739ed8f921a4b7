/*
 * What Android does at an app's start and Robolectric leaves out (not part of the app): creates the
 * content providers that the manifest declares (Firebase's, Picasso's), for the tests and the start
 * command.
 */
package com.callavia.stubs

import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

object Providers {
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        // Each with its own manifest entry, as Android does (a FileProvider must grant uri permissions).
        info.providers?.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }
    }
}
