/*
 * Maps an index to key(items[index]); indices outside the list throw.
 */
package org.zentadex.talk24.ui.room

private class ParticipantKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
