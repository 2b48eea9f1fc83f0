package com.syrodex.app.ui.profile

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.syrodex.app.profile.ProfilePhotos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Décoded profile stills, cached by "userId:sha" so a changed photo gets a new entry. */
object AvatarStills {
    private val cache = LruCache<String, ImageBitmap>(64)

    fun peek(key: String): ImageBitmap? = cache.get(key)

    /** Loads and decodes [userId]'s still (of photo [sha]); null when there is none. */
    suspend fun load(userId: String, sha: String): ImageBitmap? {
        val bytes = ProfilePhotos.still(userId) ?: return null
        val bmp = withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) } ?: return null
        return bmp.asImageBitmap().also { cache.put("$userId:$sha", it) }
    }
}
