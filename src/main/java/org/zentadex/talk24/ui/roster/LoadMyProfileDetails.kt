/*
 * Loads the user's vCard and anonymous profile concurrently, fills the view model's own-profile
 * fields from the vCard if one arrives, then persists a profile snapshot.
 */
package org.zentadex.talk24.ui.roster

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.zentadex.talk24.util.toUsername

suspend fun CoroutineScope.loadMyProfileDetails(viewModel: RosterViewModel, jid: String) {
    // The vCard and the anonymous profile are loaded in parallel; failures are swallowed.
    val vCardDeferred = async {
        runCatching {
            viewModel.xmppManager.getVCard(jid)
        }.getOrNull()
    }
    val anonymousProfileDeferred = async {
        runCatching {
            viewModel.loadAnonymousProfile()
        }
    }

    val card = vCardDeferred.await()
    if (card != null) {
        // Without a vCard nickname, the username derived from the JID is used.
        viewModel.myNickname = card.nickName ?: toUsername(jid)
        viewModel.myBio = card.getField("DESC") ?: ""
        viewModel.myAvatar = card.avatar
        viewModel.uiLanguage = viewModel.xmppManager.currentSettingsSnapshot().uiLanguage
    }
    // Waiting here means the snapshot is written only after the anonymous profile load ends, even
    // when no vCard came back.
    anonymousProfileDeferred.await()
    viewModel.persistProfileSnapshot(jid)
}
