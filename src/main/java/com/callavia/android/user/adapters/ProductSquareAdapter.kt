/*
 * Square-tile version of the offer picker. Each tile shows the first pricing phase's description
 * and price, the buttonText title, and a check icon when productDetails equals
 * viewModel.selectedProduct. A tap stores the tile's position in viewModel.selectedPosition and
 * rebinds all tiles so the check mark moves.
 */
package com.callavia.android.user.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.databinding.ItemSubscriptionSquareBinding
import com.callavia.android.user.UserViewModel
import com.callavia.android.user.model.Offer
import com.callavia.android.utilities.getSubscriptionDescription
import com.callavia.android.utilities.isDeviceTablet

class ProductSquareAdapter(
    private val offers: List<Offer>,
    private val viewModel: UserViewModel
) : RecyclerView.Adapter<ProductSquareAdapter.ProductHolder>() {

    class ProductHolder(val binding: ItemSubscriptionSquareBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductHolder {
        val binding = ItemSubscriptionSquareBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ProductHolder(binding)
    }

    override fun onBindViewHolder(holder: ProductHolder, position: Int) {
        val offer = offers[position]
        with(holder.binding) {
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

            // The title is always assigned, even when buttonText is empty.
            tvTitle.text = offer.buttonText

            ivSelected.setImageResource(
                if (offer.productDetails == viewModel.selectedProduct)
                    R.drawable.ic_check_circle
                else R.drawable.circle_gray
            )

            // && binds tighter than ||: on a phone positions 1, 3, 5 get a divider and 0, 2, 4 do
            // not; on a tablet 0, 3, 6 have none while 1, 2, 4, 5 do.
            divider.isVisible = !root.context.isDeviceTablet() && position % 2 > 0
                    || root.context.isDeviceTablet() && position % 3 > 0
        }

        // The position is read at click time, and every tile is rebound so the previous check mark
        // clears.
        holder.itemView.setOnClickListener {
            viewModel.selectedPosition = holder.absoluteAdapterPosition
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = offers.size
}
