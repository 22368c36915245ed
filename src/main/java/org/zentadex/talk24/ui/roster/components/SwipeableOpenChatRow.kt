package org.zentadex.talk24.ui.roster.components

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * One open chat that can be swiped: start to end shares the chat (onSwipeStart), end to start asks
 * for confirmation and then deletes it (onSwipeEnd). The row always springs back, since the list
 * itself drops a deleted chat. Taps and long presses go to onClick and onLongClick.
 */
@Composable
fun SwipeableOpenChatRow(
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onSwipeStart: () -> Unit,
    onSwipeEnd: () -> Unit,
    content: @Composable () -> Unit,
) {
    var confirmDelete by remember { mutableStateOf(false) }
    val state = rememberSwipeToDismissBoxState()
    val scope = rememberCoroutineScope()
    SwipeToDismissBox(
        state = state,
        onDismiss = { value ->
            when (value) {
                SwipeToDismissBoxValue.StartToEnd -> onSwipeStart()
                SwipeToDismissBoxValue.EndToStart -> confirmDelete = true
                SwipeToDismissBoxValue.Settled -> Unit
            }
            // The row goes back in place instead of staying dismissed.
            scope.launch { state.reset() }
        },
        backgroundContent = {
            val direction = state.dismissDirection
            if (direction != SwipeToDismissBoxValue.Settled) {
                val startToEnd = direction == SwipeToDismissBoxValue.StartToEnd
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(
                            if (startToEnd) MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.errorContainer
                        )
                        .padding(horizontal = 20.dp),
                    contentAlignment = if (startToEnd) Alignment.CenterStart else Alignment.CenterEnd,
                ) {
                    Icon(
                        imageVector = if (startToEnd) Icons.Default.IosShare else Icons.Default.DeleteOutline,
                        contentDescription = null,
                        tint = if (startToEnd) MaterialTheme.colorScheme.onPrimaryContainer
                        else MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
            }
        },
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        ) {
            content()
        }
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = ChatComponentsKt.deleteBoldTextLabel,
            text = ChatComponentsKt.deleteConfirmationBodyText,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        onSwipeEnd()
                    },
                    content = ChatComponentsKt.removeTextButtonLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmDelete = false },
                    content = ChatComponentsKt.cancelTextButtonLabelAlt,
                )
            },
        )
    }
}
