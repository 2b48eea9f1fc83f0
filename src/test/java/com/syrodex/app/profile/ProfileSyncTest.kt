/*
 * Runs two in-process devices, each with its own AppStore, ProfileMediaStore and ProfileSync, and
 * wires each one's Port to hand payloads straight to the other's sync on the receiver's thread.
 * Setup binds the sanitizer service, pins each device as the other's contact with a DM
 * conversation, then starts alice's sync and bob's in turn, waiting each time for
 * ProfilePhotos.myId to follow, so bob ends as the session whose avatars ProfilePhotos holds.
 * Tests then call setGroupPhoto or onPayload and poll shared state with until, because applying
 * runs on the devices' own threads.
 */
package com.syrodex.app.profile

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.syrodex.app.contract.PinOpts
import com.syrodex.app.contract.Profile
import com.syrodex.app.core.AppStore
import com.syrodex.app.core.KeystoreWrapper
import com.syrodex.app.core.SecureStorage
import com.syrodex.app.core.SecureStore
import com.syrodex.app.crypto.Codec
import com.syrodex.app.crypto.Identity
import com.syrodex.app.profile.sandbox.BinderSanitizer
import com.syrodex.app.profile.sandbox.MediaSanitizerService
import com.syrodex.app.profile.sandbox.SandboxProfileMedia
import com.syrodex.app.profile.sandbox.SanitizerClient
import com.syrodex.stubs.AndroidKeyStoreStub
import com.syrodex.stubs.FdParcelShadow
import com.syrodex.stubs.FifoPipeShadow
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Two devices (alice, bob), each an AppStore + ProfileSync, joined through their Ports the way
 *  ChatEngine routes `profile.photo` / `group.photo`; bob is the attached session whose avatars show,
 *  and received photos pass through the sanitizer service. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class, shadows = [FifoPipeShadow::class, FdParcelShadow::class])
class ProfileSyncTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var alice: Device
    private lateinit var bob: Device

    /**
     * Each device is one side of the exchange and its own Port: what its sync sends is delivered
     * to peer.
     */
    inner class Device(name: String) : ProfileSync.Port {
        /**
         * One thread per device: every coroutine in scope runs on it in order, like a chat thread;
         * close must shut it down.
         */
        private val thread = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        /**
         * SupervisorJob keeps one failing child from cancelling the device's other work.
         */
        override val scope = CoroutineScope(SupervisorJob() + thread)
        val store: AppStore
        /**
         * A fresh temporary folder per device, so the two photo stores never share files.
         */
        val media = ProfileMediaStore(Files.createTempDirectory("pp-$name").toFile(), KeystoreWrapper())
        val sync: ProfileSync
        val id: String
        lateinit var peer: Device
        /**
         * Synchronized because sends come from the device threads while the test thread reads the
         * list.
         */
        val sent: MutableList<JSONObject> = Collections.synchronizedList(ArrayList())

        init {
            // SecureStore is installed process-wide, so it is set just before this device's
            // AppStore is built and its identity created; the next Device's init replaces it.
            SecureStore.install(SecureStorage(Files.createTempDirectory(name).toFile(), KeystoreWrapper()))
            store = AppStore(app)
            runBlocking { store.init(); store.createIdentity(name, name) }
            id = store.session()!!.userId
            sync = ProfileSync(store, this) { System.currentTimeMillis() }
            // Received photos go through SandboxProfileMedia and BinderSanitizer, which bind the
            // service registered in setup.
            sync.deps = ProfileDeps(media, SandboxProfileMedia(SanitizerClient(BinderSanitizer(app))))
        }

        override fun nextTs() = System.currentTimeMillis()
        /**
         * Both sends funnel into deliver; a DM carries no group id, a group send carries its id.
         */
        override suspend fun sendDm(to: String, payload: JSONObject) = deliver(payload, "dm", null)
        override suspend fun sendGm(groupId: String, payload: JSONObject) = deliver(payload, "group", groupId)

        // ChatEngine's dispatch by payload type, on the receiver's chat thread.
        private suspend fun deliver(p: JSONObject, kind: String, group: String?) {
            // The original object is recorded so tests can read what was sent, as
            // groupPhotoByManagerReachesMember does with alice.sent.last().
            sent.add(p)
            // A round trip through text gives the receiver its own object, so neither side can
            // change what the other holds.
            val copy = JSONObject(p.toString())
            // The handler runs on the receiver's thread and the sender suspends until it returns;
            // a payload whose t is neither photo type is dropped.
            withContext(peer.scope.coroutineContext) {
                when (copy.optString("t")) {
                    "profile.photo" -> peer.sync.onPayload(id, copy, kind, group)
                    "group.photo" -> peer.sync.onGroupPayload(id, copy, kind, group)
                }
            }
        }

        // Pins the other's profile, as ChatEngine does with one from the server.
        fun knows(other: Device) {
            // The pinned profile is built from the other's session keys, with signDh tying its DH
            // key to its user id; ensureConvo also makes the other a DM peer.
            val s = other.store.session()!!
            store.pinContact(Profile(s.userId, null, null, s.identityPub, s.dhPub, Identity.signDh(s.identityPriv, s.userId, s.dhPub)), PinOpts())
            store.ensureConvo("dm", other.id, null)
        }

        /**
         * The sync stops first, then its scope is cancelled, and only then is the thread released.
         */
        fun close() { sync.stop(); scope.cancel(); thread.close() }
    }

    /**
     * Order matters: the keystore stub precedes any KeystoreWrapper, both devices exist before
     * knows reads the other's session, and sync starts come last.
     */
    @Before fun twoDevices() {
        AndroidKeyStoreStub.install()
        // ProfilePhotos is process-wide; resetting it keeps avatars and myId from an earlier test
        // out of this one.
        ProfilePhotos.resetForTest()
        val intent = Intent(app, MediaSanitizerService::class.java)
        val binder = Robolectric.buildService(MediaSanitizerService::class.java, intent).create().get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MediaSanitizerService::class.java), binder)
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        alice = Device("alice"); bob = Device("bob")
        alice.peer = bob; bob.peer = alice
        alice.knows(bob); bob.knows(alice)
        alice.sync.start()
        // Waiting here makes alice's start settle before bob's, so the later start, bob's, is the
        // one left attached.
        until { ProfilePhotos.myId == alice.id }
        bob.sync.start()
        until { ProfilePhotos.myId == bob.id }
    }

    @After fun close() { alice.close(); bob.close() }

    /**
     * Polls every 20 ms and throws IllegalStateException "timed out" after 20 s.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * The media store's lookup suspends, hence runBlocking.
     */
    private fun photoOf(d: Device, uid: String) = runBlocking { d.media.user(uid) }

    @Test fun groupPhotoByManagerReachesMember() = runBlocking {
        val gid = Codec.hex(Codec.randomBytes(16))
        // Both devices get the same group: alice as owner, bob as member, with one shared key k1.
        val g = JSONObject().put("id", gid).put("kind", "group").put("name", "G").put("members", JSONArray()
            .put(JSONObject().put("id", alice.id).put("role", "owner"))
            .put(JSONObject().put("id", bob.id).put("role", "member")))
        for ((d, other) in listOf(alice to bob, bob to alice)) {
            d.store.setGroup(g); d.store.setGroupKey(gid, "k1", Codec.b64(Codec.randomBytes(32)), true)
            d.store.attest(gid, listOf(other.id))
        }
        // The owner may change the group photo and the plain member may not.
        assertTrue(alice.sync.canEditGroupPhoto(gid))
        assertTrue(!bob.sync.canEditGroupPhoto(gid))
        val jpeg = ProfileSandboxTest.jpeg(320, 320, 80)
        alice.sync.setGroupPhoto(gid, "photo", jpeg, null)
        // Group avatars live under groupKey(gid); since bob is the attached session, the entry
        // appearing means bob applied alice's photo, with its sha checked next.
        val key = ProfilePhotos.groupKey(gid)
        until { ProfilePhotos.avatars.value[key] != null }
        assertEquals(ProfileProto.sha256Hex(jpeg), ProfilePhotos.avatars.value[key]!!.sha)
        assertEquals(listOf("group.photo", "photo"), alice.sent.last().let { listOf(it["t"], it["kind"]) })
        // A member is no manager: his group photo is refused locally.
        val refused = runCatching { bob.sync.setGroupPhoto(gid, "photo", jpeg, null) }.exceptionOrNull()
        assertTrue(refused is IllegalStateException)
    }

    @Test fun staleOrOversizedPayloadIsRefused() = runBlocking {
        val jpeg = ProfileSandboxTest.jpeg(320, 320, 85)
        val now = System.currentTimeMillis()
        bob.sync.applyGapStrangerMs = 0 // no pacing between sandbox uses of one sender
        // offer skips the Port and hands the payload straight to bob, then waits until bob's apply
        // queue is empty, so each later check sees finished work.
        fun offer(p: JSONObject) {
            bob.sync.onPayload(alice.id, p, "dm", null)
            until { bob.sync.pendingApplyCount() == 0 }
        }
        // A 320×320 JPEG at quality 85 fits one part, hence single().
        offer(ProfileProto.build("photo", jpeg, null, now, ProfileProto.newId()).single())
        val applied = photoOf(bob, alice.id)!!
        assertEquals(ProfileProto.sha256Hex(jpeg), applied.sha)
        // An older version arriving later is stale.
        val older = ProfileSandboxTest.jpeg(320, 320, 60)
        // Stamped 1000 ms before the applied one, so it must be ignored.
        offer(ProfileProto.build("photo", older, null, now - 1000, ProfileProto.newId()).single())
        // A photo over the 61440-byte cap, and one dated outside the accepted window.
        val big = jpeg + ByteArray(70_000 - jpeg.size)
        offer(JSONObject().put("t", "profile.photo").put("v", 1).put("ts", now + 1000).put("id", ProfileProto.newId())
            .put("kind", "photo").put("part", 0).put("parts", 1).put("mime", "image/jpeg")
            .put("sha256", ProfileProto.sha256Hex(big)).put("data", Codec.b64(big)))
        // Stamped a minute further back than TS_PAST_MAX allows.
        offer(ProfileProto.build("photo", older, null, now - ProfileProto.TS_PAST_MAX - 60_000, ProfileProto.newId()).single())
        // After all three offers bob still holds the first photo.
        assertEquals(applied, photoOf(bob, alice.id))
        // A sender who is neither contact nor DM peer is not heard at all.
        val stranger = Codec.hex(Codec.randomBytes(16))
        // A random id that was never pinned nor given a conversation; nothing is even queued, so
        // the count is read at once.
        bob.sync.onPayload(stranger, ProfileProto.build("photo", older, null, now, ProfileProto.newId()).single(), "dm", null)
        assertEquals(0, bob.sync.pendingApplyCount())
        assertNull(photoOf(bob, stranger))
    }
}
