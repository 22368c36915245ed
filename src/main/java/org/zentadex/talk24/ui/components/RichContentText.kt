package org.zentadex.talk24.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import org.zentadex.talk24.data.XmppManager

/**
 * Text with its `muc:`/`channel:` handles (see [parseRichText]) drawn as links; a tapped handle
 * goes to [onChatClick]. A subject is drawn bold.
 */
@Composable
fun RichContentText(
    text: String,
    xmppManager: XmppManager,
    onChatClick: (String) -> Unit,
    textColor: Color,
    fontSize: Float,
    isSubject: Boolean = false,
) {
    val annotated = remember(text) {
        buildAnnotatedString {
            parseRichText(text).forEach { part ->
                when (part) {
                    is TextPart.Normal -> append(part.content)
                    is TextPart.MucLink -> withLink(LinkAnnotation.Clickable(part.roomHandle) { onChatClick(part.roomHandle) }) {
                        withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) { append(part.roomHandle) }
                    }
                    is TextPart.ChannelLink -> withLink(LinkAnnotation.Clickable(part.channelHandle) { onChatClick(part.channelHandle) }) {
                        withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) { append(part.channelHandle) }
                    }
                }
            }
        }
    }
    Text(
        text = annotated,
        color = textColor,
        fontSize = fontSize.sp,
        fontWeight = if (isSubject) FontWeight.Bold else null,
    )
}
