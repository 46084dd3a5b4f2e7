/*
 * Billing callbacks tied to a loading dialog. When products arrive, it closes the dialog and shows
 * them, unless the shared cancelled flag has been set. Unavailability and errors replace the
 * dialog's message only while the dialog is showing. A successful purchase shows thanks, and a
 * cancelled one shows a short toast.
 */
package com.ixdeza.notepad

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

class SupportDialogListener(
    private val cancelled: Ref.BooleanRef,
    private val loading: AlertDialog,
    private val activity: MainActivity
) : StoreBillingHelper.Listener {

    override fun onProductsReady(products: List<StoreBillingHelper.ProductInfo>) {
        // cancelled is a mutable holder, so a value set elsewhere after this listener was created
        // is seen here.
        if (cancelled.element) return
        if (loading.isShowing) loading.dismiss()
        activity.showSupportProducts(products)
    }

    override fun onBillingUnavailable() {
        if (loading.isShowing)
            // If the dialog was already dismissed, the message is dropped without any notice.
            loading.setMessage(activity.getString(R.string.support_unavailable))
    }

    override fun onPurchaseSuccess(productId: String) {
        activity.showSupportThanks()
    }

    override fun onPurchaseCancelled() {
        Toast.makeText(activity, R.string.support_purchase_cancelled, Toast.LENGTH_SHORT).show()
    }

    override fun onError(message: String) {
        if (loading.isShowing)
            loading.setMessage(activity.getString(R.string.support_error, message))
    }
}
