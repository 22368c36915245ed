/*
 * Eight message kinds, from ordinary chat to room and call events.
 */
package org.zentadex.talk24.model

enum class MessageType { CHAT, NOTIFICATION, ENTRY_MESSAGE, JOIN, LEAVE, SUBJECT_CHANGE, ROOM_INVITATION, CALL_EVENT }
