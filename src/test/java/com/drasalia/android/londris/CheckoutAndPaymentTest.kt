/*
 * Drives checkout end to end through the real screens against the shared test backend, which is
 * reset before each test. Each test builds a cart through cartAtCheckout, then discounts,
 * invoices, pays or tops up. It checks the screens that follow and the requests and form fields
 * the backend recorded. Screens are reached with follow, which waits for the started intent and
 * launches it, and settle waits until a screen's requests stop. Where a test must drive pause,
 * resume or destroy itself, the activity is built with a Robolectric controller instead. Payment
 * outcomes are set on the backend by payment id, and the tests then wait for the screen the app
 * opens next.
 */
package com.drasalia.android.londris

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Checkout, card payment, start machines, the error and reminder screens, washcoins. */
class CheckoutAndPaymentTest : AppTestSupport() {

    /**
     * The seeded account whose wallet balance the washcoin tests set and read back.
     */
    private val user = "demo@example.com"

    /**
     * Clicks a row by position only once the list has more rows than that position, then settles,
     * so the request the click starts is answered before the caller goes on.
     */
    private fun pick(activity: Activity, listId: Int, position: Int) {
        waitUntil("list items") { (activity.findViewById<ListView>(listId)?.adapter?.count ?: 0) > position }
        activity.findViewById<ListView>(listId).performItemClick(null, position, 0)
        settle(activity)
    }

    /** Logs in, opens Home at the location and orders Washer 1 with Cotton 60 (4.00), no detergent. */
    private fun cartAtCheckout(location: Long = 1): OrderActivity {
        var home = loginToHome()
        // loginToHome leaves Home at location 1, so another location needs its id stored as
        // default and a fresh Home that reads it when it starts.
        if (location != 1L) {
            app.userPreferences.defaultLocationId = location
            home = launch(HomeActivity::class.java).also { settle(it) }
        }
        click(home, R.id.buy_washer)
        val order = follow(home, OrderActivity::class.java)
        settle(order)
        // The same list shows machines and then programs, so position 0 twice picks Washer 1 and
        // then Cotton 60; position 0 of the add-on list is the row that skips detergent.
        pick(order, R.id.list, 0)
        pick(order, R.id.list, 0)
        pick(order, R.id.list_addons, 0)
        // Checkout's cart view exists only once that step is shown, so its presence marks the
        // arrival.
        waitUntil("checkout") { order.findViewById<View>(R.id.cart_items) != null }
        settle(order)
        return order
    }

