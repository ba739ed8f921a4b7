/*
 * Drives the account screens and the subscription purchase. Each public action checks its input
 * first, then runs its webservice calls through request. request shows progress and turns any
 * failure into a message in showError. A successful password sign-in, one-time-code sign-in, or
 * new account that comes with a token goes through signIn, which stores the token, fetches and
 * saves the user, and raises userLoggedIn. The offer list joins the rule's offers with the
 * webservice's services and the store's product details. A purchase reported by the billing
 * listener is validated by the webservice before the subscription is stored and acknowledged.
 */
package com.callavia.android.user

import android.content.Context
import android.os.Bundle
import android.util.Patterns
import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.volley.VolleyError
import com.callavia.android.R
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.db.Prefs
import com.callavia.android.user.model.Offer
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.network.getInt
import com.callavia.android.utilities.network.getLong
import com.callavia.android.utilities.network.getString
import com.callavia.bloxsdk.AccessControl
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import javax.inject.Inject
import kotlin.coroutines.resume

/**
 * Login, sign-up, the session and the subscription offers with the store's billing flow. Each
 * one-shot event (error, login, sign-up, ...) stays set until its screen consumes it.
 */
@HiltViewModel
class UserViewModel @Inject constructor(
    private val repository: UserRepository,
    @ApplicationContext private val context: Context
) : ViewModel() {

    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> = _isLoading

    private val _showError = MutableLiveData<String?>()
    val showError: LiveData<String?> = _showError

    private val _userLoggedIn = MutableLiveData(false)
    val userLoggedIn: LiveData<Boolean> = _userLoggedIn

    private val _userSignedUp = MutableLiveData(false)
    val userSignedUp: LiveData<Boolean> = _userSignedUp

    private val _emailSent = MutableLiveData(false)
    val emailSent: LiveData<Boolean> = _emailSent

    private val _availableSubscriptions = MutableLiveData<List<Offer>>()
    val availableSubscriptions: LiveData<List<Offer>> = _availableSubscriptions

    /**
     * Holds the parameters the screen launches the purchase with. billingFlowStarted clears them
     * so a re-attached observer does not launch the purchase again.
     */
    private val _billingFlow = MutableLiveData<BillingFlowParams?>()
    val billingFlow: LiveData<BillingFlowParams?> = _billingFlow

    private val _authenticateFailed = MutableLiveData(false)
    val authenticateFailed: LiveData<Boolean> = _authenticateFailed

    private val _promptToLogin = MutableLiveData(false)
    val promptToLogin: LiveData<Boolean> = _promptToLogin

    private val _changeScreenName = MutableLiveData(false)
    val changeScreenName: LiveData<Boolean> = _changeScreenName

    private val _changePassword = MutableLiveData(false)
    val changePassword: LiveData<Boolean> = _changePassword

    /** The row picked in the offer list; the first one until the reader picks another. */
    var selectedPosition: Int = 0

    /**
     * Null when no offers are loaded, when selectedPosition is past the end of the list, or when
     * that offer has no store details.
     */
    val selectedProduct: ProductDetails?
        get() = _availableSubscriptions.value?.getOrNull(selectedPosition)?.productDetails

    /** The store's client. Here there is no store: it never connects, so no product and no purchase. */
    val billingClient: BillingClient = BillingClient.newBuilder(context)
        .setListener { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Only completed purchases are validated here; pending purchases and other states
                // are ignored.
                purchases?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }?.forEach { validatePurchase(it) }
            }
        }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    fun consumeError() { _showError.value = null }
    fun loginCompleted() { _userLoggedIn.value = false }
    fun signUpCompleted() { _userSignedUp.value = false }
    fun emailSentProcessed() { _emailSent.value = false }
    fun billingFlowStarted() { _billingFlow.value = null }
    fun authenticateFailedProcessed() { _authenticateFailed.value = false }
    fun consumeLoginPrompt() { _promptToLogin.value = false }
    fun screenNameChanged() { _changeScreenName.value = false }
    fun passwordChanged() { _changePassword.value = false }

    fun authenticate(email: String, password: String, loginSource: String, rememberUser: Boolean) {
        // Input errors show a message without starting a request, so no progress appears. error
        // returns Unit, which lets it end the method.
        if (email.isEmpty() || password.isEmpty()) return error(R.string.complete_fields)
        request {
            val answer = json(repository.authenticateUser(email, password))
            // The password reaches saveUser only when the reader asked to be remembered; otherwise
            // null is passed.
            signIn(answer.getString("authtoken"), answer.getLong("expires"), password.takeIf { rememberUser }, loginSource)
        }
    }

    fun createNewUser(email: String, password: String, confirmPassword: String, calledFrom: String, remember: Boolean) {
        if (email.isEmpty() || password.isEmpty() || confirmPassword.isEmpty()) return error(R.string.complete_fields)
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) return error(R.string.email_invalid)
        if (password != confirmPassword) return error(R.string.fields_dont_match)
        request {
            val answer = json(repository.createNewUser(email, password))
            AnalyticsCollector.sendFirebaseEvent("sign_up", Bundle().apply { putString("source", calledFrom) })
            // Sign-up is reported before the optional sign-in, so the screen learns of the new
            // account even when the answer carries no token.
            _userSignedUp.value = true
            // With return_auth the new account comes signed in.
            val token = answer.getString("authtoken")
            // Without a token the account exists, but the reader stays signed out.
            if (token.isNotEmpty()) signIn(token, answer.getLong("expires"), password.takeIf { remember }, calledFrom)
        }
    }

    fun sendEmailLoginLink(email: String) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) return error(R.string.email_invalid)
        // This fallback message is shown only when the failure has a response that carries no
        // service message.
        request(R.string.email_link_failure) {
            repository.sendEmailLoginLink(email)
            _emailSent.value = true
        }
    }

    /** The web login's `tncms-auth` cookie is a one-time key the webservice trades for a session. */
    fun authenticateByCookie(cookie: String, calledFrom: String) {
        request {
            val (token, expires) = repository.authenticateUserByCode(cookie)
            signIn(token, expires, null, calledFrom)
        }
    }

    /** Checks the stored session with the webservice; a session it refuses is ended. */
    fun verifyUser() {
        val token = UserProfile.getAuthToken()
        if (token.isEmpty()) return
        // Uses its own launch rather than request, so the check shows neither progress nor an
        // error message.
        viewModelScope.launch {
            try {
                repository.verifyUser(token)
                saveUser(json(repository.getUser(token)), null)
                _userLoggedIn.value = true
            } catch (e: Exception) {
                // Only a 401 answer ends the session. A timeout, a missing network, another status
                // or a parse failure keeps the stored session as it is.
                if (isAuthFailure(e)) sessionRefused()
            }
        }
    }

    fun logout() {
        // The token is read before UserProfile.logout runs below, and the launched call uses this
        // copy.
        val token = UserProfile.getAuthToken()
        viewModelScope.launch {
            try {
                if (token.isNotEmpty()) repository.logout(token)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The local logout does not wait for the webservice: it runs right after the launch, and a
        // failed remote logout is only printed.
        UserProfile.logout(UserProfile.LogoutReason.BUTTON_PROFILE)
        _userLoggedIn.value = false
    }

    fun changeScreenName(name: String, repeat: String) {
        if (name.isEmpty() || repeat.isEmpty()) return error(R.string.complete_fields)
        if (name != repeat) return error(R.string.fields_dont_match)
        val token = UserProfile.getAuthToken()
        // A missing session asks the reader to log in instead of sending the change.
        if (token.isEmpty()) return run { _promptToLogin.value = true }
        request {
            // A false answer shows the generic error message. A thrown exception shows the
            // service's message through request instead.
            if (repository.changeScreenName(name, token)) {
                UserProfile.setScreenName(name)
                _changeScreenName.value = true
            } else error(R.string.login_unexpected_error)
        }
    }

    fun changePassword(current: String, new: String, repeat: String) {
        if (current.isEmpty() || new.isEmpty() || repeat.isEmpty()) return error(R.string.complete_fields)
        if (new != repeat) return error(R.string.fields_dont_match)
        val token = UserProfile.getAuthToken()
        if (token.isEmpty()) return run { _promptToLogin.value = true }
        request {
            // The current password is checked by signing in with it.
            repository.authenticateUser(UserProfile.userName, current)
            if (repository.changePassword(new, token)) {
                // The stored password is replaced only when one was already kept, so a reader who
                // was not remembered still has none stored.
                if (UserProfile.getUserPassword().isNotEmpty()) UserProfile.saveUserPassword(new)
                _changePassword.value = true
            } else error(R.string.login_unexpected_error)
        }
    }

    /**
     * The offers to show: the rule's offers (their services give priority and product), else the
     * profile's products the store knows. Each gets the store's product details when it has them.
     */
    fun getAvailableSubscriptions(calledFrom: String, offers: List<Offer>, ruleName: String, offerId: String) {
        AnalyticsCollector.sendFirebaseEvent("subscription_offers", Bundle().apply {
            putString("called_from", calledFrom)
            putString("rule_name", ruleName)
            putString("offer_id", offerId)
        })
        request {
            // A failure to load the services is swallowed, so the offers keep their own priority
            // and product.
            val services = try {
                repository.getSubscriptionServices()
            } catch (e: Exception) {
                emptyMap()
            }
            offers.forEach { offer ->
                services[offer.serviceId]?.let {
                    offer.priority = it.getInt("priority")
                    offer.productId = it.getString("product_id")
                }
            }
            // For example, two offers with product ids "a" and "" query ["a"]. When no offer has a
            // product id, the profile's subscribe products are queried instead.
            val productIds = offers.map { it.productId }.filter { it.isNotEmpty() }.ifEmpty { ProfileConfig.subscribeProducts }
            val details = queryProducts(productIds)
            // With no rule offers, one Offer is made per product the store returned. With offers,
            // each one keeps its place and gets the matching details, or null if there is no
            // match.
            val list = if (offers.isEmpty()) details.map { Offer(it) } else offers.onEach { offer ->
                offer.productDetails = details.firstOrNull { it.productId == offer.productId }
            }
            // The selection is reset before the list is posted, so it points at the first row of
            // the sorted list, the highest priority. For example, priorities 1, 3 and 2 are shown
            // as 3, 2, 1.
            selectedPosition = 0
            _availableSubscriptions.value = list.sortedByDescending { it.priority }
        }
    }

    fun launchBillingFlow() {
        val product = selectedProduct ?: return error(R.string.cant_open_playstore)
        // The product's first subscription offer token is used. A product without offer details
        // shows the store error instead.
        val offerToken = product.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: return error(R.string.cant_open_playstore)
        _billingFlow.value = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).setOfferToken(offerToken).build()
            )).build()
    }

    /** A purchase counts once the webservice has validated it for the signed-in reader. */
    private fun validatePurchase(purchase: Purchase) {
        // Only the first product of the purchase is validated and stored as the subscription.
        val productId = purchase.products.firstOrNull() ?: return
        val authToken = UserProfile.getAuthToken()
        // Without a session the purchase can't be tied to a reader, so authenticateFailed is
        // raised and nothing is sent.
        if (authToken.isEmpty()) return run { _authenticateFailed.value = true }
        request {
            if (repository.validatePurchase(productId, purchase.purchaseToken, UserProfile.userName, authToken)) {
                UserProfile.setSubscription(productId)
                Prefs.setPurchaseValidated(true)
                // A purchase is acknowledged only after the webservice accepts it, and only if it
                // is not yet acknowledged. The acknowledgement's result is not checked.
                if (!purchase.isAcknowledged) {
                    billingClient.acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    ) {}
                }
                // userLoggedIn is raised here too, so screens that wait on it also react to a
                // validated purchase.
                _userLoggedIn.value = true
            } else _authenticateFailed.value = true
        }
    }

    /** The store's details for the products; none when the store can't be reached. */
    private suspend fun queryProducts(ids: List<String>): List<ProductDetails> {
        // Returns an empty list without calling the store when there is nothing to ask for or the
        // client can't connect.
        if (ids.isEmpty() || !connectBilling()) return emptyList()
        val params = QueryProductDetailsParams.newBuilder().setProductList(ids.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.SUBS).build()
        }).build()
        // If the store does not answer within STORE_TIMEOUT, the query gives up with an empty
        // list.
        return withTimeoutOrNull(STORE_TIMEOUT) {
            suspendCancellableCoroutine { cont ->
                billingClient.queryProductDetailsAsync(params) { _, result -> cont.resume(result.productDetailsList) }
            }
        } ?: emptyList()
    }

    /**
     * A ready client skips the connection step. Otherwise startConnection is awaited for at most
     * STORE_TIMEOUT, and a timeout counts as not connected.
     */
    private suspend fun connectBilling(): Boolean = billingClient.isReady || withTimeoutOrNull(STORE_TIMEOUT) {
        suspendCancellableCoroutine { cont ->
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    // The isActive check stops a late callback from resuming the continuation a
                    // second time, which would throw. This covers a callback after the timeout and
                    // a disconnect reported after setup finished.
                    if (cont.isActive) cont.resume(result.responseCode == BillingClient.BillingResponseCode.OK)
                }

                override fun onBillingServiceDisconnected() {
                    if (cont.isActive) cont.resume(false)
                }
            })
        }
    } ?: false

    /** Stores the session and the reader, and loads the reader's audience for the paywall rules. */
    private suspend fun signIn(token: String, expires: Long, password: String?, source: String) {
        // The token is stored, with its expiry in seconds as the webservice gives it, before the
        // user is fetched with it.
        UserProfile.setAuthToken(token, expires)
        // If fetching the user fails, the token stays stored but userLoggedIn is not raised, and
        // request shows the error.
        saveUser(json(repository.getUser(token)), password)
        AnalyticsCollector.sendFirebaseEvent("login", Bundle().apply { putString("source", source) })
        _userLoggedIn.value = true
    }

    private fun saveUser(user: JsonObject, password: String?) {
        UserProfile.saveUser(user.getString("email"), user.getString("id"), user.getString("screen_name"), password)
        UserProfile.setLeeFalconMembership(user.getString("membership"))
        Prefs.setAuthAssertionUrl(user.getString("auth_assertion_url"))
        AccessControl.getAudienceForUser(user.getString("id"), false, null)
        AnalyticsCollector.sendChartBeatUserStatus()
    }

    private fun sessionRefused() {
        UserProfile.logout(UserProfile.LogoutReason.AUTH_TOKEN_INVALID)
        _userLoggedIn.value = false
        _promptToLogin.value = true
    }

    /** Runs a webservice call with the progress shown; a failure is shown as the service's message. */
    private fun request(@StringRes fallback: Int = R.string.login_unexpected_error, block: suspend () -> Unit) {
        // Set before the launch so progress shows at once. The finally block clears it on success
        // and failure alike.
        _isLoading.value = true
        viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                e.printStackTrace()
                // The message is chosen in this order: the webservice's own message, then
                // network_error when a VolleyError has no response at all, then the caller's
                // fallback.
                _showError.value = serviceMessage(e) ?: context.getString(
                    if (e is VolleyError && e.networkResponse == null) R.string.network_error else fallback
                )
            } finally {
                _isLoading.value = false
            }
        }
    }

    private fun error(@StringRes message: Int) {
        _showError.value = context.getString(message)
    }

    /**
     * Only an HTTP 401 from a VolleyError counts. Other exceptions and statuses give false.
     */
    private fun isAuthFailure(e: Exception) = (e as? VolleyError)?.networkResponse?.statusCode == 401

    /** The `"message"` of the webservice's error answer `{"code", "message"}`. */
    private fun serviceMessage(e: Exception): String? = try {
        // A non-Volley exception, an error without a response, a body that isn't JSON, or an empty
        // message all end up as null.
        json((e as VolleyError).networkResponse.data.decodeToString()).getString("message").ifEmpty { null }
    } catch (ignored: Exception) {
        null
    }

    private fun json(body: String): JsonObject = JsonParser.parseString(body).asJsonObject

    private companion object {
        /**
         * Ten seconds, used both for connecting to the store and for the product query.
         */
        const val STORE_TIMEOUT = 10_000L
    }
}
