/*
 * Turns JSON text and Gson trees into the app's model objects: articles and their content, the app
 * config with its feed blocks and cards, customization, monetization, site experiments, navigation
 * tabs, offers, search results, weather, prompts and e-edition lists. Parsers that take a String
 * first call getJsonFromString, which turns any parse failure into an empty object. They then walk
 * down with getJsonObject and getJsonArray, which substitute fresh empty containers, and read
 * leaves with the typed getters, which fall back to "", 0, 0L, 0.0 or false. Along this chain a
 * missing or mistyped branch gives a model of blank values rather than an exception. The functions
 * are stateless and share nothing. The config parser drives a fixed nesting: parseBlock, then
 * parseCards, then parseCard, then parseRelatedContent and parseRaceCandidates.
 */
package com.callavia.android.utilities.network

import android.graphics.Color
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.callavia.android.appsetup.model.AlertBanner
import com.callavia.android.appsetup.model.CardBadge
import com.callavia.android.appsetup.model.Config
import com.callavia.android.appsetup.model.Customization
import com.callavia.android.appsetup.model.DefaultImage
import com.callavia.android.appsetup.model.LiveSchedule
import com.callavia.android.appsetup.model.Monetization
import com.callavia.android.appsetup.model.Navigation
import com.callavia.android.appsetup.model.NotificationTopic
import com.callavia.android.appsetup.model.Prompt
import com.callavia.android.appsetup.model.SiteExperiments
import com.callavia.android.appsetup.model.TabSettings
import com.callavia.android.articledetail.model.Article
import com.callavia.android.articledetail.model.Content
import com.callavia.android.eedition.model.Edition
import com.callavia.android.eedition.model.Publication
import com.callavia.android.electiondetail.ElectionStats
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.Card
import com.callavia.android.feed.model.Marker
import com.callavia.android.feed.model.RaceCandidate
import com.callavia.android.feed.model.RelatedContent
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.search.model.Author
import com.callavia.android.search.model.Search
import com.callavia.android.search.model.SearchItem
import com.callavia.android.sections.model.SectionTopic
import com.callavia.android.user.model.Offer
import com.callavia.android.utilities.parseColor

// Utility Json Functions

// Each getter returns its default ("", 0, false, an empty object or list) when the key is missing
// or holds a value of another kind, so a parser never fails on a single field.

fun JsonObject.getString(key: String): String {
	// The lookup and the conversion share one try. A missing key makes get return null, and
	// calling asString on that throws. A JSON null or an object throws inside asString. Each of
	// these cases lands in the catch. Gson converts other primitives to text, so 42 becomes "42"
	// and true becomes "true". A one-element array such as ["x"] yields "x", while longer or empty
	// arrays throw and give "".
	return try {
		get(key).asString
	} catch (e: Exception) {
		""
	}
}

/**
 * The default 0 cannot be told apart from a real 0 in the JSON.
 */
fun JsonObject.getInt(key: String): Int {
	// Gson parses numeric text, so "12" gives 12. "abc" throws NumberFormatException and gives 0,
	// and a fraction such as 3.7 truncates to 3. A JSON boolean true also gives 0. So the
	// getInt(...) == 1 flag checks used throughout this file turn on only for the number 1 or the
	// string "1".
	return try {
		get(key).asInt
	} catch (e: Exception) {
		0
	}
}

/**
 * This is the 64-bit form of getInt, with the same conversion and fallback rules. The hourly
 * weather timestamp is the only reader of it here.
 */
fun JsonObject.getLong(key: String): Long {
	return try {
		get(key).asLong
	} catch (e: Exception) {
		0L
	}
}

fun JsonObject.getDouble(key: String): Double {
	// For example, 52.4 or "52.4" both give 52.4; a missing key, null or non-numeric text gives
	// 0.0.
	return try {
		get(key).asDouble
	} catch (e: Exception) {
		0.0
	}
}

fun JsonObject.getBoolean(key: String): Boolean {
	// A JSON boolean is returned directly. Any other primitive is parsed from its text with
	// Boolean.parseBoolean, which ignores case. So "TRUE" gives true, but the number 1 and the
	// string "yes" give false.
	return try {
		get(key).asBoolean
	} catch (e: Exception) {
		false
	}
}

fun JsonObject.getJsonObject(key: String): JsonObject {
	// A missing key gives null and an explicit JSON null gives JsonNull; neither passes the is
	// check. The same holds for an array or a primitive stored under the key.
	val element = get(key)
	// A new empty object is made on each call. This lets chains like
	// getJsonObject("a").getString("b") run without null checks. Anything written into that empty
	// object is not attached to this object.
	return if (element is JsonObject) element else JsonObject()
}

fun JsonObject.getJsonArray(key: String): JsonArray {
	// As with getJsonObject, the result is never null. A missing key, a null or a non-array value
	// yields a new, detached empty array.
	val element = get(key)
	return if (element is JsonArray) element else JsonArray()
}

/**
 * Returns the array under key as a list of strings.
 */
fun JsonObject.getStringArray(key: String): List<String> {
	return try {
		// The conversion is all-or-nothing. If any element is an object, array or null, asString
		// throws and the whole result is empty rather than partial. Numbers and booleans become
		// text, so [1, "a"] gives ["1", "a"].
		getJsonArray(key).map { it.asString }
	} catch (e: Exception) {
		emptyList()
	}
}

/**
 * This is the entry point for every parser here that takes raw text. It only ever returns a
 * JsonObject, never null.
 */
fun getJsonFromString(jsonString: String): JsonObject {
	var result = JsonObject()
	try {
		// Malformed text throws here. So does a well-formed document whose root is not an object,
		// such as a top-level array, because asJsonObject throws. In either case result keeps the
		// empty object from the line above. Callers therefore cannot tell a failed parse from an
		// empty document. The stack trace is printed and nothing is rethrown.
		result = JsonParser.parseString(jsonString).asJsonObject
	} catch (e: Exception) {
		e.printStackTrace()
	}
	return result
}

// Article Parsers

fun JsonObject.parseArticle(): Article {
	// Reads one article object field by field. Each field defaults on its own, so an object
	// holding only "id" gives an Article with that id and blank or empty values everywhere else.
	val jsonObject: JsonObject = this
	val id: String = jsonObject.getString("id")
	val title: String = jsonObject.getString("title")
	val byline: String = jsonObject.getString("byline")
	val type: String = jsonObject.getString("type")
	val url: String = jsonObject.getString("url")
	val conUrl: String = jsonObject.getString("canonical_url")
	val startTime: String = jsonObject.getString("start_time")
	// Content is kept as the raw JsonElement, unconverted. It is null when the key is absent,
	// because plain get is used here instead of a defaulting getter. parseArticleContent in this
	// file shows how a content element is flattened into text.
	val content = jsonObject.get("content")
	val flags: List<String> = jsonObject.getStringArray("flags")
	val excerpt: String = jsonObject.getString("summary")
	val source: String = jsonObject.getString("source")
	val resourceUrl: String = jsonObject.getString("resource_url")
	val hideHeadlines: Boolean = jsonObject.getBoolean("hide_headlines")
	// The JSON has no favorite field; this parser always sets false.
	val isFavorite = false
	val updateTime: String = jsonObject.getString("update_time")
	// preview_image is an object, and only its url string is kept. If preview_image is missing or
	// not an object, imageUrl is "".
	val imageUrl: String = jsonObject.getJsonObject("preview_image").getString("url")
	val videoMeta: JsonObject = jsonObject.getJsonObject("video_metadata")
	val videoType: String = videoMeta.getString("type")
	// keywords and sections both come from the one tags object. Each of tags.keyword and
	// tags.section must be an array of primitives, or that list comes back empty (see
	// getStringArray).
	val keywords: List<String> = jsonObject.getJsonObject("tags").getStringArray("keyword")
	val sections: List<String> = jsonObject.getJsonObject("tags").getStringArray("section")
	// Here the elements of relationships.child are objects, each reduced to its id and asset_type
	// by parseChildren.
	val children: List<Article.Child> = parseChildren(jsonObject.getJsonObject("relationships").getJsonArray("child"))
	val access: String = jsonObject.getString("access")
	val authors: List<Author> = parseAuthors(jsonObject.getJsonArray("authors"))
	val collectionMode: String = jsonObject.getString("collection_mode")
	val presentation: String = jsonObject.getString("presentation")
	// The constructor is positional, so the argument order must track Article's parameter order.
	// Note that authors is passed before access, the reverse of the order in which they are read
	// above.
	return Article(
		id, title, byline, type, url, conUrl, startTime, content, flags, excerpt, source,
		resourceUrl, hideHeadlines, isFavorite, updateTime, imageUrl, videoType, keywords,
		sections, children, authors, access, collectionMode, presentation
	)
}

