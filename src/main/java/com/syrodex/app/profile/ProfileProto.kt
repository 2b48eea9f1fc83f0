package com.syrodex.app.profile

import com.syrodex.app.crypto.Codec
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

/**
 * Protocole pur (sans état) de la photo de profil : construction des parties,
 * validation d'une entrée reçue et montage par expéditeur.
 */
object ProfileProto {
    /** Type d'une photo de profil. */
    const val TYPE = "profile.photo"
    /** Type d'une photo de groupe. */
    const val GROUP_TYPE = "group.photo"
    const val VERSION = 1
    const val SIDE = 320
    /** Poids maximaux, en octets. */
    const val PHOTO_MAX = 60 * 1024
    const val VIDEO_MAX = 400 * 1024
    const val POSTER_MAX = 40 * 1024
    /** Durées, en millisecondes. */
    const val DURATION_MAX_MS = 5000L
    const val ENCODE_MAX_MS = 4950L
    /** Fenêtre de fraîcheur d'une entrée, en millisecondes. */
    const val TS_PAST_MAX = 72L * 60 * 60 * 1000 + 10L * 60 * 1000
    const val TS_FUTURE_MAX = 10L * 60 * 1000

    const val RECV_SIDE_MAX = 640
    const val CHUNK_SEND = 96 * 1024
    const val CHUNK_RECV_MAX = 150 * 1024
    const val REASM_MAX = 8
    const val REASM_BYTES_MAX = 2 * 1024 * 1024
    const val PARTS_MAX = 8
    const val REASM_TIMEOUT_MS = 2L * 60 * 1000
    const val DEAD_MAX = 64
    const val APPLY_BYTES_MAX = 16 * 1024 * 1024

    const val MIME_JPEG = "image/jpeg"
    const val MIME_WEBM = "video/webm"

    /** kind encodé sur le fil : "photo" | "video" | "none" (retrait). */
    const val KIND_PHOTO = "photo"
    const val KIND_VIDEO = "video"
    const val KIND_NONE = "none"

    /** Raisons de refus ou d'abandon. */
    const val R_FIELD = "field"
    const val R_POSTER = "poster"
    const val R_SIZE = "size"
    const val R_JPEG = "jpeg"
    const val R_WEBM = "webm"
    const val R_STALE = "stale"
    const val R_DIMS = "dims"
    const val R_DURATION = "duration"
    const val R_AUDIO = "audio"
    const val R_CODEC = "codec"
    const val R_SHA = "sha256"
    const val R_MAGIC = "magic"
    const val R_SENDER = "sender"
    const val R_MISMATCH = "mismatch"
    const val R_TIMEOUT = "timeout"
    const val R_MEMORY = "memory"

    val ID_RE = Regex("^[0-9a-f]{16}$")
    val SHA_RE = Regex("^[0-9a-f]{64}$")
    private val B64_RE = Regex("^[A-Za-z0-9+/]*={0,2}$")
    val GROUP_ID_RE = Regex("^[0-9a-f]{32}$")

    /**
     * Eight random bytes give 16 lowercase hex characters, the form ID_RE accepts.
     */
    fun newId(): String = Codec.hex(Codec.randomBytes(8))

    fun sha256Hex(bytes: ByteArray): String = Codec.hex(Codec.sha256(bytes))

    fun maxBytesOf(kind: String): Int = when (kind) {
        KIND_PHOTO -> PHOTO_MAX
        KIND_VIDEO -> VIDEO_MAX
        else -> 0 // retrait
    }

    fun mimeOf(kind: String): String? = when (kind) {
        KIND_PHOTO -> MIME_JPEG; KIND_VIDEO -> MIME_WEBM; else -> null
    }

    /** Une partie validée d'une entrée. */
    class Part(
        val ts: Long,
        val id: String,
        val kind: String,
        val part: Int,
        val parts: Int,
        val mime: String?,
        val sha256: String?,
        val data: ByteArray?,
        val poster: ByteArray?,
    ) {
        /** Octets comptés par le budget du montage. */
        val cost: Int get() = (data?.size ?: 0) + (poster?.size ?: 0)
    }

