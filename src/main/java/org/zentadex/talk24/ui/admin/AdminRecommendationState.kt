/*
 * Converts Unix seconds to milliseconds and formats them as a locale-dependent medium date with a
 * short time.
 */
package org.zentadex.talk24.ui.admin

import java.text.DateFormat
import java.util.Date

internal fun formatAdminRecommendationEpoch(epochSeconds: Long): String =
        DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM,
                        DateFormat.SHORT
                )
                .format(Date(epochSeconds * 1000L))