/**
 * Elements that are not objects are skipped silently. For example, [{"id":"1"}, "x"] gives one
 * child with id "1" and an empty asset_type.
 */
private fun parseChildren(json: JsonArray): List<Article.Child> {
	val baseChildren = mutableListOf<Article.Child>()
	for (child in json) {
		if (child is JsonObject) {
			baseChildren.add(Article.Child((child.getString("id")), (child.getString("asset_type"))))
		}
	}
	return baseChildren
}

/**
 * Skips non-object elements in the same way. The seven fields go to Author positionally, with
 * email before title, so a reordered Author constructor would shift values silently.
 */
private fun parseAuthors(json: JsonArray): List<Author> {
	val authors = mutableListOf<Author>()
	for (author in json) {
		if (author is JsonObject) {
			authors.add(
				Author(
					(author.getString("id")), (author.getString("screen_name")),
					(author.getString("first_name")), (author.getString("last_name")),
					(author.getString("email")), (author.getString("title")),
					(author.getString("avatar_url"))
				)
			)
		}
	}
	return authors
}

/**
 * Builds a Content from one content element. The main work is flattening content, which may be a
 * string or a list of pieces, into a single string.
 */
fun parseArticleContent(json: JsonObject): Content {
	var content = ""
	val contentElement = json.get("content")

	// There are three outcomes. A primitive is used as text. An array is concatenated. Anything
	// else leaves content as "", including an object, an explicit null or a missing key. Gson's
	// JsonNull is not a JsonPrimitive, so it falls into neither branch.
	when {
		// If content is a simple string
		contentElement is JsonPrimitive -> {
			// A numeric or boolean primitive is turned into its text here, e.g. 5 gives "5".
			content = contentElement.asString
		}
		// If content is an array
		contentElement is JsonArray -> {
			val contentBuilder = StringBuilder()
			for (contentItem in contentElement) {
				// Pieces are appended with no separator. For example, ["Hello ", {"content":
				// "world"}] gives "Hello world". An object piece without a content field adds
				// nothing.
				when (contentItem) {
					is JsonPrimitive -> contentBuilder.append(contentItem.asString)
					else -> contentBuilder.append(contentItem.asJsonObject.getString("content"))
				}
			}
			content = contentBuilder.toString()
		}
	}

	// Parse other fields
	val type = json.getString("type")
	val title = json.getString("title")
	val format = json.getString("format")
	// videoUrl follows the nested path first_asset.properties.resource_url.url. In contrast,
	// resourceUrl below reads properties.resource_url as a plain string. Where resource_url is an
	// object, that plain read yields "".
	val videoUrl = json.getJsonObject("first_asset").getJsonObject("properties")
		.getJsonObject("resource_url").getString("url")
	val items = json.getStringArray("items")
	// Here relationships.child is read as a list of strings. parseArticle reads the same key as
	// objects. If the elements are objects, this list is empty.
	val children = json.getJsonObject("relationships").getStringArray("child")
	// The properties object is looked up again for each of the seven fields that follow. If it is
	// missing, all seven are "".
	val assetType = json.getJsonObject("properties").getString("asset_type")
	val assetId = json.getJsonObject("properties").getString("asset_id")
	val resourceUrl = json.getJsonObject("properties").getString("resource_url")
	val videoType = json.getJsonObject("properties").getString("type")
	val presentation = json.getJsonObject("properties").getString("presentation")
	val html = json.getJsonObject("properties").getString("html")
	val subType = json.getJsonObject("properties").getString("subtype")
	val remoteVideoId = json.getJsonObject("properties").getString("remote_video_id")

	// The arguments are positional, and presentation is passed before resourceUrl. Keep this order
	// in step with Content's constructor.
	return Content(
		type, title, content, format, videoUrl, items,
		children, assetType, assetId, presentation, resourceUrl, videoType, html, subType, remoteVideoId
	)
}

// App Setup Parsers

