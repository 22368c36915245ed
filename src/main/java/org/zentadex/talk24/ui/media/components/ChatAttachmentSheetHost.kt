/*
 * Shows the attachment sheet and turns each choice on it into a system activity launch, then
 * passes the resulting file to onSendFile. Picked gallery items and documents are copied into the
 * cache by copyUriToCache inside a coroutine. Photos and videos are captured straight into cache
 * files, which the app's FileProvider exposes to the camera. If the CAMERA permission is missing,
 * the camera action is stored in pendingAction and runs from the permission callback once the
 * permission is granted.
 */
package org.zentadex.talk24.ui.media.components

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import kotlinx.coroutines.launch
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.media.copyUriToCache
import java.io.File

@Composable
fun ChatAttachmentSheetHost(
    visible: Boolean,
    onSendFile: (File) -> Unit,
    onDismiss: () -> Unit,
    onRecordVoice: () -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Plain remember means a stored action does not survive activity recreation, so a permission
    // result that arrives after recreation finds null and runs nothing.
    var pendingAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Path of the file TakePicture writes into, set right before each launch call.
    val cameraImagePath = rememberSaveable { mutableStateOf<String?>(null) }

    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // The stored camera action runs only when the permission was granted.
            pendingAction?.invoke()
        } else {
            Toast.makeText(context, context.getString(R.string.error_permission_denied), Toast.LENGTH_SHORT).show()
        }
        // Cleared in both branches so a later grant cannot rerun an earlier action.
        pendingAction = null
    }

    val pickMediaLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: android.net.Uri? ->
        if (uri != null) {
            // Copying runs in the composition's coroutine scope; when copyUriToCache returns null
            // the pick is dropped without any message.
            coroutineScope.launch {
                val copiedFile = copyUriToCache(context, uri)
                if (copiedFile != null) onSendFile(copiedFile)
            }
        }
    }

    val getContentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: android.net.Uri? ->
        if (uri != null) {
            coroutineScope.launch {
                val copiedFile = copyUriToCache(context, uri)
                if (copiedFile != null) onSendFile(copiedFile)
            }
        }
    }

    val takePictureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            // The path comes from saveable state because the camera result can arrive after the
            // activity was recreated.
            val path = cameraImagePath.value
            if (path != null) {
                val file = File(path)
                // A missing or zero-byte file is ignored silently, unlike the video path, which
                // shows a toast.
                if (file.exists() && file.length() > 0) onSendFile(file)
            }
        }
    }

    val captureVideoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CaptureVideo()
    ) { success ->
        if (success) {
            // This fixed name must match the one onRecordVideo hands to the camera, and each
            // recording overwrites the same file.
            val videoFile = File(context.cacheDir, "camera_capture.mp4")
            if (videoFile.exists() && videoFile.length() > 0) {
                onSendFile(videoFile)
            } else {
                Toast.makeText(context, context.getString(R.string.media_load_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }

    // The launchers above are registered before this return, so a result that arrives after the
    // sheet is hidden still reaches its callback.
    if (!visible) return

    // Each photo gets a timestamped name, so every capture is a new cache file. The video file is
    // deleted before each recording so that a leftover file cannot pass the size check.
    AttachmentSheet(
        onDismiss = onDismiss,
        onPickImages = {
            pickMediaLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
            )
        },
        onPickFiles = { getContentLauncher.launch("*/*") },
        onPickAudio = { getContentLauncher.launch("audio/*") },
        onOpenCamera = {
            val action = {
                val cameraFile = File(context.cacheDir, "camera_image_${System.currentTimeMillis()}.jpg")
                cameraImagePath.value = cameraFile.absolutePath
                val cameraImageUri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    cameraFile
                )
                takePictureLauncher.launch(cameraImageUri)
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // If the permission is already granted, the capture starts at once without a
                // request.
                action()
            } else {
                pendingAction = action
                // The outcome arrives in cameraPermissionLauncher's callback, which runs or
                // discards pendingAction.
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        },
        onRecordVideo = {
            val action = {
                File(context.cacheDir, "camera_capture.mp4").delete()
                val videoOutputUri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    File(context.cacheDir, "camera_capture.mp4")
                )
                captureVideoLauncher.launch(videoOutputUri)
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                action()
            } else {
                pendingAction = action
                // Video shares the same permission launcher and pendingAction slot as the photo
                // action.
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        },
        onRecordVoice = onRecordVoice,
    )
}
