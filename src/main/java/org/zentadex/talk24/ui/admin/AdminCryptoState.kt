/*
 * Turns Smack data forms into the admin crypto settings and the list of crypto networks. Both
 * parsers first flatten the form through the private extension into a map from field name to its
 * string values. A null form, a missing field or an unparsable number gives a default instead of
 * an error. Numeric settings are clamped into ranges, and network entries that lack a symbol or a
 * network name are dropped.
 */
package org.zentadex.talk24.ui.admin

import org.jivesoftware.smackx.xdata.packet.DataForm

internal fun parseCryptoAdminConfig(form: DataForm?): CryptoAdminConfig {
    val values = form.cryptoAdminFormValues()
    // Only the first value of each field is read. The defaults are 1000 bp commission (clamped to
    // 0..10000), min transfer 1, max transfer 0 and 100 coins per unit. Crypto is enabled only by
    // a case-insensitive "true", and an absent value gives false.
    return CryptoAdminConfig(
            agentCommissionBp =
                    values["agent_commission_bp"]?.firstOrNull()?.toIntOrNull()?.coerceIn(0, 10000)
                            ?: 1000,
            minTransfer = values["min_transfer"]?.firstOrNull()?.toIntOrNull()?.coerceAtLeast(1)
                            ?: 1,
            maxTransfer = values["max_transfer"]?.firstOrNull()?.toIntOrNull()?.coerceAtLeast(0)
                            ?: 0,
            coinsPerUnit =
                    values["coins_per_unit"]?.firstOrNull()?.toIntOrNull()?.coerceAtLeast(1)
                            ?: 100,
            cryptoEnabled =
                    values["crypto_enabled"]?.firstOrNull().equals("true", ignoreCase = true)
    )
}

internal fun parseCryptoAdminNetworks(form: DataForm?): List<CryptoAdminNetwork> =
        (form.cryptoAdminFormValues()["networks"]
                        ?: emptyList()).mapNotNull { raw ->
            val parts = raw.split(":")
            // For example, "USDT:TRC20::true:19:24" gives symbol USDT, network TRC20, an empty
            // contract, enabled, 19 confirmations and 24 hours. Missing trailing parts give 0
            // confirmations and 12 hours.
            val symbol = parts.getOrNull(0).orEmpty()
            val networkName = parts.getOrNull(1).orEmpty()
            if (symbol.isNotBlank() && networkName.isNotBlank()) {
                CryptoAdminNetwork(
                        symbol = symbol,
                        network = networkName,
                        contractAddress = parts.getOrNull(2).orEmpty(),
                        enabled = parts.getOrNull(3).equals("true", ignoreCase = true),
                        requiredConfirmations = parts.getOrNull(4)?.toIntOrNull() ?: 0,
                        expiryHours = parts.getOrNull(5)?.toIntOrNull() ?: 12
                )
            } else {
                null
            }
        }

/**
 * A null form gives an empty map. When field names repeat, associate keeps the last one.
 */
private fun DataForm?.cryptoAdminFormValues(): Map<String, List<String>> =
        this?.fields?.associate { field -> field.fieldName to field.valuesAsString } ?: emptyMap()
