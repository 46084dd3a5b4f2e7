/*
 * Billing callbacks that work without a dialog. Product lists are ignored, unavailability, errors
 * and cancelled purchases appear as toasts, and a success calls showSupportThanks.
 */
package com.ixdeza.notepad

class SupportProductsListener(
    private val activity: MainActivity
) : StoreBillingHelper.Listener {

    /**
     * Products delivered to this listener are discarded.
     */
    override fun onProductsReady(products: List<StoreBillingHelper.ProductInfo>) = Unit

    override fun onBillingUnavailable() {
        android.widget.Toast.makeText(activity, R.string.support_unavailable, android.widget.Toast.LENGTH_LONG).show()
    }

    override fun onPurchaseSuccess(productId: String) {
        activity.showSupportThanks()
    }

    override fun onPurchaseCancelled() {
        android.widget.Toast.makeText(activity, R.string.support_purchase_cancelled, android.widget.Toast.LENGTH_SHORT).show()
    }

    override fun onError(message: String) {
        android.widget.Toast.makeText(activity, activity.getString(R.string.support_error, message), android.widget.Toast.LENGTH_LONG).show()
    }
}
