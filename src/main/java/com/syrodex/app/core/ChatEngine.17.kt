package com.syrodex.app.core

import com.syrodex.app.contract.NetError
import com.syrodex.app.contract.Profile
import kotlinx.coroutines.Job
import org.json.JSONObject

class ChatEngine(app: App, private val store: AppStore) {
    companion object {
        /**
         * Exactly 16 lowercase hex characters with nothing around them, so uppercase hex or
         * padding is rejected.
         */
        val KID_RE = Regex("^[0-9a-f]{16}$")

        // Erreur typée vers un texte affichable, d'après le code de `NetError` ou de `ChatError`.
        // Un code inconnu affiche le message de l'exception, à défaut le code, à défaut "Erreur".
        fun errorText(e: Throwable?): String = when (val code = (e as? NetError)?.code ?: (e as? ChatError)?.code) {
            "offline" -> "Hors ligne"
            "timeout" -> "Pas de réponse du serveur"
            "too_large" -> "Message trop volumineux"
            "queue_full" -> "File du destinataire pleine"
            "unknown_contact" -> "Contact inconnu"
            "no_group_key" -> "Clé de groupe non reçue : elle a été redemandée à l’administrateur, réessayez dans un instant"
            "unverified_contact" -> "Clé de ce contact non vérifiable : rien n’a été envoyé"
            "not_found" -> "Destinataire introuvable"
            "forbidden" -> "Envoi refusé : seuls les administrateurs publient dans ce canal"
            else -> e?.message ?: code ?: "Erreur"
        }

        // Échec transitoire côté réseau : hors ligne, timeout ou file d'attente pleine.
        fun isTransient(e: Throwable?): Boolean = when ((e as? NetError)?.code) {
            "offline", "timeout", "queue_full", "outbox_full" -> true
            else -> false
        }

        // Même notion pour une résolution de handle, en comptant aussi la limitation de débit.
        fun isLookupTransient(e: Throwable?): Boolean =
            isTransient(e) || (e as? NetError)?.code == "rate_limited"

        /**
         * A null object gives null, not an empty profile. A missing or non-string "id" becomes "",
         * and any other field that is absent, JSON null or not a string becomes null.
         */
        fun profileFrom(u: JSONObject?): Profile? {
            if (u == null) return null
            return Profile(
                (u.opt("id") as? String) ?: "",
                u.opt("handle") as? String,
                u.opt("displayName") as? String,
                u.opt("identityPub") as? String,
                u.opt("dhPub") as? String,
                u.opt("dhSig") as? String
            )
        }

        // Handles saisis : séparés par virgules, points-virgules ou espaces, normalisés via
        // AppStore, dédupliqués, vides ignorés.
        fun parseHandles(text: String): List<String> {
            val out = ArrayList<String>()
            for (p in text.split(Regex("[\\s,;]+"))) {
                val h = AppStore.normalizeHandle(p)
                // The empty check drops the blank piece that split yields for leading or trailing
                // separators. Dedup keeps the first occurrence in order, so " a, b;a" gives [a, b]
                // if normalization leaves them unchanged.
                if (h.isNotEmpty() && h !in out) out.add(h)
            }
            return out
        }
    }

    private data class KeyReq(val at: Long, val n: Int)

    internal class Retry(var n: Int, var job: Job?)

    private data class Tomb(val by: String, val key: String)

}