    private fun enter(activity: Activity, id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    /**
     * The payment types appear here as child views once the cart is confirmed, Card at 0 and Bank
     * link at 1, as the first test asserts.
     */
    private fun paymentTypeButtons(order: Activity) = order.findViewById<LinearLayout>(R.id.f_checkout_ll_payment_types_container)

    /** A cart at checkout paid with the payment type at this position: the provider's page opens next. */
    private fun payWithType(position: Int): OrderActivity {
        val order = cartAtCheckout()
        // The cart is confirmed and settled first, because the payment type buttons appear only
        // after that answer.
        click(order, R.id.button_make_payment)
        settle(order)
        // There is no settle after the click: callers wait for the payment page themselves, one by
        // follow and one through a controller.
        paymentTypeButtons(order).getChildAt(position).performClick()
        return order
    }

    /**
     * Counts status requests for any payment id by prefix, so the timing tests can tell how many
     * polls went out.
     */
    private fun polls() = backend.requests().count { it.startsWith("GET /api/checkout/check-payment/") }

    /** A payment page lets no certificate error through, not even on the provider's test page, and opens none of the app's screens. */
    private fun assertPageRefusesBadCertificatesAndAppLinks(page: Activity) {
        val webView = page.findViewById<WebView>(R.id.webview)
        val client = shadowOf(webView).webViewClient
        var proceeded = false
        // The handler only records proceed, so a client that let an error through would flip the
        // flag.
        val handler = object : SslErrorHandler() { override fun proceed() { proceeded = true } }
        // Both a host mismatch and an untrusted certificate are offered for the provider's test
        // page, so neither kind is let through even there.
        for (error in listOf(SslError.SSL_IDMISMATCH, SslError.SSL_UNTRUSTED)) client.onReceivedSslError(webView, handler,
            SslError(error, SslCertificate("a", "b", "c", "d"), "https://acs-web-test.firstdata.lv/mdpayacsnew/pareq"))
        assertFalse(proceeded)
        @Suppress("DEPRECATION")
        client.shouldOverrideUrlLoading(webView, "intent://x#Intent;component=${ComponentName(page, HomeActivity::class.java).flattenToString()};end")
        assertNull(shadowOf(page).nextStartedActivity)
    }

    @Test
    fun discountedCartPaidByCardStartsTheMachinesAndRemindsTheUser() {
        val order = cartAtCheckout()
        assertEquals("Checkout", order.title)
        assertTrue(screenTexts(order.window.decorView).containsAll(listOf("Central Laundry", "Washer 1 · Cotton 60", "4.00 €")))
        enter(order, R.id.input_discount, "SAVE1")
        click(order, R.id.button_calculate)
        settle(order)
        // SAVE1 takes 1.00 off the 4.00 program: after the recalculation, the location total and
        // the pay button's amount both read 3.00.
        assertEquals("3.00 €", text(order, R.id.location_total_price))
        assertEquals("3.00 €", text(order, R.id.make_payment_amount))

        click(order, R.id.button_make_payment)
        settle(order)
        val types = paymentTypeButtons(order)
        // Each payment type button holds exactly one text, so single reads its label and fails if
        // a button had none or several.
        assertEquals(listOf("Card", "Bank link"), (0 until types.childCount).map { screenTexts(types.getChildAt(it)).single() })
        types.getChildAt(0).performClick()
        val pay = follow(order, PayzeeActivity::class.java)
        // The card button sends payment_type card in the form that creates the payment, and the
        // page then loads the backend's pay address for that payment's id.
        assertEquals("card", backend.lastForm()["form[payment_type]"])
        assertEquals("${backend.baseUrl()}/pay/${backend.lastPaymentId()}", shadowOf(pay.findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        // the status is asked for 3 s after the page opens, and again every 3 s while it is pending
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        // Real time lets any request already in flight arrive; still no poll may have gone out at
        // 2.9 s of looper time.
        Thread.sleep(300)
        assertEquals(0, polls())
        // The status must have been seen pending at least twice before it turns paid.
        waitUntil("second status poll") { polls() >= 2 }
        backend.markPaymentPaid(backend.lastPaymentId())
        val start = follow(pay, StartMachinesActivity::class.java)
        // After a card payment, the start screen hides its start button and moves on to the
        // reminder by itself; the start request is checked at the end.
        assertFalse(isShown(start, R.id.button_start))
        val remember = follow(start, RememberActivity::class.java)
        assertEquals(app.getString(R.string.remember), text(remember, R.id.message))
        click(remember, R.id.button_home)
        settle(follow(remember, HomeActivity::class.java)) // its calls end before the next test resets the backend
        assertTrue(backend.requests().contains("POST /api/checkout/start"))
    }

    @Test
    fun paymentPageRefusesBadCertificatesAndAsksForTheStatusOnceAfterAPause() {
        val order = payWithType(0)
        var next: Intent? = null
        // The intent is taken by hand rather than through follow, so the page can be built with a
        // controller whose lifecycle the test drives.
        waitUntil("the payment page") { next = shadowOf(order).nextStartedActivity; next != null }
        val controller = Robolectric.buildActivity(PayzeeActivity::class.java, next).setup()
        assertPageRefusesBadCertificatesAndAppLinks(controller.get())
        // Pausing and resuming before the first poll must not add a second poll timer: after 3.1 s
        // exactly one status request has gone out.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        waitUntil("a status poll") { polls() >= 1 }
        // Extra real time gives a duplicate poll the chance to arrive before the count is checked.
        Thread.sleep(300)
        assertEquals(1, polls())
        controller.pause().stop().destroy()
    }

    @Test
    fun failedCardPaymentShowsThePaymentError() {
        val order = payWithType(1)
        val pay = follow(order, PayzeeActivity::class.java)
        // Position 1 is the Bank link button, so the form carries banklink.
        assertEquals("banklink", backend.lastForm()["form[payment_type]"])
        waitUntil("a status poll") { polls() >= 1 }
        // The failure is set only after one pending poll, so the error screen comes from a poll
        // that sees the failed status.
        backend.markPaymentFailed(backend.lastPaymentId())
        val error = follow(pay, ErrorApiActivity::class.java)
        assertEquals("The payment failed. No money was taken.", text(error, R.id.message))
        // A failed payment leads to the error screen without asking for the machines to start.
        assertFalse(backend.requests().contains("POST /api/checkout/start"))
    }

    @Test
    fun freeCartGoesStraightToStartingAndAFailedStartShowsItsError() {
        // Set before the cart is built, so the start request fails whenever it comes.
        backend.setStartMachinesFails(true)
        val order = cartAtCheckout()
        enter(order, R.id.input_discount, "FREEWASH")
        click(order, R.id.button_calculate)
        settle(order)
        assertEquals("0.00 €", text(order, R.id.location_total_price))
        // At a 0.00 total, Make payment skips the payment types and opens the start screen at
        // once; the last assertion checks that no card transaction was started.
        click(order, R.id.button_make_payment)
        val start = follow(order, StartMachinesActivity::class.java)
        val error = follow(start, ErrorApiActivity::class.java)
        assertEquals("The machines could not be started. Please contact support.", text(error, R.id.message))
        click(error, R.id.button_home)
        settle(follow(error, HomeActivity::class.java))
        assertFalse(backend.requests().contains("POST /api/checkout/start-cc-transaction"))
    }

    @Test
    fun refusedDiscountCodeIsShownAndRemovingTheLineEmptiesTheCart() {
        val order = cartAtCheckout()
        enter(order, R.id.input_discount, "NOPE")
        click(order, R.id.button_calculate)
        // Compared trimmed, so surrounding whitespace in the message does not matter.
        waitUntil("the refusal") { lastToast()?.trim() == "Unknown coupon code." }
        settle(order) // the progress indicator goes away again
        // A refused code leaves the 4.00 total untouched.
        assertEquals("4.00 €", text(order, R.id.location_total_price))

        // The first row's remove button sends the remove request for cart item 1; with no lines
        // left the adapter is empty and the total reads 0.00.
        order.findViewById<RecyclerView>(R.id.cart_items).getChildAt(0).findViewById<View>(R.id.button_remove).performClick()
        settle(order)
        assertTrue(backend.requests().contains("POST /api/checkout/machines/remove/1"))
        assertEquals(0, order.findViewById<RecyclerView>(R.id.cart_items).adapter!!.itemCount)
        assertEquals("0.00 €", text(order, R.id.location_total_price))
    }

    @Test
    fun companyInvoiceIsRequestedBeforeTheCartIsConfirmed() {
        val order = cartAtCheckout()
        // The company fields stay hidden until the invoice box is ticked.
        assertFalse(isShown(order, R.id.f_checkout_rl_company_invoice))
        order.findViewById<CheckBox>(R.id.checkbox_invoice).isChecked = true
        // With the box ticked and no company name, the payment is refused before confirm-cart is
        // requested.
        click(order, R.id.button_make_payment)
        waitUntil("the refusal") { lastToast()?.trim() == "Company name is required." }
        settle(order)
        assertFalse(backend.requests().contains("GET /api/checkout/confirm-cart"))

        enter(order, R.id.input_company_name, "ACME Ltd")
        click(order, R.id.button_make_payment)
        settle(order)
        // With a name, the invoice field goes into the form and the cart is confirmed, which shows
        // both payment types.
        assertEquals("ACME Ltd", backend.lastForm()["form[invoice_company_name]"])
        assertTrue(backend.requests().contains("GET /api/checkout/confirm-cart"))
        assertEquals(2, paymentTypeButtons(order).childCount)
    }

    @Test
    fun walletBalanceEqualToThePricePaysWithWashcoins() {
        backend.setWalletBalance(user, "4.00")
        // Location 2 has the wallet; a balance of exactly 4.00 covers the 4.00 cart, so the pay
        // button shows the washcoin star and no top-up is offered.
        val order = cartAtCheckout(2)
        assertTrue(app.walletEnabled)
        assertEquals("4.00", text(order, R.id.tv_wallet_balance))
        assertEquals("4.00", text(order, R.id.make_payment_amount))
        assertTrue(isShown(order, R.id.iv_make_payment_star))
        assertFalse(isShown(order, R.id.button_top_up))

        click(order, R.id.button_make_payment)
        // Washcoin payment skips the payment types and the provider page: the start screen opens
        // at once and the balance drops to 0.00.
        val start = follow(order, StartMachinesActivity::class.java)
        follow(start, RememberActivity::class.java)
        assertEquals("washcoin", backend.lastForm()["form[payment_type]"])
        assertEquals("0.00", backend.walletBalance(user))
    }

    @Test
    fun walletBelowThePriceTopsUpThenPaysTheCartWithWashcoins() {
        backend.setWalletBalance(user, "3.99")
        // 3.99 is one cent short of 4.00, so the pay button is hidden and the not-enough note and
        // top-up button are shown.
        val order = cartAtCheckout(2)
        assertFalse(isShown(order, R.id.button_make_payment))
        assertTrue(isShown(order, R.id.tv_make_payment_not_enough))
        click(order, R.id.button_top_up)
        var next: android.content.Intent? = null
        waitUntil("the coin packages") { next = shadowOf(order).nextStartedActivity; next != null }
        assertEquals(SelectCoinPackageActivity::class.java.name, next!!.component?.className)
        // opened with its controller, so that once finished it is destroyed as Android does
        val controller = Robolectric.buildActivity(SelectCoinPackageActivity::class.java, next).setup()
        val coins = controller.get()
        settle(coins)
        // Each package row reads as coins and price; position 0 is the 10 washcoins package for
        // 10.00.
        assertEquals(listOf("10 washcoins · 10.00 €", "25 washcoins · 22.00 €"), screenTexts(coins.findViewById(R.id.list)))
        pick(coins, R.id.list, 0) // one payment type: on to the provider at once
        assertEquals("card", backend.lastForm()["form[payment_type]"])
        assertEquals("${backend.baseUrl()}/pay/${backend.lastPaymentId()}", shadowOf(coins.findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        // Marking the package paid raises 3.99 to 13.99 on the backend; the app then finishes the
        // coin screen and opens the start screen.
        backend.markPaymentPaid(backend.lastPaymentId())
        assertEquals("13.99", backend.walletBalance(user))
        waitUntil("the coin screen to close") { coins.isFinishing }
        controller.pause().stop().destroy()
        val start = follow(coins, StartMachinesActivity::class.java)
        // After a top-up from checkout, the start screen waits for its button, which pays the cart
        // with washcoins: 13.99 - 4.00 = 9.99.
        assertEquals("Top-up successful", start.title)
        click(start, R.id.button_start)
        follow(start, RememberActivity::class.java)
        assertEquals("9.99", backend.walletBalance(user))
    }

    @Test
    fun topUpWithTheInvoiceBoxTickedOpensTheCoinPackagesAfterTheInvoice() {
        backend.setWalletBalance(user, "3.99")
        val order = cartAtCheckout(2)
        order.findViewById<CheckBox>(R.id.checkbox_invoice).isChecked = true
        enter(order, R.id.input_company_name, "ACME Ltd")
        click(order, R.id.button_top_up)
        settle(follow(order, SelectCoinPackageActivity::class.java))
        // The last form the backend saw holds the company name, so the invoice request is made on
        // the way to the coin packages.
        assertEquals("ACME Ltd", backend.lastForm()["form[invoice_company_name]"])
    }

    @Test
    fun washcoinsBoughtFromHomeRaiseTheWalletAndLeadBackHome() {
        loginToHome()
        // Location 2 shows the washcoins button; no cart is built in this test.
        app.userPreferences.defaultLocationId = 2
        val home = launch(HomeActivity::class.java)
        settle(home)
        click(home, R.id.buy_washcoins)
        val coins = follow(home, SelectCoinPackageActivity::class.java)
        settle(coins)
        // Position 1 is the 25 washcoins package for 22.00.
        pick(coins, R.id.list, 1)
        assertPageRefusesBadCertificatesAndAppLinks(coins)
        waitUntil("a status poll") { polls() >= 1 }
        backend.markPaymentPaid(backend.lastPaymentId())
        val start = follow(coins, StartMachinesActivity::class.java)
        // With no cart, the start screen shows the top-up text and its button leads back Home; the
        // last assertion checks that no machines were started.
        assertEquals(app.getString(R.string.topup_sucessful_description), text(start, R.id.text))
        click(start, R.id.button_start)
        val back = follow(start, HomeActivity::class.java)
        waitForHome(back)
        assertEquals("45.00", backend.walletBalance(user))
        // Home shows the backend's new balance in its action bar subtitle.
        assertEquals("Washcoins: 45.00", back.actionBar?.subtitle)
        assertFalse(backend.requests().contains("POST /api/checkout/start"))
    }
}
