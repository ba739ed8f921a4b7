/*
 * Renders feed blocks as rows, each showing its title and a nested vertical list of at most two of
 * its cards. Every outer bind builds a fresh LinearLayoutManager and SectionCardAdapter, so a
 * recycled block row gets a new nested list for its new block. Card rows load their image with
 * Picasso and, when tapped, pass the card to openAsset tagged "sections".
 */
package com.callavia.android.sections.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.callavia.android.databinding.ItemSectionsBlockBinding
import com.callavia.android.databinding.ItemSectionsCardBinding
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.Card
import com.callavia.android.utilities.openAsset

class SectionAssetsAdapter(val blocks: List<Block>) : RecyclerView.Adapter<SectionAssetsAdapter.BlockHolder>() {

    inner class BlockHolder(val binding: ItemSectionsBlockBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionAssetsAdapter.BlockHolder {
        return BlockHolder(ItemSectionsBlockBinding
                .inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: SectionAssetsAdapter.BlockHolder, position: Int) {
        val block = blocks[position]

        holder.binding.apply {
            tvTitle.text = block.title

            rvCards.layoutManager = LinearLayoutManager(root.context)
            // With five assets, subList(0, 2) gives a view of the first two. With one or two
            // assets, the list is passed through unchanged, and an empty list gives an empty
            // nested list.
            val cards = if (block.assets.size > 2) block.assets.subList(0, 2) else block.assets
            // The nested adapter is replaced on every bind rather than updated. This is how a
            // reused row loses the previous block's cards.
            rvCards.adapter = SectionCardAdapter(cards)
        }
    }

    override fun getItemCount(): Int {
        return blocks.size
    }

    /**
     * This is an inner class so that it can use the outer CardHolder type. It only ever receives
     * the trimmed list of two or fewer cards.
     */
    inner class SectionCardAdapter(private val cards: List<Card>) : RecyclerView.Adapter<SectionAssetsAdapter.CardHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
            return CardHolder(ItemSectionsCardBinding
                    .inflate(LayoutInflater.from(parent.context), parent, false))
        }

        override fun getItemCount(): Int {
            return cards.size
        }

        override fun onBindViewHolder(holder: CardHolder, position: Int) {
            val card = cards[position]

            holder.binding.apply {
                tvTitle.text = card.title
                // An empty image URL skips the Picasso request entirely.
                if (card.imageUrl.isNotEmpty()) {
                    Picasso.get().load(card.imageUrl).into(ivImage)
                }

                root.setOnClickListener {
                    openAsset(root.context, card, "sections")
                }
            }
        }

    }

    /**
     * This holder is used by SectionCardAdapter only.
     */
    inner class CardHolder(val binding: ItemSectionsCardBinding) : RecyclerView.ViewHolder(binding.root)

}