fun parseAppConfig(jsonString: String): Config {
	// Builds the whole Config from the config JSON. Most flat settings come from setup. paywall,
	// weather, pinned_content, breaking_news, asset_feed, topics, more_links and alert_banner are
	// read from the root. If the text does not parse, every value falls back to its default and
	// the lists are empty.
	val jsonObject: JsonObject = getJsonFromString(jsonString)
	// setup
	val setup: JsonObject = jsonObject.getJsonObject("setup")
	// siteUuid is a fixed value and is not taken from the JSON.
	val siteUuid: String = "YOUR_SITE_UUID"
	val launchAction: String = setup.getString("launch_action")
	val launchAdUnit: String = setup.getString("launch_ad_unit")
	// settings
	val bgValue = setup.getString("background_color").parseColor()
	// Only the exact string "dark" selects black. Any other value selects white, including "Dark",
	// "light" or a missing key. The header and menu text colors below follow the same rule.
	val textValue =
		if (setup.getString("text_color") == "dark") Color.BLACK else Color.WHITE
	val headerColor = setup.getString("header_color").parseColor()
	val headerTextValue: Int =
		if (setup.getString("header_text_color") == "dark") Color.BLACK else Color.WHITE
	// The menu colors stay as raw strings here, unlike the background and header colors above.
	val menuColor: String = setup.getString("menu_color")
	val menuLabelColor: String = setup.getString("menu_label_color")
	val menuLabelSectionsText: String = setup.getString("menu_label_topics")
	val menuLabelMoreLinksText: String = setup.getString("menu_label_more_links")
	val menuLabelInfoText: String = setup.getString("menu_label_info")
	val menuTextColor = if (setup.getString("menu_text_color") == "dark") Color.BLACK else Color.WHITE
	val accentBarValue = setup.getString("accent_color").parseColor()

	// accent_color_text goes through parseColor like the accent color. It does not use the
	// dark/white rule applied to the other text colors.
	val accentBarTextValue: Int = setup.getString("accent_color_text").parseColor()
	val accentBar: String = setup.getString("accent_bar")
	val loginDisplay: String = setup.getString("login_display")
	val aboutText: String = setup.getString("about_text")
	val aboutUrl: String = setup.getString("about_url")
	val submitFeedbackEmail: String = setup.getString("submit_feedback_email")
	val privacyText: String = setup.getString("privacy_text")
	val privacyUrl: String = setup.getString("privacy_url")
	val termsText: String = setup.getString("terms_text")
	val termsUrl: String = setup.getString("terms_url")
	// ads
	val bannerAdUnit: String = setup.getString("banner_ad_unit")
	val videoAdParams: String = setup.getString("video_ad_params")
	val splashAd: String = setup.getString("splash_ad")
	// The ad intervals are ints and fall back to 0 when missing or non-numeric.
	val bannerAdInterval: Int = setup.getInt("banner_ad_interval")
	val bannerAdDisplay: String = setup.getString("banner_ad_interval_display")
	val videoAdInterval: Int = setup.getInt("video_ad_interval")
	val videoAdUnit: String = setup.getString("video_ad_unit")

	// Weather
	val weatherUrl: String = setup.getString("weather_page_url")
	// weather_bug must be a JSON boolean or the text "true"; 1 gives false.
	val weatherBug = setup.getBoolean("weather_bug")

	// Sticky ads
	val stickyTextAdUnit: String = setup.getJsonObject("sticky_ad").getString("topic_ad_unit")
	val stickyImageAdUnit: String = setup.getJsonObject("sticky_ad").getString("asset_ad_unit")

	// Interstitial ad
	val interstitialAdUnit: String = setup.getJsonObject("interstitial_ad").getString("unit")
	// A missing interstitial_ad gives an empty unit and an interval of 0.
	val interstitialInterval: Int = setup.getJsonObject("interstitial_ad").getInt("interval")


	// paywalls
	val paywallText: String = jsonObject.getJsonObject("paywall").getString("paywall_description")
	// weatherpage
	val weatherZipcode: String = jsonObject.getJsonObject("weather").getString("zipcode")
	val nativeWeather = jsonObject.getJsonObject("weather").getBoolean("native_page")

	// pinned content: only the first block is used
	val pinnedArray: JsonArray = jsonObject.getJsonObject("pinned_content").getJsonArray("blocks")
	// Only the first pinned block is used. Config receives null when the blocks array is empty,
	// missing, or starts with a non-object.
	val pinnedBlock: Block? = parseSingleBlockOrNull(pinnedArray)

	val breakingNewsArray: JsonArray =
		jsonObject.getJsonObject("breaking_news").getJsonArray("blocks")
	// breaking_news follows the same single-block rule as pinned_content.
	val breakingNewsBlock: Block? = parseSingleBlockOrNull(breakingNewsArray)

	// feed
	val blockArray: JsonArray = jsonObject.getJsonObject("asset_feed").getJsonArray("blocks")
	// Every object element of asset_feed.blocks becomes a Block, in array order.
	val blocks: List<Block> = blockArray.parseBlockList()

	// topics
	val sections: List<SectionTopic> = parseSectionTopics(jsonObject.getJsonArray("topics"))

	// hamburger
	val hamburgerLinks: List<SectionTopic> =
		parseSectionTopics(jsonObject.getJsonArray("more_links"))

	// alert banner
	val alertObj: JsonObject = jsonObject.getJsonObject("alert_banner")
	// An absent alert_banner gives an AlertBanner whose fields are all "".
	val alertBanner: AlertBanner = parseAlertBanner(alertObj)
	// default images
	val defaultImages: JsonObject = jsonObject.getJsonObject("setup").getJsonObject("default_img")
	val defaultImage: DefaultImage = parseDefaultImage(defaultImages)

	// The arguments are positional. Note that accentBar is passed before accentBarValue, the
	// reverse of the reading order. Any change to Config's parameters must be matched here.
	return Config(
		siteUuid, launchAction, launchAdUnit, bgValue, textValue, headerColor, headerTextValue,
		menuColor, menuLabelColor, menuLabelSectionsText, menuLabelMoreLinksText,
		menuLabelInfoText, menuTextColor, accentBar,
		accentBarValue, accentBarTextValue, loginDisplay,
		aboutText, aboutUrl, submitFeedbackEmail, privacyText, privacyUrl, termsText, termsUrl,
		bannerAdUnit, videoAdParams, splashAd, bannerAdInterval, bannerAdDisplay, videoAdInterval,
		videoAdUnit, weatherUrl, weatherBug, stickyTextAdUnit, stickyImageAdUnit, interstitialAdUnit,
		interstitialInterval, paywallText, weatherZipcode, nativeWeather,
		pinnedBlock, breakingNewsBlock, blocks, sections, hamburgerLinks, alertBanner, defaultImage
	)
}

/**
 * Copies the alert banner fields as strings, including the colors, which are not converted here.
 * Missing keys give "".
 */
fun parseAlertBanner(json: JsonObject): AlertBanner {
	val feed: String = json.getString("feed")
	val url: String = json.getString("url")
	val audioUrl: String = json.getString("audio_url")
	val bgColor: String = json.getString("background")
	val textColor: String = json.getString("color")

	val text: String = json.getString("text")
	val labelText: String = json.getString("label_text")
	val labelColor: String = json.getString("label_color")
	val labelBackground: String = json.getString("label_background")
	val inactiveText: String = json.getString("inactive_text")
	val inactiveColor: String = json.getString("inactive_color")
	val inactiveBackground: String = json.getString("inactive_background")
	val videoPlayer: String = json.getString("video_player")

	return AlertBanner(
		feed,
		url,
		audioUrl,
		bgColor,
		textColor,
		text,
		labelText,
		labelColor,
		labelBackground,
		inactiveText,
		inactiveColor,
		inactiveBackground,
		videoPlayer
	)
}

/**
 * Builds menu entries from an array of objects and skips non-objects.
 */
fun parseSectionTopics(array: JsonArray): List<SectionTopic> {
	val topics = mutableListOf<SectionTopic>()
	for (element in array) {
		if (element is JsonObject) {

			val title = element.getString("title")
			val linkUrl = element.getString("url")
			val feedUrl = element.getString("feed_url")
			// webkit_view must be a JSON boolean or the text "true". The number 1 gives false.
			val isWebkitView: Boolean =
				element.getBoolean("webkit_view")
			val icon = element.getString("icon")
			// SectionTopic takes feedUrl before linkUrl, so the "feed_url" and "url" keys land in
			// the reverse of the order they are read.
			topics.add(SectionTopic(title, feedUrl, linkUrl, isWebkitView, icon))
		}
	}
	return topics
}

/**
 * Keeps array order. Elements that are not objects are dropped, so [{...}, null, {...}] gives two
 * blocks.
 */
fun JsonArray.parseBlockList(): List<Block> {
	val blocks = mutableListOf<Block>()
	for (element in this) {
		if (element is JsonObject) {
			val block = parseBlock(element)
			blocks.add(block)
		}
	}
	return blocks
}

/**
 * Reads the three size variants lg, md and sm as strings. Missing keys give "".
 */
fun parseDefaultImage(json: JsonObject): DefaultImage {
	val lg = json.getString("lg")
	val md = json.getString("md")
	val sm = json.getString("sm")
	return DefaultImage(lg, md, sm)
}

/**
 * Only index 0 is examined. [42, {...}] returns null even though the second element is an object.
 */
fun parseSingleBlockOrNull(array: JsonArray): Block? {
	if (array.isEmpty()) {
		return null
	}
	val firstElement = array.get(0)
	return if (firstElement is JsonObject) {
		parseBlock(firstElement)
	} else {
		null
	}
}

/**
 * One block shape serves every style. Fields a style does not use simply come back "" or 0. All
 * values are read by name and passed to Block with named arguments, so the order of arguments does
 * not matter here.
 */
