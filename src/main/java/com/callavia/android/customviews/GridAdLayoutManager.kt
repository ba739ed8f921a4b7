package com.callavia.android.customviews

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import com.callavia.android.feed.model.Card

/**
 * Changes the given cards list in place during construction, so the adapter must use the same
 * list.
 */
class GridAdLayoutManager(context: Context, spanCount: Int, val cards: MutableList<Card>) : GridLayoutManager(context, spanCount) {
    init {
        moveBanners()

        spanSizeLookup = object : SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Positions past the card list take no span.
                if (position >= cards.size)
                    return 0
                return if (cards[position].isBanner) {
                    spanCount
                } else 1
            }
        }
    }

    private fun moveBanners() {
        val banners = mutableListOf<Card>()
        val itemCount = cards.size

        var firstBannerIndex = 0
        // Iterates over a copy, since cards is changed inside the loop; index is the position in
        // the unchanged list.
        cards.toList().forEachIndexed { index, card ->
            if (card.isBanner) {
                cards.remove(card)
                banners.add(card)

                // Index 0 also stands for "not yet set", so a banner at position 0 lets a later
                // banner's index take its place.
                if (firstBannerIndex == 0) {
                    firstBannerIndex = index
                }
            }
        }

        if (banners.isEmpty())
            return

        // Find the first row start at or after the first banner
        // and convert it to a one-based step with +1
        var bannerStep = 1
        // With spanCount 2 and the first banner at 3, the row start found is 4 and the step
        // becomes 5.
        for (index in 0..itemCount step spanCount) {
            if (index >= firstBannerIndex) {
                bannerStep = index + 1
                break
            }
        }

        // Compute insertion positions of banners, starting from -1
        // and skipping positions outside the list
        for (index in -1..itemCount step bannerStep) {
            // The step starts at -1, so with step 5 the inserts go at 4, 9, 14, each checked
            // against the list as it grows.
            if (index > 0 && index < cards.size && banners.isNotEmpty()) {
                // Delete one banner from banners and insert it to cards
                cards.add(index, banners.removeAt(0))
            }
        }

        // Add the first remaining banner to end of cards
        if (banners.isNotEmpty())
            // Only one leftover banner is put back; any others are dropped from the list.
            cards.add(banners[0])
    }
}
