/*
 * Declares three message states, in ordinal order SENT, DELIVERED, RECEIVED.
 */
package org.zentadex.talk24.model

enum class MessageStatus { SENT, DELIVERED, RECEIVED }
