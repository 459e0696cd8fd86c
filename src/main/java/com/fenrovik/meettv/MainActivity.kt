/*
 * Hosts the room screen and connects the view model to services that need an Activity. On creation
 * it starts an input scan and then collects two view-model flows for as long as the lifecycle
 * scope lives. Each requested product id goes to the billing routine, and each memory-clean result
 * appears as a long toast. Billing runs as a chain of callbacks: connect, then query, then launch.
 * Every failure is reported through the view model's billing error, which the screen shows as an
 * alert. A completed purchase goes back to the view model before it is acknowledged.
 */
package com.fenrovik.meettv

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.fenrovik.meettv.presentation.MainScreen
import com.fenrovik.meettv.presentation.MainViewModel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started before setContent, so the first composition already sees the scan in progress;
        // the activity test relies on this when it finds "Scanning..." straight after launch.
        viewModel.scanTvInputs(this)
        // Every emitted product id builds its own billing client and flow, and collection ends
        // when lifecycleScope is cancelled with the activity.
        lifecycleScope.launch { viewModel.purchaseRequestFlow.collect(::purchase) }
        lifecycleScope.launch {
            viewModel.cleanResultFlow.collect { Toast.makeText(this@MainActivity, it, Toast.LENGTH_LONG).show() }
        }
        setContent { MainScreen(viewModel) }
    }

    /**
     * Connects to Play Billing, queries the subscription and launches its purchase flow. A
     * purchased result is synced and acknowledged; any failing step shows the library's message.
     */
    private fun purchase(productId: String) {
        // lateinit lets the purchases listener, which is built before the client exists, use that
        // same client to acknowledge purchases.
        lateinit var client: BillingClient
        client = BillingClient.newBuilder(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .setListener { result, purchases ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    // Cancelled and failed flows end here; with OK, a null purchases list is
                    // treated as empty below.
                    return@setListener viewModel.setBillingError(result.debugMessage)
                }
                // Pending purchases are skipped, so only completed payments are reported;
                // already-acknowledged ones are reported but not acknowledged again.
                purchases.orEmpty().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach {
                    viewModel.onPurchaseSuccess(productId, it.purchaseToken)
                    if (!it.isAcknowledged) {
                        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()
                        // The acknowledgement callback does nothing with its result, so no message
                        // follows it.
                        client.acknowledgePurchase(params) {}
                    }
                }
            }
            .build()
        // Setup is asynchronous, and every later step runs inside its callback, so nothing is
        // queried until setup reports OK.
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    return viewModel.setBillingError(result.debugMessage)
                }
                val product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
                val query = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
                client.queryProductDetailsAsync(query) { queryResult, details ->
                    val productDetails = details.productDetailsList.firstOrNull()
                    // Only the first product and its first offer are used; with no product or no
                    // offer the token is null and no flow is launched.
                    val offerToken = productDetails?.subscriptionOfferDetails?.firstOrNull()?.offerToken
                    if (queryResult.responseCode != BillingClient.BillingResponseCode.OK || offerToken == null) {
                        return@queryProductDetailsAsync viewModel.setBillingError(queryResult.debugMessage)
                    }
                    val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                        listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(offerToken)
                                .build()
                        )
                    ).build()
                    // Launching only opens the purchase UI; the outcome arrives later in the
                    // purchases listener set on the builder.
                    val launch = client.launchBillingFlow(this@MainActivity, flowParams)
                    if (launch.responseCode != BillingClient.BillingResponseCode.OK) {
                        viewModel.setBillingError(launch.debugMessage)
                    }
                }
            }

            // Nothing reconnects here; the next purchase request builds a new client from scratch.
            override fun onBillingServiceDisconnected() {}
        })
    }
}
