package org.zentadex.talk24.ui.room.components

/**
 * Default content type for occupant list items: none.
 */
object OccupantsSectionItemsKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so all occupants share one type.
     */
    override fun invoke(item: Any?): Any? = null
}
