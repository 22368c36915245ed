/*
 * Supplies a content-type function that gives every room-feature product null.
 */
package org.zentadex.talk24.ui.store

import org.zentadex.talk24.model.StoreProduct

internal val RoomFeatureDefaultContentType: (StoreProduct) -> Nothing? = { _ -> null }