    /**
     * Découpe les octets en parties d'au plus [CHUNK_SEND] octets ; la couverture
     * d'une vidéo accompagne la première partie. kind="none" : une seule partie,
     * sans données.
     */
    fun build(
        kind: String,
        data: ByteArray?,
        poster: ByteArray?,
        ts: Long,
        id: String,
        type: String = TYPE,
        group: String? = null,
    ): List<JSONObject> {
        require(ID_RE.matches(id)) { "id invalide" }
        require(type == TYPE || type == GROUP_TYPE) { "type invalide" }
        // A group id is accepted only with the group type, and must be 32 lowercase hex
        // characters.
        require(group == null || (type == GROUP_TYPE && GROUP_ID_RE.matches(group))) { "group invalide" }
        fun withGroup(o: JSONObject): JSONObject = if (group != null) o.put("group", group) else o
        if (kind == KIND_NONE) {
            return listOf(
                withGroup(
                    JSONObject()
                        .put("t", type).put("v", VERSION).put("ts", ts).put("id", id)
                        .put("kind", KIND_NONE).put("part", 0).put("parts", 1),
                ),
            )
        }
        require(kind == KIND_PHOTO || kind == KIND_VIDEO) { "kind invalide" }
        require(data != null) { "data requis" }
        require(data.isNotEmpty() && data.size <= maxBytesOf(kind)) { "taille hors bornes" }
        require(!(kind == KIND_VIDEO && (poster == null || poster.isEmpty() || poster.size > POSTER_MAX))) {
            "couverture requise"
        }
        val sum = sha256Hex(data)
        // This is a ceiling division: 102400 bytes give (102400 + 98303) / 98304 = 2 parts. The
        // largest video, 409600 bytes, gives 5 parts, within PARTS_MAX.
        val parts = (data.size + CHUNK_SEND - 1) / CHUNK_SEND
        require(parts in 1..PARTS_MAX) { "trop de morceaux" }
        val mime = mimeOf(kind)!!
        return (0 until parts).map { i ->
            val from = i * CHUNK_SEND
            val to = minOf(data.size, from + CHUNK_SEND)
            val o = JSONObject()
                .put("t", type).put("v", VERSION).put("ts", ts).put("id", id)
                .put("kind", kind).put("part", i).put("parts", parts)
                .put("mime", mime).put("sha256", sum)
                .put("data", Codec.b64(data.copyOfRange(from, to)))
            // Only the first part of a video carries the poster, matching what parse requires.
            if (i == 0 && kind == KIND_VIDEO) o.put("poster", Codec.b64(poster!!))
            withGroup(o)
        }
    }

    /**
     * Entier exact : accepte un nombre entier, même porté par un flottant, et
     * refuse toute valeur fractionnaire ou non finie.
     */
    private fun exactLong(v: Any?): Long? = when (v) {
        is Int -> v.toLong()
        is Long -> v
        is Double -> if (v.isFinite() && v == floor(v) && abs(v) < 9e15) v.toLong() else null
        is Float -> if (v.isFinite() && v == floor(v)) v.toLong() else null
        is Number -> { val d = v.toDouble(); if (d.isFinite() && d == floor(d) && abs(d) < 9e15) d.toLong() else null }
        else -> null
    }

    private fun present(p: JSONObject, k: String): Boolean = p.has(k)

    /**
     * b64Bytes — décode UNIQUEMENT un alphabet canonique standard, pleins
     * groupes de 4. null = invalide, TOO_BIG = borne dépassée (vérifiée avant
     * le décodage puis sur le résultat).
     */
    private val TOO_BIG = ByteArray(0)
    private fun b64Bytes(v: Any?, max: Int): ByteArray? {
        val s = v as? String ?: return null
        // The length must be a multiple of 4 and padding may only end the string, so only full
        // groups of 4 are decoded.
        if (s.isEmpty() || s.length % 4 != 0 || !B64_RE.matches(s)) return null
        val pad = when {
            s.endsWith("==") -> 2
            s.endsWith("=") -> 1
            else -> 0
        }
        // The decoded size is bounded from the text alone: 8 characters ending in "==" give 8 / 4
        // * 3 - 2 = 4 bytes, so an oversized field is refused before any buffer is allocated.
        if (s.length / 4 * 3 - pad > max) return TOO_BIG
        val out = try {
            Codec.unb64(s)
        } catch (_: Exception) {
            return null
        }
        if (out.isEmpty()) return null
        if (out.size > max) return TOO_BIG
        return out
    }

    /** Résultat de la validation d'une entrée. */
    sealed class Parsed {
        class Ok(val part: Part) : Parsed()
        data class Refused(val reason: String) : Parsed()
    }

