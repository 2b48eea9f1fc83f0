package com.syrodex.app.profile

import com.syrodex.app.core.AppStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

// This file shows part of the class ProfileSync: the code that stores a group photo or video
// and refreshes the photo state. The members used here, declared in other parts, are:
// private fun resolveDeps(): ProfileDeps?
// private fun getChatCtx(): CoroutineContext
// internal fun drain()
// fun canEditGroupPhoto(gid: String): Boolean
// private suspend fun nextGroupTs(deps: ProfileDeps, gid: String): Long
// companion object
class ProfileSync(store: AppStore) {
    private val store: AppStore = store
    companion object {
        /**
         * True only for 4..max bytes that open with the JPEG start marker FF D8 and close with the
         * end marker FF D9; null gives false.
         */
        fun isSideJpeg(data: ByteArray?, max: Int): Boolean {
            if (data == null || data.size < 4 || data.size > max) return false
            if ((data[0] != (0xFF).toByte()) || (data[1] != (0xD8).toByte())) return false
            return (data[data.size - 2] == (0xFF).toByte()) && (data[data.size - 1] == (0xD9).toByte())
        }
    }

    private var retryN: Int = 0
    private var retryJob: Job? = null

    suspend fun setGroupPhoto(gid: String, kind: String, jpeg: ByteArray?, webm: ByteArray?): Unit {
        val deps = resolveDeps() ?: error("Stockage indisponible")
        if (!(withContext(getChatCtx(), { canEditGroupPhoto(gid) }))) error("Seuls les administrateurs peuvent changer cette photo")
        if ((kind != "photo") && (kind != "video")) throw IllegalArgumentException("Type invalide")
        // Photo JPEGs may reach 61440 bytes; a video's still image is held to 40960.
        if (!(isSideJpeg(jpeg, if (kind == "photo") 61440 else 40960))) throw IllegalArgumentException("Image invalide")
        if ((kind == "video") && !((webm != null && ProfileValidate.recodedShapeOk(webm)))) throw IllegalArgumentException("Vidéo invalide")
        val image = jpeg!!
        // A video is hashed by its webm bytes, not its still image.
        val hash = ProfileProto.sha256Hex(if (kind == "photo") image else webm!!)
        val ts = withContext(getChatCtx(), { nextGroupTs(deps, gid) })
        deps.store.putGroup(gid, kind, hash, ts, image, if (kind == "video") webm else null)
        deps.store.addGPending(("G:" + gid))
        ProfilePhotos.refresh(deps.store)
        // A new upload resets the retry count and cancels any pending retry before draining.
        withContext(getChatCtx(), { retryN = 0; retryJob?.cancel(); retryJob = null; drain() })
    }

}
