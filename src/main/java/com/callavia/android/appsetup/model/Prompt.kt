/*
 * Holds one review or upgrade prompt from the profile config; AppSetupActivity's update dialog
 * takes its title and description when one is present.
 */
package com.callavia.android.appsetup.model

/**
 * A review or upgrade prompt from the profile config.
 */
data class Prompt(
    val type: Type,
    val id: String,
    val actions: Int,
    val days: Int,
    val title: String,
    val description: String,
    val requireUpgrade: Boolean,
    val feedbackLink: String,
    val simpleMode: Boolean,
    val daysAfterDismiss: Int,
    val positiveTitle: String,
    val positiveDescription: String,
    val negativeTitle: String,
    val negativeDescription: String
) {
    /**
     * Tells a review prompt from an upgrade prompt.
     */
    enum class Type {
        REVIEW,
        UPGRADE
    }
}
