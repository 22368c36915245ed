/*
 * Builds a VoiceCallUi from a data form's named fields, with the incoming flag supplied by the
 * caller. Timestamp fields that are missing or do not parse as Long become 0.
 */
package org.zentadex.talk24.ui.call

import org.jivesoftware.smackx.xdata.packet.DataForm
import org.zentadex.talk24.util.formValue

fun parseVoiceCall(form: DataForm?, incoming: Boolean): VoiceCallUi = VoiceCallUi(
    callId = form.formValue("call_id"),
    status = form.formValue("status"),
    caller = form.formValue("caller"),
    callee = form.formValue("callee"),
    room = form.formValue("room"),
    liveKitUrl = form.formValue("livekit_url"),
    token = form.formValue("token"),
    createdAt = form.formValue("created_at").toLongOrNull() ?: 0L,
    acceptedAt = form.formValue("accepted_at").toLongOrNull() ?: 0L,
    endedAt = form.formValue("ended_at").toLongOrNull() ?: 0L,
    endedBy = form.formValue("ended_by"),
    incoming = incoming,
)
