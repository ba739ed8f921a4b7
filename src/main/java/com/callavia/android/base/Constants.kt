/*
 * Shared string keys and type identifiers, grouped by the comment above each block. The groups are
 * tab names, ad interval modes, extra-link targets, view-type and asset-type names, bundle keys,
 * dynamic collection styles and election block names. Every entry is a const val, so its value is
 * inlined into each use at compile time. Code checks these values by exact, case-sensitive string
 * equality, so the spelling, case and hyphens of a value count, not its name. A few values repeat
 * across groups, which matters only where one lookup mixes those groups.
 */
package com.callavia.android.base

/**
 * The value is written in header-name form; its X- prefix and its exact case are part of the
 * string.
 */
const val X_CALLAVIA_NOW_API_VERSION                                = "X-Callavia-Now-API-Version"

/*
    Editions and Tabs
 */
const val TAB_HOME                                                  = "home"
/**
 * TAB_YOUR_STORIES is stored as "foryou", and TAB_SEARCH shares the value "search" with
 * LINK_SEARCH.
 */
const val TAB_SECTIONS                                              = "sections"
const val TAB_EEDITION                                              = "eedition"
const val TAB_YOUR_STORIES                                          = "foryou"
const val TAB_SEARCH                                                = "search"
const val TAB_PROFILE                                               = "profile"
const val TAB_WEBKIT                                                = "webkit"


/**
 * These values have no separators between words, so they must be matched written together as one
 * word.
 */
const val TAB_ARTICLE_HISTORY                                       = "articlehistory"
const val TAB_NOTIFICATIONS_LIST                                    = "notificationslist"
const val TAB_TOPICS_LIST                                           = "topicslist"
const val TAB_TEXT_SETTINGS                                         = "textsettings"
const val TAB_FAVORITES                                             = "favorites"
const val TAB_MANAGE_ACCOUNT                                        = "manageaccount"
/**
 * Its value is "saved", while the string "bookmarks" belongs to FOR_YOU_BOOKMARKS.
 */
const val TAB_BOOKMARKS                                             = "saved"
const val TAB_READING_EXPERIENCE                                    = "readingexperience"
const val TAB_MANAGE_WEATHER                                        = "manageweather"
const val TAB_SECTION_FEED                                          = "sectionfeed"
const val TAB_FORYOU_SECTION                                        = "foryousection"

/*
    Custom Ad Block
 */
const val AD_INTERVAL_ASSETS = "assets"
/**
 * These are the three interval modes; any other string matches none of them.
 */
const val AD_INTERVAL_BLOCKS = "blocks"
const val AD_INTERVAL_MANUAL = "manual"

/*
    Extralinks
 */
const val LINK_NOTIFICATIONS                                        = "notifications"
/**
 * LINK_LOGIN uses a hyphen ("sign-in") while the other link targets use underscores.
 */
const val LINK_EDITION_PUBLICATIONS                                 = "edition_publications"
const val LINK_SUBSCRIBE                                            = "subscribe"
const val LINK_SEARCH                                               = "search"
const val LINK_LOGIN                                                = "sign-in"
const val LINK_REGISTER                                             = "register"
const val LINK_FOLLOW_AUTHOR                                        = "follow_author"
const val LINK_SELECT_SECTIONS                                      = "select_sections"
const val LINK_SELECT_TOPICS                                        = "select_topics"
const val LINK_SELECT_PUSH                                          = "select_push"
const val LINK_CONTENT                                              = "content"
const val LINK_SECTION                                              = "section"
const val LINK_DATA                                                 = "link_data"

/*
    Extra
 */
const val EXTENDED_DETAILS                                          = "extended_details"

/*
    Item Viewtype
 */

const val HEADLINE                         = "headline"
/**
 * BREAKING_NEWS_SLIDE below is the only constant in this file that is not a String.
 */
