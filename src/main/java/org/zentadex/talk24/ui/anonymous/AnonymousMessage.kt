/*
 * Holds one anonymous chat message; fromMe marks messages the local user sent.
 */
package org.zentadex.talk24.ui.anonymous

data class AnonymousMessage(
  val id: String,
  val fromMe: Boolean,
  val kind: String,
  val body: String,
  val timestamp: Long,
)
