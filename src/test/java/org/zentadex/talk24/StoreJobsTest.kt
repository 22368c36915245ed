package org.zentadex.talk24

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.net.InetAddress
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.commands.AdHocCommandManager
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.xdata.form.Form
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.ui.store.RoomRentalAvailability
import org.zentadex.talk24.ui.store.StoreErrorContext
import org.zentadex.talk24.ui.store.StoreUiState
import org.zentadex.talk24.ui.store.StoreViewModel
import org.zentadex.talk24.util.CachedPrestige
import org.zentadex.talk24.util.UserPrestigeCache

/**
 * Store and wallet jobs from the app's start against the local server and its store stand-in
 * (mod_talk24_store): every new account's wallet is empty, and only the admin-only
 * talk24-store/test-credit, run here over a plain Smack connection, credits one.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StoreJobsTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    private val manager get() = (app.activity.application as Talk24App).xmppManager
    private val res get() = app.activity.resources

    @After
    fun forgetTheSession() = app.forgetTheSession()

    /** A fresh account, made through the account API the register screen uses. */
    private fun newUser(): String {
        val name = "st" + System.nanoTime() % 1_000_000_000
        val http = URL("https://messenger.example/api/account/register").openConnection() as HttpsURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/json")
        http.outputStream.use { it.write("""{"username":"$name","password":"$PASSWORD","termsAccepted":true}""".toByteArray()) }
        assertEquals(200, http.responseCode)
        return name
    }

    private fun <T> smack(user: String, password: String, block: (XMPPTCPConnection) -> T): T {
        val conn = XMPPTCPConnection(
            XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user, password)
                .setXmppDomain("xmpp.example")
                .setHostAddress(InetAddress.getByName("xmpp.example"))
                .setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .build()
        )
        conn.connect().login()
        try {
            return block(conn)
        } finally {
            conn.disconnect()
        }
    }

    private fun command(conn: XMPPTCPConnection, node: String, answers: Map<String, String> = emptyMap()): DataForm {
        val command = AdHocCommandManager.getAddHocCommandsManager(conn).getRemoteCommand(JidCreate.from("xmpp.example"), node)
        command.execute()
        if (answers.isNotEmpty()) {
            val filled = Form(command.form).fillableForm
            answers.forEach { (name, value) -> filled.setAnswer(name, value) }
            command.execute(filled)
        }
        return command.form
    }

    private fun credit(user: String, amount: Int, target: String = "wallet") = smack("admin", "admin-pass-1") {
        command(it, "talk24-store/test-credit", mapOf("user" to user, "amount" to amount.toString(), "target" to target))
    }

    private fun logIn(user: String) {
        app.awaitLoginScreen()
        app.onNodeWithText(res.getString(R.string.jid_label)).performTextInput("$user@xmpp.example")
        app.onNodeWithText(res.getString(R.string.password_label)).performTextInput(PASSWORD)
        app.onNodeWithText(res.getString(R.string.login_button)).performScrollTo().performClick()
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); manager.connectionState.value == XmppManager.ConnectionState.Authenticated }
        // The session's bootstrap ends with delays on the main looper, whose clock is moved on here;
        // its end reloads the store, which would land in the middle of a purchase.
        val end = System.currentTimeMillis() + 30_000
        while (manager.sessionReadyRevision.value == 0L && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** The activity's store model, the one its screens share; waits for its load for [user]. */
    private fun store(user: String): StoreViewModel {
        val model = ViewModelProvider(app.activity)[StoreViewModel::class.java]
        // A load that ran while the session was still settling failed or hangs; the user would refresh.
        var asked = System.currentTimeMillis()
        awaitState(model, 90_000) {
            if ((!it.isLoading && it.error != null) || System.currentTimeMillis() - asked > 20_000) {
                asked = System.currentTimeMillis()
                model.refresh()
            }
            !it.isLoading && it.error == null && it.levelStatus.jid == "$user@xmpp.example"
        }
        return model
    }

    /**
     * The store model waits with delay() on the main dispatcher (700 ms between load attempts,
     * 350 ms before a room-name check), so the looper's clock is moved on while waiting.
     */
    private fun awaitState(model: StoreViewModel, timeoutMs: Long = 30_000, check: (StoreUiState) -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!check(model.state.value)) {
            if (System.currentTimeMillis() > end) throw AssertionError("store state: ${model.state.value}")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun awaitText(text: String) =
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** A text in the screen's list, scrolled to (the test screen is small). */
    private fun awaitListText(text: String) =
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); runCatching { app.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess }

    /** The app's own route extra, as its notifications open a screen. */
    private fun openRoute(route: String) {
        app.activity.incomingIntents.tryEmit(Intent().putExtra("EXTRA_ROUTE", route))
    }

    @Test
    fun aNewUsersWalletIsEmptyAndTheCatalogueComesFromTheServer() {
        val user = newUser()
        logIn(user)
        val model = store(user)
        assertEquals(0, model.state.value.walletBalance)
        assertEquals(true, model.state.value.products.any { it.type == "entry_message" })
        openRoute("bag")
        awaitListText(res.getString(R.string.store_wallet_balance, 0))
        awaitListText(res.getString(R.string.bag_empty_title))
    }

    @Test
    fun purchasesTakeTheirPriceAndTheBagListsThem() {
        val user = newUser()
        logIn(user)
        val model = store(user)
        val entry = model.state.value.products.first { it.type == "entry_message" }
        val room = model.state.value.products.first { it.type == "room_public" }

        // The entry message is bought on the store screen, opened from the bag; the screen's first
        // card is the first entry product.
        openRoute("bag")
        awaitListText(res.getString(R.string.bag_open_store))
        app.onAllNodesWithText(res.getString(R.string.bag_open_store))[0].performClick()
        fun buyEntryOnScreen() {
            awaitListText(res.getString(R.string.store_buy_button))
            app.onAllNodesWithText(res.getString(R.string.store_buy_button))[0].performClick()
            awaitText(res.getString(R.string.store_entry_message_label))
            app.onNodeWithText(res.getString(R.string.store_entry_message_label)).performTextInput("hello")
            app.onNodeWithText(res.getString(R.string.store_confirm_buy)).performClick()
        }
        // An empty wallet: the server refuses the purchase and the balance stays 0.
        buyEntryOnScreen()
        awaitState(model) { it.error != null }
        awaitListText(res.getString(R.string.store_purchase_failed_message))
        assertEquals(StoreErrorContext.Purchase, model.state.value.errorContext)
        assertEquals(0, model.state.value.walletBalance)

        credit(user, 500)
        model.refresh()
        awaitState(model) { !it.isLoading && it.walletBalance == 500 }
        buyEntryOnScreen()
        awaitState(model) { it.notice == "purchase_ok" }
        awaitListText(res.getString(R.string.store_purchase_notice))

        // A room name that is taken is refused before any purchase; a free one can be bought.
        val taken = "taken" + System.nanoTime() % 1_000_000
        smack("admin", "admin-pass-1") {
            MultiUserChatManager.getInstanceFor(it).getMultiUserChat(JidCreate.entityBareFrom("$taken@conference.xmpp.example"))
                .create(Resourcepart.from("admin")).makeInstant()
            // A store reload replaces the whole state, check included, so the dialog's check is redone.
            awaitState(model) { state ->
                if (state.roomRentalCheck == RoomRentalAvailability.Idle) model.checkRoomRentalName(taken)
                state.roomRentalCheck == RoomRentalAvailability.OwnedByOther
            }
        }
        val free = "room" + System.nanoTime() % 1_000_000
        model.checkRoomRentalName(free)
        awaitState(model) {
            if (it.roomRentalCheck == RoomRentalAvailability.Idle) model.checkRoomRentalName(free)
            it.roomRentalCheck == RoomRentalAvailability.Available
        }
        model.buyRoom(room, free, "My room")
        // A store reload after the purchase may replace the notice; the subscription and balance tell.
        awaitState(model) { s -> s.subscriptions.any { it.productId == room.id } }
        assertEquals(500 - entry.price - room.price, model.state.value.walletBalance)

        openRoute("bag")
        awaitListText(res.getString(R.string.store_wallet_balance, 500 - entry.price - room.price))
        awaitListText(entry.id)
        awaitListText(room.id)
        // The purchase's own reload writes its notice after another reload may have shown it.
        model.state.value.subscriptions.forEach { sub ->
            val stanzaId = "store:${sub.productId}:${sub.expiresAt}"
            app.waitUntil(10_000) { ShadowLooper.idleMainLooper(); runBlocking { manager.chatMessageDao.getMessageByStanzaId(stanzaId, manager.ownerJid) } != null }
        }
    }

    @Test
    fun anAgencyMovesCreditToAnotherAccountAndACryptoInvoiceStaysUnpaid() {
        val agent = newUser()
        val buyer = newUser()
        credit(agent, 300, target = "agency")
        logIn(agent)
        val model = store(agent)
        awaitState(model) { it.rechargeAgency?.isActive == true }

        openRoute("recharge-agency")
        app.onNodeWithText(res.getString(R.string.recharge_target_account)).performScrollTo().performTextInput(buyer)
        app.onNodeWithText(res.getString(R.string.recharge_transfer_amount)).performScrollTo().performTextInput("120")
        awaitState(model) { !it.isLoading }
        app.onNodeWithText(res.getString(R.string.recharge_transfer_confirm)).performScrollTo().performClick()
        awaitState(model) { it.rechargeTransferNotice != null }
        awaitText(res.getString(R.string.recharge_transfer_success))
        assertEquals(180, model.state.value.rechargeAgency?.balance)
        val buyerBalance = smack(buyer, PASSWORD) { command(it, "talk24-store/wallet") }.getField("balance").firstValue
        assertEquals("120", buyerBalance)

        openRoute("crypto-recharge")
        awaitText(res.getString(R.string.crypto_create_invoice_button))
        app.onNodeWithText(res.getString(R.string.crypto_amount_label)).performScrollTo().performTextInput("20")
        awaitState(model) { !it.isLoading }
        app.onNodeWithText(res.getString(R.string.crypto_create_invoice_button)).performScrollTo().performClick()
        awaitState(model) { it.activeCryptoInvoice != null }
        awaitListText("${res.getString(R.string.crypto_invoice_status_line)} pending")
        assertEquals(0, model.state.value.walletBalance)
    }

    @Test
    fun thePrestigeScreenShowsTheLevelTheServerReports() {
        val user = newUser()
        credit(user, 1000)
        logIn(user)
        val model = store(user)
        val status = model.state.value.levelStatus
        openRoute("prestige-level")
        awaitListText(res.getString(R.string.level_card_value, status.level, status.tier))
        // 1000 credited gives the stand-in's level 11, in the silver tier from level 10.
        assertEquals(CachedPrestige(11, "silver"), UserPrestigeCache.current())
    }

    private companion object {
        const val PASSWORD = "store-pass-1"
    }
}
