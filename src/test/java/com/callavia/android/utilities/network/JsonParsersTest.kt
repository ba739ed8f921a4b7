/*
 * Feeds hand-written JSON to the app's parsers and checks the models they build, with most
 * attention on bad input: malformed text, values of the wrong kind, array entries that are not
 * objects, and missing keys. The expected results show two list policies. Most lists skip a bad
 * entry, while offers stop at the first bad entry. In place of a missing or unusable value, the
 * parsers give a default: an empty string, zero, false, an empty list, null or transparent.
 * Robolectric supplies the Android classes, such as Color, that the colour parsing relies on.
 */
package com.callavia.android.utilities.network

import android.app.Application
import android.graphics.Color
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.callavia.android.appsetup.model.DefaultImage
import com.callavia.android.appsetup.model.LiveSchedule
import com.callavia.android.appsetup.model.TabSettings
import com.callavia.android.articledetail.model.Article
import com.callavia.android.articledetail.model.Content
import com.callavia.android.feed.model.RaceCandidate
import com.callavia.android.feed.model.RelatedContent
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.search.model.Author
import com.callavia.android.search.model.SearchItem
import com.callavia.android.user.model.Offer
import com.callavia.android.utilities.parseColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The manifest's AppController needs Hilt; the parsers need no application of their own.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JsonParsersTest {

    /**
     * Builds a JsonArray for the weather and schedule parsers, which take an array rather than an
     * object.
     */
    private fun array(json: String): JsonArray = JsonParser.parseString(json).asJsonArray

    @Test
    fun malformedInputAndWrongKindsFallBackToDefaults() {
        // Empty text, broken JSON, a top-level array and a bare number each give an empty object
        // rather than an exception.
        for (bad in listOf("", "{oops", "[1,2]", "42")) assertEquals(0, getJsonFromString(bad).size())
        // Each key holds a value of the wrong kind for the getter that reads it, and the key x is
        // absent.
        val o = getJsonFromString("""{"obj":{"a":1},"n":"abc","nul":null,"arr":["a",{"x":1}]}""")
        // Each typed getter falls back to its default on a mismatch. getString gives "" for an
        // object, for null and for a missing key. The number getters give zero for "abc", and
        // getBoolean gives false for an object. getJsonObject on an array and getJsonArray on an
        // object both give empty results. getStringArray gives an empty list for a mixed array,
        // rather than the strings it holds.
        assertEquals(listOf("", "", "", 0, 0L, 0.0, false, 0, 0, emptyList<String>()),
            listOf(o.getString("obj"), o.getString("nul"), o.getString("x"), o.getInt("n"), o.getLong("n"),
                o.getDouble("n"), o.getBoolean("obj"), o.getJsonObject("arr").size(),
                o.getJsonArray("obj").size(), o.getStringArray("arr")))
        // An empty string, a five-digit hex code and a word all give TRANSPARENT rather than
        // throwing.
        for (c in listOf("", "#12345", "nope")) assertEquals(Color.TRANSPARENT, c.parseColor())
        assertEquals(Color.BLUE, "#0000FF".parseColor())
    }

    @Test
    fun appConfigSetupColoursAndDefaultImages() {
        // Colour fields come in two kinds: plain colours that go through parseColor, and text
        // colours that act as a switch, where "dark" gives black and any other value gives white.
        val c = parseAppConfig("""{"setup":{"background_color":"#FF0000","text_color":"dark",
            "header_color":"nope","header_text_color":"Dark","menu_text_color":"dark",
            "accent_color":"#8000FF00","accent_color_text":"dark",
            "default_img":{"lg":"L","md":"M","sm":"S"}}}""")
        assertEquals(Color.RED, c.backgroundColor)
        assertEquals(Color.BLACK, c.textColor)
        assertEquals(Color.TRANSPARENT, c.headerColor)
        assertEquals(Color.WHITE, c.headerTextColor) // only the exact "dark" gives black
        assertEquals(Color.BLACK, c.menuTextColor)
        // An eight-digit code keeps its alpha byte, so the expected value is written as a full
        // ARGB int.
        assertEquals(0x8000FF00.toInt(), c.accentColor)
        assertEquals(Color.TRANSPARENT, c.accentTextColor) // parsed as a colour, not a "dark" switch
        assertEquals(DefaultImage("L", "M", "S"), c.defaultImageUrl)

        // Text that is not JSON still yields a complete config: transparent background, white
        // text, null single blocks and empty lists.
        val empty = parseAppConfig("not json")
        assertEquals(Color.TRANSPARENT, empty.backgroundColor)
        assertEquals(Color.WHITE, empty.textColor)
        assertNull(empty.pinnedContent)
        assertNull(empty.breakingNews)
        assertTrue(empty.assetFeed.isEmpty() && empty.topics.isEmpty())
    }

    @Test
    fun appConfigBlocksTopicsAndAlertBanner() {
        // Each block section takes its blocks array. pinned_content and breaking_news keep only
        // the first entry, while asset_feed keeps every entry that is an object.
        val c = parseAppConfig("""{"pinned_content":{"blocks":[{"id":"p1"},{"id":"p2"}]},
            "breaking_news":{"blocks":["x",{"id":"b2"}]},
            "asset_feed":{"blocks":[{"id":"a1"},7,{"id":"a2"}]},
            "topics":[{"title":"News","url":"L","feed_url":"F","webkit_view":true},
              {"title":"Sports","feed_url":"F2"},"junk"],
            "more_links":[{"title":"About","url":"A"}],
            "alert_banner":{"text":"Storm","background":"#0000FF","color":"#FF0000"}}""")
        assertEquals("p1", c.pinnedContent?.id)
        assertNull(c.breakingNews) // first entry not an object
        // The number between the two blocks is skipped; it does not end the list.
        assertEquals(listOf("a1", "a2"), c.assetFeed.map { it.id })
        // The string "junk" in topics is dropped.
        assertEquals(listOf("News", "Sports"), c.topics.map { it.title })
        assertEquals(listOf("L", "F2"), c.topics.map { it.url }) // link wins, feed_url is the fall-back
        // webkit_view is false when the key is missing.
        assertEquals(listOf(true, false), c.topics.map { it.webkitView })
        assertEquals(listOf("A"), c.moreLinks.map { it.url })
        assertEquals("Storm", c.alertBanner.text)
        // The alert banner colours follow the same hex rules as the other colours.
        assertEquals(Color.BLUE, c.alertBanner.backgroundColor)
        assertEquals(Color.RED, c.alertBanner.textColor)
    }

    @Test
    fun navigationTabsAndAppearanceFlags() {
        // Tabs are read from the keys of the tabs object. tab2, whose type is empty, tab3, which
        // is not an object, and tab6 are all missing from the result.
        val n = """{"navigation":{"tabs":{"tab1":{"title":"Home","type":"feed","click_url":"u1"},
            "tab2":{"title":"Gap","type":""},"tab3":"junk","tab5":{"title":"Me","type":"profile"},
            "tab6":{"title":"X","type":"extra"}},
            "general":{"on_boarding":1,"require_account":2},
            "login_subscribe":{"login_appearance":0,"login_title":"LT"},
            "notification":{"notification_appearance":1,"header_title":"NH","notification_register_button_text":"NB"},
            "select_topics":{"topics_appearance":"yes","header_title":"TH"},
            "enable_weather":{"weather_appearance":1,"ctr_subtitle":"WS"},
            "reader_experience":{"reader_appearance":1,"landing_2_description":"R2"},
            "subscription":{"cover_image":"SC","disclaimer":"SD"}}}""".parseNavigation()
        // A tab without click_url gets "".
        assertEquals(listOf(TabSettings("Home", "feed", "u1"), TabSettings("Me", "profile", "")), n.tabs)
        // In these cases only the number 1 turns a flag on. 2, 0 and the string "yes" all give
        // false.
        assertEquals(listOf(true, false, false, true, false, true, true),
            listOf(n.showOnboarding, n.requireAccount, n.showLogin, n.showNotification,
                n.showTopics, n.showWeather, n.showReaderExperience))
        // Each section's text is read from its own object, so notification and select_topics can
        // both use header_title and still fill separate fields.
        assertEquals(listOf("LT", "NH", "NB", "TH", "WS", "R2", "SC", "SD"),
            listOf(n.loginTitle, n.notificationHeaderTitle, n.notificationButtonText, n.topicsHeaderTitle,
                n.weatherCtrSubtitle, n.readerExperienceDescription2, n.subscriptionImageUrl,
                n.subscriptionDisclaimer))
    }

    @Test
    fun blockWithCardsRelatedContentAndRaceCandidates() {
        // One block that exercises the colour getters, the string switches, the ad unit, the
        // notification topics and a nested asset with related content and candidates.
        val b = parseBlock(getJsonFromString("""{"id":"b","style":"election","background_color":"#112233",
            "card_color":"red","arrow_color":"light","bar_color_primary":"#00FF00",
            "show_related":"enabled","show_profile":"1","ad_unit":{"video_ad_unit":"V","interval":4},
            "notification_topics":[{"topic":"t1"},{"topic":"t2"}],
            "assets":[{"title":"Race","uuid":"u","asset_type":"election",
              "related_content":[{"title":"Rel","url":"ru","uuid":"r1"},"x"],
              "children":[{"uuid":"c1","title":"Ann","candidate_image":"img",
                "vote_totals":{"incumbent":true,"votes_tot":1200,"votes_pct":55.5}},{"uuid":"c2"},3]},"junk"]}"""))
        assertEquals(Color.parseColor("#112233"), b.backgroundColorNoCustomization)
        assertEquals(Color.GRAY, b.getElectionCardColor()) // not a hex code
        // An arrow_color of "light" gives white.
        assertEquals(Color.WHITE, b.getArrowColor())
        // Index 0 of the progress bar colours is bar_color_primary.
        assertEquals(Color.GREEN, b.getProgressBarColor(0))
        // show_related "enabled" gives true, show_profile "1" gives false, and the missing
        // show_images gives false.
        assertEquals(listOf(true, false, false), listOf(b.showRelated, b.showProfile, b.showImages))
        assertEquals("V", b.getVideoAdUnit())
        // The interval is read from inside ad_unit.
        assertEquals(4, b.adInterval)
        assertEquals(listOf("t1", "t2"), b.notificationTopics)
        // single() needs exactly one card, so the "junk" entry after the asset must be dropped.
        val card = b.assets.single()
        assertEquals(listOf("Race", "u", "election"), listOf(card.title, card.uuid, card.assetType))
        assertEquals(listOf(RelatedContent("Rel", "ru", "r1")), card.relatedContent)
        // The number entry among the children is skipped. c2, which has no fields, gets empty
        // strings, false, 0 and 0.0.
        assertEquals(listOf(RaceCandidate("c1", "Ann", "img", true, 1200, 55.5),
            RaceCandidate("c2", "", "", false, 0, 0.0)), card.candidates)
    }

    @Test
    fun articleWithChildrenAuthorsAndContent() {
        // An article with every field set, plus non-object entries in the child and author lists.
        val json = getJsonFromString("""{"id":"a1","title":"T","byline":"By X","type":"article","url":"U",
            "canonical_url":"CU","start_time":"ST","update_time":"UT","summary":"Sum","source":"Src",
            "resource_url":"RU","hide_headlines":true,"is_favorite":true,"access":"sub","collection_mode":"cm",
            "presentation":"p","flags":["breaking"],"preview_image":{"url":"PI"},"video_metadata":{"type":"yt"},
            "tags":{"keyword":["k1","k2"],"section":["news"]},
            "relationships":{"child":[{"id":"c1","asset_type":"image"},"x"],"parent":[{"id":"p"}]},
            "authors":[{"id":"au","screen_name":"sn","first_name":"F","last_name":"L","email":"e",
              "title":"Ed","avatar_url":"av"},1],
            "content":["Hi ",{"content":"world","type":"paragraph"},{"type":"video",
              "first_asset":{"properties":{"resource_url":{"url":"FA"}}},"items":["i1"],
              "relationships":{"child":["ch"]},"properties":{"asset_type":"video","asset_id":"vid",
              "resource_url":"PR","type":"yt","presentation":"full","html":"<b>","subtype":"st","remote_video_id":"rv"}}]}""")
        val a = json.parseArticle()
        // Compared as a whole object. is_favorite is true in the JSON, but isFavorite is expected
        // false. previewImage is the nested url, videoType comes from video_metadata, non-object
        // children and authors are dropped, and the raw content array is kept as given.
        assertEquals(Article(id = "a1", title = "T", byline = "By X", type = "article", url = "U",
            canonicalUrl = "CU", startTime = "ST", content = json.get("content"), flags = listOf("breaking"),
            summary = "Sum", source = "Src", resourceUrl = "RU", hideHeadlines = true, isFavorite = false,
            updateTime = "UT", previewImage = "PI", videoType = "yt", keywords = listOf("k1", "k2"),
            sectionTags = listOf("news"), children = listOf(Article.Child("c1", "image")),
            authors = listOf(Author("au", "sn", "F", "L", "e", "Ed", "av")), access = "sub",
            collectionMode = "cm", presentation = "p"), a)
        // contentAsList keeps only the object entries, so the leading string "Hi " yields no item.
        // The video item's firstAssetUrl comes from first_asset.properties.resource_url.url, and
        // its properties fill assetType, assetId, resourceUrl, propertiesType and the rest.
        assertEquals(listOf(Content(type = "paragraph", content = "world"),
            Content(type = "video", firstAssetUrl = "FA", items = listOf("i1"), children = listOf("ch"),
                assetType = "video", assetId = "vid", presentation = "full", resourceUrl = "PR",
                propertiesType = "yt", html = "<b>", subtype = "st", remoteVideoId = "rv")), a.contentAsList)
    }

    @Test
    fun articleContentIsStringJoinedArrayOrEmpty() {
        // Parses the object and keeps only the joined content text.
        fun content(json: String) = parseArticleContent(getJsonFromString(json)).content
        assertEquals("Plain", content("""{"content":"Plain"}"""))
        // A string entry is used as it is, and an object entry gives its content field. They are
        // joined with no separator.
        assertEquals("ab", content("""{"content":["a",{"content":"b"}]}"""))
        // A content value that is neither a string nor an array gives "".
        assertEquals("", content("""{"content":{"content":"x"}}"""))
    }

    @Test
    fun searchItemsSkipNonObjects() {
        // total and limit are read as numbers, and the string entry in items is skipped.
        val s = parseSearchItems(getJsonFromString("""{"total":42,"limit":10,"items":[{"id":"s1","title":"T",
            "type":"video","start_time":"ST","preview_url":"P","url":"U","summary":"S","update_time":"UT"},
            "junk",{"id":"s2"}]}"""))
        assertEquals(listOf(42, 10), listOf(s.total, s.limit))
        // Fields missing from s2 become empty strings. The constructor takes the preview URL last.
        assertEquals(listOf(SearchItem("s1", "T", "video", "ST", "U", "S", "UT", "P"),
            SearchItem("s2", "", "", "", "", "", "", "")), s.items)
    }

    @Test
    fun dailyAndHourlyWeather() {
        // high_temp 80 and low_temp "61" both become ints, so either a number or a numeric string
        // is accepted.
        val days = parseDailyWeather(array("""[{"city":"Ames","state":"IL","day_name":"Mon","high_temp":80,
            "low_temp":"61","description":"Sunny","precip_chance":"10%","humidity":"40%","wind_speed":"5 mph",
            "wind_direction":"NW","uv_index":"6","sunrise":"5:30","sunset":"20:30","icon_code":"32"}]"""))
        assertEquals(listOf(DailyWeather("Ames", "IL", "Mon", 80, 61, "Sunny", "10%", "40%", "5 mph", "NW",
            "6", "5:30", "20:30", "32")), days)
        // This timestamp is above the Int range, so it has to be read as a Long.
        val hours = parseHourlyWeather(array("""[{"state":"IL","timestamp":4102444800,"temperature":72,
            "feels_like":75,"conditions":"Clear","precip_chance":"0%","humidity":"50%","wind_speed":"3",
            "uv_index":"1","icon_code":"31"}]"""))
        assertEquals(listOf(HourlyWeather("IL", 4102444800L, 72, 75, "Clear", "0%", "50%", "3", "1", "31")), hours)
    }

    @Test
    fun offersStopAtFirstBadEntryAndKeepEarlierOnes() {
        // Offers live under offer_config. The string entry ends parsing, so o3 after it is lost
        // while o1 before it is kept.
        val offers = """{"offer_config":{"offers":[{"id":"o1","service_id":"svc","title":"T","description":"D",
            "image":"I","button_text":"B"},"junk",{"id":"o3"}]}}""".parseOffers()
        assertEquals(listOf(Offer("o1", "svc", "T", "D", "I", "B")), offers)
        // Empty text and text that is not JSON both give an empty list.
        assertTrue("".parseOffers().isEmpty())
        assertTrue("nope".parseOffers().isEmpty())
    }

    @Test
    fun liveScheduleSkipsNonObjects() {
        // The string entry in the schedule is dropped.
        val s = array("""[{"end":"E","title":"Morning","begin":"B","key":"k","url":"U"},"x"]""").parseLiveSchedule()
        assertEquals(listOf(LiveSchedule("E", "Morning", "B", "k", "U")), s)
    }
}
