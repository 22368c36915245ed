/*
 * Queries the XMPP server with service discovery and publishes three observable snapshots: the
 * rooms on the MUC domain, the items on the server domain, and a set of server capability flags.
 * refreshRoomDiscovery throttles requests and launches discoverRoomsOnServer on the IO dispatcher.
 * That method runs its queries one after another on the shared connection and writes each
 * StateFlow as its result is ready.
 */
package org.zentadex.talk24.data.xmpp

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager
import org.jivesoftware.smackx.httpfileupload.HttpFileUploadManager
import org.jxmpp.jid.impl.JidCreate
import org.zentadex.talk24.data.AppSettings
import org.zentadex.talk24.model.AdminCapabilities
import org.zentadex.talk24.model.DiscoveredRoom
import org.zentadex.talk24.model.ServerService
import org.zentadex.talk24.util.toUsername

/**
 * Handles room discovery via XEP-0030 (Service Discovery) and admin capability detection.
 */
class XmppDiscoveryHandler(
    context: Context,
    scope: CoroutineScope,
    private val getAppSettings: () -> AppSettings,
    private val reportError: (String, Throwable) -> Unit,
) : XmppBaseHandler(context, scope) {

    companion object {
        private const val DISCOVERY_COOLDOWN_MS = 30_000L
    }

    private var lastDiscoveryTime = 0L

    private val _discoveredRooms = MutableStateFlow<List<DiscoveredRoom>>(emptyList())
    val discoveredRooms: StateFlow<List<DiscoveredRoom>> = _discoveredRooms.asStateFlow()

    private val _serverServices = MutableStateFlow<List<ServerService>>(emptyList())
    val serverServices: StateFlow<List<ServerService>> = _serverServices.asStateFlow()

    private val _adminCapabilities = MutableStateFlow(AdminCapabilities())
    val adminCapabilities: StateFlow<AdminCapabilities> = _adminCapabilities.asStateFlow()

    fun refreshRoomDiscovery(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Unless forced, a call within 30 seconds of the last accepted one is dropped; for
        // example, last run at 100000 ms and a call at 120000 ms gives 20000 < 30000, so it
        // returns. The timestamp is set before the launch, so a failed run still starts the
        // cooldown.
        if (!force && now - lastDiscoveryTime < DISCOVERY_COOLDOWN_MS) return
        lastDiscoveryTime = now
        scope.launch(Dispatchers.IO) {
            discoverRoomsOnServer()
        }
    }

    suspend fun discoverRoomsOnServer() {
        // Returns quietly when there is no connection or it is not yet authenticated, leaving
        // every flow unchanged.
        val conn = connection ?: return
        if (!conn.isAuthenticated) return

        val settings = getAppSettings()
        // Strips any port from the configured host, so "example.org:5222" becomes "example.org"; a
        // blank mucHost then falls back to "conference.example.org".
        val serverHost = settings.host.substringBefore(':')
        val mucDomain = settings.mucHost.ifBlank { "conference.$serverHost" }
        try {
            val sdm = ServiceDiscoveryManager.getInstanceFor(conn)
            val rooms = try {
                sdm.discoverItems(JidCreate.domainBareFrom(mucDomain)).getItems()
            } catch (firstError: Exception) {
                // A failed MUC items query is logged and treated as no rooms, so the service and
                // capability queries below still run.
                Log.w("XmppDiscovery", "Primary MUC discovery failed: ${firstError.message}")
                emptyList()
            }

            val roomList = rooms
                .mapNotNull { room ->
                    val jid = room.getEntityID().toString().trim()
                    // Items whose JID has no "@" are skipped because a room address needs a local
                    // part; a missing name falls back to toUsername of the JID.
                    if (jid.isBlank() || !jid.contains("@")) return@mapNotNull null
                    DiscoveredRoom(
                        roomJid = jid,
                        roomName = room.getName() ?: jid.toUsername(),
                    )
                }
                .distinctBy { it.roomJid }
                .sortedBy { it.roomJid }

            // An empty result keeps the previous room list in place.
            if (roomList.isNotEmpty()) {
                _discoveredRooms.value = roomList
            }

            val domainItems = try {
                sdm.discoverItems(JidCreate.domainBareFrom(serverHost)).getItems()
            } catch (_: Exception) {
                emptyList()
            }
            val discoveredServices = domainItems
                .map { item ->
                    ServerService(
                        serviceJid = item.getEntityID().toString(),
                        serviceName = item.getName()
                    )
                }
                .filter { it.serviceJid.isNotBlank() }
                .distinctBy { it.serviceJid }
                .sortedBy { it.serviceJid }
            // Unlike rooms, the service list is replaced even when it is empty.
            _serverServices.value = discoveredServices

            val serverDomainInfo = try {
                sdm.discoverInfo(JidCreate.domainBareFrom(serverHost))
            } catch (_: Exception) {
                null
            }
            val mucDomainInfo = try {
                sdm.discoverInfo(JidCreate.domainBareFrom(mucDomain))
            } catch (_: Exception) {
                null
            }

            // Features from the server and MUC domains are merged into one set; an info query that
            // failed is null and adds nothing.
            val allFeatures = buildSet {
                serverDomainInfo?.features?.forEach { add(it.toString()) }
                mucDomainInfo?.features?.forEach { add(it.toString()) }
            }
            val uploadManager = HttpFileUploadManager.getInstanceFor(conn)
            // Runs upload-service discovery only if the manager has not found one yet; any
            // exception counts as not ready.
            val uploadServiceReady = runCatching {
                if (!uploadManager.isUploadServiceDiscovered) {
                    uploadManager.discoverUploadService()
                }
                uploadManager.isUploadServiceDiscovered
            }.getOrDefault(false)

            val caps = AdminCapabilities(
                adminCommandsSupported = allFeatures.any { it.contains("protocol/admin") },
                adHocCommandsSupported = allFeatures.any { it.contains("protocol/commands") },
                mamSupported = allFeatures.any { it.contains("urn:xmpp:mam") },
                mucSupported = allFeatures.any { it.contains("http://jabber.org/protocol/muc") },
                httpUploadSupported = uploadServiceReady || allFeatures.any { it.contains("urn:xmpp:http:upload") },
                httpUploadMaxFileSizeBytes = if (uploadServiceReady) {
                    // The size limit is read only when the upload manager found a service; a
                    // feature match alone reports support with no size.
                    uploadManager.getDefaultUploadService()?.maxFileSize
                } else {
                    null
                },
                pushSupported = allFeatures.any { it.contains("urn:xmpp:push") },
                blockingSupported = allFeatures.any { it.contains("urn:xmpp:blocking") },
                carbonsSupported = allFeatures.any { it.contains("urn:xmpp:carbons") },
                pubSubSupported = allFeatures.any { it.contains("http://jabber.org/protocol/pubsub") },
                discoveredFeatureCount = allFeatures.size,
            )
            _adminCapabilities.value = caps

        } catch (e: Throwable) {
            // Any failure past the connection checks is reported under "discoverRooms"; flows
            // already written earlier in this run keep their new values.
            reportError("discoverRooms", e)
        }
    }

    /**
     * Resets all three flows to their defaults; lastDiscoveryTime is left as is, so a non-forced
     * refresh may still be throttled.
     */
    fun clear() {
        _discoveredRooms.value = emptyList()
        _serverServices.value = emptyList()
        _adminCapabilities.value = AdminCapabilities()
    }
}
