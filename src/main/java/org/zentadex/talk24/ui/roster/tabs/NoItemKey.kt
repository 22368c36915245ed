package org.zentadex.talk24.ui.roster.tabs

// Default per-item lambda for lazy items: always yields null.
internal object NoItemKey : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every item, including null, maps to null.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
