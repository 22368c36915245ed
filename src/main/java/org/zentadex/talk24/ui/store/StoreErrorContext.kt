/*
 * Two error contexts, one for the store in general and one for a purchase.
 */
package org.zentadex.talk24.ui.store

enum class StoreErrorContext {
    Store,
    Purchase,
}
