/*
 * Keeps the raw JMAP session JSON alongside its API, download and upload URLs.
 */
package org.zentadex.talk24.data.mail

import org.json.JSONObject

internal data class JmapSession(
    val json: JSONObject,
    val apiUrl: String,
    val downloadUrl: String,
    val uploadUrl: String,
)
