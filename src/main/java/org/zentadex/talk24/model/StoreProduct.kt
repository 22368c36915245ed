/*
 * Immutable product record with string id, type, title and payload fields.
 */
package org.zentadex.talk24.model

data class StoreProduct(
    val id: String,
    val type: String,
    val title: String,
    val price: Int,
    val periodSeconds: Long,
    val payload: String,
    val enabled: Boolean,
)
