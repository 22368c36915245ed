/*
 * Looks up items[index] and passes it to contentType; indices outside the list throw.
 */
package org.zentadex.talk24.ui.room

private class ParticipantContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
