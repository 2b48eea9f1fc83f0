package com.syrodex.app.core

import com.syrodex.app.crypto.Codec
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * SecureStorage — fichiers chiffrés via [KeyWrapper] dans [dir].
 *
 * - `get(key)` / `set(key, val)` / `del(key)` : blobs bornés à 1 MiB, verrou
 *   par instance + écriture atomique (tmp + rename). Remplacer/supprimer un
 *   blob existant l'écrase sur le stockage avant remplacement (l'`unlink`
 *   seul n'efface pas le contenu — voir overwriteInPlace).
 *
 * - `readFile(name)` / `writeFile(name, content)` / `delFile(name)` :
 *   fichiers bruts UTF-8 bornés à 64 MiB, **sans** chiffrement mais avec le
 *   même schéma atomique tmp + rename + verrou par instance.
 *
 * ⚠️ SÉCURITÉ : clé bornée à `[A-Za-z0-9_-]{1,64}`, nom de fichier borné à
 * `[A-Za-z0-9_][A-Za-z0-9_.-]{0,127}` (hors `.` et `..`) → aucun séparateur
 * de chemin possible.
 *
 * ⚠️ Note : les suppressions lancent un écrasement binaire best-effort avant
 * `unlink`. Le système de fichiers ne garantit pas pour autant l'effacement
 * physique : `overwrite + sync + unlink` ne couvre pas les copies
 * historiques, mappings flash ou snapshots.
 *
 * ⚠️ Fichiers temporaires (.tmp) : nettoyés au constructeur seul.
 */
