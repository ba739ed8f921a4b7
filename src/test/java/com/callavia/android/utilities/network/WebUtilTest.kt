/*
 * Checks two URL helpers. isBaseAppDomain must accept the site's host in any letter case, and its
 * subdomains, but refuse lookalike hosts and non-web schemes. appendMacrosToUrl appends a
 * parameter string after filling its bracketed macros from a card and a size.
 */
package com.callavia.android.utilities.network

import android.app.Application
import com.callavia.android.feed.model.Card
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebUtilTest {

    @Test
    fun onlyTheSitesHostAndItsSubdomainsAreTheAppDomain() {
        // The host match ignores case and is anchored on labels. A host that only ends with the
        // site's name, or contains it as a leading part, is refused, and so is a mailto link.
        assertEquals(
            listOf(true, true, true, false, false, false),
            listOf("https://news.example/a.html", "http://NEWS.example", "https://www.news.example/x",
                "https://fakenews.example/", "https://news.example.evil.example/", "mailto:desk@news.example")
                .map { it.isBaseAppDomain() }
        )
    }

    @Test
    fun customParamsAreAppendedWithTheirMacrosFilled() {
        val card = Card(title = "Game day", uuid = "v-1")
        // An empty parameter string leaves the URL unchanged. The call passes 180 and then 320,
        // and [width] becomes 320, so the height argument comes first. The title's space is
        // percent-encoded.
        assertEquals("https://video.example/v.m3u8", appendMacrosToUrl("https://video.example/v.m3u8", card, "", 180, 320))
        assertEquals("https://ads.example/tag?sz=1&w=320&h=180&vid=v-1&t=Game%20day",
            appendMacrosToUrl("https://ads.example/tag?sz=1", card, "&w=[width]&h=[height]&vid=[asset_id]&t=[title]", 180, 320))
        // With a null card the size macros are still filled. Because this base URL has no query, a
        // ? is put before the parameters.
        assertEquals("https://ads.example/tag?w=320", appendMacrosToUrl("https://ads.example/tag", null, "w=[width]", 180, 320))
    }
}