const val HEADLINE_WITH_PREVIEW            = "headline_with_preview"
const val LIVE_VIDEO                       = "live_video"
const val FEATURE                          = "feature"
const val NOTIFICATION_SLIDER              = "notification_slider"
const val BREAKING_NEWS                    = "breaking_news"
/**
 * It is a Long, so it cannot be compared against the view-type strings around it.
 */
const val BREAKING_NEWS_SLIDE              = 45000L
const val BANNER                           = "banner"
const val EMPTY_HOLDER                     = "empty_holder"
const val VIDEO_SLIDER                     = "video_slider"
const val AUDIO_SLIDER                     = "audio_slider"
/**
 * Its value is "two_column_grid", which is longer than the constant's name.
 */
const val TWO_COLUMN                       = "two_column_grid"
const val HORIZONTAL_SLIDER                = "horizontal_slider"
const val MEGA                             = "mega"
const val MEGA_SLIDER                      = "mega_slider"
const val PLAYER                           = "player"
/**
 * Its value is "horizontal", a different string from HORIZONTAL_SLIDER's "horizontal_slider".
 */
const val ROW_HORIZONTAL                   = "horizontal"

const val UTILITY_TEXT                     = "utility_card_text"
const val UTILITY_IMAGE                    = "utility_card_image"
const val NOTIFICATION_TOPICS              = "notification_topics"

/**
 * All six share the weather_ prefix, so a prefix check matches every one of them.
 */
const val WEATHER_CURRENT                  = "weather_current"
const val WEATHER_ALERT                    = "weather_alert"
const val WEATHER_HOURLY                   = "weather_hourly"
const val WEATHER_WEEK                     = "weather_week"
const val WEATHER_CUSTOM                   = "weather_custom"
const val WEATHER_GLIMPSE                  = "weather_glimpse"

const val SQUARE                        = "square"
const val PORTRAIT                      = "portrait"
const val REFRESH_DATA                  = "refresh_data"
const val CLOSE_ALL_ARTICLES            = "close_all_articles"

const val ALERT_BANNER                  = "alert_banner"
const val PINNED_CONTENT                = "pinned_content"
/**
 * Unlike its neighbours, this value is hyphenated ("floating-ad-block").
 */
const val FLOATING_BANNER_AD            = "floating-ad-block"
const val CONTINUE_WATCHING             = "continue_watching"
const val YOUR_STORIES_SUGGEST          = "your_stories_suggest"
const val RECOMMENDED                   = "recommended"

/**
 * FOR_YOU_AUTHORS and ASSETS_AUTHORS both equal "authors".
 */
const val FOR_YOU_NO_PREVIEW            = "no_preview"
const val FOR_YOU_PREVIEW               = "preview"
const val FOR_YOU_AUTHORS               = "authors"
const val FOR_YOU_SHOW_MORE             = "show_more"
const val FOR_YOU_BOOKMARKS             = "bookmarks"
const val FOR_YOU_DAILY_TOP             = "daily_top"
const val FOR_YOU_CHOOSER               = "chooser"

/**
 * ASSETS_ADS is capitalised ("Ads"), so a lowercase "ads" will not match it.
 */
const val ASSETS_TWITTER                = "twitter"
const val ASSETS_YOUTUBE                = "youtube"
const val ASSETS_POLL                   = "poll"
const val ASSETS_ARTICLE_HEADER         = "article_header"
const val ASSETS_ARTICLE_DYNAMIC_HEADER = "article_dynamic_header"
const val ASSETS_ARTICLE_VERTICAL_GALLERY_DYNAMIC_HEADER = "article_vertical_gallery_dynamic_header"
const val ASSETS_CHILDREN               = "article_children"
const val ASSETS_NOTIFICATION_PROMPT    = "notification_prompt"
const val ASSETS_HTML                   = "html"
const val ASSETS_HTML_TABLE             = "html_table"
const val ASSETS_HTML_ID                = "html_id"
const val ASSETS_TEXT                   = "text"
const val ASSETS_PDF                    = "pdf"
const val ASSETS_ADS                    = "Ads"
const val ASSETS_FOOTER                 = "footer"
const val ASSETS_ARTICLE                = "article"
const val ASSETS_IMAGE_COLLECTION       = "image_collection"
const val ASSETS_IMAGE                  = "image"
const val ASSETS_VIDEO                  = "video"
const val ASSETS_LINK                   = "link"
const val ASSETS_LIST                   = "list"
const val ASSETS_TABLE                  = "table"
const val ASSETS_AUDIO                  = "audio"
const val ASSETS_PARA                   = "para"
const val ASSETS_COLLECTION             = "collection"
const val ASSETS_RELCONTENT             = "relcontent"
const val ASSETS_RELATED                = "related"
const val ASSETS_RELATED_CONTENT        = "related_content"
const val ASSETS_COLLECTION_SUMMARY     = "collection_summary"
const val ASSETS_COLLECTION_SUMMARY_THUMB = "collection_summary_thumb"
const val ASSETS_AUTHORS                = "authors"

