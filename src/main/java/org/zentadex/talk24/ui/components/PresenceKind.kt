package org.zentadex.talk24.ui.components

enum class PresenceKind {
    Online,
    Chat,
    Away,
    ExtendedAway,
    Busy,
    Offline,
}
