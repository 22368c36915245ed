/*
 * Turns XMPP data-form replies (Smack `DataForm`) into the store's model objects. Each parser
 * first flattens the form into a map from field name to values through storeFormValues. It then
 * either reads single values by key or splits colon-separated rows into positional parts. Rows
 * with too few parts are dropped, and numbers that fail to parse fall back to defaults. The
 * DataForm overloads of parseProducts, parseSubscriptions and parseAuditRooms merge the values of
 * every field, while parseStoreSummary feeds each list overload only its own named field.
 */
package org.zentadex.talk24.ui.store

import org.jivesoftware.smackx.xdata.packet.DataForm
import org.zentadex.talk24.model.CryptoRechargeConfig
import org.zentadex.talk24.model.CryptoRechargeInvoice
import org.zentadex.talk24.model.CryptoRechargeNetwork
import org.zentadex.talk24.model.PrestigeLevelRule
import org.zentadex.talk24.model.RechargeAgencyLedgerEntry
import org.zentadex.talk24.model.RechargeAgencyProfile
import org.zentadex.talk24.model.RechargeAgentContact
import org.zentadex.talk24.model.StoreAuditRoom
import org.zentadex.talk24.model.StoreProduct
import org.zentadex.talk24.model.StoreSubscription
import org.zentadex.talk24.model.UserLevelStatus
import org.zentadex.talk24.model.WalletRechargeEntry

/**
 * Takes the first value of "balance" when it parses as an Int. Otherwise it takes the first
 * Int-parsable value of any field, in field order, and 0 when none exists or the form is null. For
 * example, balance "abc" plus another field "42" gives 42.
 */
internal fun parseWallet(form: DataForm?): Int {
    val values = storeFormValues(form)
    return values["balance"]
        ?.firstOrNull()
        ?.toIntOrNull()
        ?: values.values.flatten().firstNotNullOfOrNull { it.toIntOrNull() }
        ?: 0
}

/**
 * Unlike parseWallet, a missing or bad balance here becomes 0 with no fallback to other fields.
 * Disabled products are dropped before they reach the UI state.
 */
internal fun parseStoreSummary(form: DataForm): StoreUiState {
    val values = storeFormValues(form)
    return StoreUiState(
        walletBalance = values["balance"]?.firstOrNull()?.toIntOrNull() ?: 0,
        products = parseProducts(values["products"].orEmpty()).filter { it.enabled },
        subscriptions = parseSubscriptions(values["subscriptions"].orEmpty()),
        auditRooms = parseAuditRooms(values["rooms"].orEmpty()),
        rechargeHistory = parseRechargeHistory(values["recharges"].orEmpty()),
    )
}

/**
 * jid falls back from "jid" to "user" and then to username@host. Level is floored at 1 and the
 * counters at 0, so level "0" becomes 1 and xp "-5" becomes 0.
 */
internal fun parseUserLevelStatus(
    form: DataForm?,
    username: String,
    host: String,
): UserLevelStatus {
    val values = storeFormValues(form)
    return UserLevelStatus(
        jid = values["jid"]?.firstOrNull() ?: values["user"]?.firstOrNull() ?: "$username@$host",
        level = values["level"]?.firstOrNull()?.toIntOrNull()?.coerceAtLeast(1) ?: 1,
        tier = values["tier"]?.firstOrNull()?.takeIf { it.isNotBlank() } ?: "bronze",
        xp = values["xp"]?.firstOrNull()?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L,
        rechargeXp = values["recharge_xp"]?.firstOrNull()?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L,
        activityScore = values["activity_score"]?.firstOrNull()?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L,
        updatedAt = values["updated_at"]?.firstOrNull()?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L,
    )
}

/**
 * Each row needs 11 colon parts. With limit 11, any extra colons end up in the last part, so
 * "…:true:x" reads as disabled. Disabled rules are removed, and the rest are ordered by minLevel,
 * then priority, both ascending.
 */
