package org.zentadex.talk24.ui.chat

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import org.zentadex.talk24.domain.audio.RoomAudioStageTokenUi
import org.zentadex.talk24.domain.audio.RoomAudioStageUi
import org.zentadex.talk24.domain.entertainment.RoomDrawRoundUi
import org.zentadex.talk24.domain.entertainment.RoomGameUi
import org.zentadex.talk24.domain.entertainment.RoomLudoGameUi
import org.zentadex.talk24.domain.entertainment.RoomPollUi
import org.zentadex.talk24.domain.entertainment.RoomSpinRoundUi
import org.zentadex.talk24.domain.entertainment.RoomTriviaRoundUi
import org.zentadex.talk24.domain.entertainment.RoomVaultRoundUi
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.RoomDirectory
import org.zentadex.talk24.ui.audio.AudioStageRtcState
import org.zentadex.talk24.ui.audio.AudioStageSessionManager
import org.zentadex.talk24.ui.chat.messages.ChatMessageList
import org.zentadex.talk24.ui.chat.messages.EntryMessageFloatingCard
import org.zentadex.talk24.ui.chat.models.MessageUiModel
import org.zentadex.talk24.ui.room.components.ChatFloatingRoomPanels

// Content block of the chat screen: the message list, the floating entry message card
// and the floating room panels, laid out inside the scaffold padding.
@Composable
internal fun ChatScreenBody(
    paddingValues: PaddingValues,
    ownerBareJid: String,
    roomGameDisplayName: String,
    listState: LazyListState,
    model: ChatViewModel,
    navController: NavController,
    isGroupChat: Boolean,
    messages: State<List<MessageUiModel>>,
    roomDirectory: State<RoomDirectory>,
    selectedIds: MutableState<Set<Long>>,
    selectionMode: MutableState<Boolean>,
    playingAudioUrl: MutableState<String>,
    jumpToMessageId: MutableState<Long?>,
    pendingAdminNickname: MutableState<String?>,
    context: Context,
    scope: CoroutineScope,
    onJoinAudioStage: () -> Unit,
    gamesEnabled: State<Boolean>,
    roomGames: State<List<RoomGameUi>>,
    ludoGames: State<List<RoomLudoGameUi>>,
    triviaRounds: State<List<RoomTriviaRoundUi>>,
    drawRounds: State<List<RoomDrawRoundUi>>,
    spinRounds: State<List<RoomSpinRoundUi>>,
    slotRounds: State<List<RoomSpinRoundUi>>,
    vaultRounds: State<List<RoomVaultRoundUi>>,
    roomPoll: State<RoomPollUi>,
    pollVisible: State<Boolean>,
    audioStage: State<RoomAudioStageUi>,
    audioStageToken: State<RoomAudioStageTokenUi>,
    audioRtcState: State<AudioStageRtcState>,
    audioManager: AudioStageSessionManager,
    pollCardHidden: MutableState<Boolean>,
    roomGameHidden: MutableState<Boolean>,
    entertainmentHidden: MutableState<Boolean>,
    audioStageHidden: MutableState<Boolean>,
    floatingVideoUrl: MutableState<String?>,
    entryMessage: ChatMessage?,
    showEntryCard: Boolean,
    entryCardKey: String,
    dismissedEntryKey: MutableState<String?>,
    onOpenAdminCommands: (String) -> Unit,
    onImagePreview: (String) -> Unit,
    onChatClick: (String, Boolean) -> Unit
) {
    // The scaffold padding goes on the Box, so every child, including the top-aligned entry card,
    // is placed inside those insets.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
    ) {
        // Each State is read here during composition, so a change to any of them recomposes this
        // content.
        ChatMessageList(
            messages = messages.value,
            listState = listState,
            showRoomSubject = isGroupChat,
            roomSubject = roomDirectory.value.subject,
            canManageRoom = roomDirectory.value.canManageRoom,
            selectedMessages = selectedIds.value,
            selectionMode = selectionMode.value,
            currentlyPlayingUrl = playingAudioUrl.value,
            highlightedMessageId = jumpToMessageId.value,
            xmppManager = model.xmppManager,
            onChatClick = onChatClick,
            onOpenAdminCommands = onOpenAdminCommands,
            onImagePreview = onImagePreview,
            onReply = { model.replyingTo = it },
            onReplyClick = { mid ->
                jumpToMessage(
                    context,
                    scope,
                    messages,
                    listState,
                    jumpToMessageId,
                    mid
                )
            },
            onToggleStar = model::toggleMessageStar,
            onNicknameMention = model::onNicknameMention,
            onAdminNickname = { nickname ->
                if (roomDirectory.value.subject != nickname) {
                    // A nickname equal to the current room subject is ignored; any other is
                    // stored as pending. The same check runs on every tap, so a later nickname
                    // replaces the earlier pending value.
                    pendingAdminNickname.value = nickname
                }
            },
            onToggleSelection = { mid ->
                selectedIds.value = if (mid in selectedIds.value) {
                    // The selection is replaced with a new set rather than changed in place, so
                    // the state write is what records the change. With {3, 7} selected, tapping 7
                    // leaves {3}.
                    selectedIds.value - mid
                } else {
                    // Tapping an unselected id adds it, so {3, 7} with 9 tapped becomes {3, 7, 9].
                    // Because this is a set, the same id is never held twice.
                    selectedIds.value + mid
                }
            },
            onToggleAudio = { text -> playingAudioUrl.value = text },
            onExpandVideo = { text -> floatingVideoUrl.value = text },
            modifier = Modifier.fillMaxSize()
        )

        // Floating entry message card
        val activeEntryCardMsg = if (showEntryCard) entryMessage else null
        // The card appears only when the flag is set and an entry message exists; a null message
        // hides it even if the flag is on.
        if (activeEntryCardMsg != null) {
            // Dismissing only stores this card's key in dismissedEntryKey. The entry message
            // itself is not cleared here.
            EntryMessageFloatingCard(
                message = activeEntryCardMsg,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                onDismiss = {
                    dismissedEntryKey.value = entryCardKey
                }
            )
        }


        // Declared after the message list and the entry card, so these panels are drawn above both
        // inside the Box. Each panel's hidden flag and the floating video URL are passed as plain
        // values, and the callbacks write back into the caller's MutableState, so the caller keeps
        // ownership of that state. Muting on the audio stage goes straight to the session manager,
        // not through the view model.
        ChatFloatingRoomPanels(
            viewModel = model,
            navController = navController,
            roomDirectory = roomDirectory.value,
            roomGameEnabled = gamesEnabled.value,
            activeRoomGames = roomGames.value,
            activeRoomLudoGames = ludoGames.value,
            activeRoomTriviaRounds = triviaRounds.value,
            activeRoomDrawRounds = drawRounds.value,
            activeRoomSpinRounds = spinRounds.value,
            activeRoomSlotRounds = slotRounds.value,
            activeRoomVaultRounds = vaultRounds.value,
            activeRoomPoll = roomPoll.value,
            pollCanVote = pollVisible.value,
            roomAudioStage = audioStage.value,
            roomAudioStageToken = audioStageToken.value,
            audioStageRtcState = audioRtcState.value,
            currentAudioStageBareJid = ownerBareJid,
            localEntertainmentNickname = roomGameDisplayName,
            pollCardHidden = pollCardHidden.value,
            onPollCardHiddenChange = { pollCardHidden.value = it },
            roomGameHidden = roomGameHidden.value,
            onRoomGameHiddenChange = { roomGameHidden.value = it },
            roomEntertainmentHidden = entertainmentHidden.value,
            onRoomEntertainmentHiddenChange = { entertainmentHidden.value = it },
            audioStageHidden = audioStageHidden.value,
            onAudioStageHiddenChange = { audioStageHidden.value = it },
            floatingVideoUrl = floatingVideoUrl.value,
            onFloatingVideoUrlChange = { text -> floatingVideoUrl.value = text },
            roomActive = isGroupChat,
            onJoinAudioStage = onJoinAudioStage,
            onToggleAudioStageMute = {
                audioManager.setMuted(!audioRtcState.value.muted)
            }
        )
    }
}
