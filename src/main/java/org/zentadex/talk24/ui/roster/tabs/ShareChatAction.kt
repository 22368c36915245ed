/*
 * Shares one chat by wrapping it in a single-element list and passing it to shareChats, together
 * with the coroutine scope, view model and context; shareChats takes a list of chats.
 */
package org.zentadex.talk24.ui.roster.tabs

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.ui.roster.RosterViewModel
import kotlin.collections.listOf

internal class ShareChatAction(
    private val chat: OpenChatThread,
    private val scope: CoroutineScope,
    private val viewModel: RosterViewModel,
    private val context: Context
) : () -> Unit {
    override fun invoke() = shareChats(scope, viewModel, context, listOf(chat))
}