internal fun parsePrestigeLevelRules(form: DataForm?): List<PrestigeLevelRule> {
    return storeFormValues(form)["rules"].orEmpty()
        .mapNotNull { raw ->
            val parts = raw.split(":", limit = 11)
            if (parts.size < 11) return@mapNotNull null
            // features is a comma list. Blank entries are discarded, so an empty part gives an
            // empty list.
            PrestigeLevelRule(
                tier = parts[0],
                minLevel = parts[1].toIntOrNull()?.coerceAtLeast(1) ?: 1,
                titleAr = parts[2],
                titleEn = parts[3],
                titleDe = parts[4],
                accent = parts[5],
                icon = parts[6],
                features = parts[7].split(",").map { it.trim() }.filter { it.isNotBlank() },
                bubbleStyle = parts[8],
                priority = parts[9].toIntOrNull() ?: 0,
                enabled = parts[10].equals("true", ignoreCase = true),
            )
        }
        .filter { it.enabled }
        .sortedWith(compareBy<PrestigeLevelRule> { it.minLevel }.thenBy { it.priority })
}

internal fun parseProducts(form: DataForm?): List<StoreProduct> {
    return parseProducts(storeFormValues(form).values.flatten())
}

/**
 * A row needs 7 parts. A colon inside an earlier field shifts every later position, and extra
 * colons land in the enabled part and make it not "true".
 */
internal fun parseProducts(rawProducts: List<String>): List<StoreProduct> {
    return rawProducts.mapNotNull { raw ->
            val parts = raw.split(":", limit = 7)
            if (parts.size < 7) return@mapNotNull null
            StoreProduct(
                id = parts[0],
                title = parts[1],
                type = parts[2],
                price = parts[3].toIntOrNull() ?: 0,
                periodSeconds = parts[4].toLongOrNull() ?: 0L,
                payload = parts[5],
                enabled = parts[6].equals("true", ignoreCase = true),
            )
        }
}

internal fun parseSubscriptions(form: DataForm?): List<StoreSubscription> {
    return parseSubscriptions(storeFormValues(form).values.flatten())
}

internal fun parseSubscriptions(rawSubscriptions: List<String>): List<StoreSubscription> {
    val subscriptions = rawSubscriptions.mapNotNull { raw ->
            val parts = raw.split(":", limit = 6)
            // Five parts are enough. The optional sixth part is an explicit active flag; without
            // it, active is true only when status equals "active", ignoring case.
            if (parts.size < 5) return@mapNotNull null
            StoreSubscription(
                type = parts[0],
                productId = parts[1],
                payload = parts[2],
                status = parts[3],
                expiresAt = parts[4].toLongOrNull() ?: 0L,
                active = parts.getOrNull(5)?.equals("true", ignoreCase = true)
                    ?: parts[3].equals("active", ignoreCase = true),
            )
        }
    // Scans from the end, so the last active entry_message row in input order decides the winning
    // product.
    val activeEntryProductId = subscriptions
        .asReversed()
        .firstOrNull { it.type == "entry_message" && it.active }
        ?.productId
    // Rewrites every entry_message row so only rows with the winning productId stay active. Rows
    // A(active), B(active) become A inactive, B active. With no active row, all become inactive.
    // Other types are left as they were.
    return subscriptions.map { subscription ->
        if (subscription.type == "entry_message") {
            subscription.copy(
                active = activeEntryProductId != null && subscription.productId == activeEntryProductId,
            )
        } else {
            subscription
        }
    }
}

internal fun parseAuditRooms(form: DataForm?): List<StoreAuditRoom> {
    return parseAuditRooms(storeFormValues(form).values.flatten())
}

internal fun parseAuditRooms(rawRooms: List<String>): List<StoreAuditRoom> {
    return rawRooms.mapNotNull { raw ->
            val parts = raw.split(":", limit = 3)
            if (parts.size < 3) return@mapNotNull null
            StoreAuditRoom(
                roomJid = parts[0],
                enabled = parts[1].equals("true", ignoreCase = true),
                expiresAt = parts[2].toLongOrNull() ?: 0L,
            )
        }
}

