/*
 * Holds one invite found in a message: its kind and its handle.
 */
package org.zentadex.talk24.ui.mix

data class MixInviteMarker(
    val kind: InviteKind,
    val handle: String,
)
