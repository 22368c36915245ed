// Stand-in for the LiveKit Android SDK (see stubs/livekit/README.md). connect() checks the URL and
// the token (a JWT whose payload names the participant in "sub" and the room in "video.room"),
// then reports the room connected with the local participant alone; no media flows.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONObject
import java.util.Base64

class Room(val context: Context) {
    private val eventFlow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 16)
    val events = EventListenable(eventFlow)
    var name: String? = null
        private set
    var localParticipant = LocalParticipant(null)
        private set
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> = emptyMap()
    val activeSpeakers: List<Participant> = emptyList()

    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        require(url.startsWith("ws://") || url.startsWith("wss://")) { "Unsupported LiveKit URL: $url" }
        val parts = token.split(".")
        require(parts.size == 3) { "Malformed access token" }
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
        val identity = claims.optString("sub")
        require(identity.isNotBlank()) { "Access token names no participant" }
        name = claims.optJSONObject("video")?.optString("room")
        localParticipant = LocalParticipant(Participant.Identity(identity))
        if (options.audio) localParticipant.setMicrophoneEnabled(true)
        eventFlow.emit(RoomEvent.Connected(this))
    }

    fun disconnect() {
        if (localParticipant.identity == null) return
        localParticipant = LocalParticipant(null)
        eventFlow.tryEmit(RoomEvent.Disconnected(this, null))
    }
}
