package com.ixdeza.notepad

import android.content.Intent

/**
 * Stub for store billing.
 *
 * Every entry point immediately calls `Listener.onBillingUnavailable()`,
 * so callers can report that billing is not available.
 */
class StoreBillingHelper {

    /**
     * Only onBillingUnavailable is ever invoked by this class; the other callbacks never fire
     * here.
     */
    interface Listener {
        fun onProductsReady(products: List<ProductInfo>)
        fun onPurchaseSuccess(productId: String)
        fun onPurchaseCancelled()
        fun onError(message: String)
        fun onBillingUnavailable()
    }

    data class ProductInfo(
        val productId: String,
        val title: String,
        val priceLabel: String
    )

    fun connect(listener: Listener) {
        /**
         * Called synchronously, so the listener runs before connect returns.
         */
        listener.onBillingUnavailable()
    }

    fun getProducts(listener: Listener) {
        listener.onBillingUnavailable()
    }

    /**
     * productId and darkTheme are ignored; the outcome is always onBillingUnavailable.
     */
    fun purchase(productId: String, darkTheme: Boolean, listener: Listener) {
        listener.onBillingUnavailable()
    }

    fun proceedIntent(intent: Intent, darkTheme: Boolean) {
        // No-op in the stub — there's no billing flow to proceed.
    }

    fun disconnect() {
        // No-op — there's no underlying client to detach.
    }
}