fun parseBlock(json: JsonObject): Block {
	// Parse basic block properties
	val id = json.getString("id")
	val title = json.getString("title")
	val subtitle = json.getString("subtitle")
	val style = json.getString("style")

	// Colors and styling
	val backgroundColor = json.getString("background_color")
	val textColor = json.getString("text_color")
	val accentBar = json.getString("accent_bar")
	val accentColor = json.getString("accent_color")
	val accentColorText = json.getString("accent_color_text")
	val pos = json.getString("pos")
	val unit = json.getString("unit")

	// Weather-specific colors
	val textColorSecondary = json.getString("text_color_secondary")
	val textColorCondition = json.getString("text_color_condition")
	val textColorValue = json.getString("text_color_value")
	val textRectangleSelected = json.getString("text_rectangle_selected")
	val textRectangleUnselected = json.getString("text_rectangle_unselected")
	val bgRectangleSelected = json.getString("bg_rectangle_selected")
	val bgRectangleUnselected = json.getString("bg_rectangle_unselected")
	val bgDetails = json.getString("bg_details")
	val textDetails = json.getString("text_details")
	val arrowColor = json.getString("arrow_color")
	val cardColor = json.getString("card_color")
	val textTitle = json.getString("text_title")
	val textTitleAlign = json.getString("text_title_align")
	val text = json.getString("text")
	val link = json.getString("link")
	val textTitleColor = json.getString("text_title_color")
	val img = json.getString("img")

	// Ad-related properties
	val adUnitObject = json.getJsonObject("ad_unit")
	// ad_unit is a nested object. Without it, both units are "" and the interval is 0.
	val adUnit = adUnitObject.getString("unit")
	val videoAdUnit = adUnitObject.getString("video_ad_unit")
	val adInterval = adUnitObject.getInt("interval")

	// Boolean settings converted from "enabled"/other strings
	val showRelated = json.getString("show_related") == "enabled"
	val showProfileImage = json.getString("show_profile") == "enabled"
	val showImage = json.getString("show_img") == "enabled"

	// Hex color values
	val barColorHexPrimary = json.getString("bar_color_primary")
	val barColorHexSecondary = json.getString("bar_color_secondary")
	val barColorHexTertiary = json.getString("bar_color_tertiary")

	// Notification topics
	val notificationTopics = json.getJsonArray("notification_topics").map { topicObj ->
		val topicJson = topicObj.asJsonObject
		topicJson.getString("topic")
	}

	// Assets parsing
	val assetsArray = json.getJsonArray("assets")
	// assets holds the cards of this block, parsed in order by parseCards.
	val assets = parseCards(assetsArray)

	// Create and return block
	return Block(
		id = id,
		title = title,
		subtitle = subtitle,
		style = style,
		backgroundColor = backgroundColor,
		textColor = textColor,
		accentBar = accentBar,
		accentColor = accentColor,
		accentColorText = accentColorText,
		pos = pos,
		unit = unit,
		textColorSecondary = textColorSecondary,
		textColorCondition = textColorCondition,
		textColorValue = textColorValue,
		textRectangleSelected = textRectangleSelected,
		textRectangleUnselected = textRectangleUnselected,
		bgRectangleSelected = bgRectangleSelected,
		bgRectangleUnselected = bgRectangleUnselected,
		bgDetails = bgDetails,
		textDetails = textDetails,
		arrowColor = arrowColor,
		cardColor = cardColor,
		textTitle = textTitle,
		textTitleAlign = textTitleAlign,
		text = text,
		link = link,
		textTitleColor = textTitleColor,
		img = img,
		adUnit = adUnit,
		videoAdUnit = videoAdUnit,
		adInterval = adInterval,
		showRelated = showRelated,
		showProfile = showProfileImage,
		showImages = showImage,
		barColorPrimary = barColorHexPrimary,
		barColorSecondary = barColorHexSecondary,
		barColorTertiary = barColorHexTertiary,
		notificationTopics = notificationTopics,
		assets = assets
	)
}

/**
 * Returns a MutableList, so callers can add or remove cards. Elements that are not objects are
 * skipped.
 */
fun parseCards(array: JsonArray): MutableList<Card> {
	val cards = mutableListOf<Card>()

	// Iterate over elements inside JsonArray
	for (asset in array) {
		if (asset is JsonObject) {  // If the current element is a JsonObject, parse it as a Card
			val card: Card = parseCard(asset)
			cards.add(card)
		}
	}

	return cards
}

/**
 * Reads a feed card. Note that keywords and flags are read as single strings here, unlike the
 * string lists in parseArticle. An array value yields its element only when it has exactly one;
 * otherwise the field is "".
 */
fun parseCard(json: JsonObject): Card {
	val title: String = json.getString("title")
	val uuid: String = json.getString("uuid")
	val assetType: String = json.getString("asset_type")
	val type: String = json.getString("type")
	val assetIcon: String = json.getString("asset_icon")
	val source: String = json.getString("source")
	// This key is camelCase "pubDate", unlike the snake_case keys around it.
	val pubDate: String = json.getString("pubDate")
	val url: String = json.getString("url")
	val keywords: String = json.getString("keywords")
	val flags: String = json.getString("flags")
	val thumbnail: String = json.getString("thumbnail")
	val thumbnailOrientation: String = json.getString("thumb_orientation")
	val resourceURL: String = json.getString("resource_url")
	val summary: String = json.getString("summary")

	val relatedContentArray: JsonArray = json.getJsonArray("related_content")
	val relatedContent: List<RelatedContent> = parseRelatedContent(relatedContentArray)

	// election stuff:
	val childrenArray: JsonArray = json.getJsonArray("children")
	// children holds race candidates for election cards. It is an empty list when the card has no
	// children array.
	val children: List<RaceCandidate> = parseRaceCandidates(childrenArray)


	// The arguments are positional and must follow Card's parameter order, ending with
	// relatedContent and then children.
	return Card(
		title, uuid, assetType, type, assetIcon, source, pubDate, url, keywords, flags, thumbnail, thumbnailOrientation, resourceURL, summary, relatedContent, children
	)
}

/**
 * Skips non-objects. Each object keeps title, url and uuid, in that constructor order.
 */
fun parseRelatedContent(array: JsonArray): List<RelatedContent> {
	val items = mutableListOf<RelatedContent>()
	for (content in array) {
		if (content is JsonObject) {
			// Create RelatedContent Object
			val relatedContentObject = RelatedContent(
				content.getString("title"),
				content.getString("url"),
				content.getString("uuid")
			)
			items.add(relatedContentObject)
		}
	}
	return items
}

/**
 * vote_totals is fetched again for each of its three fields. A missing vote_totals gives incumbent
 * false, 0 votes and 0.0 percent.
 */
fun parseRaceCandidates(array: JsonArray): List<RaceCandidate> {
	val items = mutableListOf<RaceCandidate>()
	for (candidate in array) {
		if (candidate is JsonObject) {
			// Create RaceCandidate Object
			val candidateObject = RaceCandidate(
				candidate.getString("uuid"),
				candidate.getString("title"),
				candidate.getString("candidate_image"),
				candidate.getJsonObject("vote_totals").getBoolean("incumbent"),
				candidate.getJsonObject("vote_totals").getInt("votes_tot"),
				candidate.getJsonObject("vote_totals").getDouble("votes_pct")
			)
			items.add(candidateObject)
		}
	}
	return items
}

/**
 * LiveSchedule takes end before begin, so positional order matters if the constructor changes.
 * Non-object entries are skipped.
 */
fun JsonArray.parseLiveSchedule(): List<LiveSchedule> {
	val items = mutableListOf<LiveSchedule>()

	for (time in this) {
		if (time is JsonObject) {
			val timeObject = LiveSchedule(
				time.getString("end"),
				time.getString("title"),
				time.getString("begin"),
				time.getString("key"),
				time.getString("url")
			)
			items.add(timeObject)
		}
	}
	return items
}

/**
 * Each object becomes a topic whose user_segment is an int (0 when absent). Its sections are
 * expanded by parseTopicSections.
 */
fun JsonArray.parseNotificationTopics(): List<NotificationTopic> {
	val items: MutableList<NotificationTopic> = mutableListOf()
	for (topic in this) {
		if (topic is JsonObject) {
			val topics = NotificationTopic(
				topic.getString("id"),
				topic.getString("label"),
				topic.getString("description"),
				topic.getInt("user_segment"),
				parseTopicSections(topic.getJsonArray("sections"))
			)
			items.add(topics)
		}
	}
	return items
}

/**
 * Collects topic paths into a HashSet, so duplicates collapse and array order is not kept.
 */
fun parseTopicSections(array: JsonArray): Set<String> {
	val items: MutableSet<String> = HashSet()
	// The try wraps the whole loop. A non-object element stops processing of the rest of the
	// array, but paths added before it stay in the result.
	try {
		for (topic in array) {
			val section = topic.asJsonObject
			val sectionStr = section.getString("topic")
			items.add(sectionStr)

			val subTopicsArray = section.getJsonArray("sub_topics")
			for (i in 0 until subTopicsArray.size()) {
				val subTopic = subTopicsArray[i].asJsonObject
				val subTopicStr = subTopic.getString("topic")
				// A sub-topic is stored as its parent path plus "/" plus its own topic. For
				// example, [{"topic": "sports", "sub_topics": [{"topic": "nfl"}]}] gives
				// {"sports", "sports/nfl"}.
				items.add("$sectionStr/$subTopicStr")
			}
		}
	} catch (e: Exception) {
		e.printStackTrace()
	}

	return items
}

