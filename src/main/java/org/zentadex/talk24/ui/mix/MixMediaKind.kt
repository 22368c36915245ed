/*
 * Lists six media kinds: image, video, audio, PDF, generic file and link.
 */
package org.zentadex.talk24.ui.mix

enum class MixMediaKind {
    Image,
    Video,
    Audio,
    Pdf,
    File,
    Link,
}
