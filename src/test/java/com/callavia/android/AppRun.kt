package com.callavia.android

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.arch.core.internal.SafeIterableMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.callavia.android.appsetup.AppSetupActivity
import com.callavia.android.appsetup.AppSetupViewModel
import com.callavia.android.base.BaseActivity
import com.callavia.android.user.UserProfile
import com.callavia.bloxsdk.AccessControl
import com.callavia.stubs.Providers
import com.callavia.stubs.StubServer
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/**
 * Lets the app's background requests to the stub server and the main looper run until [done]
 * holds, or fails after [seconds].
 */
fun settleUntil(seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        // Fails the test instead of hanging when the app never gets there.
        check(System.currentTimeMillis() < end) { "the app did not settle in $seconds s" }
        // Time moves on for the app's handlers (Picasso's deliveries, say) as it does for its threads.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        // Real time for the app's background threads, which the looper idling does not run.
        Thread.sleep(50)
    }
    // Runs whatever was posted in the same step that made done true.
    ShadowLooper.idleMainLooper()
}

/** A new session of one of the stub's users, as the login screen gets it (logging out ends only this one). */
fun logIn(email: String, password: String, id: String, screenName: String) {
    // The stub's login endpoint. The app's own network code is not used here.
    val request = URL("https://publisher.example/tncms/webservice/v1/user/authenticate").openConnection() as HttpURLConnection
    request.requestMethod = "POST"
    request.doOutput = true
    request.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    request.outputStream.use { it.write("user=${URLEncoder.encode(email, "UTF-8")}&password=$password".toByteArray()) }
    val session = JsonParser.parseString(request.inputStream.reader().readText()).asJsonObject
    // The account and token are stored the way the login screen stores them, so the app sees a
    // signed-in user.
    UserProfile.saveUser(email, id, screenName)
    UserProfile.setAuthToken(session["authtoken"].asString, session["expires"].asLong)
}

/**
 * The app's start against the stub server: the launcher loads the profile and the main config, and
 * the paywall rules have come (an asset no rule matches is then open; before, every asset is closed).
 */
fun startApp(): AppSetupActivity {
    StubServer.start()
    Providers.start()
    val setup = Robolectric.buildActivity(AppSetupActivity::class.java).setup().get()
    // A closed answer for a bare asset means the rules have not arrived yet. Once they load and no
    // rule matches, it opens.
    settleUntil(60) {
        ViewModelProvider(setup)[AppSetupViewModel::class.java].dataLoaded.value == true &&
            AccessControl.verify("", "", emptyList(), emptyList(), emptyList()).access
    }
    return setup
}

/** A screen of the app whose content is a column in a scroll view: blocks bound into it get their full height, as in the feed. */
fun blockColumn(): LinearLayout {
    val host = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
    // The scroll view gives the column unlimited height, so bound blocks are measured at their
    // full height.
    return LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }.also { host.setContentView(ScrollView(host).apply { addView(it) }) }
}

/** How many observers this has (a view holder bound again should not add one). */
fun LiveData<*>.observers(): Int =
    (LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }.get(this) as SafeIterableMap<*, *>).size()

/** [v] and every view inside it, in drawing order. */
fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/** The texts shown in [v], in drawing order. */
fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }
