/*
 * Adapts a view model into a suspending File-to-String function that delegates to uploadFile.
 */
package org.zentadex.talk24.ui.mix

import java.io.File

private class MixChannelsUploadFileReference(
    private val receiver: MixChannelsViewModel
) : suspend (File) -> String {
    public override suspend fun invoke(file: File): String {
        return receiver.uploadFile(file)
    }
}
