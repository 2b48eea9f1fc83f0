/*
 * Builds a second account with no UI against the same server as the app: an AppStore on its own
 * storage directory, a network client, a chat engine and a call engine wired to each other. The
 * constructor starts everything, and stop shuts the chat engine down before closing the
 * connection.
 */
package com.syrodex.app.e2e

import androidx.test.core.app.ApplicationProvider
import com.syrodex.app.AppContainer
import com.syrodex.app.calls.CallEngine
import com.syrodex.app.calls.CallService
import com.syrodex.app.core.AppStore
import com.syrodex.app.core.ChatEngine
import com.syrodex.app.core.DefaultCryptoFacade
import com.syrodex.app.core.KeystoreWrapper
import com.syrodex.app.core.SecureStorage
import com.syrodex.app.core.SecureStore
import com.syrodex.app.core.SyrodexNet
import com.syrodex.app.crypto.KeyBundle
import com.syrodex.app.profile.ProfileDeps
import com.syrodex.app.profile.ProfileMediaStore
import com.syrodex.app.profile.sandbox.MediaSandbox
import com.syrodex.stubs.StubRtcBackend
import java.io.File
import kotlinx.coroutines.runBlocking

/** A second account built the way AppContainer builds one, with its own storage. */
internal class Peer(name: String, handle: String?, keys: KeyBundle? = null, tag: String = handle ?: "peer") {
    val store: AppStore
    val net: SyrodexNet
    val chat: ChatEngine
    val calls: CallEngine

    init {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val appStorage = SecureStore.storage
        // The global storage is swapped only around the AppStore constructor and then restored, so
        // the app keeps its own data. Two peers with the same tag would share one directory.
        SecureStore.install(SecureStorage(File(app.filesDir, "peer-$tag"), KeystoreWrapper("peer-$tag")))
        store = AppStore(app)
        SecureStore.install(appStorage)
        net = SyrodexNet(AppContainer.serverUrl, { store.session() })
        chat = ChatEngine(store, net, DefaultCryptoFacade, null)
        calls = CallEngine(app, chat.callDeps { _, _ -> }, StubRtcBackend { CallService.enableProjection(app) })
        // CallEngine is built from the chat engine's call deps, so the link back from chat can
        // only be set after it exists.
        chat.calls = calls
        // Its own photo store, where ProfilePhotos' defaults would share the app's.
        chat.profile.deps = ProfileDeps(ProfileMediaStore(File(app.filesDir, "peer-$tag/profile"), KeystoreWrapper("peer-$tag")), MediaSandbox.profileMedia(app))
        runBlocking {
            store.init()
            // With keys given, that bundle is installed. Otherwise a new identity is created under
            // the handle, or under the name when there is no handle.
            if (keys != null) store.installBundle(keys) else store.createIdentity(name, handle ?: name)
            chat.start()
            net.start()
            if (handle != null) chat.setProfile(name, handle)
        }
    }

    fun stop() { chat.shutdown(); net.close() }
}
