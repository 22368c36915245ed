/*
 * Picks a chat screen based on the conversation kind. Talk24ChatRouteScreen reads
 * viewModel.conversationKind when it composes and calls one of four wrappers, for Room,
 * RoomPrivate, SystemNotification or Direct. Each wrapper passes all nine arguments, in the same
 * order, straight to ChatScreen. So every kind shows the same screen, and only the composable in
 * the call path differs.
 */
package org.zentadex.talk24.ui.chat.routes

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import org.zentadex.talk24.domain.chat.ChatConversationKind
import org.zentadex.talk24.ui.chat.ChatScreen
import org.zentadex.talk24.ui.chat.ChatViewModel

/**
 * Has the same nine parameters as each wrapper, so the callbacks and chatId are passed on
 * unchanged. chatId defaults to null when the caller leaves it out, and that null reaches
 * ChatScreen as is.
 */
@Composable
fun Talk24ChatRouteScreen(
    viewModel: ChatViewModel,
    navController: NavController,
    onBack: () -> Unit,
    onChatClick: (String, Boolean) -> Unit,
    onContactDetails: (String) -> Unit,
    onParticipantDetails: (String, String) -> Unit,
    onOpenAdminCommands: (String) -> Unit,
    onOpenChatsClick: () -> Unit,
    chatId: Long? = null,
) {
    // Only viewModel.conversationKind decides which wrapper runs. chatId and the callbacks play no
    // part in that choice.
    when (viewModel.conversationKind) {
        ChatConversationKind.Room ->
            RoomChatScreen(viewModel, navController, onBack, onChatClick, onContactDetails, onParticipantDetails, onOpenAdminCommands, onOpenChatsClick, chatId)
        ChatConversationKind.RoomPrivate ->
            RoomPrivateChatScreen(viewModel, navController, onBack, onChatClick, onContactDetails, onParticipantDetails, onOpenAdminCommands, onOpenChatsClick, chatId)
        ChatConversationKind.SystemNotification ->
            SystemNotificationChatScreen(viewModel, navController, onBack, onChatClick, onContactDetails, onParticipantDetails, onOpenAdminCommands, onOpenChatsClick, chatId)
        ChatConversationKind.Direct ->
            DirectChatScreen(viewModel, navController, onBack, onChatClick, onContactDetails, onParticipantDetails, onOpenAdminCommands, onOpenChatsClick, chatId)
    }
}

/**
 * Used for the Direct kind. Arguments are passed by position, so their order here must match
 * ChatScreen's parameter order; swapping two callbacks of the same type, such as onBack and
 * onOpenChatsClick, would still compile.
 */
@Composable
fun DirectChatScreen(
    viewModel: ChatViewModel,
    navController: NavController,
    onBack: () -> Unit,
    onChatClick: (String, Boolean) -> Unit,
    onContactDetails: (String) -> Unit,
    onParticipantDetails: (String, String) -> Unit,
    onOpenAdminCommands: (String) -> Unit,
    onOpenChatsClick: () -> Unit,
    chatId: Long? = null,
) {
    ChatScreen(viewModel, navController, onBack, onChatClick, onContactDetails, onParticipantDetails, onOpenAdminCommands, onOpenChatsClick, chatId)
}

/**
 * Used for the Room kind. It forwards exactly as DirectChatScreen does.
 */
@Composable
fun RoomChatScreen(
    viewModel: ChatViewModel,
    navController: NavController,
    onBack: () -> Unit,
    onChatClick: (String, Boolean) -> Unit,
    onContactDetails: (String) -> Unit,
    onParticipantDetails: (String, String) -> Unit,
    onOpenAdminCommands: (String) -> Unit,
    onOpenChatsClick: () -> Unit,
    chatId: Long? = null,
) {
    ChatScreen(viewModel, navController, onBack, onChatClick, onContactDetails, onParticipantDetails, onOpenAdminCommands, onOpenChatsClick, chatId)
}

/**
 * Used for the RoomPrivate kind. It forwards to ChatScreen with the same positional order.
 */
@Composable
fun RoomPrivateChatScreen(
    viewModel: ChatViewModel,
    navController: NavController,
    onBack: () -> Unit,
    onChatClick: (String, Boolean) -> Unit,
    onContactDetails: (String) -> Unit,
    onParticipantDetails: (String, String) -> Unit,
    onOpenAdminCommands: (String) -> Unit,
    onOpenChatsClick: () -> Unit,
    chatId: Long? = null,
) {
    ChatScreen(viewModel, navController, onBack, onChatClick, onContactDetails, onParticipantDetails, onOpenAdminCommands, onOpenChatsClick, chatId)
}

/**
 * Used for the SystemNotification kind. It still receives and forwards the admin and participant
 * callbacks, like the other wrappers.
 */
@Composable
fun SystemNotificationChatScreen(
    viewModel: ChatViewModel,
    navController: NavController,
    onBack: () -> Unit,
    onChatClick: (String, Boolean) -> Unit,
    onContactDetails: (String) -> Unit,
    onParticipantDetails: (String, String) -> Unit,
    onOpenAdminCommands: (String) -> Unit,
    onOpenChatsClick: () -> Unit,
    chatId: Long? = null,
) {
    ChatScreen(viewModel, navController, onBack, onChatClick, onContactDetails, onParticipantDetails, onOpenAdminCommands, onOpenChatsClick, chatId)
}
