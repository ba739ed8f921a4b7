/*
 * Holds the app's theming and feature settings in one singleton, read from a customization object
 * parsed from the stored profile config. The first read parses and caches that object, and later
 * reads reuse it until clearData drops the cache. Almost every getter follows one rule: use the
 * customized value only if its section flag (block, section, navigation, article or collection) is
 * on and, for colors, the hex string passes isValidHexColorCode; otherwise return a fixed or
 * AppConfig default. A second group uses those colors to build Material shape models, tint
 * buttons, switches and fields, set badge images and format dates. The rest returns feature flags,
 * service IDs, the endpoint and search defaults.
 */
package com.callavia.android.appsetup.config

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.google.android.material.color.MaterialColors
import com.google.android.material.elevation.ElevationOverlayProvider
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.switchmaterial.SwitchMaterial
import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.appsetup.model.CardBadge
import com.callavia.android.appsetup.model.Customization
import com.callavia.android.db.Prefs
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.Card
import com.callavia.android.search.viewmodel.SearchViewModel
import com.callavia.android.utilities.isValidHexColorCode
import com.callavia.android.utilities.network.parseCustomization
import com.callavia.android.utilities.parseColor
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object CustomizationConfig {
    /**
     * Cached parse result. Null means not loaded yet, or that the last parse returned null.
     */
    private var customization: Customization? = null

    /**
     * Parses lazily. If parseCustomization returns null the cache stays null, so every later call
     * parses the prefs again until a parse succeeds.
     */
    private fun getCustomization(): Customization? {
        if (customization == null) customization = Prefs.getProfileConfig().parseCustomization()
        return customization
    }

    /**
     * Drops the cache so the next getter parses Prefs.getProfileConfig() again. Call it after the
     * stored profile config changes, or getters keep returning the old values.
     */
    fun clearData() {
        customization = null
    }

    /**
     * For every block getter the customized hex wins only when blockSettingsEnabled is true and
     * the string passes the hex check. A disabled section, a missing customization or a malformed
     * hex all give the fallback.
     */
    val feedBackgroundColor: Int
        get() {
            getCustomization()?.let {
                if (it.blockSettingsEnabled && it.blockViewColor.isValidHexColorCode())
                    return it.blockViewColor.parseColor()
            }
            return Color.WHITE
        }
    /**
     * Uses the same customized field as getBackgroundColor(block). Only the fallback differs: the
     * app default here, the block's own color there.
     */
    val blockBackgroundColor: Int
        get() {
            getCustomization()?.let {
                if (it.blockSettingsEnabled && it.blockCardBgColor.isValidHexColorCode())
                    return it.blockCardBgColor.parseColor()
            }
            return AppConfig.defaultBackgroundColor
        }

    /**
     * For a feed block, customization still wins. When it doesn't apply, the block's uncustomized
     * background is used instead of the app-wide default.
     */
    fun getBackgroundColor(block: Block): Int {
            getCustomization()?.let {
                if (it.blockSettingsEnabled && it.blockCardBgColor.isValidHexColorCode())
                    return it.blockCardBgColor.parseColor()
            }
            return block.backgroundColorNoCustomization
        }
    val blockTextColor: Int
        get() {
            getCustomization()?.let {
                if (it.blockSettingsEnabled && it.blockPrimaryColor.isValidHexColorCode())
                    return it.blockPrimaryColor.parseColor()
            }
            return AppConfig.defaultTextColor
        }
    /**
     * The block counterpart of blockTextColor. It falls back to the block's own text color.
     */
    fun getTextColor(block: Block): Int {
            getCustomization()?.let {
                if (it.blockSettingsEnabled && it.blockPrimaryColor.isValidHexColorCode())
                    return it.blockPrimaryColor.parseColor()
            }
            return block.textColorNoCustomization
        }
    val blockSecondaryColor: Int
        get() {
            getCustomization()?.let {
                if (it.blockSettingsEnabled && it.blockSecondaryColor.isValidHexColorCode())
                    return it.blockSecondaryColor.parseColor()
            }
            return Color.GRAY
        }
    fun getBlockTitleColor(): Int {
            getCustomization()?.let {
                if (it.blockSettingsEnabled && it.blockTitleColor.isValidHexColorCode())
                    return it.blockTitleColor.parseColor()
            }
            return Color.GRAY
        }
    val blockAccentColor: Int
        get() {
            getCustomization()?.let {
                if (it.blockSettingsEnabled && it.blockAccentColor.isValidHexColorCode())
                    return it.blockAccentColor.parseColor()
            }
            return AppConfig.defaultAccentColor
        }

    /**
     * The block counterpart of blockAccentColor. It falls back to the block's own accent color.
     */
    fun getAccentColor(block: Block): Int {
            getCustomization()?.let {
                if (it.blockSettingsEnabled && it.blockAccentColor.isValidHexColorCode())
                    return it.blockAccentColor.parseColor()
            }
            return block.accentColorNoCustomization
        }

    /**
     * Reads the block accent color but has its own fixed fallback, so with customization off it
     * won't match blockAccentColor.
     */
    val notificationPromptColor: Int
        get() {
            getCustomization()?.let {
                if (it.blockSettingsEnabled && it.blockAccentColor.isValidHexColorCode())
                    return it.blockAccentColor.parseColor()
            }
            return Color.parseColor("#2D52A9")
        }

    /**
     * Picks a corner style for a thumbnail. On a white card background every corner is rounded.
     * Otherwise a headline layout rounds only the left corners and the rest round only the top
     * ones.
     */
    fun getThumbShapeAppearanceModel(
        context: Context,
        headline: Boolean
    ): ShapeAppearanceModel {
        // blockBackgroundColor is a getter, so this line may run the customization lookup twice.
        val style =
            if (blockBackgroundColor == Color.WHITE || blockBackgroundColor == "#FFFFFF".parseColor())
                R.style.ImageView_AllCorner
            else if (headline)
                R.style.ImageView_LeftCorner
            else
                R.style.ImageView_TopCorner

        return ShapeAppearanceModel.builder(
            context,
            com.google.android.material.R.style.ShapeAppearance_MaterialComponents_MediumComponent,
            style
        ).build()
    }

    /**
     * Same choice as the overload above, but keyed on the block's own background via
     * getBackgroundColor(block). Here horizontal selects the left-corner style.
     */
    fun getThumbShapeAppearanceModel(
        block: Block, context: Context, horizontal: Boolean
    ): ShapeAppearanceModel {
        val style =
            if (getBackgroundColor(block) == Color.WHITE || getBackgroundColor(block) == "FFFFFF".parseColor())
                R.style.ImageView_AllCorner
            else if (horizontal)
                R.style.ImageView_LeftCorner
            else
                R.style.ImageView_TopCorner

        return ShapeAppearanceModel.builder(
            context,
            com.google.android.material.R.style.ShapeAppearance_MaterialComponents_MediumComponent,
            style
        ).build()
    }

    /**
     * Only the "headline_with_preview" and "player" styles take the horizontal, left-rounded
     * thumbnail. Any other style, including an empty one, gets top corners unless the background
     * is white.
     */
    fun getThumbShapeAppearanceModel(
        block: Block, context: Context
    ): ShapeAppearanceModel {
        return if (block.style == "headline_with_preview" || block.style == "player")
            getThumbShapeAppearanceModel(block, context, true)
        else
            getThumbShapeAppearanceModel(block, context, false)
    }

    /**
     * A white background or the "headline_with_preview" style gives the bottom-left rounded style;
     * all other blocks get no rounding. The context is nullable and is passed straight to
     * ShapeAppearanceModel.builder.
     */
    fun getPlayShapeAppearanceModel(
        block: Block, context: Context?
    ): ShapeAppearanceModel {
        val style =
            if (getBackgroundColor(block) == Color.WHITE || getBackgroundColor(block) == "FFFFFF".parseColor())
                R.style.ImageView_BottomLeftCorner
            else if (block.style == "headline_with_preview")
                R.style.ImageView_BottomLeftCorner
            else
                R.style.ImageView_NoCorner

        return ShapeAppearanceModel.builder(
            context,
            com.google.android.material.R.style.ShapeAppearance_MaterialComponents_MediumComponent,
            style
        ).build()
    }

    /**
     * Chooses the timestamp mode from customization: 1 means relative and 2 means absolute. A
     * missing customization or disabled block settings forces mode 1, and any other mode value
     * returns the empty string.
     */
    fun formatBlockDate(context: Context, date: Date): String {
        var returnValue = ""
        val timestampSetting = getCustomization()?.let {
            if (it.blockSettingsEnabled)
                it.blockTimestampSetting
            else
                1
        } ?: run {
            1
        }

        when (timestampSetting) {
            // relative timestamps
            1 -> {
                // Elapsed milliseconds are turned into whole minutes by integer division, so 119
                // seconds counts as 1 minute.
                val postedAgo = System.currentTimeMillis() - date.time
                val minutesAgo = postedAgo / 1000 / 60
                // A date in the future gives a negative difference, which is below 60 and so takes
                // the minutes branch.
                if (minutesAgo < 60) {
                    returnValue = String.format(Locale.getDefault(),
                        context.getString(R.string.d_minutes_ago),
                        minutesAgo
                    )
                } else {
                    // Hours are truncated too. For example, 150 minutes gives 2 and shows the
                    // hours string, and 300 minutes gives 5 and shows "today".
                    val hoursAgo = minutesAgo / 60
                    // From 8 hours on no branch assigns a value, so older items return the empty
                    // string. For example, 600 minutes gives 10 hours and an empty label.
                    if (hoursAgo < 3) {
                        returnValue = String.format(Locale.getDefault(),
                            context.getString(R.string.d_hours_ago),
                            hoursAgo
                        )
                    } else if (hoursAgo < 8) {
                        returnValue = context.getString(R.string.today)
                    }
                }
            }
            // absolute timestamps
            2 -> {
                // Absolute mode uses a 12-hour clock with an AM/PM marker and a two-digit year,
                // formatted in the device locale.
                returnValue = SimpleDateFormat(
                    "MM/dd/yy hh:mm a", Locale.getDefault()
                ).format(date)
            }
        }

        return returnValue
    }

    /**
     * A source appearance value of 0 hides the source only while block settings are enabled; any
     * other case shows it.
     */
    val blockSourceVisibility: Int
        get() {
            getCustomization()?.let {
                if (it.blockSettingsEnabled && it.blockSourceAppearance == 0)
                    return View.GONE
            }

            return View.VISIBLE
        }

    /**
     * With no customization this is an empty list, so setBadgeIfNeeded then matches nothing.
     */
    val cardBadges: List<CardBadge>
        get() = getCustomization()?.cardBadges ?: run { listOf() }

    /**
     * Customization can only hide the bar, never force it on. If it isn't hidden,
     * AppConfig.accentBar must be exactly "enabled" to show it, and any other value hides it.
     */
    val blockAccentBarVisibility: Int
        get() {
            getCustomization()?.let {
                if (it.blockSettingsEnabled && it.blockAccentBarAppearance == 0)
                    return View.GONE
            }

            if (AppConfig.accentBar == "enabled")
                return View.VISIBLE

            return View.GONE
        }

    /**
     * A block's own "enabled" or "disabled" setting wins over all global settings. Any other
     * value, such as empty, defers to blockAccentBarVisibility.
     */
    fun getAccentBarVisibility(block: Block): Int {
            if (block.accentBar == "disabled")
                return View.GONE

            if (block.accentBar == "enabled")
                return View.VISIBLE

            return blockAccentBarVisibility
        }

    /**
     * The section getters are gated by sectionSettingsEnabled rather than the block flag, with
     * their own fixed fallbacks.
     */
    val sectionBackgroundColor: Int
        get() {
            getCustomization()?.let {
                if (it.sectionSettingsEnabled && it.sectionViewColor.isValidHexColorCode())
                    return it.sectionViewColor.parseColor()
            }
            return Color.parseColor("#EDEBEB")
        }
    val sectionTextColor: Int
        get() {
            getCustomization()?.let {
                if (it.sectionSettingsEnabled && it.sectionTextColor.isValidHexColorCode())
                    return it.sectionTextColor.parseColor()
            }
            return Color.GRAY
        }
    val sectionHeaderColor: Int
        get() {
            getCustomization()?.let {
                if (it.sectionSettingsEnabled && it.sectionHeaderTextColor.isValidHexColorCode())
                    return it.sectionHeaderTextColor.parseColor()
            }
            return Color.BLACK
        }
    val sectionCellBackgroundColor: Int
        get() {
            getCustomization()?.let {
                if (it.sectionSettingsEnabled && it.sectionCellFillColor.isValidHexColorCode())
                    return it.sectionCellFillColor.parseColor()
            }
            return Color.WHITE
        }
    /**
     * This is an enum-like code, not a hex string. Only 1 gives black; any other value, or
     * disabled section settings, gives light gray.
     */
    val sectionIndicatorColor: Int
        get() {
            getCustomization()?.let {
                if (it.sectionSettingsEnabled && it.sectionIndicatorColor == 1)
                    return Color.BLACK
            }
            return Color.LTGRAY
        }
    /**
     * Navigation colors, and also the button colors below, are gated by navigationSettingsEnabled.
     */
    val navBarBackgroundColor: Int
        get() {
            getCustomization()?.let {
                if (it.navigationSettingsEnabled && it.navBarBgColor.isValidHexColorCode())
                    return it.navBarBgColor.parseColor()
            }
            return AppConfig.defaultHeaderColor
        }
    val navBarTextColor: Int
        get() {
            getCustomization()?.let {
                if (it.navigationSettingsEnabled && it.navBarTextColor.isValidHexColorCode())
                    return it.navBarTextColor.parseColor()
            }
            return AppConfig.defaultHeaderTextColor
        }
    val tabBarBackgroundColor: Int
        get() {
            getCustomization()?.let {
                if (it.navigationSettingsEnabled && it.tabBarBgColor.isValidHexColorCode())
                    return it.tabBarBgColor.parseColor()
            }
            return Color.WHITE
        }
    val tabSelectedColor: Int
        get() {
            getCustomization()?.let {
                if (it.navigationSettingsEnabled && it.tabBarSelectedColor.isValidHexColorCode())
                    return it.tabBarSelectedColor.parseColor()
            }
            return AppConfig.defaultHeaderColor
        }
    val tabUnselectedColor: Int
        get() {
            getCustomization()?.let {
                if (it.navigationSettingsEnabled && it.tabBarUnselectedColor.isValidHexColorCode())
                    return it.tabBarUnselectedColor.parseColor()
            }
            return Color.GRAY
        }
    val stickyAdBgColor: Int
        get() {
            getCustomization()?.let {
                if (it.navigationSettingsEnabled && it.stickyAdBgColor.isValidHexColorCode())
                    return it.stickyAdBgColor.parseColor()
            }
            return AppConfig.defaultHeaderColor
        }

    val buttonColor: Int
        get() {
            getCustomization()?.let {
                if (it.navigationSettingsEnabled && it.buttonColor.isValidHexColorCode())
                    return it.buttonColor.parseColor()
            }
            return Color.parseColor("#007AFF")
        }

    val buttonTextColor: Int
        get() {
            getCustomization()?.let {
                if (it.navigationSettingsEnabled && it.buttonTextColor.isValidHexColorCode())
                    return it.buttonTextColor.parseColor()
            }
            return Color.WHITE
        }

    /**
     * The filled look: buttonColor tints the background and buttonTextColor colors the label.
     */
    fun setSelectedColors(button: Button) = button.run {
        backgroundTintList = ColorStateList.valueOf(buttonColor)
        setTextColor(buttonTextColor)
    }

    /**
     * The inverse of setSelectedColors. The tint is cleared so the drawable's own colors show,
     * with a 2-pixel buttonColor stroke and buttonTextColor as the fill. The background must
     * already be a GradientDrawable, or the cast throws ClassCastException.
     */
    fun setUnselectedColors(button: Button) = button.run {
        setTextColor(buttonColor)
        backgroundTintList = null

        // The background drawable is changed in place and then assigned back, so the view takes up
        // the new stroke and fill.
        val buttonDrawable = this.background as GradientDrawable
        buttonDrawable.setStroke(2, buttonColor)
        buttonDrawable.setColor(buttonTextColor)
        this.background = buttonDrawable
    }

    /**
     * A member extension of this object, so callers need CustomizationConfig in scope. It gives
     * the same outline as setUnselectedColors but with a transparent fill, and has the same
     * GradientDrawable requirement.
     */
    fun Button.setOutlineColors() {
        setTextColor(buttonColor)
        backgroundTintList = null

        val buttonDrawable = this.background as GradientDrawable
        buttonDrawable.setStroke(2, buttonColor)
        buttonDrawable.setColor(Color.TRANSPARENT)
        this.background = buttonDrawable
    }

    /**
     * Hides the badge first, so a recycled view never keeps an earlier card's badge unless this
     * card also qualifies.
     */
    fun setBadgeIfNeeded(imageView: ImageView, card: Card): Unit = imageView.run {
        this.visibility = View.GONE
        // The marketing check is evaluated first. When it matches, the view is shown with whatever
        // image it already has and badge matching is skipped.
        if(ProfileConfig.showYourStoriesMarketing() && card.keywords.contains("election2024")) {
            this.visibility = View.VISIBLE
            return
        }
        // Inactive badges are dropped, and the first active badge in list order that matches any
        // of its keywords wins.
        cardBadges.filter {
            it.cbActive
        }.firstOrNull {
            // cbKeyword is a comma list with spaces trimmed, so "sports, local" tests "sports" and
            // "local" against the card's keywords.
            it.cbKeyword.split(",").map { s -> s.trim() }.any { keyword ->
                card.keywords.contains(keyword)
            }
        }?.let { cardBadge ->
            if(cardBadge.cbImage.isNotEmpty()) {
                // The image is checked through cbImage but loaded from cbImageUrl. A matched badge
                // with an empty cbImage leaves the view hidden.
                Picasso.get().load(cardBadge.cbImageUrl).into(this)
                this.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Builds one four-state tint list, enabled or disabled crossed with checked or unchecked, and
     * applies it to both the thumb and the track.
     */
    fun setSecondaryColor(switch: SwitchMaterial) = switch.run {
        val provider = ElevationOverlayProvider(this.context)
        val thumbStates = arrayOf(
            intArrayOf(
                android.R.attr.state_enabled,
                android.R.attr.state_checked
            ),
            intArrayOf(
                android.R.attr.state_enabled,
                -android.R.attr.state_checked
            ),
            intArrayOf(
                -android.R.attr.state_enabled,
                android.R.attr.state_checked
            ),
            intArrayOf(
                -android.R.attr.state_enabled,
                -android.R.attr.state_checked
            )
        )

        val thumbSurfaceColor =
            MaterialColors.getColor(this, com.google.android.material.R.attr.colorSurface)
        // The color starts as the app's blue resource and is replaced by the customized block
        // accent only when block settings allow it and the hex is valid.
        var colorPrimary = this.context.getColor(R.color.blue)

        getCustomization()?.let {
            if (it.blockSettingsEnabled && it.blockAccentColor.isValidHexColorCode())
                colorPrimary = it.blockAccentColor.parseColor()
        }
        // Unchecked states use the surface color with the elevation overlay for the switch thumb's
        // elevation.
        val offElevation =
            provider.compositeOverlayIfNeeded(
                thumbSurfaceColor,
                resources.getDimension(com.google.android.material.R.dimen.mtrl_switch_thumb_elevation)
            )
        val thumbColors = IntArray(thumbStates.size)
        // Enabled and checked gets the accent at full opacity over the surface.
        thumbColors[0] = MaterialColors.layer(thumbSurfaceColor, colorPrimary, 1.0f)
        thumbColors[1] = offElevation
        // Disabled and checked layers the accent at 38% alpha over the surface.
        thumbColors[2] =
            MaterialColors.layer(thumbSurfaceColor, colorPrimary, 0.38f)
        thumbColors[3] = offElevation

        val thumbTintList = ColorStateList(thumbStates, thumbColors)
        // The track shares the thumb's list, so in each state they take the same color.
        trackTintList = thumbTintList
        this.thumbTintList = thumbTintList
    }

    /**
     * Outlines a text field with the button color and a clear fill. Its background must be a
     * GradientDrawable.
     */
    fun setOutlineColors(editText: EditText) = editText.run {
        backgroundTintList = null

        val buttonDrawable = this.background as GradientDrawable
        buttonDrawable.setStroke(2, buttonColor)
        buttonDrawable.setColor(Color.TRANSPARENT)
        this.background = buttonDrawable
    }

    /**
     * The article getters are gated by articleSettingsEnabled.
     */
    val articleTextColor: Int
        get() {
            getCustomization()?.let {
                if (it.articleSettingsEnabled && it.articleTextColor.isValidHexColorCode())
                    return it.articleTextColor.parseColor()
            }
            return AppConfig.defaultTextColor
        }

    val articleLinkColor: Int
        get() {
            getCustomization()?.let {
                if (it.articleSettingsEnabled && it.articleLinkColor.isValidHexColorCode())
                    return it.articleLinkColor.parseColor()
            }
            return Color.BLUE
        }

    val articleBackgroundColor: Int
        get() {
            getCustomization()?.let {
                if (it.articleSettingsEnabled && it.articleBackgroundColor.isValidHexColorCode())
                    return it.articleBackgroundColor.parseColor()
            }
            return Color.WHITE
        }

    val articleEmbeddedBgColor: Int
        get() {
            getCustomization()?.let {
                if (it.articleSettingsEnabled && it.articleEmbeddedBgColor.isValidHexColorCode())
                    return it.articleEmbeddedBgColor.parseColor()
            }
            return Color.parseColor("#EDEBEB")
        }

    val articleEmbeddedTextColor: Int
        get() {
            getCustomization()?.let {
                if (it.articleSettingsEnabled && it.articleEmbeddedTextColor.isValidHexColorCode())
                    return it.articleEmbeddedTextColor.parseColor()
            }
            return Color.BLACK
        }

    /**
     * Read whether or not article settings are enabled. Only the exact string "serif" selects the
     * serif font.
     */
    val isArticleSerifFont: Boolean
        get() {
            getCustomization()?.let {
                return it.articleFontStyle == "serif"
            }
            return false
        }

    /**
     * Like the font setting, this ignores articleSettingsEnabled. It is empty only when no
     * customization is loaded.
     */
    val articleFooterContent: String
        get() {
            getCustomization()?.let {
                return it.articleFooterContent
            }
            return ""
        }

    /**
     * Defaults to showing related content. Once article settings are enabled, only the value 1
     * shows it.
     */
    fun showArticleRelatedContent(): Boolean {
        getCustomization()?.let {
            if (it.articleSettingsEnabled)
                return it.articleShowRelatedContent == 1
        }
        return true
    }

    fun hideArticleAssetFlags(): Boolean {
        getCustomization()?.let {
            if (it.articleSettingsEnabled)
                return it.articleHideAssetFlags
        }
        return false
    }

    /**
     * The collection getters are gated by collectionSettingsEnabled, with their own fixed
     * fallbacks.
     */
    val collectionBgColor: Int
        get() {
            getCustomization()?.let {
                if (it.collectionSettingsEnabled && it.collectionBgColor.isValidHexColorCode())
                    return it.collectionBgColor.parseColor()
            }
            return Color.parseColor("#161616")
        }

    val collectionTextColor: Int
        get() {
            getCustomization()?.let {
                if (it.collectionSettingsEnabled && it.collectionTextColor.isValidHexColorCode())
                    return it.collectionTextColor.parseColor()
            }
            return Color.parseColor("#F2F2F2")
        }

    val collectionCaptionTextColor: Int
        get() {
            getCustomization()?.let {
                if (it.collectionSettingsEnabled && it.collectionCaptionTextColor.isValidHexColorCode())
                    return it.collectionCaptionTextColor.parseColor()
            }
            return Color.parseColor("#F2F2F2")
        }

    val collectionGridButtonBgColor: Int
        get() {
            getCustomization()?.let {
                if (it.collectionSettingsEnabled && it.collectionGridButtonBgColor.isValidHexColorCode())
                    return it.collectionGridButtonBgColor.parseColor()
            }
            return Color.parseColor("#F2F2F2")
        }

    val collectionGridButtonIconColor: Int
        get() {
            getCustomization()?.let {
                if (it.collectionSettingsEnabled && it.collectionGridButtonIconColor.isValidHexColorCode())
                    return it.collectionGridButtonIconColor.parseColor()
            }
            return Color.parseColor("#D6D6D6")
        }

    val collectionCellFillColor: Int
        get() {
            getCustomization()?.let {
                if (it.collectionSettingsEnabled && it.collectionGridCellFillColor.isValidHexColorCode())
                    return it.collectionGridCellFillColor.parseColor()
            }
            return Color.BLACK
        }

    val collectionCellStrokeColor: Int
        get() {
            getCustomization()?.let {
                if (it.collectionSettingsEnabled && it.collectionGridCellStrokeColor.isValidHexColorCode())
                    return it.collectionGridCellStrokeColor.parseColor()
            }
            return Color.parseColor("#F2F2F2")
        }

    /**
     * Resolves the feed endpoint: the default string when nothing is configured, "native" when the
     * native flag is set, or the custom URL. The native flag wins over the custom URL.
     */
    val customEndpoint: String
        get() {
            var endpoint: String? = "nowapp"
            getCustomization()?.let {
                endpoint = when {
                    // useNativeEndpoint runs its own customization lookup, separate from the it in
                    // this block.
                    useNativeEndpoint() -> {
                        "native"
                    }
                    it.enableCustomEndpoint -> {
                        // Ensures a trailing slash so later path segments can be appended. For
                        // example "feeds/v2" becomes "feeds/v2/" and "feeds/v2/" is left as it is.
                        if (it.customEndpointUrl.endsWith("/"))
                            it.customEndpointUrl
                        else
                            "${it.customEndpointUrl}/"
                    }
                    else -> null
                }
            }

            // Setting endpoint to null in the else branch sends a loaded customization without
            // either option back to the same default as a missing one.
            return endpoint ?: "nowapp"
        }

    /**
     * The return inside let exits the function, so the ?: false is reached only when no
     * customization is loaded. The flag getters below follow the same pattern.
     */
    fun useNativeEndpoint(): Boolean {
        return getCustomization()?.let {
            return it.useNativeEndpoint
        } ?: false
    }

    fun showNativeNewsletter(): Boolean {
        return getCustomization()?.let {
            return it.showNativeNewsletter
        } ?: false
    }

    fun showWebLogin(): Boolean {
        return getCustomization()?.let {
            return it.showWebLogin
        } ?: false
    }

    fun showSectionSlider(): Boolean {
        return getCustomization()?.let {
            return it.showSectionSlider
        } ?: false
    }

    fun showDarkStatusBar(): Boolean {
        return getCustomization()?.let {
            return it.showDarkStatusBar
        } ?: false
    }

    /**
     * Empty when the customization or its field is null.
     */
    val appMinVersion: String
        get() {
            return getCustomization()?.appMinVersion?.let {
                return it
            } ?: ""
        }

    val isHtmlMode: Boolean
        get() {
            return getCustomization()?.let {
                return it.htmlMode
            } ?: false
        }

    fun enableChartBeatAnalytics(): Boolean {
        return getCustomization()?.let {
            return it.enableChartBeatAnalytics
        } ?: false
    }
    val chartBeatId: String
        get() {
            return getCustomization()?.chartBeatId?.let {
                return it
            } ?: ""
        }
    val chartBeatDomain: String
        get() {
            return getCustomization()?.chartBeatDomain?.let {
                return it
            } ?: ""
        }

    fun enableCustomerIO(): Boolean {
        return getCustomization()?.let {
            return it.enableCustomerIO
        } ?: false
    }
    val customerIOSiteId: String
        get() {
            return getCustomization()?.customerIOSiteId?.let {
                return it
            } ?: ""
        }
    val customerIOApiKey: String
        get() {
            return getCustomization()?.customerIOApiKey?.let {
                return it
            } ?: ""
        }

    fun enableOsana(): Boolean {
        return getCustomization()?.let {
            return it.enableOsana
        } ?: false
    }
    val osanaCustomerId: String
        get() {
            return getCustomization()?.osanaCustomerId?.let {
                return it
            } ?: ""
        }
    val osanaConfigId: String
        get() {
            return getCustomization()?.osanaConfigId?.let {
                return it
            } ?: ""
        }
    val osanaDomain: String
        get() {
            return getCustomization()?.osanaDomain?.let {
                return it
            } ?: ""
        }

    fun hideEEditionPrintShare(): Boolean {
        return getCustomization()?.let {
            return it.hidePrintShare
        } ?: false
    }

    val isSearchDisabled: Boolean
        get() {
            return getCustomization()?.let {
                return it.disableSearch
            } ?: false
        }

    /**
     * Sort codes: 2 means start time, 1 means title. 0, a missing customization or any other value
     * gives relevance.
     */
    val defaultSearchSortBy: SearchViewModel.SortBy
        get() {
            return when (getCustomization()?.let {
                it.sortBy
            } ?: 0) {
                2 -> {
                    SearchViewModel.SortBy.START_TIME
                }
                1 -> {
                    SearchViewModel.SortBy.TITLE
                }
                else -> {
                    SearchViewModel.SortBy.RELEVANCE
                }
            }
        }

    /**
     * Each known range key moves the current time back by that offset and formats it as
     * month/day/four-digit year in the device locale. An unknown or missing key returns the empty
     * string.
     */
    val defaultSearchDateFrom: String
        get() {
            var returnValue = ""
            // Calendar.getInstance() holds the current moment, so the same key gives a different
            // result on a different day.
            val tempDate = Calendar.getInstance()
            when (getCustomization()?.let {
                it.dateRange
            } ?: "") {
                "five_years_ago" -> {
                    tempDate.add(Calendar.YEAR, -5)
                    returnValue =
                        SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(tempDate.time)
                }
                "one_day_ago" -> {
                    tempDate.add(Calendar.DAY_OF_MONTH, -1)
                    returnValue =
                        SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(tempDate.time)
                }
                "two_days_ago" -> {
                    tempDate.add(Calendar.DAY_OF_MONTH, -2)
                    returnValue =
                        SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(tempDate.time)
                }
                "thirty_days_ago" -> {
                    tempDate.add(Calendar.DAY_OF_MONTH, -30)
                    returnValue =
                        SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(tempDate.time)
                }
                "three_days_ago" -> {
                    tempDate.add(Calendar.DAY_OF_MONTH, -3)
                    returnValue =
                        SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(tempDate.time)
                }
                "seven_days_ago" -> {
                    tempDate.add(Calendar.DAY_OF_MONTH, -7)
                    returnValue =
                        SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(tempDate.time)
                }
                "one_year_ago" -> {
                    tempDate.add(Calendar.YEAR, -1)
                    returnValue =
                        SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(tempDate.time)
                }
            }

            return returnValue
        }

    /**
     * Passed through unchanged. It is empty when no customization is loaded.
     */
    val searchAssetTypes: String
        get() {
            return getCustomization()?.let {
                it.assetTypes
            } ?: ""
        }

    /**
     * Merges the AP exclusion with the custom flags into one comma list. With both, flags "x,y"
     * become "ap,x,y"; with only one it stands alone; with neither the result is the empty string.
     */
    val searchExcludeFlags: String
        get() {
            // The customization is read twice here. Both reads go through the cache, so a
            // clearData between them is the only way they could disagree.
            val excludeApContent = getCustomization()?.let {
                it.excludeApContent
            } ?: false
            val excludeFlags = getCustomization()?.let {
                it.excludeFlags
            } ?: ""
            var returnValue = ""

            if (excludeApContent && excludeFlags.isEmpty())
                returnValue = "ap"
            else if (!excludeApContent && excludeFlags.isNotEmpty())
                returnValue = excludeFlags
            else if (excludeApContent && excludeFlags.isNotEmpty())
                returnValue = "ap,${excludeFlags}"

            return returnValue
        }
}
