/*
 * Checks the paywall and meter results of verifyArticle, and the overlay they drive, first for an
 * anonymous reader and then for readers the stub server knows. Setup starts the stub server and
 * logs out any user. It then waits until verifyArticle returns a non-empty ruleJson, because an
 * empty one means the rules have not loaded yet. Audience changes go through
 * AccessControl.getAudienceForUser, and the tests poll with settleUntil until the new access
 * shows.
 */
package com.callavia.android.utilities

import android.view.LayoutInflater
import android.view.View
import com.callavia.android.articledetail.model.Article
import com.callavia.android.user.ui.LoginActivity
import com.callavia.android.databinding.LayoutRestrictedBinding
import com.callavia.android.settleUntil
import com.callavia.android.user.UserProfile
import com.callavia.bloxsdk.AccessControl
import com.callavia.stubs.Providers
import com.callavia.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccessControlUtilTest {

    /**
     * Carries the premium flag, so the loaded rules close it to a reader without a subscription.
     */
    private val premium = Article(id = "premium-1", type = "article", flags = listOf("premium"))

    /**
     * Each n gives a distinct id, so the meter counts each call as a new story.
     */
    private fun article(n: Int) = Article(id = "story-$n", type = "article")

    @Before
    fun loadRules() {
        StubServer.start()
        Providers.start()
        UserProfile.logout(UserProfile.LogoutReason.BUTTON_PROFILE)
        // The rules come from the webservice at the app's start; until then everything is closed.
        settleUntil { verifyArticle(premium).ruleJson.isNotEmpty() }
    }

    @Test
    fun premiumArticleIsClosedForAnAnonymousReaderAndOpenForASubscriber() {
        val closed = verifyArticle(premium)
        assertFalse(closed.access)
        // A closed premium story is a hard paywall here, not a nag paywall.
        assertFalse(isNagPaywall(closed))

        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val overlay = LayoutRestrictedBinding.inflate(LayoutInflater.from(activity))
        // The overlay showed a story's meter first, which has no title.
        showMeterMessage(overlay, verifyArticle(article(1)))
        // This runs after a meter message was shown, so the checks below confirm that showPaywall
        // sets the title text and makes it visible again.
        showPaywall(overlay, closed, premium.id)
        assertEquals("Subscribers only", overlay.tvRestrictedTitle.text.toString())
        assertEquals(View.VISIBLE, overlay.tvRestrictedTitle.visibility)

        // fan@news.example holds the digital service: the site puts u-1002 among the subscribers.
        AccessControl.getAudienceForUser("u-1002", false, null)
        // The audience lookup completes asynchronously, so the test waits until hasSubscription
        // turns true.
        settleUntil { AccessControl.hasSubscription() }
        val open = verifyArticle(premium)
        assertTrue(open.access)
        // Open access for a subscriber comes with no message.
        assertEquals(null, open.message)
    }

    @Test
    fun theMeterOpensThreeStoriesAMonthThenCloses() {
        // Reads three fresh stories. Each must be open, and each message is kept to check the
        // remaining count.
        val messages = (1..3).map { verifyArticle(article(it)).also { r -> assertTrue(r.access) }.message }
        // The counts run 2, 1, 0 of 3, so each message reports what is left after the current
        // story has been counted.
        assertEquals(listOf(2, 1, 0).map { "You have <b>$it</b> of 3 free stories left this month." }, messages)

        val fourth = verifyArticle(article(4))
        // A fourth new story, read with no free views left, is closed.
        assertFalse(fourth.access)
        // A story already counted stays open.
        assertTrue(verifyArticle(article(2)).access)
        // A registered reader has a meter of their own.
        AccessControl.getAudienceForUser("u-1001", false, null)
        // The audience lookup is asynchronous, so the test polls until story 4 opens under the
        // registered reader's meter.
        settleUntil { verifyArticle(article(4)).access }
        assertEquals("9 of 10 free stories left this month.", verifyArticle(article(4)).message)
    }
}