internal fun parseRechargeHistory(rawRows: List<String>): List<WalletRechargeEntry> {
    return rawRows.mapNotNull { raw ->
        val parts = raw.split(":", limit = 6)
        if (parts.size < 6) return@mapNotNull null
        // Arguments are positional, so their order must match the WalletRechargeEntry constructor.
        WalletRechargeEntry(
            parts[0].toLongOrNull() ?: 0L,
            parts[1],
            parts[2].toIntOrNull() ?: 0,
            parts[3].toIntOrNull() ?: 0,
            parts[4],
            parts[5],
        )
    }
}

internal fun parseRechargeAgencyProfile(form: DataForm?): RechargeAgencyProfile? {
    if (form == null) return null
    val values = storeFormValues(form)
    // Labels are keyed by field name; with duplicate names, the later field wins.
    val labels = form.fields.associate { it.fieldName.orEmpty() to it.label.orEmpty() }
    // Uses the field value, or the text after ':' in the field label when the value is blank.
    fun valueOrLabel(key: String): String {
        val value = values[key].orEmpty().firstOrNull().orEmpty().trim()
        if (value.isNotBlank()) return value
        // substringAfter falls back to the whole label when it has no ':'. "Agent: a@b" gives
        // "a@b", and "a@b" stays "a@b".
        return labels[key].orEmpty().substringAfter(":", labels[key].orEmpty()).trim()
    }
    val agent = valueOrLabel("agent")
    val code = valueOrLabel("agency_code")
    val balance = valueOrLabel("agency_balance").toIntOrNull() ?: 0
    val status = valueOrLabel("agency_status")
    // A blank agent yields null even if the code or balance is present. A blank status defaults to
    // "active".
    if (agent.isBlank()) return null
    return RechargeAgencyProfile(agentJid = agent, code = code, balance = balance, status = status.ifBlank { "active" })
}

internal fun parseRechargeAgentContacts(form: DataForm?): List<RechargeAgentContact> {
    return storeFormValues(form)["agents"].orEmpty()
        .mapNotNull { raw ->
            val parts = raw.split(":", limit = 5)
            // Four parts are required, and the fifth is an optional presence word. A missing fifth
            // part compares as null, giving false.
            if (parts.size < 4) return@mapNotNull null
            RechargeAgentContact(
                code = parts[0],
                agentJid = parts[1],
                note = parts[2],
                updatedAt = parts[3].toLongOrNull() ?: 0L,
                isOnline = parts.getOrNull(4).equals("online", ignoreCase = true),
            )
        }
        .sortedByDescending { it.isOnline }
}

internal fun parseRechargeAgencyLedger(form: DataForm?): List<RechargeAgencyLedgerEntry> {
    return storeFormValues(form)["agency_ledger"].orEmpty().mapNotNull { raw ->
        val parts = raw.split(":", limit = 7)
        if (parts.size < 7) return@mapNotNull null
        // Seven positional parts, passed in the order of the RechargeAgencyLedgerEntry
        // constructor.
        RechargeAgencyLedgerEntry(
            parts[0].toLongOrNull() ?: 0L,
            parts[1],
            parts[2].toIntOrNull() ?: 0,
            parts[3].toIntOrNull() ?: 0,
            parts[4],
            parts[5],
            parts[6],
        )
    }
}

internal fun parseCryptoInvoices(form: DataForm?): List<CryptoRechargeInvoice> {
    return storeFormValues(form)["invoices"].orEmpty().mapNotNull(::parseCryptoInvoiceRow)
}

/**
 * Commission is in basis points, clamped to 0..10 000, so 12 000 becomes 10 000. A missing
 * coins_per_unit defaults to 100, but "0" is raised to 1. A missing max_transfer stays 0.
 */
