/*
 * Keeps an encrypted on-disk cache of profile media for contacts, groups and the local user, along
 * with records of which versions were sent and which send jobs remain. Every public call goes
 * through io, which runs the work on the I/O dispatcher under one mutex and loads the JSON index
 * lazily through idx. Media bytes are written to randomly named files, each prefixed with a header
 * that binds the content to that file name, using writeSealed's temp-file-then-move path.
 * Mutations follow a fixed order: write the new media files, change the cached index and save it
 * inside commit, then shred the files the replaced entry referenced.
 */
package com.syrodex.app.profile

import com.syrodex.app.core.KeyWrapper
import com.syrodex.app.crypto.Codec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Cache chiffré des photos et vidéos de profil (contacts, groupes, la sienne).
 * L'index (`index.bin`, JSON chiffré) porte les versions en cache, les
 * horodatages et l'état des envois ; chaque média vit dans un fichier
 * `pp-<hex>.enc` lié à son nom.
 */
class ProfileMediaStore(
    val dir: File,
    private val wrapper: KeyWrapper
) {

    /**
     * Read-only snapshot of one index entry. refOf builds it only when the entry has a string kind
     * and a numeric ts. sha is null when the stored value is JSON null, as setMine and
     * setGroupNone may write.
     */
    data class Ref(val kind: String, val sha: String?, val ts: Long)

    companion object {
        /**
         * This is the only file that idx's orphan sweep spares by name. Its temporaries are named
         * index.bin.<8 hex>.tmp by writeSealed and are picked up by recoverIndex.
         */
        const val INDEX = "index.bin"
        /** Plafond d'entrées par table de l'index. */
        const val MAX_ENTRIES = 5000
        /** Plafond des jobs d'envoi en attente. */
        const val MAX_PENDING = 2000
        /**
         * Prefix of the header built by bindHeader. Changing it makes every existing media file
         * fail readNamed's prefix check and read as absent.
         */
        private const val BIND = "syrodex-pp-v1|"
        private const val TMP_SUFFIX = ".tmp"
        /**
         * Entry keys that hold the still-image and video file names. filesOf and referenced look
         * only at these two keys, so only files named here survive the sweep in idx.
         */
        private const val F_JPEG = "fj"
        private const val F_WEBM = "fw"
        val UID_RE = Regex("^[0-9a-f]{32}$")
        /**
         * Send targets are u: or g: followed by 1 to 64 letters, digits, underscores or hyphens.
         * setMine silently drops targets that do not match, while addPending throws on them.
         */
        val TARGET_RE = Regex("^[ug]:[0-9A-Za-z_-]{1,64}$")

        /**
         * 16 random bytes give 32 hex digits, so every generated name matches NAME_RE and passes
         * writeNamed's require.
         */
        internal fun newName(): String = "pp-${Codec.hex(Codec.randomBytes(16))}.enc"
        private const val K_FIRST = "first"
        private const val K_GROUPS = "groups"
        private const val K_GPENDING = "gpending"

        /** `none` reste une version observable distincte des photos. */
        const val VERSION_NONE = "none"

        /**
         * Group job syntax is G:<32 hex> for a whole group and M:<32 hex>:<32 hex> for one member.
         * In both forms the group part sits at offsets 2 to 34, which knownGroups relies on.
         */
        val GPENDING_RE =
            Regex("^(G:[0-9a-f]{32}|M:[0-9a-f]{32}:[0-9a-f]{32})$")

        /**
         * Every name that is read, written, kept or shredded by name passes this check. As a
         * result, index values can only reach pp-*.enc files in dir, never index.bin or
         * temporaries.
         */
        val NAME_RE = Regex("^pp-[0-9a-f]{32}\\.enc$")
    }

    /**
     * Runs after the index temp file is synced but before it replaces index.bin. If it throws, the
     * failure takes the same path as a failed move.
     */
    @Volatile
    internal var beforeIndexReplace: (() -> Unit)? = null
    /**
     * Cached decrypted index, filled by idx. commit resets it to null on failure so the next
     * access rereads disk instead of using a half-mutated object.
     */
    private var index: JSONObject? = null
    private val mutex = Mutex()

    /**
     * Shape of a fresh index. v is 1, which idxParse requires; mine stays JSON null until setMine;
     * owner and epoch are filled in by bind.
     */
    private fun blank(): JSONObject = JSONObject()
        .put("v", 1).put("owner", "").put("epoch", "")
        .put("users", JSONObject()).put("last", JSONObject())
        .put("mine", JSONObject.NULL).put("sent", JSONObject())
        .put("pending", JSONArray()).put(K_GROUPS, JSONObject())
        .put(K_GPENDING, JSONArray()).put(K_FIRST, JSONObject())

    /** Écrase le fichier d'octets aléatoires (jusqu'à 8 Mo) avant de le supprimer. */
    private fun shred(f: File) {
        // Errors while overwriting are swallowed so the delete below still runs. Empty files and
        // files over 8,388,608 bytes are deleted without being overwritten.
        try {
            val len = f.length()
            if (f.isFile && len in 1L..(8L * 1024 * 1024)) {
                RandomAccessFile(f, "rw").use { r ->
                    r.seek(0)
                    // toInt cannot overflow because len was capped at 8 MiB just above.
                    r.write(Codec.randomBytes(len.toInt()))
                    r.fd.sync()
                }
            }
        } catch (_: Exception) { /* écrasement : mieux-que-rien */ }
        f.delete()
    }

    /** Exécute `block` sous le mutex, sur le dispatcher I/O. */
    private suspend fun <T> io(block: () -> T): T =
        withContext(Dispatchers.IO) { mutex.withLock { block() } }

    /**
     * Loads the index from index.bin, else from the newest readable temp, else starts blank. It
     * then adds any missing tables so later getJSONObject and getJSONArray calls on them do not
     * throw.
     */
    private fun idx(): JSONObject {
        index?.let { return it }
        var obj = idxParse(readSealed(File(dir, INDEX)))
            ?: idxParse(recoverIndex())
            ?: blank()
        if (obj.optJSONObject("users") == null) obj.put("users", JSONObject())
        if (obj.optJSONObject("last") == null) obj.put("last", JSONObject())
        if (obj.optJSONObject("sent") == null) obj.put("sent", JSONObject())
        if (obj.optJSONObject(K_GROUPS) == null) obj.put(K_GROUPS, JSONObject())
        if (obj.optJSONObject(K_FIRST) == null) obj.put(K_FIRST, JSONObject())
        if (obj.optJSONArray("pending") == null) obj.put("pending", JSONArray())
        if (obj.optJSONArray(K_GPENDING) == null) obj.put(K_GPENDING, JSONArray())
        // The index is cached before migrateLegacy runs. That step calls save, which calls idx
        // again, and must get this same object back instead of reloading from disk.
        index = obj
        migrateLegacy(obj)
        normalizeFirst(obj)
        // Tri des orphelins : tout fichier que l'index ne référence pas est effacé.
        val keep = referenced(obj)
        (dir.listFiles() ?: emptyArray()).forEach { f ->
            if (f.name != INDEX && f.name !in keep) {
                // Shreds stray .tmp files, v0 u-*.jpg and me.* files left after migration, and
                // media whose index update never landed.
                shred(f)
                // Lets bind tell a cache that held orphans apart from a truly empty one.
                sweptAtLoad = true
            }
        }
        return obj
    }

    /** Caches v0 (`u-<uid>.jpg/.webm`, `me.jpg/.webm`) réécrits en fichiers
     * v1 liés par leur nom ; une entrée sans photo lisible est retirée. */
    private fun migrateLegacy(obj: JSONObject) {
        val users = try {
            obj.getJSONObject("users")
        } catch (_: Exception) {
            return
        }
        var dirty = false
        try {
        // Keys are copied to a list because the loop removes entries while iterating. An entry
        // that already has fj is v1 and is skipped.
        for (uid in users.keys().asSequence().toList()) {
            val e = users.optJSONObject(uid)
            if (e != null && e.has(F_JPEG)) continue
            // An entry that is not an object, a uid failing UID_RE, or an unreadable v0 file all
            // yield null, and the entry is removed.
            val bytes = if (e != null && UID_RE.matches(uid)) readSealed(File(dir, "u-$uid.jpg")) else null
            if (bytes == null) {
                users.remove(uid)
            } else {
                val name = newName()
                writeNamed(name, bytes)
                e!!.put(F_JPEG, name)
                if (e.optString("kind") == "video") {
                    readSealed(File(dir, "u-$uid.webm"))?.let {
                        val wn = newName()
                        writeNamed(wn, it)
                        e.put(F_WEBM, wn)
                    }
                }
            }
            // Set for every converted or removed entry, so the whole migration is saved once at
            // the end.
            dirty = true
        }
        val m = obj.optJSONObject("mine")
        // The local entry is migrated unless it is already v1 or has kind none. An unreadable
        // me.jpg resets mine to JSON null.
        if (m != null && !m.has(F_JPEG) && m.optString("kind") != "none") {
            val bytes = readSealed(File(dir, "me.jpg"))
            if (bytes == null) {
                obj.put("mine", JSONObject.NULL)
            } else {
                val name = newName()
                writeNamed(name, bytes)
                m.put(F_JPEG, name)
                if (m.optString("kind") == "video") {
                    readSealed(File(dir, "me.webm"))?.let {
                        val wn = newName()
                        writeNamed(wn, it)
                        m.put(F_WEBM, wn)
                    }
                }
            }
            dirty = true
        }
        } catch (_: Exception) {
            // Any failure still marks the index dirty, so entries converted before the error are
            // saved.
            dirty = true
        }
        // If this save fails, the migrated index lives only in the cached object and is written by
        // the next successful save.
        if (dirty) runCatching { save() }
    }

    /**
     * Missing bytes, bytes that are not JSON, and any v other than 1 all give null, so idx falls
     * through to recovery or to a blank index.
     */
    private fun idxParse(bytes: ByteArray?): JSONObject? {
        val o = bytes?.let { runCatching { JSONObject(Codec.fromUtf8(it)) }.getOrNull() }
        return if (o?.optInt("v") == 1) o else null
    }

    /** Reprend le plus récent `index.bin.*.tmp` lisible laissé par une
     *  écriture avortée, et le remet en place. */
    private fun recoverIndex(): ByteArray? {
        // Candidates are sorted newest first by modification time; the first one that decrypts and
        // parses wins.
        val tmps = (dir.listFiles() ?: emptyArray())
            .filter { it.isFile && it.name.startsWith("$INDEX.") && it.name.endsWith(TMP_SUFFIX) }
            .sortedByDescending { it.lastModified() }
        for (f in tmps) {
            val bytes = readSealed(f) ?: continue
            if (idxParse(bytes) != null) {
                try {
                    // Moving the temp into place is best effort. On failure the bytes are still
                    // returned, and the leftover temp is shredded by idx's orphan sweep.
                    replaceAtomically(f, File(dir, INDEX))
                } catch (_: Exception) {
                }
                return bytes
            }
        }
        return null
    }

    /**
     * Missing files, empty files and any wrapper.open failure all read as null, so callers treat a
     * corrupt file the same as an absent one.
     */
    private fun readSealed(f: File): ByteArray? =
        if (f.isFile && f.length() != 0L) {
            try {
                wrapper.open(f.readBytes())
            } catch (_: Exception) {
                null
            }
        } else null

    /** En-tête liant le contenu chiffré à son nom de fichier. */
    private fun bindHeader(name: String): ByteArray =
        Codec.utf8("$BIND$name\n")

    /**
     * The header and the media are sealed together. For a 39-character pp name, the header is 14 +
     * 39 + 1 = 54 bytes.
     */
    private fun writeNamed(name: String, plain: ByteArray) {
        require(NAME_RE.matches(name)) { "nom invalide" }
        writeSealed(File(dir, name), Codec.concat(bindHeader(name), plain))
    }

    /**
     * A null name or one failing NAME_RE returns null before the disk is touched.
     */
    private fun readNamed(name: String?): ByteArray? {
        if (name == null || !NAME_RE.matches(name)) return null
        val plain = readSealed(File(dir, name)) ?: return null
        val head = bindHeader(name)
        // A plaintext shorter than its header cannot carry it, so it reads as absent.
        if (plain.size < head.size) return null
        // A sealed file renamed or copied under another pp-*.enc name fails this prefix check and
        // reads as absent. Each file starts with "syrodex-pp-v1|" + its own name + "\n".
        for (i in head.indices) if (plain[i] != head[i]) return null
        // Only the media bytes are returned; for example, 54 header bytes followed by 1000 media
        // bytes yield those 1000 bytes.
        return plain.copyOfRange(head.size, plain.size)
    }

    /**
     * Values that are not strings, or strings failing NAME_RE, are ignored. A null entry or a
     * kind-none entry therefore yields an empty list.
     */
    private fun filesOf(e: JSONObject?): List<String> =
        listOf(e?.opt(F_JPEG) as? String, e?.opt(F_WEBM) as? String)
        .filterNotNull().filter { NAME_RE.matches(it) }

    /** Noms de fichiers encore référencés par l'index. */
    private fun referenced(obj: JSONObject): Set<String> {
        val keep = HashSet<String>()
        val users = obj.getJSONObject("users")
        for (k in users.keys()) keep.addAll(filesOf(users.optJSONObject(k)))
        // mine may be JSON null, in which case optJSONObject gives null and nothing is added.
        keep.addAll(filesOf(obj.optJSONObject("mine")))
        obj.optJSONObject(K_GROUPS)?.let { g ->
            for (k in g.keys()) keep.addAll(filesOf(g.optJSONObject(k)))
        }
        return keep
    }

    /**
     * A first mark stays valid only for the current local version. The loop drops keys failing
     * UID_RE, values that are not strings, and values different from mineVersion. With no usable
     * mine version, every mark is dropped, because no string equals null.
     */
    private fun normalizeFirst(obj: JSONObject) {
        val first = obj.getJSONObject(K_FIRST)
        val version = mineVersion(obj)
        for (key in first.keys().asSequence().toList()) {
            val value = first.opt(key)
            if (!UID_RE.matches(key) || value !is String || value != version) {
                first.remove(key)
            }
        }
    }

    /**
     * Returns none for kind none and the sha otherwise. It returns null when there is no mine
     * object, no string kind, or no string sha.
     */
    private fun mineVersion(obj: JSONObject): String? {
        val mine = obj.optJSONObject("mine") ?: return null
        val kind = mine.opt("kind") as? String ?: return null
        if (kind == VERSION_NONE) return VERSION_NONE
        return mine.opt("sha") as? String
    }

    /** Borne les tables, écrit `index.bin` chiffré, puis efface les fichiers
     *  des entrées évincées. */
    private fun save() {
        val obj = idx()
        val dropped = ArrayList<String>()
        // last and sent are trimmed without collecting files. users and groups pass dropped so the
        // media of their evicted entries get shredded after the write.
        for (key in listOf("last", "sent", "users", K_GROUPS)) {
            val m = obj.getJSONObject(key)
            trim(m, if (key == "users" || key == K_GROUPS) dropped else null)
        }
        // first is trimmed too, but it holds only versions, so there are no files to collect.
        trim(firstOf(obj), null)
        writeSealed(File(dir, INDEX), Codec.utf8(obj.toString()))
        // Qui n'efface qu'APRÈS l'index ne laisse jamais une entrée pointer
        // un fichier absent.
        shredNames(dropped)
    }

    /**
     * Removes the surplus from the front of keys() order; for example, 5003 entries lose their
     * first 3. When that order follows insertion, callers that remove then re-put a key move it to
     * the back, away from eviction.
     */
    private fun trim(m: JSONObject, dropped: MutableList<String>?) {
        if (m.length() <= MAX_ENTRIES) return
        val extra = m.keys().asSequence().toList()
        extra.take(m.length() - MAX_ENTRIES).forEach {
            dropped?.addAll(filesOf(m.remove(it) as? JSONObject))
        }
    }

    /** Applique `mutate` puis sauvegarde. En cas d'échec, l'index sera relu au
     *  prochain accès et les fichiers neufs `fresh` sont effacés ; sinon ce
     *  que rend `after` est effacé. */
    private fun commit(fresh: List<String>, after: () -> List<String>, mutate: (JSONObject) -> Unit) {
        // mutate works on the live cached object, so a failure after a partial change must discard
        // it by resetting index.
        val obj = idx()
        try {
            mutate(obj)
            save()
        } catch (e: Exception) {
            index = null
            shredNames(fresh)
            throw e
        }
        // after() is read only once save has succeeded. Callers fill old inside mutate; on failure
        // those files stay referenced by the on-disk index and are not shredded.
        shredNames(after())
    }

    private fun refOf(o: JSONObject?): Ref? {
        if (o == null) return null
        val kind = o.opt("kind") as? String ?: return null
        val ts = (o.opt("ts") as? Number)?.toLong() ?: return null
        return Ref(kind, o.opt("sha") as? String, ts)
    }

    /**
     * Names failing NAME_RE are skipped, so this can only delete pp-*.enc files in dir.
     */
    private fun shredNames(names: Collection<String>) {
        for (n in names) if (NAME_RE.matches(n)) shred(File(dir, n))
    }

    /** Écrit un `.tmp` chiffré et synchronisé puis le met en place. Un échec
     *  d'écriture efface le `.tmp` ; un échec de mise en place ne le garde que
     *  si la cible n'existe pas. */
    private fun writeSealed(f: File, plain: ByteArray) {
        dir.mkdirs()
        // Four random bytes give 8 hex digits, which keeps temporaries of the same target apart
        // from one another.
        val tmp = File(dir, "${f.name}.${Codec.hex(Codec.randomBytes(4))}$TMP_SUFFIX")
        try {
            FileOutputStream(tmp).use { out ->
                out.write(wrapper.seal(plain))
                out.flush()
                // Syncing before the move puts the data on storage before the move makes it
                // visible under the target name.
                out.fd.sync()
            }
        } catch (err: Exception) {
            shred(tmp)
            throw err
        }
        try {
            if (f.name == INDEX) beforeIndexReplace?.invoke()
            replaceAtomically(tmp, f)
        } catch (e: Exception) {
            // If the target exists, the temp is shredded. If it does not, the temp is kept, and
            // for index.bin recoverIndex can later reinstall it.
            if (f.isFile) shred(tmp)
            throw e
        }
    }

    private fun replaceAtomically(tmp: File, f: File) {
        try {
            Files.move(
                tmp.toPath(),
                f.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Used when the file system rejects ATOMIC_MOVE; this move still replaces the target
            // but is not atomic.
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** Vrai si des fichiers orphelins ont été effacés au chargement de l'index. */
    private var sweptAtLoad = false

    /**
     * Lie le cache à un compte (`owner`, `epoch`). Si le lien diffère, tout est
     * effacé et un index neuf est posé. Rend `true` quand un état existant a
     * été effacé, `false` si rien n'a changé ou si le cache était vide.
     */
    suspend fun bind(owner: String, epoch: String): Boolean = io {
        // Loading the index may sweep orphans. swept captures that and is cleared, so only the
        // first bind after a load can report it.
        val obj = idx()
        val swept = sweptAtLoad
        sweptAtLoad = false
        // Same owner and same epoch: the cache is kept untouched.
        if (obj.optString("owner") == owner && obj.optString("epoch") == epoch) return@io false
        val owned = obj.optString("owner")
        // Premier lien sur un cache vide : rien d'effacé à signaler.
        if (owned.isEmpty() && !swept &&
            (dir.listFiles()?.all { it.name == INDEX } != false)
        ) {
            // Both branches wipe everything and save a blank index bound to the new owner and
            // epoch. This one returns false because the cache was unowned, held no file besides
            // index.bin, and had no swept orphans. A null listFiles also counts as empty here,
            // since null != false is true.
            wipeLocked()
            index = blank().put("owner", owner).put("epoch", epoch)
            save()
            return@io false
        }
        // Every other mismatch, including an unowned cache that held media, wipes the cache and
        // reports true.
        wipeLocked()
        index = blank().put("owner", owner).put("epoch", epoch)
        save()
        true
    }

    private fun wipeLocked() {
        // Shreds everything in dir, including index.bin and temporaries. The next idx call
        // therefore finds nothing to load or recover and starts from blank().
        dir.listFiles()?.forEach { shred(it) }
        index = null
    }

    /**
     * The blank index exists only in memory; nothing is written to disk until the next save.
     */
    suspend fun wipeAll() = io { wipeLocked(); index = blank() }

    suspend fun users(): Map<String, Ref> = io {
        val u = idx().getJSONObject("users")
        // Entries that refOf rejects are left out of the map rather than failing the call.
        u.keys().asSequence().mapNotNull { uid -> refOf(u.optJSONObject(uid))?.let { uid to it } }.toMap()
    }

    suspend fun user(uid: String): Ref? =
        io { refOf(idx().getJSONObject("users").optJSONObject(uid)) }

    suspend fun lastTs(uid: String): Long? =
        io { (idx().getJSONObject("last").opt(uid) as? Number)?.toLong() }

    /** Contacts pour lesquels cet appareil détient au moins un état local. */
    suspend fun knownUsers(): Set<String> = io {
        // Keys from users, last, sent and first are merged, then filtered by UID_RE.
        val o = idx()
        val out = HashSet<String>()
        listOf("users", "last", "sent").forEach { key ->
            val m = o.getJSONObject(key)
            val ks = m.keys(); while (ks.hasNext()) out.add(ks.next())
        }
        out.addAll(firstOf(o).keys().asSequence())
        out.filter { UID_RE.matches(it) }.toSet()
    }

    /**
     * Remplace la photo d'un contact. Les fichiers neufs sont écrits avant la
     * mise à jour de l'index ; ceux de l'ancienne entrée sont effacés après
     * sauvegarde.
     */
    suspend fun putUser(
        uid: String,
        kind: String,
        sha: String,
        ts: Long,
        jpeg: ByteArray,
        webm: ByteArray?,
        /** Contrôle appliqué sous le mutex au dernier ts connu ; `false`
         * annule l'écriture. */
        guard: ((Long?) -> Boolean)? = null
    ): Boolean = io {
        require(UID_RE.matches(uid)) { "userId invalide" }
        // The guard gets the last timestamp recorded for uid, or null if there is none. It runs
        // under the same mutex as the write, so no other call on this store can change that value
        // in between.
        if (guard != null && !guard((idx().getJSONObject("last").opt(uid) as? Number)?.toLong())) return@io false
        val jn = newName()
        val vn = if (webm != null) newName() else null
        // These new files are shredded by commit if saving the index fails, so a failed update
        // leaves no unreferenced media behind.
        val pending = listOfNotNull(jn, vn)
        try {
            writeNamed(jn, jpeg)
            // webm!! holds because vn is non-null only when webm is.
            if (vn != null) writeNamed(vn, webm!!)
        } catch (e: Exception) { shredNames(pending); throw e }
        var old = emptyList<String>()
        // old is captured inside mutate and read through the after lambda only after save, so the
        // previous entry's files are shredded once the new index is on disk.
        commit(pending, { old }) { obj ->
            val users = obj.getJSONObject("users")
            old = filesOf(users.optJSONObject(uid))
            // Removing then re-putting moves uid to the back of key order, as in markSent, so trim
            // evicts it later.
            users.remove(uid)
            users.put(uid, JSONObject().put("kind", kind).put("sha", sha).put("ts", ts).put(F_JPEG, jn)
            .also { if (vn != null) it.put(F_WEBM, vn) })
            obj.getJSONObject("last").put(uid, ts)
        }
        true
    }

    suspend fun noteTs(uid: String, ts: Long) = io {
        require(UID_RE.matches(uid)) { "userId invalide" }
        // Records a timestamp without touching the photo entry. Because the key is not removed
        // first, it keeps its place in key order.
        idx().getJSONObject("last").put(uid, ts); save()
    }

    suspend fun removeUser(uid: String, ts: Long) = io {
        require(UID_RE.matches(uid)) { "userId invalide" }
        var old = emptyList<String>()
        // The photo entry is dropped, but last is set to ts, so lastTs and putUser's guard still
        // see the removal time.
        commit(emptyList(), { old }) { obj ->
            old = filesOf(obj.getJSONObject("users").remove(uid) as? JSONObject)
            obj.getJSONObject("last").put(uid, ts)
        }
    }

    /** Efface la photo d'un contact et sa marque `first`, sans toucher à `last`. */
    suspend fun forgetPhoto(uid: String) = io {
        if (!UID_RE.matches(uid)) return@io
        val obj = idx()
        // Returns without saving when neither a photo nor a first mark exists for uid.
        if (!obj.getJSONObject("users").has(uid) && !firstOf(obj).has(uid)) return@io
        var old = emptyList<String>()
        commit(emptyList(), { old }) { current ->
            old = filesOf(current.getJSONObject("users").remove(uid) as? JSONObject)
            firstOf(current).remove(uid)
        }
    }

    /** @param keepSent conserve les marques `sent` et `first` du contact. */
    suspend fun forgetContact(uid: String, keepSent: Boolean = false) = io {
        if (!UID_RE.matches(uid)) return@io
        val obj = idx()
        val pendingArray = obj.getJSONArray("pending")
        // Pending items are compared in the u:<uid> form that setMine and addPending store.
        val hasPending = (0 until pendingArray.length()).any { pendingArray.optString(it) == "u:$uid" }
        val keys = if (keepSent) listOf("users", "last") else listOf("users", "last", "sent", K_FIRST)
        // When neither pending nor any of the selected tables mentions uid, nothing is saved.
        if (!hasPending && keys.none { if (it == K_FIRST) firstOf(obj).has(uid) else obj.getJSONObject(it).has(uid) }) {
            return@io
        }
        var old = emptyList<String>()
        commit(emptyList(), { old }) { current ->
            old = filesOf(current.getJSONObject("users").remove(uid) as? JSONObject)
            current.getJSONObject("last").remove(uid)
            if (!keepSent) {
                current.getJSONObject("sent").remove(uid)
                firstOf(current).remove(uid)
            }
            val array = current.getJSONArray("pending")
            // Walks backwards so each removal does not shift indices that are still to be visited.
            for (index in array.length() - 1 downTo 0) {
                if (array.optString(index) == "u:$uid") array.remove(index)
            }
        }
    }

    /** Vrai si le contact a une photo, un `last` ou un envoi en attente. */
    suspend fun holdsBeyondSent(uid: String): Boolean = io {
        val o = idx(); val p = o.getJSONArray("pending")
        // uid is not validated here, so a malformed uid simply finds nothing and yields false.
        o.getJSONObject("users").has(uid) || o.getJSONObject("last").has(uid) ||
            (0 until p.length()).any { p.optString(it) == "u:$uid" }
    }

    suspend fun readJpeg(uid: String): ByteArray? = io {
        if (!UID_RE.matches(uid)) return@io null
        val entry = idx().getJSONObject("users").optJSONObject(uid)
        // A missing entry, a kind-none entry without fj, or a file failing the header check all
        // give null.
        readNamed(entry?.opt(F_JPEG) as? String)
    }

    suspend fun readWebm(uid: String): ByteArray? = io {
        if (!UID_RE.matches(uid)) return@io null
        val entry = idx().getJSONObject("users").optJSONObject(uid)
        readNamed(entry?.opt(F_WEBM) as? String)
    }

    suspend fun mine(): Ref? = io { refOf(idx().optJSONObject("mine")) }

    /** @param targets cibles `u:…` / `g:…` à notifier ; les marques `first`
     * sont remises à zéro. */
    suspend fun setMine(
        kind: String,
        sha: String?,
        ts: Long,
        jpeg: ByteArray?,
        webm: ByteArray?,
        targets: List<String>
    ) = io {
        // Both media are optional, so kind none can be stored with no files. A null sha is stored
        // as JSON null.
        val jn = if (jpeg != null) newName() else null
        val vn = if (webm != null) newName() else null
        val pending = listOfNotNull(jn, vn)
        try {
            if (jpeg != null && jn != null) writeNamed(jn, jpeg)
            if (webm != null && vn != null) writeNamed(vn, webm)
        } catch (e: Exception) { shredNames(pending); throw e }
        var old = emptyList<String>()
        commit(pending, { old }) { obj ->
            old = filesOf(obj.optJSONObject("mine"))
            obj.put("mine", JSONObject().put("kind", kind).put("sha", sha ?: JSONObject.NULL)
                .put("ts", ts).also {
                    if (jn != null) it.put(F_JPEG, jn)
                    if (vn != null) it.put(F_WEBM, vn)
                })
            // The pending target list is replaced wholesale: invalid targets are dropped,
            // duplicates collapsed, and the list capped at MAX_PENDING.
            obj.put("pending", JSONArray(targets.filter { TARGET_RE.matches(it) }
                .distinct().take(MAX_PENDING)))
            obj.put(K_FIRST, JSONObject())
        }
    }

    suspend fun readMineJpeg(): ByteArray? = io {
        // mine may be JSON null, and then the result is null.
        val entry = idx().optJSONObject("mine")
        readNamed(entry?.opt(F_JPEG) as? String)
    }

    suspend fun readMineWebm(): ByteArray? = io {
        val entry = idx().optJSONObject("mine")
        readNamed(entry?.opt(F_WEBM) as? String)
    }

    suspend fun sent(uid: String): String? = io { idx().getJSONObject("sent").opt(uid) as? String }

    suspend fun markSent(uids: Collection<String>, version: String) = io {
        // The version strings stored here are compared with !=, which for strings means value
        // equality.
        val m = idx().getJSONObject("sent")
        var ch = false
        uids.forEach { uid ->
            if (UID_RE.matches(uid) && m.opt(uid) != version) {
                // Retrait puis ajout : la clé passe en fin d'ordre d'insertion.
                m.remove(uid); m.put(uid, version); ch = true
            }
        }
        // Saves only when at least one mark changed. Uids failing UID_RE are skipped silently.
        if (ch) save()
    }

    suspend fun pending(): List<String> = io {
        val p = idx().getJSONArray("pending")
        (0 until p.length()).mapNotNull { p.opt(it) as? String }
    }

    suspend fun removePending(target: String) = io {
        val p = idx().getJSONArray("pending")
        var ch = false
        // Removes every copy of target, walking backwards. When target is absent, nothing is
        // saved.
        for (i in p.length() - 1 downTo 0) if (p.optString(i) == target) { p.remove(i); ch = true }
        if (ch) save()
    }

    suspend fun addPending(target: String) = io {
        require(TARGET_RE.matches(target)) { "cible invalide" }
        val p = idx().getJSONArray("pending")
        if ((0 until p.length()).any { p.optString(it) == target }) return@io
        // When the list is full, the new target is dropped silently, whereas addGPending reports
        // false in that case.
        if (p.length() < MAX_PENDING) { p.put(target); save() }
    }

    /** Retire la marque `sent` si elle porte encore `version`. */
    suspend fun unmarkSent(uid: String, version: String): Boolean = io {
        val m = idx().getJSONObject("sent")
        // Acts as compare-and-remove: a mark that already holds a different version is left in
        // place and false is returned.
        if (UID_RE.matches(uid) && m.opt(uid) == version) {
            m.remove(uid); save(); true
        } else false
    }

    /** Mémoire durable de la PREMIÈRE déclaration par cible. */
    private fun firstOf(o: JSONObject): JSONObject =
        o.optJSONObject(K_FIRST) ?: JSONObject().also { o.put(K_FIRST, it) }

    suspend fun firstSent(uid: String): String? =
        io { firstOf(idx()).opt(uid) as? String }

    /**
     * Returns true only when it changed the mark. Under the mutex, two calls with the same version
     * therefore see true exactly once.
     */
    suspend fun takeFirstSent(uid: String, version: String): Boolean = io {
        if (!UID_RE.matches(uid)) return@io false
        val first = firstOf(idx())
        if (first.opt(uid) == version) return@io false
        first.remove(uid); first.put(uid, version); save(); true
    }

    /**
     * Unlike takeFirstSent, this overwrites every valid uid and saves even when nothing changed.
     */
    internal suspend fun markFirstSentAll(uids: Collection<String>, version: String) =
        io {
        val first = firstOf(idx())
        uids.forEach { uid ->
            if (UID_RE.matches(uid)) { first.remove(uid); first.put(uid, version) }
        }
        save()
    }

    internal suspend fun firstSentCount(): Int = io { firstOf(idx()).length() }

    // ------ Groupes — index chiffré, même mutex ----------------

    private fun groupsOf(o: JSONObject): JSONObject =
        o.optJSONObject(K_GROUPS) ?: JSONObject().also { o.put(K_GROUPS, it) }

    private fun gpendingOf(o: JSONObject): JSONArray =
        o.optJSONArray(K_GPENDING) ?: JSONArray().also { o.put(K_GPENDING, it) }

    suspend fun groups(): Map<String, Ref> = io {
        val g = groupsOf(idx())
        g.keys().asSequence().mapNotNull { gid -> refOf(g.optJSONObject(gid))?.let { gid to it } }.toMap()
    }

    suspend fun group(gid: String): Ref? = io { refOf(groupsOf(idx()).optJSONObject(gid)) }

    /** Groupes pour lesquels cet appareil détient au moins un état local. */
    suspend fun knownGroups(): Set<String> = io {
        val obj = idx()
        val out = HashSet<String>()
        val groups = groupsOf(obj)
        val keys = groups.keys()
        while (keys.hasNext()) out.add(keys.next())
        val pending = gpendingOf(obj)
        for (index in 0 until pending.length()) {
            val job = pending.optString(index)
            // substring(2, 34) takes the 32-hex group id that follows G: or M:; for example,
            // M:<gid>:<uid> yields gid.
            if (GPENDING_RE.matches(job)) out.add(job.substring(2, 34))
        }
        // The final filter applies ProfileProto.GROUP_ID_RE to both table keys and job ids.
        out.filter { ProfileProto.GROUP_ID_RE.matches(it) }.toSet()
    }

    /**
     * Remplace la photo d'un groupe. Les fichiers neufs sont écrits avant la
     * mise à jour de l'index ; ceux de l'ancienne entrée sont effacés après
     * sauvegarde, sous le même mutex.
     */
    suspend fun putGroup(
        gid: String,
        kind: String,
        sha: String,
        ts: Long,
        jpeg: ByteArray,
        webm: ByteArray?,
        guard: ((Ref?) -> Boolean)? = null
    ): Boolean = io {
        require(ProfileProto.GROUP_ID_RE.matches(gid)) { "groupe invalide" }
        // Only photo or video are stored here. none entries are written by setGroupNone.
        require(kind == "photo" || kind == "video") { "kind invalide" }
        // The guard sees the current Ref, or null when the group has no usable entry.
        if (guard != null && !guard(refOf(groupsOf(idx()).optJSONObject(gid)))) return@io false
        val jn = newName()
        val vn = if (webm != null) newName() else null
        val pending = listOfNotNull(jn, vn)
        try {
            writeNamed(jn, jpeg); if (vn != null) writeNamed(vn, webm!!)
        } catch (e: Exception) { shredNames(pending); throw e }
        var old = emptyList<String>()
        commit(pending, { old }) { obj ->
            val groups = groupsOf(obj)
            old = filesOf(groups.optJSONObject(gid))
            groups.remove(gid)
            groups.put(gid, JSONObject().put("kind", kind).put("sha", sha).put("ts", ts).put(F_JPEG, jn)
            .also { if (vn != null) it.put(F_WEBM, vn) })
        }
        true
    }

    /** Marque le groupe sans photo (`none`) et efface ses anciens fichiers. */
    suspend fun setGroupNone(gid: String, ts: Long, guard: ((Ref?) -> Boolean)? = null): Boolean = io {
        require(ProfileProto.GROUP_ID_RE.matches(gid)) { "groupe invalide" }
        if (guard != null && !guard(refOf(groupsOf(idx()).optJSONObject(gid)))) return@io false
        var old = emptyList<String>()
        commit(emptyList(), { old }) { obj ->
            val groups = groupsOf(obj)
            old = filesOf(groups.optJSONObject(gid))
            groups.remove(gid)
            // A none entry has no fj or fw keys, so the old files drop out of referenced and are
            // shredded after save.
            groups.put(gid, JSONObject().put("kind", "none").put("sha", JSONObject.NULL).put("ts", ts))
        }
        true
    }

    suspend fun noteGroupTs(
        gid: String,
        ts: Long,
        guard: ((Ref?) -> Boolean)? = null
    ): Boolean = io {
        // Only an existing entry can get a new ts; without one, the call returns false and writes
        // nothing.
        val entry = groupsOf(idx()).optJSONObject(gid) ?: return@io false
        if (guard != null && !guard(refOf(entry))) return@io false
        // Changes ts in place, leaving the media files and key order untouched.
        entry.put("ts", ts); save(); true
    }

    /** Retire l'entrée d'un groupe et ses jobs `G:`/`M:` en attente, puis
     * efface ses fichiers. */
    suspend fun forgetGroup(gid: String) = io {
        val obj = idx()
        val groups = groupsOf(obj)
        val pending = gpendingOf(obj)
        var found = groups.has(gid)
        for (index in 0 until pending.length()) {
            val job = pending.optString(index)
            // Jobs are matched by the prefixes G:<gid> and M:<gid>:.
            if (job.startsWith("G:$gid") || job.startsWith("M:$gid:")) found = true
        }
        // When neither an entry nor a job refers to gid, nothing is saved.
        if (!found) return@io
        var old = emptyList<String>()
        // This lambda's obj is the same cached object that commit passes in from idx.
        commit(emptyList(), { old }) { obj ->
            old = filesOf(groupsOf(obj).remove(gid) as? JSONObject)
            val array = gpendingOf(obj)
            for (index in array.length() - 1 downTo 0) {
                val job = array.optString(index)
                if (job.startsWith("G:$gid") || job.startsWith("M:$gid:")) array.remove(index)
            }
        }
    }

    suspend fun readGroupJpeg(gid: String): ByteArray? = io {
        if (!ProfileProto.GROUP_ID_RE.matches(gid)) return@io null
        val entry = groupsOf(idx()).optJSONObject(gid)
        readNamed(entry?.opt(F_JPEG) as? String)
    }

    suspend fun readGroupWebm(gid: String): ByteArray? = io {
        if (!ProfileProto.GROUP_ID_RE.matches(gid)) return@io null
        val entry = groupsOf(idx()).optJSONObject(gid)
        readNamed(entry?.opt(F_WEBM) as? String)
    }

    /** Jobs d'envoi de groupe : `G:<gid>` ou `M:<gid>:<uid>`. */
    suspend fun gpending(): List<String> = io {
        val p = gpendingOf(idx())
        (0 until p.length()).mapNotNull { p.opt(it) as? String }
            .filter { GPENDING_RE.matches(it) }
    }

    suspend fun addGPending(job: String): Boolean = io {
        require(GPENDING_RE.matches(job)) { "envoi invalide" }
        val p = gpendingOf(idx())
        // A job that is already present counts as success without a save. A full list returns
        // false.
        if ((0 until p.length()).any { p.optString(it) == job }) return@io true
        if (p.length() >= MAX_PENDING) false else { p.put(job); save(); true }
    }

    suspend fun removeGPending(job: String) = io {
        val p = gpendingOf(idx()); var ch = false
        // Removes every copy of job, walking backwards, and saves only if something was removed.
        for (i in p.length() - 1 downTo 0) if (p.optString(i) == job) { p.remove(i); ch = true }
        if (ch) save()
    }

}
