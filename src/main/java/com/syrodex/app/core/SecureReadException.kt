package com.syrodex.app.core

/**
 * Levée quand la valeur locale d'une clé ne peut pas être déchiffrée avec la
 * clé de cet appareil.
 */
class SecureReadException(
    val key: String,
) : Exception("Impossible de déchiffrer « $key » : la donnée ne provient pas de cet appareil.")
