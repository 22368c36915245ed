/*
 * Exposes the manager's currentSettingsSnapshot as a no-argument function object; each invoke
 * calls the manager again rather than keeping an earlier settings value.
 */
package org.zentadex.talk24.data

internal class SettingsSnapshotGetter(
    receiver: XmppManager
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    XmppManager::class.java,
    "currentSettingsSnapshot",
    "currentSettingsSnapshot()Lorg/zentadex/talk24/data/AppSettings;",
    0
), kotlin.jvm.functions.Function0<AppSettings> {
    override fun invoke(): AppSettings {
        return (receiver as XmppManager).currentSettingsSnapshot()
    }
}
