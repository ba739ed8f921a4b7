/*
 * The start command's runner (not a test of the app): starts the stub webservice, has Robolectric
 * launch the manifest's launcher activity with the real Application, follows the activities it
 * opens, lets the app settle, then prints what the screen shows and saves a picture of it to
 * target/screen.png. Run it as the README says.
 */
package com.callavia.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        StubServer.start()
        Providers.start()
        val app = RuntimeEnvironment.getApplication()
        // A returning reader has been through onboarding before.
        if (System.getProperty("start.onboarded") == "true") com.callavia.android.db.Prefs.setOnboardingShown()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity
        do {
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(type, intent).setup().get()
            settle(activity)
            intent = shadowOf(activity).nextStartedActivity ?: break
        } while (true)

        println("=== ${activity.javaClass.simpleName}")
        print(activity.window.decorView, "")
        (activity as? AppCompatActivity)?.supportFragmentManager?.fragments
            ?.filterIsInstance<DialogFragment>()?.forEach { dialog ->
                println("=== dialog")
                dialog.view?.let { print(it, "") }
            }
        save(activity.window.decorView, File("target/screen.png"))
    }

    /** Runs the main looper while the app's background requests come back. */
    private fun settle(activity: Activity) {
        repeat(100) {
            // Time moves on for the app's handlers (Picasso's deliveries, say) as it does for its threads.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (shadowOf(activity).peekNextStartedActivity() != null) return
            Thread.sleep(100)
        }
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("$indent${view.text}")
        if (view is ImageView && view.drawable != null && view.id != View.NO_ID) {
            println("$indent[image ${view.resources.getResourceEntryName(view.id)}]")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }

    private fun save(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== picture: ${file.path}")
    }
}