/**
 * duration and seconds are read as ints, so a fractional 12.9 becomes 12 and a missing value 0.
 * Non-object markers are skipped.
 */
fun JsonArray.parseContinueWatchingMarkers(): List<Marker> {
	val items: MutableList<Marker> = mutableListOf()
	for (marker in this) {
		if (marker is JsonObject) {
			val newMarker = Marker(
				marker.getString("resource_url"),
				marker.getString("resource_update_time"),
				marker.getString("asset_id"),
				marker.getString("video_provider"),
				marker.getInt("duration"),
				marker.getInt("seconds"),
				marker.getString("asset_title"),
				marker.getString("asset_summary"),
				marker.getString("preview_url"),
			)
			items.add(newMarker)
		}
	}
	return items
}


/** Customization Parsers **/
fun String.parseCustomization(): Customization? {
	// The declared result type is nullable. In this function the variable is assigned the built
	// Customization just before the return, so no path here returns null.
	var customization: Customization? = null

	/** BLOCK CARD STYLING */
	val jsonObject: JsonObject = getJsonFromString(this)
	val customizationObject: JsonObject = jsonObject.getJsonObject("customization")
	val blockCard: JsonObject = customizationObject.getJsonObject("block_card_settings")
	val section_settings: JsonObject = customizationObject.getJsonObject("section_settings")
	val navigationElement: JsonObject = customizationObject.getJsonObject("navigation_element_settings")
	val articleDetail: JsonObject = customizationObject.getJsonObject("article_detail_settings")
	val collectionSettings: JsonObject = customizationObject.getJsonObject("collection_settings")
	val generalSettings: JsonObject = customizationObject.getJsonObject("general_settings")
	val analyticsSettings: JsonObject = customizationObject.getJsonObject("analytics_settings")
	val eeditionSettings: JsonObject = customizationObject.getJsonObject("eedition")
	val searchSettings: JsonObject = customizationObject.getJsonObject("search_settings")

	val cardBadgeArray = blockCard.getJsonArray("card_badges")
	// The enable flags must be the number 1 or the text "1". A JSON true reads as 0 in getInt and
	// so gives false.
	val blockCard_enable_settings: Boolean = blockCard.getInt("enable_settings") == 1
	val blockCard_view_color: String = blockCard.getString("view_color")
	val blockCard_card_bg_color: String = blockCard.getString("card_bg_color")
	val blockCard_primary_color: String = blockCard.getString("primary_color")
	val blockCard_secondary_color: String = blockCard.getString("secondary_color")

	val blockCard_block_title_color = blockCard.getString("block_title_color")
	val blockCard_accent_color = blockCard.getString("accent_color")

	// timestamp_setting, source_appearance and accent_bar_appearance are passed on as raw ints,
	// with 0 when absent.
	val blockCard_timestamp_setting: Int = blockCard.getInt("timestamp_setting")
	val blockCard_source_appearance: Int = blockCard.getInt("source_appearance")
	val blockCard_accent_bar_appearance: Int = blockCard.getInt("accent_bar_appearance")

	/** SECTION STYLING **/
	val section_enable_settings: Boolean = section_settings.getInt("enable_settings") == 1
	val section_view_color: String = section_settings.getString("view_color")
	val section_text_color: String = section_settings.getString("text_color")
	val section_header_text_color: String = section_settings.getString("header_text_color")
	val section_cell_fill_color: String = section_settings.getString("cell_fill_color")
	// indicator_color is read as an int, while the other section colors are strings. A hex string
	// here gives 0.
	val section_indicator_color: Int = section_settings.getInt("indicator_color")

	/** NAVIGATION ELEMENT STYLING **/
	val nav_enable_settings: Boolean = navigationElement.getInt("enable_settings") == 1
	val nav_nav_bar_bg_color: String = navigationElement.getString("nav_bar_bg_color")
	val nav_nav_bar_text_color: String = navigationElement.getString("nav_bar_text_color")
	val nav_tab_bar_bg_color: String = navigationElement.getString("tab_bar_bg_color")
	val nav_tab_bar_icon_selected_color: String = navigationElement.getString("tab_bar_icon_selected_color")
	val nav_tab_bar_icon_unselected_color: String = navigationElement.getString("tab_bar_icon_unselected_color")
	val nav_sticky_ad_bg_color: String = navigationElement.getString("sticky_ad_bg_color")
	val nav_button_color: String = navigationElement.getString("button_color")
	val nav_button_text_color: String = navigationElement.getString("button_text_color")

	/** ARTICLE DETAIL STYLING **/
	val ad_enable_settings: Boolean = articleDetail.getInt("enable_settings") == 1
	val article_font_style: String = articleDetail.getString("font_style")
	val article_primary_text_color: String = articleDetail.getString(("primary_text_color"))
	val article_background_color: String = articleDetail.getString(("article_background_color"))
	val article_secondary_link_color: String = articleDetail.getString(("secondary_link_color"))
	val article_embedded_content_bg_color: String = articleDetail.getString(("embedded_content_bg_color"))
	val article_embedded_content_text_color: String = articleDetail.getString(("embedded_content_text_color"))
	val article_footer_embedded_content: String = articleDetail.getString(("footer_embedded_content"))
	// show_related_content stays an int rather than being reduced to a boolean.
	val article_show_related_content: Int = articleDetail.getInt(("show_related_content"))
	val article_hide_asset_flags: Boolean = articleDetail.getInt("hide_asset_flags") == 1

	/** COLLECTION STYLING **/
	val cs_enable_settings: Boolean = collectionSettings.getInt("enable_settings") == 1
	val cs_background_color: String = collectionSettings.getString("background_color")
	val cs_body_text_color: String = collectionSettings.getString("body_text_color")
	val cs_caption_text_color: String = collectionSettings.getString("caption_text_color")
	val cs_grid_btn_bg_color: String = collectionSettings.getString("grid_button_background_color")
	val cs_grid_btn_icon_color: String = collectionSettings.getString("grid_button_icon_color")
	val cs_grid_cell_fill_color: String = collectionSettings.getString("grid_cell_fill_color")
	val cs_grid_cell_stroke_color: String = collectionSettings.getString("grid_cell_stroke_color")


	/** GENERAL STYLING  **/
	// Use Native Endpoint
	val use_native_endpoint: Boolean = generalSettings.getInt("use_native_endpoint") == 1
	// Enable Newsletter Subscriptions
	val enable_newsletters: Boolean = generalSettings.getInt("enable_newsletter_subscriptions") == 1
	// Enable Custom Endpoint
	val enable_custom_endpoint: Boolean = generalSettings.getInt("enable_custom_endpoint") == 1
	// Custom Endpoint Url
	val custom_endpoint_url: String = generalSettings.getString("custom_endpoint_url")
	// Enable Web-based Login
	val enable_web_login: Boolean = generalSettings.getInt("enable_web_login") == 1

	// Enable Section Slider
	val enable_section_slider: Boolean = generalSettings.getInt("enable_section_slider") == 1
	// Status Bar appearance
	val status_bar_dark: Boolean = generalSettings.getString("status_bar_appearance") == "dark"
	// Minimum Required Version
	val min_version: String = generalSettings.getString("android_min_version")
	// HTML mode
	val html_mode: Boolean = generalSettings.getInt("html_mode") == 1

	/** General == Analytics Settings */
	// Enable Chartbeat Analytics
	val enable_chartbeat_analytics: Boolean = analyticsSettings.getInt("enable_chartbeat_analytics") == 1
	// Chartbeat Account ID
	val chartbeat_analytics_id: String = analyticsSettings.getString("chartbeat_analytics_id")
	// Chartbeat Domain
	val chartbeat_analytics_domain: String = analyticsSettings.getString("chartbeat_analytics_domain")
	// Enable Customer.io
	val enable_customer_io: Boolean = analyticsSettings.getInt("enable_customer_io") == 1
	// Customer.io Site ID
	val customer_io_site_id: String = analyticsSettings.getString("customer_io_site_id")
	// Customer.io Token
	val customer_io_api_key_android: String = analyticsSettings.getString("customer_io_api_key_android")
	// Enable Osana
	val enable_osana: Boolean = analyticsSettings.getInt("enable_osana") == 1
	// Osana Customer ID
	val osana_customer_id: String = analyticsSettings.getString("osana_customer_id")
	// Osana Configuration ID
	val osana_configuration_id: String = analyticsSettings.getString("osana_configuration_id")
	// Osana Consent Domain
	val osana_consent_domain: String = analyticsSettings.getString("osana_consent_domain")

	/** General == E Edition Settings */
	// Hide Print/Share Options
	val hide_print_share: Boolean = eeditionSettings.getInt("hide_print_share") == 1

	/** General == Search Settings */
	// Disable Search
	val disable_search: Boolean = searchSettings.getInt("disable_search") == 1
	// Sort By
	val sort_by: Int = searchSettings.getInt("sort_by")
	// Date Range
	val date_range: String = searchSettings.getString("date_range")
	// Asset Types
	val asset_types: String = searchSettings.getString("asset_types")
	// Exclude AP Content
	val exclude_ap_content: Boolean = searchSettings.getInt("exclude_ap_content") == 1
	// Exclude Flags
	val exclude_flags: String = searchSettings.getString("exclude_flags")

	/** Card Badges */
	var card_badges: List<CardBadge> = parseCardBadges(cardBadgeArray)

	// All arguments but the last are positional, so the order must match Customization's
	// constructor. Some are passed in a different order than they are read: secondary link color
	// before background, custom endpoint url before its enable flag, and min_version before
	// status_bar_dark.
	customization = Customization(
		blockCard_enable_settings,
		blockCard_view_color, blockCard_card_bg_color,
		blockCard_primary_color, blockCard_secondary_color,
		blockCard_block_title_color, blockCard_accent_color,
		blockCard_timestamp_setting, blockCard_source_appearance, blockCard_accent_bar_appearance,
		section_enable_settings,
		section_view_color, section_text_color, section_header_text_color, section_cell_fill_color, section_indicator_color,
		nav_enable_settings,
		nav_nav_bar_bg_color, nav_nav_bar_text_color,
		nav_tab_bar_bg_color,
		nav_tab_bar_icon_selected_color, nav_tab_bar_icon_unselected_color,
		nav_sticky_ad_bg_color,
		nav_button_color, nav_button_text_color,
		ad_enable_settings, article_font_style, article_primary_text_color, article_secondary_link_color, article_background_color,
		article_embedded_content_bg_color, article_embedded_content_text_color,
		article_footer_embedded_content, article_show_related_content, article_hide_asset_flags,
		cs_enable_settings,
		cs_background_color, cs_body_text_color, cs_caption_text_color,
		cs_grid_btn_bg_color, cs_grid_btn_icon_color, cs_grid_cell_fill_color, cs_grid_cell_stroke_color,

		// General Settings
		use_native_endpoint,
		custom_endpoint_url,
		enable_custom_endpoint,
		enable_newsletters,
		enable_web_login,
		enable_section_slider,
		min_version,
		status_bar_dark,
		html_mode,

		// General == Analytics Settings
		enable_chartbeat_analytics, chartbeat_analytics_id, chartbeat_analytics_domain,
		enable_customer_io, customer_io_site_id, customer_io_api_key_android,
		enable_osana, osana_customer_id, osana_configuration_id, osana_consent_domain,

		// General == E Edition Settings
		hide_print_share,

		// Search Settings
		disable_search, sort_by, date_range, asset_types, exclude_ap_content, exclude_flags,

		// Card Badges
		cardBadges = card_badges
	)

	return customization
}

