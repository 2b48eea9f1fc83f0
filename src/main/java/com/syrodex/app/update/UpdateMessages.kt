/*
 * Holds the fixed French user-facing messages of the update flow as compile-time constants;
 * UpdateLogic.parseInfo throws UpdateException with INVALID.
 */
package com.syrodex.app.update

/** Fixed French error messages for the update flow. */
object UpdateMessages {
    const val UNREACHABLE = "Serveur de mise à jour injoignable."
    /**
     * parseInfo uses this one message for a null document and for every missing, mistyped or
     * out-of-range field, so the text never says which check failed.
     */
    const val INVALID = "Mise à jour impossible : les informations publiées sont invalides."
    const val DOWNLOAD_FAILED = "Mise à jour impossible : le téléchargement a échoué."
    const val CORRUPT = "La mise à jour téléchargée est corrompue ou a été modifiée : elle a été refusée."
    const val NOT_NEWER = "Mise à jour refusée : la version proposée n’est pas plus récente que celle installée."

    const val NOT_PUBLISHED = "Aucune information de mise à jour n’est publiée pour le moment."
    const val STORAGE = "Mise à jour impossible : espace de stockage insuffisant ou inaccessible."
    const val OTHER_SIGNER = "Mise à jour refusée : le fichier n’est pas signé par Syrodex."
    /**
     * The text names the settings screen to open, so the user can grant the permission and retry.
     */
    const val INSTALL_PERMISSION =
        "Autorise Syrodex à installer des applications (Réglages → Installer des applications inconnues), puis réessaie."
    const val INSTALL_FAILED = "Impossible d’ouvrir l’installateur Android."
}
