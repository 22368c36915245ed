/*
 * Holds the title, body, link, preview and audience text of one admin push notification.
 */
package org.zentadex.talk24.data

data class AdminPushNotification(
    val title: String,
    val body: String,
    val link: String,
    val preview: String,
    val audience: String,
)