internal fun parseCryptoConfig(form: DataForm?): CryptoRechargeConfig {
    val values = storeFormValues(form)
    return CryptoRechargeConfig(
        enabled = values["crypto_enabled"]?.firstOrNull()?.equals("true", ignoreCase = true) ?: false,
        agentCommissionBp = values["agent_commission_bp"]?.firstOrNull()?.toIntOrNull()?.coerceIn(0, 10_000) ?: 0,
        minTransfer = values["min_transfer"]?.firstOrNull()?.toIntOrNull()?.coerceAtLeast(1) ?: 1,
        maxTransfer = values["max_transfer"]?.firstOrNull()?.toIntOrNull()?.coerceAtLeast(0) ?: 0,
        coinsPerUnit = values["coins_per_unit"]?.firstOrNull()?.toIntOrNull()?.coerceAtLeast(1) ?: 100,
    )
}

internal fun parseCryptoNetworks(form: DataForm?): List<CryptoRechargeNetwork> {
    return storeFormValues(form)["networks"].orEmpty()
        .mapNotNull { raw ->
            val parts = raw.split(":", limit = 4)
            if (parts.size < 4) return@mapNotNull null
            CryptoRechargeNetwork(
                symbol = parts[0],
                network = parts[1],
                minAmount = parts[2].toIntOrNull()?.coerceAtLeast(0) ?: 0,
                confirmations = parts[3].toIntOrNull()?.coerceAtLeast(0) ?: 0,
            )
        }
        .distinctBy { it.symbol to it.network }
}

internal fun parseCreatedCryptoInvoice(form: DataForm?): CryptoRechargeInvoice? {
    val values = storeFormValues(form)
    val id = values["invoice_id"]?.firstOrNull().orEmpty()
    if (id.isBlank()) return null
    // No server timestamp is read, so createdAt is the device clock in epoch seconds. The invoice
    // always starts as "pending" with an empty txHash.
    return CryptoRechargeInvoice(
        createdAt = System.currentTimeMillis() / 1000,
        invoiceId = id,
        userJid = values["user"]?.firstOrNull().orEmpty(),
        symbol = values["symbol"]?.firstOrNull().orEmpty(),
        network = values["network"]?.firstOrNull().orEmpty(),
        address = values["address"]?.firstOrNull().orEmpty(),
        amount = values["amount"]?.firstOrNull()?.toIntOrNull() ?: 0,
        paymentAmount = values["payment_amount"]?.firstOrNull().orEmpty(),
        expectedCoins = values["expected_coins"]?.firstOrNull()?.toIntOrNull() ?: 0,
        target = values["target"]?.firstOrNull().orEmpty(),
        status = "pending",
        txHash = "",
    )
}

/**
 * Parts 0–10 are required. Index 11 (paymentAmount) and index 12 (txHash) are optional and default
 * to empty. Limit 13 keeps any further colons inside txHash.
 */
private fun parseCryptoInvoiceRow(raw: String): CryptoRechargeInvoice? {
    val parts = raw.split(":", limit = 13)
    if (parts.size < 11) return null
    return CryptoRechargeInvoice(
        createdAt = parts[0].toLongOrNull() ?: 0L,
        invoiceId = parts[1],
        userJid = parts[2],
        symbol = parts[3],
        network = parts[4],
        address = parts[5],
        amount = parts[6].toIntOrNull() ?: 0,
        paymentAmount = parts.getOrNull(11).orEmpty(),
        expectedCoins = parts[7].toIntOrNull() ?: 0,
        target = parts[8],
        status = parts[9],
        failureReason = parts[10],
        txHash = parts.getOrNull(12).orEmpty(),
    )
}

private fun storeFormValues(form: DataForm?): Map<String, List<String>> {
    if (form == null) return emptyMap()
    // A field with no name is stored under the empty key. Because associate keeps the last pair, a
    // repeated field name replaces the earlier field's values.
    return form.fields.associate { field ->
        field.fieldName.orEmpty() to field.valuesAsString
    }
}
