package org.zentadex.talk24.ui.roster.tabs

import android.content.Context
import org.jxmpp.jid.BareJid
import org.jxmpp.jid.impl.JidCreate
import org.zentadex.talk24.R
import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.util.toUsername

/** The name shown for a thread: the local part of its jid ("room" for "room@conference.host"). */
internal val OpenChatThread.displayName: String
    get() = contactJid.toUsername()

/** The id of the newest stored message of the thread, or null while the thread has none (id 0). */
internal val OpenChatThread.latestMessageId: Long?
    get() = lastMessageId.takeIf { it > 0L }

/** The newest message is the newest unread one whenever the thread has unread messages. */
internal val OpenChatThread.latestUnreadMessageId: Long?
    get() = latestMessageId?.takeIf { unreadCount > 0 }

/**
 * The jid to call back for a missed voice call: the participant who called in a group chat,
 * otherwise the bare contact jid.
 */
internal fun OpenChatThread.missedVoiceCallPeerForChip(): String =
    (if (isGroupChat) participantJid else null)?.substringBefore('/')
        ?: contactJid.substringBefore('/')

/**
 * Contact jids are stored as plain strings; ones that are not valid bare jids as written (such as
 * "room-invitation:room@host") are read with their local part escaped (XEP-0106). A bare server
 * jid (announcements) is a domain jid, which jxmpp's bareFrom cannot read.
 */
internal fun String.toContactBareJid(): BareJid =
    runCatching { JidCreate.from(this).asBareJid() }
        .getOrElse { JidCreate.entityBareFromUnescaped(this) }

/** Name line of a thread while its missed-call chip shows: "Voice call missed: alice". */
internal fun localizedMissedVoiceCallHeader(context: Context, peerJid: String): String =
    context.getString(R.string.voice_call_missed) + ": " + peerJid.toUsername()

/** Preview line of a thread while its missed-call chip shows. */
internal fun missedCallChipPlainPreview(context: Context): String =
    context.getString(R.string.call_event_missed)