/**
 * Keeps object badges in array order and skips other elements. cb_active is true only for 1 or
 * "1".
 */
fun parseCardBadges(cardBadges: JsonArray): List<CardBadge> {
	val parsedCardBadges: MutableList<CardBadge> = mutableListOf()
	// Iterate over elements inside JsonArray
	for (badge in cardBadges) {
		if (badge is JsonObject) {
			// If the current element is a JsonObject, add the object to the list
			val cb_id: String = badge.getString("id")
			val cb_image: String = badge.getString("cb_image")
			val cb_title: String = badge.getString("cb_title")
			val cb_active: Boolean = badge.getInt("cb_active") == 1
			val cb_keyword: String = badge.getString("cb_keyword")
			val cb_description: String = badge.getString("cb_description")
			val cb_image_url: String = badge.getString("cb_image_url")
			parsedCardBadges.add(CardBadge(cb_id, cb_image, cb_title, cb_active, cb_keyword, cb_description, cb_image_url))
		}
	}

	return parsedCardBadges
}
/**
 * Reads three ad groups under monetization (article, media and e-edition pages). Each group has
 * its own enable_settings flag, and each gives defaults when missing.
 */
fun parseMonetization(config: String): Monetization {
	val jsonObject: JsonObject = getJsonFromString(config)
	val monetization: JsonObject = jsonObject.getJsonObject("monetization")
	// Article Page Ads
	val articlePageAds: JsonObject = monetization.getJsonObject("article_page_ads")

	// Media Page Ads
	val mediaPageAds: JsonObject = monetization.getJsonObject("media_page_ads")

	// E Edition Page Ads
	val eeditionPageAds: JsonObject = monetization.getJsonObject("eedition_page_ads")

	// The arguments are positional: each group's flag, then its unit, then its interval, with the
	// article group adding its type.
	var parsedMonetization: Monetization = Monetization(
		articlePageAds.getInt("enable_settings") == 1,
		articlePageAds.getString("inline_article_ad_unit"),
		articlePageAds.getInt("inline_article_interval"),
		articlePageAds.getString("inline_article_type"),

		// Media Page
		mediaPageAds.getInt("enable_settings") == 1,
		mediaPageAds.getString("collection_page_ad_unit"),
		mediaPageAds.getInt("collection_page_interval"),

		// E Edition
		eeditionPageAds.getInt("enable_settings") == 1,
		eeditionPageAds.getString("eedition_reader_sticky_ad_unit"),
		eeditionPageAds.getInt("eedition_reader_sticky_interval"),
	)

	return parsedMonetization
}

/**
 * Reads boolean experiment switches from site_experiments. Each switch is false when missing,
 * except native_login.
 */
fun parseSiteExperiments(config: String): SiteExperiments {
	val jsonObject: JsonObject = getJsonFromString(config)
	val siteExperiments: JsonObject = jsonObject.getJsonObject("site_experiments")
	var experiments: SiteExperiments = SiteExperiments(
		// Native Login
		siteExperiments.getBoolean("native_login") || !siteExperiments.has("native_login"),
		// Your Stories Marketing
		siteExperiments.getBoolean("native_marketing_your_stories"),
		// Article Shopping Cart Event
		siteExperiments.getBoolean("native_article_shopping_cart_event"),
		// Nielsen Tracking
		siteExperiments.getBoolean("native_nielsen_tracking"),
		// Customer IO
		siteExperiments.getBoolean("native_customer_io"),
		// Hide Live Indicator
		siteExperiments.getBoolean("native_hide_live_indicator"),
		// Show Request Login Button
		siteExperiments.getBoolean("native_show_request_login_btn"),
		// Ad-Free Experience LEE
		siteExperiments.getBoolean("native_ad_free_experience_lee"),
		// Disable Automatic Login
		siteExperiments.getBoolean("native_disable_automatic_login"),
		// Collections HTML
		siteExperiments.getBoolean("native_collections_html")
	)

	return experiments
}

