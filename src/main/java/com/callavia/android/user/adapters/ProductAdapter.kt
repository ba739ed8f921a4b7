/*
 * Shows a list of Offer objects as purchase rows and lets the user pick one. Each bind reads the
 * offer's first subscription offer detail and first pricing phase. It shows an image, a title or
 * neither, renders the HTML description and draws a card coloured by whether productDetails equals
 * viewModel.selectedProduct. A tap stores the position in the view model and rebinds every row, so
 * the highlight is recomputed from the view model.
 */
package com.callavia.android.user.adapters

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Html
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.ItemPurchaseBinding
import com.callavia.android.user.UserViewModel
import com.callavia.android.user.model.Offer
import com.callavia.android.utilities.adjustColorAlpha
import com.callavia.android.utilities.dpToPx
import com.callavia.android.utilities.getSubscriptionDescription

class ProductAdapter(
    private val offers: List<Offer>,
    private val viewModel: UserViewModel

) : RecyclerView.Adapter<ProductAdapter.ProductHolder>() {

    class ProductHolder(val binding: ItemPurchaseBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductHolder {
        val binding = ItemPurchaseBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ProductHolder(binding)
    }

    override fun onBindViewHolder(holder: ProductHolder, position: Int) {
        val offer = offers[position]
        with(holder.binding) {
            // getSubscriptionDescription runs even when a link in the chain is null, since it
            // receives a nullable phase; the price instead falls back to an empty string.
            tvDescription.text =
                offer
                    .productDetails
                    ?.subscriptionOfferDetails
                    ?.firstOrNull()
                    ?.pricingPhases
                    ?.pricingPhaseList
                    ?.firstOrNull()
                    .getSubscriptionDescription()
            tvPrice.text = offer
                .productDetails
                ?.subscriptionOfferDetails
                ?.firstOrNull()
                ?.pricingPhases
                ?.pricingPhaseList
                ?.firstOrNull()
                ?.formattedPrice ?: ""

            // An image wins over buttonText; this branch makes the title INVISIBLE, keeping its
            // layout space, while the other branches make it GONE.
            if (offer.image.isNotEmpty()) {
                tvTitle.isInvisible = true
                ivHeader.isVisible = true
                Picasso.get().load(offer.image).into(ivHeader)
            } else if (offer.buttonText.isNotEmpty()) {
                tvTitle.isVisible = true
                ivHeader.isVisible = false
                tvTitle.text = offer.buttonText

            } else {
                tvTitle.isVisible = false
                ivHeader.isVisible = false
            }

            if (offer.description.isNotEmpty()) {
                tvOfferDescription.isVisible = true
                // Each "- " becomes an HTML numeric character reference before parsing, so "- No
                // ads" renders that character followed by "No ads".
                tvOfferDescription.text =
                    Html.fromHtml(
                        offer.description.replace("- ", "&#9679; "),
                        Html.FROM_HTML_MODE_LEGACY
                    )

            } else {
                tvOfferDescription.isVisible = false
            }

            // A new drawable per bind keeps recycled rows from sharing state.
            val background = GradientDrawable().apply {
                mutate()
                cornerRadius = 8f.dpToPx(root.context).toFloat()
            }

            // Comparison uses equals, so a null productDetails matches a null selectedProduct;
            // setStroke widths are pixels, so borders are 2px on any density.
            if (offer.productDetails == viewModel.selectedProduct) {
                background.setColor(CustomizationConfig.buttonColor.adjustColorAlpha(0.1f))
                background.setStroke(2, CustomizationConfig.buttonColor)
                ivCircle.setImageResource(R.drawable.rb_checked)
                ivCircle.imageTintList = ColorStateList.valueOf(CustomizationConfig.buttonColor)
                tvPrice.setTextColor(CustomizationConfig.buttonColor)

            } else {
                background.setColor(
                    root.context.getColor(R.color.grey_text).adjustColorAlpha(0.1f)
                )
                background.setStroke(2, root.context.getColor(R.color.grey_text))
                ivCircle.setImageResource(R.drawable.rb_unchecked)
                ivCircle.imageTintList =
                    ColorStateList.valueOf(root.context.getColor(R.color.grey_text))
                tvPrice.setTextColor(Color.BLACK)
            }

            root.background = background

        }
        // The position is read at click time, not captured, and is -1 if the holder is no longer
        // bound.
        holder.itemView.setOnClickListener {
            viewModel.selectedPosition = holder.absoluteAdapterPosition
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return offers.size
    }
}
