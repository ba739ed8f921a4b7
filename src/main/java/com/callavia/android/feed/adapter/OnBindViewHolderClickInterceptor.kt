package com.callavia.android.feed.adapter

import com.callavia.android.feed.model.Card
import com.callavia.android.mainactivity.MainViewModel
import com.callavia.android.mediaplayer.VideoClickInterceptor

/**
 * Hands a tap on an inline video to the shared MainViewModel first: a card the paywall closes
 * shows the paywall there and does not play.
 */
class OnBindViewHolderClickInterceptor(private val viewModel: MainViewModel, private val card: Card) :
    VideoClickInterceptor {
    /**
     * True stops the video from starting, and showPaywallIfNeeded returns true only when the
     * card's access is denied.
     */
    override fun intercept(): Boolean = viewModel.showPaywallIfNeeded(card)
}
