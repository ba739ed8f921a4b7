/*
 * Holds one feed block's settings as raw strings and flags, and turns them into display values on
 * each access. Colour getters parse an optional hex string and fall back to an AppConfig default
 * or a fixed colour. Other members decide whether ads fit the style, pick ad units, spot weather
 * styles and gather assets. Equality and hashing use only id and style.
 */
package com.callavia.android.feed.model

import android.graphics.Color
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.utilities.isValidHexColorCode
import com.callavia.android.utilities.parseColor
import java.util.Objects

/**
 * Every parameter has a default, so a Block can be built with no arguments. Changing the mutable
 * id or style also changes equality and hash, so do it before the block goes into a hash-based
 * collection.
 */
data class Block(
    var id: String = "",
    val title: String = "",
    val subtitle: String = "",
    var style: String = "",
    private val backgroundColor: String = "",
    private val textColor: String = "",
    val accentBar: String = "",
    private val accentColor: String = "",
    private val accentColorText: String = "",
    val pos: String = "",
    val unit: String = "",
    private val textColorSecondary: String = "",
    private val textColorCondition: String = "",
    private val textColorValue: String = "",
    private val textRectangleSelected: String = "",
    private val textRectangleUnselected: String = "",
    private val bgRectangleSelected: String = "",
    private val bgRectangleUnselected: String = "",
    private val bgDetails: String = "",
    private val textDetails: String = "",
    private val arrowColor: String = "",
    private val cardColor: String = "",
    val textTitle: String = "",
    val textTitleAlign: String = "",
    val text: String = "",
    val link: String = "",
    val textTitleColor: String = "",
    val img: String = "",
    private val adUnit: String = "",
    private val videoAdUnit: String = "",
    val adInterval: Int = 0,
    val showRelated: Boolean = false,
    val showProfile: Boolean = false,
    val showImages: Boolean = false,
    val barColorPrimary: String = "",
    val barColorSecondary: String = "",
    val barColorTertiary: String = "",
    val notificationTopics: List<String> = emptyList(),
    val assets: MutableList<Card> = mutableListOf()
) {
    // Any value other than "light" gives black, including an empty value.
    fun getArrowColor() = if(arrowColor == "light") Color.WHITE else Color.BLACK

    // Each colour getter checks the string with isValidHexColorCode before calling parseColor. An
    // empty or malformed value takes the fallback and never reaches the parser. Nothing is cached,
    // so each read parses again.
    val backgroundColorNoCustomization get() =
        if (backgroundColor.isValidHexColorCode()) backgroundColor.parseColor()
        else AppConfig.defaultBackgroundColor

    val textColorNoCustomization get() =
        if (textColor.isValidHexColorCode()) textColor.parseColor()
        else AppConfig.defaultTextColor

    val accentColorNoCustomization get() =
        if (accentColor.isValidHexColorCode()) accentColor.parseColor()
        else AppConfig.defaultAccentColor

    val accentTextColor get() =
        if (accentColorText.isValidHexColorCode()) accentColorText.parseColor()
        else AppConfig.defaultAccentTextColor

    // Unlike the three getters above, these fall back to fixed literal colours, not AppConfig
    // values.
    val secondaryTextColor get() =
        if (textColorSecondary.isValidHexColorCode()) textColorSecondary.parseColor()
        else Color.parseColor("#D3D3D3")

    val conditionTextColor get() =
        if (textColorCondition.isValidHexColorCode()) textColorCondition.parseColor()
        else Color.parseColor("#A9A9A9")

    val valueTextColor get() =
        if (textColorValue.isValidHexColorCode()) textColorValue.parseColor()
        else Color.parseColor("#D3D3D3")

    fun getElectionCardColor() =
        if (cardColor.isValidHexColorCode()) cardColor.parseColor() else Color.GRAY

  // The defaults invert between pairs: selected text is black on a black background by default,
  // unselected text is white on a grey background.
  val textColorRectangleSelected
    get() = if (textRectangleSelected.isValidHexColorCode()) textRectangleSelected.parseColor() else Color.BLACK

  val textColorRectangleUnSelected
    get() = if (textRectangleUnselected.isValidHexColorCode()) textRectangleUnselected.parseColor() else Color.WHITE

  val bgColorSelected
    get() = if (bgRectangleSelected.isValidHexColorCode()) bgRectangleSelected.parseColor() else Color.BLACK

  val bgColorUnSelected
    get() = if (bgRectangleUnselected.isValidHexColorCode()) bgRectangleUnselected.parseColor() else Color.parseColor("#D3D3D3")

  val bgDetailsColor
    get() = if (bgDetails.isValidHexColorCode()) bgDetails.parseColor() else Color.BLACK

  val textDetailsColor
    get() = if (textDetails.isValidHexColorCode()) textDetails.parseColor() else Color.WHITE


    // Exact, case-sensitive match against the listed styles. Any other style, including an empty
    // one, allows ads.
    fun shouldIncludeAds(): Boolean {
        if(style == "video_slider" || style == "pinned_content" || style == "horizontal_slider" || style == "mega_slider"
            || style == "breaking_news" || style == "issues-block" || style == "candidates-block"
            || style == "progress" || style == "table") {
            return false
        }
        return true
    }

    // Only an empty block value falls back to AppConfig.videoAdUnit. Any non-empty value is used
    // as is.
    fun getVideoAdUnit() = videoAdUnit.ifEmpty { AppConfig.videoAdUnit }

    // Builds a new filtered list on every read, so changes to assets show up at once.
    val audioPlayerCards get() = assets.filter { it.assetType == "audio" }

    // True only for an exact match with one of the six weather style names.
    val isWeather get() = style == "weather_alert" || style == "weather_glimpse" || style == "weather_custom"
            || style == "weather_current" || style == "weather_hourly" || style == "weather_week"

    // Block values count only when the display mode is "manual". Then a non-empty unit wins over
    // adUnit, which may itself be empty. In any other mode the global AppConfig.bannerAdUnit is
    // used, even when unit is set.
    val bannerAdUnit get() = if(AppConfig.bannerAdIntervalDisplay == "manual") if(unit.isNotEmpty()) unit else adUnit else AppConfig.bannerAdUnit

    // Flattens each card's relatedContent in asset order into a new list. Duplicates are kept.
    val relatedContent get() = mutableListOf<RelatedContent>().apply {
        assets.forEach { addAll(it.relatedContent) }
    }

  // Positions 0, 1 and 2 read the primary, secondary and tertiary strings. An invalid string or
  // any other position, negative ones included, gives the same fallback colour.
  fun getProgressBarColor(position: Int) = when (position) {
    0 -> if (barColorPrimary.isValidHexColorCode()) barColorPrimary.parseColor() else Color.parseColor("#1a69e5")
    1 -> if (barColorSecondary.isValidHexColorCode()) barColorSecondary.parseColor() else Color.parseColor("#1a69e5")
    2 -> if (barColorTertiary.isValidHexColorCode()) barColorTertiary.parseColor() else Color.parseColor("#1a69e5")
    else -> Color.parseColor("#1a69e5")
  }

    // Replaces the data-class equality. Two blocks with the same id and style are equal even if
    // their titles, colours or assets differ.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) {
            return false
        }
        other as Block
        if (id != other.id) return false
        if (style != other.style) return false
        return true
    }

    // Hashes the same two fields as equals, so equal blocks always hash alike.
    override fun hashCode(): Int {
        return Objects.hash(id, style)
    }

}
