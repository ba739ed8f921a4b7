/*
 * Holds one offer's display fields and the billing product it maps to, with the product details
 * attached once the billing library has loaded them.
 */
package com.callavia.android.user.model

import com.android.billingclient.api.ProductDetails

data class Offer(
        val id: String = "",
        val serviceId: String = "",
        val title: String = "",
        val description: String = "",
        val image: String = "",
        val buttonText: String = "",
        var priority: Int = 0,
        var productId: String = "",
        var productDetails: ProductDetails? = null) {

    /**
     * Builds an offer from billing details alone, so every display text stays empty and priority
     * stays zero.
     */
    constructor(details: ProductDetails) : this(productId = details.productId, productDetails = details)
}
