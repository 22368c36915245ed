/*
 * Supplies a content-type function that gives every channel product null.
 */
package org.zentadex.talk24.ui.store

import org.zentadex.talk24.model.StoreProduct

internal val ChannelDefaultContentType: (StoreProduct) -> Nothing? = { _ -> null }
