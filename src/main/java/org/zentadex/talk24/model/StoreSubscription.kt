/*
 * Subscription record whose active flag defaults to false unless passed explicitly.
 */
package org.zentadex.talk24.model

data class StoreSubscription(
    val productId: String,
    val type: String,
    val payload: String,
    val status: String,
    val expiresAt: Long,
    val active: Boolean = false,
)