class SecureStorage(
    val dir: File,
    private val wrapper: KeyWrapper,
) {
    private val mutex = Mutex()

    init {
        dir.mkdirs()
        // Runs before any method can take the mutex; temps left after construction are only
        // removed by del and delFile.
        cleanupTemp()
    }

    private fun securePath(key: String): File {
        require(KEY_RE.matches(key)) { "Clé de stockage sécurisé invalide." }
        // The ".bin" suffix is what cleanupTemp uses to recognise encrypted targets.
        return File(dir, "$key.bin")
    }

    private fun filePath(name: String): File {
        require(NAME_RE.matches(name) && name != "." && name != "..") { "Nom de fichier invalide." }
        return File(dir, name)
    }

    /** Lit/déchiffre. Null si absent ; lance en cas de fichier corrompu. */
    suspend fun get(key: String): String? = withContext(Dispatchers.IO) {
        mutex.withLock { getLocked(key) }
    }

    private fun getLocked(key: String): String? {
        val f = securePath(key)
        if (!f.exists()) return null
        val raw = f.readBytes()
        // An empty blob counts as absent, consistent with has().
        if (raw.isEmpty()) return null
        return try {
            Codec.fromUtf8(wrapper.open(raw))
        } catch (e: Exception) {
            // Only the key is reported; the underlying cause is dropped.
            throw SecureReadException(key)
        }
    }

    /**
     * Indique si un blob non vide existe, sans le déchiffrer : distingue
     * "absent" d'"illisible".
     */
    fun has(key: String): Boolean = try {
        val f = securePath(key)
        // Checks only that the blob exists and is non-empty; a corrupted blob still returns true.
        f.isFile && f.length() > 0
    } catch (_: Exception) {
        // Clé invalide : aucun blob.
        false
    }

    /**
     * Variante synchrone : bloque le thread appelant. Null si absent ou en
     * cas d'erreur.
     */
    fun getSync(key: String): String? = try {
        // Blocks on the same mutex as the suspend methods. Invalid keys and corrupted blobs also
        // give null, so null does not mean absent.
        runBlocking { mutex.withLock { getLocked(key) } }
    } catch (_: Exception) {
        null
    }

    /** Chiffre + écrit. */
    suspend fun set(key: String, value: String) = withContext(Dispatchers.IO) {
        val plain = Codec.utf8(value)
        // The limit applies to the UTF-8 plaintext, not the sealed size, and is checked before
        // taking the lock.
        require(plain.size <= MAX_SECURE_BYTES) { "Valeur trop volumineuse." }
        mutex.withLock { writeAtomic(securePath(key), wrapper.seal(plain), shredExisting = true) }
    }

    /** Supprime le fichier (no-op si absent). Écrase le contenu avant suppression. */
    suspend fun del(key: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            shredUnlink(securePath(key))
            // Un .tmp laissé par un crash peut contenir une copie du blob
            // effacé : l'écraser et le supprimer aussi.
            shredSiblingTemps(securePath(key))
        }
    }

    /** Lit un fichier brut (UTF-8). Null si absent. */
    suspend fun readFile(name: String): String? = withContext(Dispatchers.IO) {
        mutex.withLock {
            val f = filePath(name)
            if (!f.exists()) null else f.readText(Charsets.UTF_8)
        }
    }

    /** Écrit un fichier brut (UTF-8) atomiquement. */
    suspend fun writeFile(name: String, text: String) = withContext(Dispatchers.IO) {
        val bytes = Codec.utf8(text)
        require(bytes.size <= MAX_FILE_BYTES) { "Fichier trop volumineux." }
        mutex.withLock { writeAtomic(filePath(name), bytes, shredExisting = false) }
    }

    /** Supprime un fichier brut (no-op si absent). Écrase le contenu avant suppression. */
    suspend fun delFile(name: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            shredUnlink(filePath(name))
            shredSiblingTemps(filePath(name))
        }
    }

    /**
     * Écrase le contenu d'un fichier (au plus 16 MiB) par des octets
     * aléatoires avant unlink.
     *
     * ⚠️ Ceci n'efface pas la mémoire flash sous-jacente ; traité comme
     * best-effort contre une fuite triviale du même bloc.
     */
    private fun overwriteInPlace(f: File) {
        val size = f.length()
        // Empty files and files over 16 MiB are only unlinked. Raw files up to 64 MiB can exceed
        // this limit. The bound also keeps size.toInt() within Int range.
        if (!f.exists() || size == 0L || size > MAX_SHRED_BYTES) return
        RandomAccessFile(f, "rw").use { raf ->
            raf.seek(0)
            raf.write(Codec.randomBytes(size.toInt()))
            // Force l'écriture sur le disque avant unlink ; best-effort, pas
            // un effacement flash.
            raf.fd.sync()
        }
    }

    /**
     * Écriture atomique : tmp puis rename. L'appelant tient le verrou.
     * Si l'échec survient après l'écrasement de l'ancien fichier, la nouvelle
     * valeur y est écrite directement.
     */
    private fun writeAtomic(f: File, data: ByteArray, shredExisting: Boolean) {
        // Name follows TMP_RE, e.g. "token.bin.k.0a1b2c3d.tmp", so cleanupTemp and
        // shredSiblingTemps can find it.
        val tmp = File(dir, "${f.name}.$TMP_TAG.${Codec.hex(Codec.randomBytes(4))}.tmp")
        var overwritten = false
        try {
            FileOutputStream(tmp).use { fos ->
                fos.write(data)
                fos.flush()
                fos.fd.sync()
            }
            if (shredExisting) {
                // écrase le contenu existant avant le remplacement.
                try {
                    overwriteInPlace(f)
                } catch (_: Exception) {
                    // best-effort ; l'écriture continue.
                }
                // Set even if the overwrite failed or was skipped, so any later failure takes the
                // in-place fallback path.
                overwritten = true
            }
            // Between the delete and the second rename the target does not exist; a crash here
            // leaves only the temp, which cleanupTemp can restore.
            if (!tmp.renameTo(f)) {
                // renameTo peut échouer sur certains FS si la cible existe.
                if (f.exists() && !f.delete()) throw java.io.IOException("rename impossible")
                if (!tmp.renameTo(f)) throw java.io.IOException("rename impossible")
            }
        } catch (e: Exception) {
            // Once the old content may already be random bytes, dropping the temp would leave
            // garbage in the target, so the new value is written in place, without atomicity.
            if (overwritten) {
                // L'ancien contenu est déjà écrasé : écrire la nouvelle
                // valeur directement dans la cible.
                try {
                    f.writeBytes(data)
                } catch (_: Exception) {
                    // Rethrows the original failure, not the fallback write error.
                    throw e
                }
                tmp.delete()
                return
            }
            // Ancien fichier intact : retirer le temporaire.
            tmp.delete()
            throw e
        }
    }

    /** Écrase puis supprime le fichier (best-effort : ignore les erreurs d'écrasement). */
    private fun shredUnlink(f: File) {
        try {
            overwriteInPlace(f)
        } catch (_: Exception) {
            // best-effort ; la suppression continue malgré l'échec de l'overwrite.
        }
        f.delete()
    }

    /**
     * Écrase puis supprime les temporaires `<nom>.k.<hex8>.tmp` laissés pour
     * ce fichier.
     */
    private fun shredSiblingTemps(f: File) {
        // The trailing dot keeps temps of "key.bin2" from matching "key.bin".
        val prefix = f.name + "."
        dir.listFiles()?.forEach { entry ->
            if (entry.name.startsWith(prefix) && TMP_RE.matches(entry.name)) {
                shredUnlink(entry)
            }
        }
    }

    /** Lisible = non vide et déchiffrable par [wrapper]. */
    private fun readable(f: File): Boolean = try {
        if (!f.exists() || f.length() <= 0) false else {
            val raw = f.readBytes()
            wrapper.open(raw) // lance si le déchiffrement échoue
            true
        }
    } catch (_: Exception) {
        false
    }

    /**
     * Temporaires `.tmp` orphelins d'un crash : un temporaire déchiffrable
     * remplace sa cible `.bin` (reconstruite depuis `<name>.<TMP_TAG>.<hex8>.tmp`)
     * si celle-ci est absente ou illisible ; sinon il est écrasé puis supprimé.
     */
    private fun cleanupTemp() {
        dir.listFiles()?.forEach { entry ->
            val m = TMP_RE.find(entry.name) ?: return@forEach
            // Strips the temp suffix to get the target name, e.g. "token.bin.k.0a1b2c3d.tmp" gives
            // "token.bin".
            val target = File(dir, entry.name.substring(0, m.range.first))
            try {
                // Only encrypted ".bin" targets are restored, and only when the target is missing
                // or unreadable and the temp decrypts with the wrapper; temps of raw files are
                // always shredded.
                if (
                    target.name.endsWith(".bin") &&
                    !readable(target) &&
                    readable(entry)
                ) {
                    target.delete()
                    entry.renameTo(target)
                } else {
                    shredUnlink(entry)
                }
            } catch (_: Exception) {
                // best-effort ; le nettoyage continue.
            }
        }
    }

    companion object {
        /** Taille maximale écrasée avant suppression ; au-delà, simple unlink. */
        private const val MAX_SHRED_BYTES = 16L * 1024 * 1024
        private const val MAX_SECURE_BYTES = 1024 * 1024
        private const val MAX_FILE_BYTES = 64 * 1024 * 1024
        private const val TMP_TAG = "k"
        private val KEY_RE = Regex("^[A-Za-z0-9_-]{1,64}$")
        private val NAME_RE = Regex("^[A-Za-z0-9_][A-Za-z0-9_.-]{0,127}$")
        // Suffixe des temporaires créés par writeAtomic.
        private val TMP_RE = Regex("\\.$TMP_TAG\\.[0-9a-f]{8}\\.tmp$")
    }
}
