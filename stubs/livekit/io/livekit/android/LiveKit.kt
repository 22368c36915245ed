// Stand-in for the LiveKit Android SDK (see stubs/livekit/README.md): no WebRTC, no media.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room(appContext.applicationContext)
}

data class ConnectOptions(
    val autoSubscribe: Boolean = true,
    val audio: Boolean = false,
    val video: Boolean = false,
)
