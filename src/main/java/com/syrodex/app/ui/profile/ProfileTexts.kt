/*
 * Fixed French user-facing strings for the profile photo screens: the three menu labels, the
 * update and delete toasts, the visibility notice, and the video preparation and failure notices.
 */
package com.syrodex.app.ui.profile

internal object ProfileTexts {
    const val CHOOSE = "Choisir une photo ou une vidéo"
    const val TAKE = "Prendre une photo"
    const val DELETE = "Supprimer"
    const val UPDATED = "Photo de profil mise à jour"
    const val DELETED = "Photo de profil supprimée"
    /**
     * Two literals joined with plus still form one compile-time constant.
     */
    const val VISIBILITY = "Visible par vos contacts, vos groupes et toute personne " +
            "avec qui vous échangez — pas dans la recherche @pseudo."
    const val PREPARING = "Préparation de la vidéo…"
    const val NO_COMPRESS = "Image impossible à compresser"
    const val TOO_HEAVY = "Vidéo trop lourde"
    const val NO_VP8 = "Vidéo de profil non disponible sur cet appareil"
}