/**
 * These are the bundle keys BaseActivity reads. Id, type and url fall back to empty strings when a
 * notification asset is opened. ASSET_TITLE becomes the foreground dialog's message.
 * ASSET_BUNDLE_DATA holds the analytics bundle logged on dismiss.
 */
const val ASSET_ID                      = "asset_id"
const val ASSET_TITLE                   = "title"
const val ASSET_TYPE                    = "asset_type"
/**
 * The key is just "url", so any extra named url in the bundle is taken as the asset link.
 */
const val ASSET_URL                     = "url"
const val ASSET_BUNDLE_DATA             = "asset_bundle"

/**
 * ASSETS_DYNAMIC_COLLECTION_NONE is the string "none", a real value rather than null.
 */
const val ASSETS_DYNAMIC_COLLECTION_PAGING_GALLERY      = "paging_gallery"
const val ASSETS_DYNAMIC_COLLECTION_VERTICAL_GALLERY     = "vertical_gallery"
const val ASSETS_DYNAMIC_COLLECTION_TIMELINE             = "timeline"
const val ASSETS_DYNAMIC_COLLECTION_TIMELINE_IMAGE       = "timeline_image"
const val ASSETS_DYNAMIC_COLLECTION_TIMELINE_SHORT       = "timeline_short"
const val ASSETS_DYNAMIC_COLLECTION_TIMELINE_ARTICLE     = "timeline_article"
const val ASSETS_DYNAMIC_COLLECTION_SERIES               = "series"
const val ASSETS_DYNAMIC_COLLECTION_SERIES_IMAGE         = "series_image"
const val ASSETS_DYNAMIC_COLLECTION_SERIES_SHORT         = "series_short"
const val ASSETS_DYNAMIC_COLLECTION_SERIES_VIDEO         = "series_video"
const val ASSETS_DYNAMIC_COLLECTION_SERIES_ARTICLE       = "series_article"
const val ASSETS_DYNAMIC_COLLECTION_SERIES_LOAD_MORE     = "series_load_more"
const val ASSETS_DYNAMIC_COLLECTION_SERIES_UPDATE_TIME   = "series_update_time"
const val ASSETS_DYNAMIC_COLLECTION_NONE                 = "none"


/**
 * BaseActivity's receiver filters on this local broadcast action while the activity is resumed. A
 * sender must use exactly this action for the dialog to appear.
 */
const val REMOTE_MESSAGE           = "remote_message"


/*
    Election Module
 */

const val ELECTION_PROGRESS                             = "progress"
/**
 * ELECTION_TABLE equals ASSETS_TABLE ("table"), and the issues and candidates blocks use hyphens
 * instead of underscores.
 */
const val ELECTION_ISSUES                               = "issues-block"
const val ELECTION_CANDIDATES                           = "candidates-block"
const val ELECTION_TABLE                                = "table"


/**
 * Edition keys use underscores; EDITION_DATE's format is not fixed by this file.
 */
const val EDITION_ID = "edition_id"
const val EDITION_DATE = "edition_date"

const val AD_FREE_ACQUIRED = "ad_free_acquired"
