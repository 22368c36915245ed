/*
 * A runtime exception for anonymous-chat commands that carries only a message.
 */
package org.zentadex.talk24.ui.anonymous

internal class AnonymousCommandException(message: String) : RuntimeException(message)
