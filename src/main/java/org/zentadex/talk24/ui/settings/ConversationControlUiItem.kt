/*
 * Row data for one conversation entry shown in settings.
 */
package org.zentadex.talk24.ui.settings

data class ConversationControlUiItem(
    val conversationId: String,
    val title: String,
    val subtitle: String,
    val isGroupChat: Boolean
)