/** Navigation Parsers **/
fun String.parseNavigation(): Navigation {
	// Builds Navigation from the navigation subtree. Each group (tabs, general, login_subscribe,
	// notification, select_topics, enable_weather, reader_experience, subscription) defaults on
	// its own.
	val jsonObject: JsonObject = getJsonFromString(this)
	val navigation: JsonObject = jsonObject.getJsonObject("navigation")
	val tabs: JsonObject = navigation.getJsonObject("tabs")
	val general: JsonObject = navigation.getJsonObject("general")
	val loginSubscribe: JsonObject = navigation.getJsonObject("login_subscribe")
	val notificationRegistration: JsonObject = navigation.getJsonObject("notification")
	val topicRegistration: JsonObject = navigation.getJsonObject("select_topics")
	val weatherAlertRegistration: JsonObject = navigation.getJsonObject("enable_weather")
	val readerExperience: JsonObject = navigation.getJsonObject("reader_experience")
	val subscription: JsonObject = navigation.getJsonObject("subscription")

	// The arguments are positional and grouped as in the JSON. Every group except subscription
	// starts with an appearance flag that is true only for 1. The notification, topic and weather
	// groups share the same six text keys.
	val navigationModel: Navigation = Navigation(
		// Tabs
		parseTabSettings(tabs),

		// General Settings
		general.getInt("on_boarding") == 1,
		general.getInt("require_account") == 1,

		// Login & Subscribe
		loginSubscribe.getInt("login_appearance") == 1,
		loginSubscribe.getString("login_title"),
		loginSubscribe.getString("login_description"),
		loginSubscribe.getString("remember_me"),

		// Notification Registration
		notificationRegistration.getInt("notification_appearance") == 1,
		notificationRegistration.getString("cover_image"),
		notificationRegistration.getString("header_title"),
		notificationRegistration.getString("header_description"),
		notificationRegistration.getString("ctr_title"),
		notificationRegistration.getString("ctr_subtitle"),
		notificationRegistration.getString("notification_register_button_text"),

		// Topic Registration
		topicRegistration.getInt("topics_appearance") == 1,
		topicRegistration.getString("cover_image"),
		topicRegistration.getString("header_title"),
		topicRegistration.getString("header_description"),
		topicRegistration.getString("ctr_title"),
		topicRegistration.getString("ctr_subtitle"),
		topicRegistration.getString("topics_register_button_text"),

		// Weather Alert Registration
		weatherAlertRegistration.getInt("weather_appearance") == 1,
		weatherAlertRegistration.getString("cover_image"),
		weatherAlertRegistration.getString("header_title"),
		weatherAlertRegistration.getString("header_description"),
		weatherAlertRegistration.getString("ctr_title"),
		weatherAlertRegistration.getString("ctr_subtitle"),
		weatherAlertRegistration.getString("weather_register_button_text"),

		// Reader Experience
		readerExperience.getInt("reader_appearance") == 1,
		readerExperience.getString("landing_1_title"),
		readerExperience.getString("landing_1_description"),
		readerExperience.getString("landing_2_title"),
		readerExperience.getString("landing_2_description"),

		// Subscription
		subscription.getString("cover_image"),
		subscription.getString("subscribe_title"),
		subscription.getString("subscribe_subtitle"),
		subscription.getString("offer_page_style"),
		subscription.getString("details_title"),
		subscription.getString("details_subtitle"),
		subscription.getString("disclaimer"),
	)

	return navigationModel
}


/**
 * Scans only the keys tab1 to tab5, in that fixed order, so the list has at most five entries. Any
 * other key is ignored.
 */
fun parseTabSettings(json: JsonObject): List<TabSettings> {
	val settings: MutableList<TabSettings> = mutableListOf<TabSettings>()

	// has is also true for a null or non-object value. Such a tab becomes an empty object with a
	// blank type and is dropped by the check below.
	if (json.has("tab1")) {
		val tab1 = json.getJsonObject("tab1")
		var tab1settings = parseTab(tab1)
		// Tabs with an empty type are left out. So tab1 and tab3 present with tab2 blank gives a
		// two-element list, and the later tabs shift down.
		if (tab1settings.type.length > 0) {
			settings.add(tab1settings)
		}
	}

	if (json.has("tab2")) {
		val tab2 = json.getJsonObject("tab2")
		var tab2settings = parseTab(tab2)
		if (tab2settings.type.length > 0) {
			settings.add(tab2settings)
		}
	}

	if (json.has("tab3")) {
		val tab3 = json.getJsonObject("tab3")
		var tab3settings = parseTab(tab3)
		if (tab3settings.type.length > 0) {
			settings.add(tab3settings)
		}
	}

	if (json.has("tab4")) {
		val tab4 = json.getJsonObject("tab4")
		var tab4settings = parseTab(tab4)
		if (tab4settings.type.length > 0) {
			settings.add(tab4settings)
		}
	}

	if (json.has("tab5")) {
		val tab5 = json.getJsonObject("tab5")
		var tab5settings = parseTab(tab5)
		if (tab5settings.type.length > 0) {
			settings.add(tab5settings)
		}
	}
	return settings
}

/**
 * Reads title, type and click_url as strings; a missing type gives "" and causes parseTabSettings
 * to drop the tab.
 */
fun parseTab(json: JsonObject): TabSettings {
	val tabSettings: TabSettings = TabSettings(
		json.getString("title"),
		json.getString("type"),
		json.getString("click_url"),
	)

	return tabSettings
}

/** Election Calendar Parsers */
fun parseElectionStats(json: JsonObject): ElectionStats {
	// preview_image supplies url, width and height. Width and height are 0 when it is missing.
	val previewImage: JsonObject = json.getJsonObject("preview_image")

	return ElectionStats(
		json.getString("uuid"),
		json.getString("type"),
		json.getString("title"),
		json.getString("description"),
		previewImage.getString("url"),
		previewImage.getInt("width"),
		previewImage.getInt("height"),
	)
}

/**
 * Reads offer_config.offers from config text into a list of Offer, in array order.
 */
fun String.parseOffers(): List<Offer> {
	var offers: MutableList<Offer> = mutableListOf()
	// Empty text returns the empty list at once, without trying to parse.
	if (length == 0) {
		return offers
	}
	// The try wraps the whole loop. If an element fails asJsonObject, parsing stops there, and the
	// offers added before it are still returned.
	try {
		// Get the "offers" JSON array
		val jsonObject = getJsonFromString(this)
		val offersArray: JsonArray = jsonObject.getJsonObject("offer_config").getJsonArray("offers")

		// Loop through each offer in the array
		for (element in offersArray) {
			val offer = element.asJsonObject

			val id: String = offer.getString("id")
			val serviceId: String = offer.getString("service_id")
			val title: String = offer.getString("title")
			val description: String = offer.getString("description")
			val imgUrl: String = offer.getString("image")
			val buttonText: String = offer.getString("button_text")

			var newOffer: Offer = Offer(
				id = id,
				serviceId = serviceId,
				title = title,
				description = description,
				image = imgUrl,
				buttonText = buttonText,
			)
			offers.add(newOffer)
		}


	} catch (e: Exception) {
		e.printStackTrace()
	}

	return offers
}

/**
 * Reads one search response. total and limit are taken from the JSON, and items become SearchItem
 * entries. Non-object items are skipped.
 */
