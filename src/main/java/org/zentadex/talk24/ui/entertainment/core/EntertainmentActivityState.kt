/*
 * Activity states; a Locked activity is never enabled, whatever its route.
 */
package org.zentadex.talk24.ui.entertainment.core

enum class EntertainmentActivityState {
    Live,
    Available,
    Locked,
}
