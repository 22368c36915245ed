/*
 * Contract for one activity: its kind, its descriptor, and building a spec from a room context.
 */
package org.zentadex.talk24.ui.entertainment.core

interface EntertainmentActivityModule {
    val kind: EntertainmentActivityKind
    val descriptor: EntertainmentActivityDescriptor

    fun build(context: EntertainmentRoomContext): EntertainmentActivitySpec
}