    fun parse(p: JSONObject, now: Long, type: String = TYPE): Parsed {
        fun no(r: String): Parsed = Parsed.Refused(r)
        // Seuls les deux types connus sont acceptés, et "t" doit égaler le type attendu.
        if (p.opt("t") != type || (type != TYPE && type != GROUP_TYPE)) return no(R_FIELD)
        val v = exactLong(p.opt("v")) ?: return no(R_FIELD)
        if (v != VERSION.toLong()) return no(R_FIELD)
        val ts = exactLong(p.opt("ts")) ?: return no(R_FIELD)
        // The accepted window runs from 72 h 10 min (259 800 000 ms) before now to 10 min after
        // now.
        if (ts < now - TS_PAST_MAX || ts > now + TS_FUTURE_MAX) return no(R_STALE)
        val id = p.opt("id") as? String ?: return no(R_FIELD)
        if (!ID_RE.matches(id)) return no(R_FIELD)
        val kind = p.opt("kind") as? String ?: return no(R_FIELD)
        if (kind != KIND_PHOTO && kind != KIND_VIDEO && kind != KIND_NONE) return no(R_FIELD)
        val parts = exactLong(p.opt("parts")) ?: return no(R_FIELD)
        val part = exactLong(p.opt("part")) ?: return no(R_FIELD)
        val partsM = parts.toInt()
        // The range checks use the Long values, so a huge "parts" cannot wrap through toInt() into
        // range. partsM is only relied on once this check has passed.
        if (parts < 1 || parts > PARTS_MAX.toLong() || part < 0 || part >= parts) return no(R_FIELD)
        if (kind == KIND_NONE) {
            // "none" n'a ni données ni poster.
            if (part != 0L || partsM != 1) return no(R_FIELD)
            if (present(p, "poster")) return no(R_POSTER)
            if (present(p, "data") || present(p, "mime") || present(p, "sha256")) return no(R_FIELD)
            return Parsed.Ok(Part(ts, id, kind, 0, 1, null, null, null, null))
        }
        val mime = p.opt("mime") as? String ?: return no(R_FIELD)
        if (mime != mimeOf(kind)) return no(R_FIELD) // JPEG/JPEG, WebM/WebM — pas d'autre variante
        val sha = p.opt("sha256") as? String ?: return no(R_FIELD)
        if (!SHA_RE.matches(sha)) return no(R_FIELD)
        // Bornes vérifiées AVANT le décodage : le décodeur ne produit pas un
        // tampon arbitrairement grand pour le jeter ensuite.
        if (!present(p, "data")) return no(R_FIELD)
        val data = b64Bytes(p.opt("data"), CHUNK_RECV_MAX)
        if (data == null) return no(R_FIELD)
        // TOO_BIG is compared by identity. A decoded result is never empty, so the shared empty
        // array cannot be mistaken for real data.
        if (data === TOO_BIG) return no(R_SIZE)
        // A poster is allowed, and required, only on part 0 of a video.
        val hasPoster = kind == KIND_VIDEO && part == 0L
        var poster: ByteArray? = null
        if (present(p, "poster")) {
            if (!hasPoster) return no(R_POSTER) // couverture interdite ailleurs
            val pb = b64Bytes(p.opt("poster"), POSTER_MAX)
            if (pb == null) return no(R_POSTER)
            if (pb === TOO_BIG) return no(R_POSTER)
            poster = pb
        } else if (hasPoster) {
            return no(R_POSTER) // couverture requise sur la première partie de boucle
        }
        return Parsed.Ok(Part(ts, id, kind, part.toInt(), partsM, mime, sha, data, poster))
    }

    /** Résultat d'une entrée vis-à-vis d'une tentative de montage. */
    sealed class Outcome {
        class Done(val complete: Complete) : Outcome()
        object Pending : Outcome()
        data class Ignored(val reason: String) : Outcome()
        data class Abandoned(val reason: String) : Outcome()
    }

    /** Entrée complète, une fois toutes ses parties reçues. */
    class Complete(
        val from: String,
        val ts: Long,
        val id: String,
        val kind: String,
        val sha256: String?,
        val data: ByteArray?,
        val poster: ByteArray?,
    )

    /**
     * Montage par expéditeur. Un échec supprime les tampons et marque l'entrée
     * (expéditeur + id) comme morte jusqu'à une échéance ; ses parties suivantes
     * sont ignorées avec la raison de l'échec.
     */
    class Reassembler(private val now: () -> Long) {
        private class Dead(val reason: String, val until: Long)

        /** Montage en cours pour un expéditeur. */
        private class Asm(
            val from: String,
            val id: String,
            val kind: String,
            val parts: Int,
            val mime: String?,
            val sha: String?,
            val ts: Long,
            val deadline: Long,
        ) {
            val chunks = arrayOfNulls<ByteArray>(parts)
            var received = 0
            var dataBytes = 0
            var poster: ByteArray? = null
            fun cost(): Int = dataBytes + (poster?.size ?: 0)
        }

