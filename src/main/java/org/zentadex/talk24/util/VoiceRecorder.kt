/*
 * Records the microphone to an AAC file in an MPEG-4 container. start sets up one MediaRecorder
 * and remembers the target file. stop finishes the file and returns it, while cancel discards it.
 * The recorder and outputFile fields are shared state, so call start once and then either stop or
 * cancel.
 */
package org.zentadex.talk24.util

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.io.File

class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    fun start(file: File) {
        try {
            outputFile = file
            // The Context constructor is used from API 31 on.
            recorder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }).also { recorder = it }.apply {
            // MediaRecorder requires this order: source, then format, then encoder and settings,
            // then prepare, then start. Any other order throws IllegalStateException.
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(128000)
            setAudioSamplingRate(44100)
            setOutputFile(file.absolutePath)
            prepare()
            start()
            }
        } catch (e: Exception) {
            Log.e("VoiceRecorder", "Failed to start recording", e)
            recorder?.release()
            recorder = null
        }
    }

    /**
     * Returns null if stopping throws, for example when stop is called right after start, before
     * any audio has been captured.
     */
    fun stop(): File? {
         try {
            recorder?.apply {
                stop()
                release()
            }
            recorder = null
            return outputFile
        } catch (e: Exception) {
            Log.e("VoiceRecorder", "Failed to stop recording", e)
            recorder?.release()
            recorder = null
            return null
        }
    }

    fun cancel() {
        try {
            recorder?.apply {
                stop()
                release()
            }
        } catch (e: Exception) {
            Log.e("VoiceRecorder", "Failed to cancel recording", e)
            recorder?.release()
        } finally {
            recorder = null
            outputFile?.delete()
            outputFile = null
        }
    }
}
