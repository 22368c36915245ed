/*
 * Default key function that returns null for any argument.
 */
package org.zentadex.talk24.ui.chat

internal val ParticipantItemsDefaultKey = { _: Any? -> null }
