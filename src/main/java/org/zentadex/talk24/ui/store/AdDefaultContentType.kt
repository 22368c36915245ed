/*
 * Supplies a content-type function that gives every ad product null.
 */
package org.zentadex.talk24.ui.store

import org.zentadex.talk24.model.StoreProduct

internal val AdDefaultContentType: (StoreProduct) -> Nothing? = { _ -> null }