        private val map = LinkedHashMap<String, Asm>()
        private val dead = LinkedHashMap<String, Dead>()

        fun pendingCount(): Int = map.size
        fun pendingBytes(): Int = map.values.sumOf { it.cost() }

        /** Réinitialisation complète. */
        fun clear() {
            map.clear()
            dead.clear()
        }

        /** Abandon des montages des expéditeurs retenus par [pred]. */
        fun forgetIf(pred: (String) -> Boolean) {
            val keys = map.keys.filter(pred)
            for (k in keys) forget(k)
        }

        fun forget(from: String) {
            val a = map.remove(from) ?: return
            // L'entrée abandonnée reste morte jusqu'à l'échéance de son montage.
            bury(a, "sender", a.deadline)
        }

        private fun bury(a: Asm, reason: String, until: Long) = bury(a.from + "|" + a.id, reason, until)

        private fun bury(key: String, reason: String, until: Long) {
            // Removing before reinserting moves the key to the end of the insertion order, so the
            // eviction below always drops the oldest mark and at most DEAD_MAX (64) marks remain.
            dead.remove(key)
            dead[key] = Dead(reason, until)
            while (dead.size > DEAD_MAX) dead.remove(dead.keys.first())
        }

        /**
         * Abandonne les montages échus et élague les marques expirées ; renvoie
         * le nombre de montages abandonnés.
         */
        fun sweep(): Int {
            val t = now()
            val it = map.values.iterator()
            var abandoned = 0
            while (it.hasNext()) {
                val a = it.next()
                if (t >= a.deadline) {
                    it.remove()
                    // La marque vit encore une fenêtre après l'échéance.
                    bury(a, "timeout", a.deadline + REASM_TIMEOUT_MS)
                    abandoned++
                }
            }
            dead.values.removeAll { t >= it.until }
            return abandoned
        }

        fun offer(from: String, part: Part): Outcome {
            // Sweeping first lets expired assemblies and marks free their slots before this part
            // is judged.
            sweep()
            // A removal completes at once. It bypasses dead marks and leaves any pending assembly
            // from the same sender untouched.
            if (part.kind == KIND_NONE) return Outcome.Done(Complete(from, part.ts, part.id, KIND_NONE, null, null, null))
            val k = "$from|${part.id}"
            // Marks are keyed by sender and id, so the same id from another sender is not
            // affected.
            dead[k]?.let { return Outcome.Ignored(it.reason) }
            var a = map[from]
            if (a != null) {
                if (a.id != part.id) {
                    // Each sender has one assembly at a time. A different id with a newer ts
                    // supersedes the current one; an equal or older ts is refused and that id is
                    // marked dead.
                    if (part.ts <= a.ts) {
                        bury(k, R_STALE, now() + REASM_TIMEOUT_MS)
                        return Outcome.Ignored(R_STALE)
                    }
                    map.remove(from)
                    // Le montage supplanté meurt aussi.
                    bury(a, "stale", now() + REASM_TIMEOUT_MS)
                    a = null
                }
            }
            if (a == null) {
                // At most REASM_MAX (8) senders may have an assembly in progress at once.
                if (map.size >= REASM_MAX) {
                    // Un refus sans montage à abandonner marque quand même l'entrée morte.
                    bury(k, R_MEMORY, now() + REASM_TIMEOUT_MS)
                    return Outcome.Ignored(R_MEMORY)
                }
                a = Asm(from, part.id, part.kind, part.parts, part.mime, part.sha256, part.ts, now() + REASM_TIMEOUT_MS)
                map[from] = a
            } else if (a.kind != part.kind || a.parts != part.parts || a.mime != part.mime
                || a.sha != part.sha256 || a.ts != part.ts
            ) {
                // Toute incohérence de montage supprime les octets reçus et
                // marque l'entrée morte jusqu'à l'échéance du montage.
                map.remove(from)
                bury(a, R_MISMATCH, a.deadline)
                return Outcome.Abandoned(R_MISMATCH)
            }
            val asm = a!!
            // A repeated part is ignored without abandoning the assembly. part.part is in range
            // because parse bounds it by parts, and parts matched the assembly above.
            if (asm.chunks[part.part] != null) return Outcome.Ignored("duplicate")
            val chunk = part.data ?: run {
                // Parts produced by parse always carry data for photo and video. This branch drops
                // the assembly without marking the entry dead.
                map.remove(from)
                return Outcome.Abandoned(R_FIELD)
            }
            // Budget cumulé de tous les montages, vérifié avant ajout.
            if (pendingBytes() + part.cost > REASM_BYTES_MAX) {
                map.remove(from)
                bury(asm, R_MEMORY, asm.deadline)
                return Outcome.Abandoned(R_MEMORY)
            }
            // This limits the total over all parts, e.g. 60 KiB for a photo, even though a single
            // part may be up to CHUNK_RECV_MAX.
            if (asm.dataBytes + chunk.size > maxBytesOf(asm.kind)) {
                map.remove(from)
                bury(asm, R_SIZE, asm.deadline)
                return Outcome.Abandoned(R_SIZE)
            }
            asm.chunks[part.part] = chunk
            asm.dataBytes += chunk.size
            asm.received++
            if (part.poster != null) asm.poster = part.poster
            if (asm.received < asm.parts) return Outcome.Pending
            map.remove(from)
            // Every slot is filled here. received counts distinct parts only, since duplicates
            // were turned away before the increment.
            val data = Codec.concat(*Array(asm.parts) { asm.chunks[it]!! })
            return Outcome.Done(Complete(from, asm.ts, asm.id, asm.kind, asm.sha, data, asm.poster))
        }
    }

