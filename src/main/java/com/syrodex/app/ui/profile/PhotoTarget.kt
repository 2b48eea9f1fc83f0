/*
 * Describes where a profile photo or video goes: either the signed-in user or one group or channel
 * conversation. Each subclass supplies the French labels a screen shows and routes save and delete
 * to the matching ProfilePhotos call. has() tells whether an avatar already exists by looking up
 * that target's key in the avatar map. One editing screen can therefore drive any target without
 * branching on its kind.
 */
package com.syrodex.app.ui.profile

import com.syrodex.app.profile.ProfilePhotos

/**
 * Cible de la photo / vidéo de profil : l'utilisateur ou une conversation de
 * groupe/canal, avec ses variantes de libellés.
 */
sealed class PhotoTarget {
    abstract val title: String
    abstract val videoTitle: String
    abstract val delTitle: String
    abstract val delText: String
    abstract val saved: String
    abstract val deleted: String
    abstract fun has(avatars: Map<String, ProfilePhotos.Avatar>): Boolean
    abstract suspend fun savePhoto(jpeg: ByteArray)
    abstract suspend fun saveVideo(webm: ByteArray, poster: ByteArray)
    abstract suspend fun delete()

    /**
     * userId may be null, and then has() is false. Save and delete still go to the "mine"
     * functions, which take no id.
     */
    class Me(private val userId: String?) : PhotoTarget() {
        override val title = "Photo de profil"
        override val videoTitle = "Vidéo de profil"
        override val delTitle = "Supprimer la photo de profil ?"
        override val delText = "Elle sera aussi retirée chez vos contacts."
        override val saved = "Photo de profil mise à jour"
        override val deleted = "Photo de profil supprimée"
        override fun has(avatars: Map<String, ProfilePhotos.Avatar>): Boolean =
            userId != null && avatars.containsKey(userId)
        override suspend fun savePhoto(jpeg: ByteArray) { ProfilePhotos.setMyPhoto(jpeg) }
        override suspend fun saveVideo(webm: ByteArray, poster: ByteArray) {
            ProfilePhotos.setMyVideo(webm, poster)
        }
        override suspend fun delete() { ProfilePhotos.deleteMine() }
    }

    class Group(val groupId: String, channel: Boolean) : PhotoTarget() {
        /**
         * w is the phrase spliced into every label, so channel = true gives "Photo du canal" and
         * false gives "Photo du groupe".
         */
        private val w = if (channel) "du canal" else "du groupe"
        override val title = "Photo $w"
        override val videoTitle = "Vidéo $w"
        override val delTitle = "Supprimer la photo $w ?"
        override val delText = "Elle disparaîtra chez tous les membres."
        override val saved = "Photo $w mise à jour"
        override val deleted = "Photo $w supprimée"
        /**
         * The lookup uses ProfilePhotos.groupKey(groupId), not the raw groupId, so it must agree
         * with how ProfilePhotos keys group avatars.
         */
        override fun has(avatars: Map<String, ProfilePhotos.Avatar>): Boolean =
            avatars.containsKey(ProfilePhotos.groupKey(groupId))
        override suspend fun savePhoto(jpeg: ByteArray) { ProfilePhotos.setGroupPhoto(groupId, jpeg) }
        override suspend fun saveVideo(webm: ByteArray, poster: ByteArray) {
            ProfilePhotos.setGroupVideo(groupId, webm, poster)
        }
        override suspend fun delete() { ProfilePhotos.deleteGroupPhoto(groupId) }
    }
}