fun parseSearchItems(json: JsonObject): Search {
	val total: Int = json.getInt("total")
	val limit: Int = json.getInt("limit")
	// Parse Assets Array
	val assetsArray: JsonArray = json.getJsonArray("items")
	var searchArray: MutableList<SearchItem> = mutableListOf<SearchItem>()
	for (asset in assetsArray) {
		if (asset is JsonObject) {
			// Parse Basic Info
			val id: String = asset.getString("id")
			val title: String = asset.getString("title")
			val type: String = asset.getString("type")
			val startTime: String = asset.getString("start_time")
			val previewUrl: String = asset.getString("preview_url")
			val url: String = asset.getString("url")
			val summary: String = asset.getString("summary")
			val updateTime: String = asset.getString("update_time")

			// Create Search Item Object
			val searchItem = SearchItem(
				id = id,
				title = title,
				type = type,
				startTime = startTime,
				url = url,
				summary = summary,
				updateTime = updateTime,
				previewUrl = previewUrl
			)
			searchArray.add(searchItem)
		}
	}

	// Create Search Object
	val search = Search(total, searchArray, limit)
	return search
}

/**
 * Reads only the first element of the array. An empty array gives an Author with every field "".
 */
fun parseAuthor(array: JsonArray): Author {
	val author: JsonObject = if (array.isEmpty()) {
		JsonObject()
	} else {
		array[0].asJsonObject
	}

	val id: String = author.getString("id")
	val screenName: String = author.getString("screen_name")
	val firstName: String = author.getString("first_name")
	val lastName: String = author.getString("last_name")
	val avatarUrl: String = author.getString("avatar_url")
	val email: String = author.getString("email")
	val byline: String = author.getString("byline")

	// Create Author object
	val newAuthor = Author(id, screenName, firstName, lastName, email, avatarUrl = avatarUrl, byline = byline)
	return newAuthor
}

/**
 * Each element is read with asJsonObject, so the array is expected to hold objects only. High and
 * low temperatures are ints; every other reading is kept as text.
 */
fun parseDailyWeather(array: JsonArray): List<DailyWeather> {
	val days = mutableListOf<DailyWeather>()

	for (element in array) {
		val obj = element.asJsonObject

		val city: String = obj.getString("city")
		val state: String = obj.getString("state")
		val dayName: String = obj.getString("day_name")
		val highTemp: Int = obj.getInt("high_temp")
		val lowTemp: Int = obj.getInt("low_temp")
		val description: String = obj.getString("description")
		val precipChance: String = obj.getString("precip_chance")
		val humidity: String = obj.getString("humidity")
		val windSpeed: String = obj.getString("wind_speed")
		val windDirection: String = obj.getString("wind_direction")
		val uvIndex: String = obj.getString("uv_index")
		val sunrise: String = obj.getString("sunrise")
		val sunset: String = obj.getString("sunset")
		val iconCode: String = obj.getString("icon_code")

		val day: DailyWeather = DailyWeather(
			city = city,
			state = state,
			dayName = dayName,
			highTemp = highTemp,
			lowTemp = lowTemp,
			description = description,
			precipChance = precipChance,
			humidity = humidity,
			windSpeed = windSpeed,
			windDirection = windDirection,
			uvIndex = uvIndex,
			sunrise = sunrise,
			sunset = sunset,
			iconCode = iconCode
		)

		days.add(day)

	}

	return days
}

/**
 * As with daily weather, each element is read with asJsonObject. The timestamp is a Long, the two
 * temperatures are ints, and the rest stay strings.
 */
fun parseHourlyWeather(array: JsonArray): List<HourlyWeather> {
	val hours = mutableListOf<HourlyWeather>()

	for (element in array) {
		val obj = element.asJsonObject

		val state: String = obj.getString("state")
		val timestamp: Long = obj.getLong("timestamp")
		val temp: Int = obj.getInt("temperature")
		val feelsLike: Int = obj.getInt("feels_like")
		val conditions: String = obj.getString("conditions")
		val precipChance: String = obj.getString("precip_chance")
		val humidity: String = obj.getString("humidity")
		val windSpeed: String = obj.getString("wind_speed")
		val uvIndex: String = obj.getString("uv_index")
		val iconCode: String = obj.getString("icon_code")

		val hour: HourlyWeather = HourlyWeather(
			state = state,
			timestamp = timestamp,
			temperature = temp,
			feelsLike = feelsLike,
			conditions = conditions,
			precipChance = precipChance,
			humidity = humidity,
			windSpeed = windSpeed,
			uvIndex = uvIndex,
			iconCode = iconCode
		)
		hours.add(hour)
	}

	return hours

}

/**
 * Returns only the prompts whose enabled flag is 1, in the fixed order review then upgrade, so the
 * list has zero, one or two entries.
 */
fun parsePrompts(config: String): List<Prompt> {
	val prompts: MutableList<Prompt> = mutableListOf()
	try {
		val jsonObject: JsonObject = getJsonFromString(config)
		val promptObject: JsonObject = jsonObject.getJsonObject("prompts")
		// Reviews Prompt
		val reviewsObj: JsonObject = promptObject.getJsonObject("reviews")
		// enabled must be the number 1 or "1"; a JSON true reads as 0 and leaves the prompt out.
		if (reviewsObj.getInt("enabled") == 1) {
			val review: Prompt = parsePrompt(reviewsObj, Prompt.Type.REVIEW)
			prompts.add(review)
		}

		// Upgrade
		val upgradeObj: JsonObject = promptObject.getJsonObject("upgrade")
		if (upgradeObj.getInt("enabled") == 1) {
			val upgrade: Prompt = parsePrompt(upgradeObj, Prompt.Type.UPGRADE)
			prompts.add(upgrade)
		}

	} catch (e: Exception) {
		e.printStackTrace()
	}

	return prompts
}

/**
 * Reads one prompt's fields; the caller supplies the type. Its two trigger values come from the
 * nested trigger object and are 0 when it is missing.
 */
private fun parsePrompt(json: JsonObject, type: Prompt.Type): Prompt {
	// Parse Basic Prompt Info
	val promptId: String = json.getString("prompt_id")
	val actions: Int = json.getJsonObject("trigger").getInt("action_occurs")
	val days: Int = json.getJsonObject("trigger").getInt("days_after_install")
	val title: String = json.getString("title")
	val description: String = json.getString("description")
	// require_upgrade and simple_mode follow the same rule: true only for 1.
	val upgradeRequired: Boolean = json.getInt("require_upgrade") == 1
	val feedbackLink: String = json.getString("feedback_link")
	val simpleMode: Boolean = json.getInt("simple_mode") == 1
	val daysAfterDismiss: Int = json.getInt("days_after_dismiss")
	val positiveTitle: String = json.getString("positive_title")
	val positiveDescription: String = json.getString("positive_description")
	val negativeTitle: String = json.getString("negative_title")
	val negativeDescription: String = json.getString("negative_description")

	val newPrompt = Prompt(
		type,
		promptId,
		actions,
		days,
		title,
		description,
		upgradeRequired,
		feedbackLink,
		simpleMode,
		daysAfterDismiss,
		positiveTitle,
		positiveDescription,
		negativeTitle,
		negativeDescription
	)
	return newPrompt
}

/**
 * Each element is read with asJsonObject. The JSON key preview becomes the publication's cover.
 */
fun JsonArray.parsePublications(): List<Publication> {
	val publications = mutableListOf<Publication>()
	for (pub in this) {
		val obj: JsonObject = pub.asJsonObject

		// Parse basic publication properties
		var id: String = obj.getString("id")
		var name: String = obj.getString("name")
		var cover: String = obj.getString("preview")
		var editionDate: String = obj.getString("edition_date")

		val newPub = Publication(id, name, cover, editionDate)
		publications.add(newPub)
	}

	return publications
}

/**
 * Like parsePublications, elements are read with asJsonObject, and preview maps to cover. Edition
 * takes cover last, after editionDate.
 */
fun JsonArray.parseEditions(): List<Edition> {
	val editions = mutableListOf<Edition>()
	for (ed in this) {
		val obj: JsonObject = ed.asJsonObject

		val id: String = obj.getString("id")
		val title: String = obj.getString("title")
		val url: String = obj.getString("url")
		val editionDate: String = obj.getString("edition_date")
		val cover: String = obj.getString("preview")
		val newEdition = Edition(id, title, url, editionDate, cover)
		editions.add(newEdition)
	}
	return editions
}