    interface SenderDeps {
        fun isContact(uid: String): Boolean
        fun hasDmConvo(uid: String): Boolean
        fun isAttested(gid: String, uid: String): Boolean
        fun isManager(gid: String, uid: String): Boolean
    }

    /**
     * Cible d'une entrée de photo de groupe, ou null. Sur un fil DM : le champ
     * `group` embarqué, s'il est valide. Sur un groupe ou un canal : le groupe
     * du contexte, si le champ est absent ou lui est égal.
     */
    fun groupTarget(p: JSONObject, ctxKind: String, envGroup: String?): String? {
        if (p.opt("t") != GROUP_TYPE
            || (exactLong(p.opt("v")) ?: return null) != VERSION.toLong()
        ) return null
        val present = p.has("group")
        val g = p.opt("group")
        // With no context group there is no target. An embedded group that differs from the
        // context group is rejected.
        return when (ctxKind) {
            "dm" -> {
                if (g is String && present && GROUP_ID_RE.matches(g)) g else null
            }
            "group", "channel" -> if (envGroup.isNullOrEmpty()) null
                else if (!present || g == envGroup) envGroup else null
            else -> null
        }
    }

    /**
     * Qualification de l'expéditeur d'une photo de groupe : owner ou admin du
     * groupe ET attesté, jamais soi-même.
     */
    fun acceptsGroupPhotoSender(group: JSONObject?, attested: Collection<String>, from: String, me: String): Boolean {
        val members = group?.optJSONArray("members") ?: return false
        // Entries sent by the local user are never accepted.
        if (from == me) return false
        var role: String? = null
        for (i in 0 until members.length()) {
            // The first member whose id equals the sender decides the role. Entries that are not
            // objects are skipped.
            val m = members.optJSONObject(i) ?: continue
            if (m.opt("id") == from) {
                role = m.opt("role") as? String
                break
            }
        }
        if (role != "owner" && role != "admin") return false
        return from in attested
    }

    /**
     * Qualification de l'expéditeur d'une photo de profil selon le fil ; une
     * exception d'une dépendance vaut refus.
     */
    fun acceptsProfileSender(ctxKind: String, from: String, group: String?, d: SenderDeps): Boolean {
        // An exception from a dependency counts as a refusal and does not propagate.
        fun yes(f: () -> Boolean): Boolean = try { f() } catch (_: Exception) { false }
        // In a DM, being a contact or having a DM conversation is enough. A channel requires the
        // sender to be both a manager and attested.
        return when (ctxKind) {
            "dm" -> yes { d.isContact(from) } || yes { d.hasDmConvo(from) }
            "group" -> group != null && yes { d.isAttested(group, from) }
            "channel" -> group != null && yes { d.isManager(group, from) } && yes { d.isAttested(group, from) }
            else -> false // autre fil : refus
        }
    }

    /**
     * Horodatage d'envoi d'une entrée de photo de groupe : l'horloge, ou le
     * dernier ts + 1 si l'horloge ne le dépasse pas, pour rester strictement
     * croissant.
     */
    fun groupSendTs(clock: Long, last: Long?): Long =
        if (last != null && last >= clock) last + 1 else clock

    /**
     * Horodatage stocké d'une entrée DM reçue : jamais antérieur de plus de
     * 10 min à l'horloge.
     */
    fun groupDmTs(clock: Long, stored: Long): Long = max(stored, clock - 60 * 10_000L)
}
