package com.syrodex.app.profile

import com.syrodex.app.AppContainer
import com.syrodex.app.core.KeystoreWrapper
import com.syrodex.app.core.SecureStore
import com.syrodex.app.profile.sandbox.MediaSandbox
import com.syrodex.app.profile.sandbox.SandboxProfileMedia
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ProfilePhotos {

    data class Avatar(val kind: String, val sha: String, val ts: Long) {
        val hasVideo get() = kind == "video"
    }

    private val _avatars = MutableStateFlow<Map<String, Avatar>>(emptyMap())
    val avatars: StateFlow<Map<String, Avatar>> = _avatars.asStateFlow()

    // Identifiant de l’utilisateur courant, fixé par attach.
    @Volatile private var owner: String = ""
    val myId: String get() = owner

    // Défauts paresseux : store chiffré sous le SecureStore et sandbox médias,
    // créés seulement si le SecureStore est installé et le contexte disponible.
    @Volatile private var defaults: ProfileDeps? = null
    fun defaultDeps(): ProfileDeps? {
        // Double-checked locking on a volatile field. A null result is not cached, so the next
        // call tries again.
        defaults?.let { return it }
        synchronized(this) {
            defaults?.let { return it }
            // L’AppContainer peut ne pas fournir de contexte : pas de défauts
            // dans ce cas, et toute erreur donne null.
            return runCatching {
                if (!SecureStore.isInstalled()) return null
                val ctx = runCatching { AppContainer.appContext }.getOrNull() ?: return null
                ProfileDeps(
                    store = ProfileMediaStore(File(SecureStore.storage.dir, "profile"), KeystoreWrapper()),
                    media = SandboxProfileMedia(MediaSandbox.client(ctx))
                ).also { defaults = it }
            }.getOrNull()
        }
    }

    @Volatile private var sync: ProfileSync? = null
    @Volatile private var store: ProfileMediaStore? = null

    // Compteur de wipes, exposé par wipeGeneration().
    private val wipes = AtomicLong(0)

    fun groupKey(groupId: String) = "g:$groupId"

    internal fun attach(s: ProfileSync, st: ProfileMediaStore, me: String) {
        sync = s; store = st; owner = me
    }
    /**
     * Only the attached instance can detach itself, so a late detach from an older session keeps
     * the newer one. The store and owner stay set.
     */
    internal fun detach(s: ProfileSync) { if (sync === s) sync = null }

    // Ignore le refresh si un autre store est attaché ; sans store attaché
    // (tests purs), le refresh a lieu.
    internal suspend fun refresh(st: ProfileMediaStore) {
        val active = store
        // A refresh from a store other than the attached one is dropped, so a stale session cannot
        // overwrite the current avatars.
        if (active != null && active !== st) return
        val map = LinkedHashMap<String, Avatar>()
        for ((uid, e) in st.users()) {
            val sha = e.sha ?: continue
            if (e.kind != "photo" && e.kind != "video") continue
            map[uid] = Avatar(e.kind, sha, e.ts)
        }
        // Avatars de groupe, stockés sous une clé « g: » hors espace uid.
        for ((gid, e) in st.groups()) {
            val sha = e.sha ?: continue
            if (e.kind != "photo" && e.kind != "video") continue
            map[groupKey(gid)] = Avatar(e.kind, sha, e.ts)
        }
        val mine = st.mine()
        val me = owner
        val mySha = mine?.sha
        // The owner's own entry is written last, so it replaces any entry for the same uid from
        // users(). Kind "none" means no photo, and an empty owner adds nothing.
        if (me.isNotEmpty() && mine != null && mySha != null && mine.kind != "none") {
            map[me] = Avatar(mine.kind, mySha, mine.ts)
        }
        // The whole map is replaced at once, so collectors never see a half-built state.
        _avatars.value = map
    }

    // Lecture à la demande depuis le store.
    suspend fun still(userId: String): ByteArray? {
        val st = store ?: return null
        val gid = groupIdOf(userId)
        return when {
            gid != null -> st.readGroupJpeg(gid)
            // The empty-owner guard stops an empty userId from reading the owner's own photo
            // before attach.
            userId == owner && owner.isNotEmpty() -> st.readMineJpeg()
            else -> st.readJpeg(userId)
        }
    }

    // Clé de groupe → id de groupe ; null pour un uid ordinaire ou une
    // clé malformée.
    private fun groupIdOf(key: String): String? {
        // removePrefix returns the key unchanged when the prefix is absent, hence the startsWith
        // check. "alice" gives null, and "g:x" gives "x" only if GROUP_ID_RE accepts it.
        val cand = key.removePrefix("g:").takeIf { key.startsWith("g:") }
        return cand?.takeIf { ProfileProto.GROUP_ID_RE.matches(it) }
    }

    suspend fun video(userId: String): ByteArray? {
        val st = store ?: return null
        val gid = groupIdOf(userId)
        return when {
            gid != null -> st.readGroupWebm(gid)
            userId == owner && owner.isNotEmpty() -> st.readMineWebm()
            else -> st.readWebm(userId)
        }
    }

    // Droit d’editer la photo du groupe. False hors session.
    fun canEditGroupPhoto(groupId: String): Boolean = sync?.canEditGroupPhoto(groupId) == true

    // Aucun contrôle MediaCheck ici, contrairement à setMyPhoto.
    suspend fun setGroupPhoto(groupId: String, jpeg: ByteArray) {
        current().setGroupPhoto(groupId, "photo", jpeg, null)
    }
    suspend fun setGroupVideo(groupId: String, webm: ByteArray, poster: ByteArray) {
        current().setGroupPhoto(groupId, "video", poster, webm)
    }
    suspend fun deleteGroupPhoto(groupId: String) {
        current().deleteGroupPhoto(groupId)
    }

    /**
     * Throws before attach and after detach.
     */
    private fun current(): ProfileSync =
        sync ?: throw IllegalStateException("Session non démarrée")

    // Bornes et format vérifiés ici, quel que soit l’appelant.
    suspend fun setMyPhoto(jpeg: ByteArray) {
        // The limit is 61440 bytes.
        if (MediaCheck.checkJpeg(jpeg) != null || jpeg.size > ProfileProto.PHOTO_MAX)
            throw IllegalArgumentException("Photo invalide")
        current().changeMine("photo", jpeg, null)
    }
    suspend fun setMyVideo(webm: ByteArray, poster: ByteArray) {
        // The video is capped at 409600 bytes and the poster at 40960 bytes.
        if (webm.size > 400 * 1024 || MediaCheck.checkWebm(webm) != null)
            throw IllegalArgumentException("Vidéo invalide")
        if (poster.size > ProfileProto.POSTER_MAX || MediaCheck.checkJpeg(poster) != null)
            throw IllegalArgumentException("Couverture invalide")
        current().changeMine("video", poster, webm)
    }
    suspend fun deleteMine() {
        current().changeMine("none", null, null)
    }

    internal fun wipeGeneration(): Long = wipes.get()

    suspend fun wipeAll() {
        // The generation is bumped first, even when the erase below fails.
        wipes.incrementAndGet()
        // Un échec d’effacement remonte à l’appelant : la map est vidée quand même.
        try {
            // With no session attached it falls back to the default store. If defaultDeps() gives
            // null, nothing on disk is erased.
            val st = store ?: defaultDeps()?.store
            st?.wipeAll()
        } finally {
            _avatars.value = emptyMap()
        }
    }

    // Réinitialisation explicite de l’état du singleton pour les tests.
    internal fun resetForTest() {
        sync = null; store = null; owner = ""
        _avatars.value = emptyMap()
    }
}
