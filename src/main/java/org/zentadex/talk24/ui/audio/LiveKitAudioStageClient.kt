/*
 * Names the Talk24LiveKitAudioClient base for audio stage use, adding no members.
 */
package org.zentadex.talk24.ui.audio

import android.content.Context

class LiveKitAudioStageClient(context: Context) : Talk24LiveKitAudioClient(context)
