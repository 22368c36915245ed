/*
 * Holds the store command timeout of 12,000 milliseconds, which is twelve seconds.
 */
package org.zentadex.talk24.ui.store

internal const val STORE_COMMAND_TIMEOUT_MS = 12_000L
