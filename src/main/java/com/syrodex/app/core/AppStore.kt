package com.syrodex.app.core

import android.content.Context
import com.syrodex.app.contract.Contact
import com.syrodex.app.contract.Conversation
import com.syrodex.app.contract.Group
import com.syrodex.app.contract.InitResult
import com.syrodex.app.contract.KeyChange
import com.syrodex.app.contract.Member
import com.syrodex.app.contract.Message
import com.syrodex.app.contract.PinOpts
import com.syrodex.app.contract.PinResult
import com.syrodex.app.contract.Profile
import com.syrodex.app.contract.Timer
import com.syrodex.app.crypto.Codec
import com.syrodex.app.crypto.Identity
import com.syrodex.app.crypto.KeyBundle
import com.syrodex.app.crypto.Keys
import com.syrodex.app.crypto.LocalState
import com.syrodex.app.ui.logic.UiFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * État local de l'application : identité et session, mon profil, contacts
 * (clés épinglées), conversations, messages, groupes (attestations, clés),
 * file d'opérations, identifiants vus, réglages et minuteurs par défaut.
 *
 * L'état vit en mémoire sous forme JSON, protégé par [lock] (appelé depuis le
 * thread principal et le thread du chat). Il est scellé par une clé locale
 * ([LocalState]) dans un fichier du [SecureStorage] ; la clé locale et
 * l'identité sont des entrées chiffrées du même stockage.
 */
class AppStore(context: Context) {
    companion object {
        private const val IDENTITY = "identity"
        private const val LOCAL_KEY = "localKey"
        private const val STATE_FILE = "state.json"
        /** Délai de regroupement des écritures. */
        private const val SAVE_DELAY = 1_000L
        /** Délai avant la rotation de la clé locale qui suit un effacement. */
        private const val ROTATE_DELAY = 60_000L
        /** Enveloppes de groupe gardées par groupe en attendant leur clé. */
        private const val PENDING_GM_MAX = 200
        /** Retraits notés par groupe (autant que de membres retenus). */
        private const val REMOVED_MAX = 1000

        /** @pseudo : 3-20 car `[a-z0-9_]` après normalisation. */
        val HANDLE_RE: Regex = UiFormat.HANDLE_RE

        /** trim, retire les @ de tête, minuscules. */
        fun normalizeHandle(h: String?): String = UiFormat.normalizeHandle(h)

        /** Identifiant de conversation : "dm:<pair>" en 1-à-1, "g:<groupe>" sinon. */
        fun convoId(kind: String, id: String): String = if (kind == "dm") "dm:$id" else "g:$id"
    }

    private val storage: SecureStorage = SecureStore.install(context)

    /** Verrou de tout l'état en mémoire. */
    internal val lock = Any()

    /** Rotation de clé locale programmée après un effacement (voir [clearRotateJobAfter]). */
    internal var rotateJob: Job? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val persistMutex = Mutex()
    private var saveJob: Job? = null
    private var dirty = false

    @Volatile private var localKey: ByteArray? = null
    @Volatile private var bundle: KeyBundle? = null
    @Volatile private var sess: Session? = null

    private var state = JSONObject()
    /** id de message → conversation. */
    private val msgIndex = HashMap<String, String>()

    // ---- flux vers l'UI ----
    private val _changes = MutableSharedFlow<StoreEvent>(extraBufferCapacity = 256)
    val changes: Flow<StoreEvent> = _changes.asSharedFlow()
    private val _me = MutableStateFlow<Profile?>(null)
    val me: StateFlow<Profile?> = _me
    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    val contacts: StateFlow<List<Contact>> = _contacts
    private val _groups = MutableStateFlow<List<Group>>(emptyList())
    val groups: StateFlow<List<Group>> = _groups
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val conversations: StateFlow<List<Conversation>> = _conversations
    private val _missedRows = MutableStateFlow<List<Conversation>>(emptyList())
    val missedRows: StateFlow<List<Conversation>> = _missedRows
    private val messageFlows = HashMap<String, MutableStateFlow<List<Message>>>()

    // =====================================================================
    // Chargement, persistance
    // =====================================================================

    /**
     * Lit l'identité, la clé locale et l'état. Une entrée que ce stockage ne
     * peut pas déchiffrer donne [InitResult.Unreadable] ; l'état illisible
     * repart de zéro sous une nouvelle clé locale.
     */
    suspend fun init(): InitResult {
        var unreadable = false
        val idText = try { storage.get(IDENTITY) } catch (e: SecureReadException) { unreadable = true; null }
        val b = try { idText?.let { bundleFrom(JSONObject(it)) } } catch (e: Exception) { unreadable = true; null }
        val s = try { b?.let { Session.from(it) } } catch (e: Exception) { unreadable = true; null }
        val keyText = try { storage.get(LOCAL_KEY) } catch (e: SecureReadException) { unreadable = true; null }
        var key = keyText?.let { Codec.unb64(it) }
        val blob = storage.readFile(STATE_FILE)
        var loaded: JSONObject? = null
        if (blob != null) {
            loaded = try { key?.let { JSONObject(LocalState.decrypt(it, blob)) } } catch (e: Exception) { null }
            if (loaded == null) unreadable = true
        }
        if (key == null || loaded == null && blob != null) {
            key = LocalState.newLocalKey()
            storage.set(LOCAL_KEY, Codec.b64(key))
        }
        synchronized(lock) {
            bundle = b
            sess = s
            localKey = key
            load(loaded ?: JSONObject())
        }
        publishNow()
        return when {
            unreadable -> InitResult.Unreadable
            s == null -> InitResult.NoIdentity
            else -> InitResult.Ready
        }
    }

    /** Vrai une fois la clé locale connue (après [init] ou la création d'une identité). */
    fun ready(): Boolean = localKey != null

    /** Écrit l'état scellé sous la clé locale. false si pas prêt ou en cas d'échec. */
    suspend fun persist(): Boolean = persistMutex.withLock {
        val key = localKey ?: return@withLock false
        val text = synchronized(lock) { dirty = false; state.toString() }
        try {
            storage.writeFile(STATE_FILE, LocalState.encrypt(key, text))
            true
        } catch (e: Exception) {
            synchronized(lock) { dirty = true }
            false
        }
    }

    /** Écrit tout de suite les changements en attente. */
    suspend fun flush() {
        val pending = synchronized(lock) {
            saveJob?.cancel()
            saveJob = null
            dirty
        }
        if (pending) persist()
    }

    /**
     * Nouvelle clé locale : l'état est rescellé, de sorte que d'anciennes
     * copies du fichier ne se déchiffrent plus.
     */
    suspend fun rotateLocalKey() {
        persistMutex.withLock {
            if (localKey == null) return@withLock
            val key = LocalState.newLocalKey()
            val text = synchronized(lock) { dirty = false; state.toString() }
            storage.set(LOCAL_KEY, Codec.b64(key))
            localKey = key
            storage.writeFile(STATE_FILE, LocalState.encrypt(key, text))
        }
    }

    private suspend fun ensureLocalKey() {
        if (localKey != null) return
        val key = LocalState.newLocalKey()
        storage.set(LOCAL_KEY, Codec.b64(key))
        localKey = key
    }

    private fun load(o: JSONObject) {
        state = o
        msgIndex.clear()
        val all = state.objOrNew("messages")
        for (cid in all.keyList()) {
            for (m in all.arrOrNew(cid).objects()) m.str("id")?.let { msgIndex[it] = cid }
        }
    }

    /** Change de l'état (sous [lock]) : écriture différée, flux et événement. */
    private fun changed(what: String, cid: String? = null, id: String? = null) {
        saveSoon()
        publishLocked()
        if (cid != null) publishMessages(cid)
        _changes.tryEmit(StoreEvent(what, cid, id))
    }

    /** Écriture différée (sous [lock]). */
    private fun saveSoon() {
        dirty = true
        if (saveJob == null) saveJob = scope.launch {
            delay(SAVE_DELAY)
            synchronized(lock) { saveJob = null }
            persist()
        }
    }

    /** Efface du contenu : rotation de la clé locale peu après (une seule programmée). */
    private fun scrubSoon() {
        if (rotateJob == null) rotateJob = scope.launch { clearRotateJobAfter(ROTATE_DELAY) }
    }

    // =====================================================================
    // Compte
    // =====================================================================

    fun session(): Session? = sess

    /** Génère l'identité (clés d'identité et DH), l'enregistre et pose mon profil. */
    suspend fun createIdentity(name: String, handle: String) {
        val b = Keys.generate()
        val s = Session.from(b)
        storage.set(IDENTITY, bundleJson(b).toString())
        ensureLocalKey()
        synchronized(lock) {
            bundle = b
            sess = s
            state.put("me", JSONObject().put("displayName", name.trim()).put("handle", normalizeHandle(handle)))
            changed("me")
        }
        persist()
    }

    /** Exporte l'identité sous [passphrase] (voir [exportIdentity] de haut niveau). */
    suspend fun exportIdentity(passphrase: String): String {
        val b = bundle ?: throw IllegalStateException("Aucune identité")
        return com.syrodex.app.core.exportIdentity(passphrase, b)
    }

    /** Ouvre un token exporté ; n'installe rien. */
    suspend fun openToken(token: String, passphrase: String): KeyBundle =
        com.syrodex.app.core.openToken(passphrase, token)

    /** Installe un bundle importé ; un autre compte repart d'un état vide. */
    suspend fun installBundle(b: KeyBundle) {
        val s = Session.from(b)
        storage.set(IDENTITY, bundleJson(b).toString())
        ensureLocalKey()
        synchronized(lock) {
            if (sess?.userId != s.userId) {
                load(JSONObject())
                messageFlows.values.forEach { it.value = emptyList() }
            }
            bundle = b
            sess = s
            changed("account")
        }
        persist()
    }

    /** Efface identité, clé locale et état de cet appareil. */
    suspend fun deleteAccountLocally() {
        persistMutex.withLock {
            synchronized(lock) {
                saveJob?.cancel(); saveJob = null
                rotateJob?.cancel(); rotateJob = null
                bundle = null
                sess = null
                localKey = null
                dirty = false
                load(JSONObject())
                messageFlows.values.forEach { it.value = emptyList() }
            }
            storage.del(IDENTITY)
            storage.del(LOCAL_KEY)
            storage.delFile(STATE_FILE)
        }
        publishNow()
        _changes.tryEmit(StoreEvent("account"))
    }

    /** Efface les données locales en gardant l'identité et mon profil, sous une nouvelle clé locale. */
    suspend fun resetLocalData() {
        synchronized(lock) {
            val me = state.optJSONObject("me")
            load(JSONObject())
            if (me != null) state.put("me", me)
            messageFlows.values.forEach { it.value = emptyList() }
            rotateJob?.cancel(); rotateJob = null
            changed("account")
        }
        rotateLocalKey()
    }

    private fun bundleJson(b: KeyBundle) = JSONObject()
        .put("v", 1)
        .put("identityPub", b.identityPub).put("identityPriv", b.identityPriv)
        .put("dhPub", b.dhPub).put("dhPriv", b.dhPriv)

    private fun bundleFrom(o: JSONObject) = KeyBundle(
        o.getString("identityPub"), o.getString("identityPriv"), o.getString("dhPub"), o.getString("dhPriv"),
    )

    // =====================================================================
    // Mon profil, réglages, minuteurs par défaut
    // =====================================================================

    fun setMe(p: JSONObject) = synchronized(lock) {
        val me = state.objOrNew("me")
        p.str("displayName")?.let { me.put("displayName", it) }
        p.str("handle")?.let { me.put("handle", it) }
        changed("me")
    }

    fun meName(): String = synchronized(lock) { state.optJSONObject("me")?.str("displayName") ?: "" }

    fun meHandle(): String = synchronized(lock) { state.optJSONObject("me")?.str("handle") ?: "" }

    fun setting(k: String): Any? = synchronized(lock) {
        state.optJSONObject("settings")?.opt(k)?.takeIf { it != JSONObject.NULL }
    }

    fun setSetting(k: String, v: Any?) = synchronized(lock) {
        state.objOrNew("settings").put(k, v)
        changed("settings")
    }

    fun defaultTimer(kind: String): Timer = synchronized(lock) {
        val k = if (kind == "dm") "dm" else "group"
        Logic.normalizeTimerJson(state.optJSONObject("timers")?.opt(k), Logic.defaultTimer(kind))!!
    }

    fun setDefaultTimer(kind: String, timer: Timer) = synchronized(lock) {
        val t = Logic.normalizeTimer(timer) ?: return@synchronized
        state.objOrNew("timers").put(if (kind == "dm") "dm" else "group", Logic.timerJson(t))
        changed("timers")
    }

    // =====================================================================
    // Contacts
    // =====================================================================

    private fun contactsObj() = state.objOrNew("contacts")

    fun contactJson(uid: String): JSONObject? = synchronized(lock) { contactsObj().optJSONObject(uid)?.let(::jsonCopy) }

    fun contact(uid: String): Contact? = synchronized(lock) { contactsObj().optJSONObject(uid)?.let(::toContact) }

    /** Contact connu, ou membre attesté d'un de mes groupes. */
    fun isContact(uid: String): Boolean = synchronized(lock) {
        contactsObj().optJSONObject(uid)?.bool("known") == true ||
            state.objOrNew("attested").let { a -> a.keyList().any { uid in a.arrOrNew(it).strings() } }
    }

    /** Nom affichable : nom, sinon @pseudo, sinon début de l'id. */
    fun nameOf(uid: String): String = synchronized(lock) {
        val c = contactsObj().optJSONObject(uid)
        c?.str("displayName")?.takeIf { it.isNotEmpty() }
            ?: c?.str("handle")?.takeIf { it.isNotEmpty() }?.let { "@$it" }
            ?: uid.take(8)
    }

    /**
     * Épingle les clés d'un profil vérifié (confiance au premier usage).
     * Des clés différentes des clés épinglées ne les remplacent pas : elles
     * restent en attente ([Contact.keyChange]) jusqu'à [acceptKeyChange].
     */
    fun pinContact(p: Profile, opts: PinOpts): PinResult {
        val err = Identity.checkProfile(
            com.syrodex.app.crypto.Profile(p.id, p.identityPub, p.dhPub, p.dhSig), opts.expectedId,
        )
        if (err != null) return PinResult.Rejected(err)
        synchronized(lock) {
            val c = contactsObj().optJSONObject(p.id)
            val pinned = c?.str("identityPub")?.takeIf { it.isNotEmpty() }
            if (c == null || pinned == null) {
                val n = (c ?: JSONObject().put("id", p.id))
                    .put("identityPub", p.identityPub).put("dhPub", p.dhPub).put("dhSig", p.dhSig)
                    .put("known", c?.bool("known") == true || opts.known)
                p.handle?.let { n.put("handle", it) }
                p.displayName?.let { n.put("displayName", it) }
                contactsObj().put(p.id, n)
                changed("contacts")
                return PinResult.Pinned(toContact(n))
            }
            if (opts.known) c.put("known", true)
            if (pinned == p.identityPub && c.str("dhPub") == p.dhPub) {
                p.handle?.let { c.put("handle", it) }
                p.displayName?.let { c.put("displayName", it) }
                c.put("dhSig", p.dhSig)
                changed("contacts")
                return PinResult.Pinned(toContact(c))
            }
            val prev = c.optJSONObject("keyChange")
            if (prev == null || prev.str("identityPub") != p.identityPub || prev.str("dhPub") != p.dhPub) {
                c.put("keyChange", JSONObject().put("identityPub", p.identityPub).put("dhPub", p.dhPub)
                    .put("dhSig", p.dhSig).put("at", System.currentTimeMillis()))
            }
            changed("contacts")
            return PinResult.KeyChanged(toContact(c))
        }
    }

    /** Remplace les clés épinglées par celles du changement en attente. */
    fun acceptKeyChange(uid: String) = synchronized(lock) {
        val c = contactsObj().optJSONObject(uid) ?: return@synchronized
        val k = c.optJSONObject("keyChange") ?: return@synchronized
        c.put("identityPub", k.str("identityPub")).put("dhPub", k.str("dhPub")).put("dhSig", k.str("dhSig"))
        c.remove("keyChange")
        changed("contacts")
    }

    /** Contact présent mais sans clés épinglées. */
    fun needsRefresh(uid: String): Boolean = synchronized(lock) {
        val c = contactsObj().optJSONObject(uid) ?: return@synchronized false
        c.str("identityPub").isNullOrEmpty() || c.str("dhPub").isNullOrEmpty()
    }

    fun markKnown(uid: String) = synchronized(lock) {
        val c = contactsObj().optJSONObject(uid) ?: return@synchronized
        if (c.bool("known")) return@synchronized
        c.put("known", true)
        changed("contacts")
    }

    private fun toContact(c: JSONObject): Contact = Contact(
        id = c.optString("id"),
        handle = c.str("handle"),
        displayName = c.str("displayName") ?: "",
        identityPub = c.str("identityPub") ?: "",
        dhPub = c.str("dhPub") ?: "",
        dhSig = c.str("dhSig") ?: "",
        known = c.bool("known"),
        keyChange = c.optJSONObject("keyChange")?.let { k ->
            KeyChange(k.str("identityPub") ?: "", k.str("dhPub"), k.str("dhSig") ?: "", k.longOrNull("at") ?: 0L)
        },
    )

    // =====================================================================
    // Conversations
    // =====================================================================

    private fun convos() = state.objOrNew("convos")

    fun convoJson(cid: String): JSONObject? = synchronized(lock) { convos().optJSONObject(cid)?.let(::jsonCopy) }

    fun conversation(cid: String): Conversation? = synchronized(lock) { convos().optJSONObject(cid)?.let(::toConversation) }

    /**
     * La conversation du pair (dm) ou du groupe, créée au besoin avec le
     * minuteur par défaut ; un titre donné remplace le titre gardé.
     */
    fun ensureConvo(kind: String, id: String, title: String?): JSONObject = synchronized(lock) {
        val cid = convoId(kind, id)
        val c = convos().optJSONObject(cid)
        if (c != null) {
            var touched = false
            if (title != null && c.str("title") != title) { c.put("title", title); touched = true }
            if (kind != "dm" && c.bool("left")) { c.put("left", false); touched = true }
            if (touched) changed("convos", cid)
            return@synchronized jsonCopy(c)
        }
        val now = System.currentTimeMillis()
        val n = JSONObject().put("id", cid).put("kind", kind)
            .put("title", title ?: "").put("lastAt", now).put("createdAt", now).put("unread", 0)
            .put("timer", Logic.timerJson(defaultTimer(kind))).put("left", false)
        if (kind == "dm") n.put("peer", id) else n.put("groupId", id)
        // Les appels manqués notés avant la conversation passent dans celle-ci.
        state.objOrNew("missed").optJSONObject(cid)?.let { m ->
            n.put("missed", m.optInt("n")).put("missedAt", m.longOrNull("at") ?: 0L)
            state.objOrNew("missed").remove(cid)
        }
        convos().put(cid, n)
        changed("convos", cid)
        jsonCopy(n)
    }

    fun openDm(peer: String): Conversation {
        val cid = ensureConvo("dm", peer, null).optString("id")
        return conversation(cid)!!
    }

    /** Oublie la conversation, ses messages et ses signaux de contrôle. */
    fun deleteConvo(cid: String) = synchronized(lock) {
        convos().remove(cid)
        state.objOrNew("missed").remove(cid)
        state.objOrNew("messages").remove(cid)?.let { (it as? JSONArray)?.objects()?.forEach { m -> msgIndex.remove(m.optString("id")) } }
        val ctl = state.objOrNew("ctl")
        ctl.keyList().filter { it.startsWith("$cid|") }.forEach { ctl.remove(it) }
        scrubSoon()
        changed("convos", cid)
    }

    fun clearMissed(cid: String) = synchronized(lock) {
        val c = convos().optJSONObject(cid)
        val had = state.objOrNew("missed").remove(cid) != null || (c != null && c.optInt("missed") > 0)
        c?.put("missed", 0)
        if (had) changed("missed", cid)
    }

    /** Appel manqué d'un pair (dm) ou d'un groupe : compté sur la conversation, ou sur une ligne virtuelle. */
    fun noteMissedCall(kind: String, id: String) = synchronized(lock) {
        val cid = convoId(kind, id)
        val now = System.currentTimeMillis()
        val c = convos().optJSONObject(cid)
        if (c != null) {
            c.put("missed", c.optInt("missed") + 1).put("missedAt", now)
        } else {
            val m = state.objOrNew("missed").optJSONObject(cid)
                ?: JSONObject().put("kind", kind).put("id", id).also { state.objOrNew("missed").put(cid, it) }
            m.put("n", m.optInt("n") + 1).put("at", now)
        }
        changed("missed", cid)
    }

    fun timerOf(cid: String): Timer = synchronized(lock) {
        val c = convos().optJSONObject(cid)
        val kind = c?.str("kind") ?: if (cid.startsWith("dm:")) "dm" else "group"
        Logic.normalizeTimerJson(c?.opt("timer"), null) ?: defaultTimer(kind)
    }

    /** false si la conversation manque ou si le minuteur ne change pas. */
    fun setTimer(cid: String, t: Timer): Boolean = synchronized(lock) {
        val c = convos().optJSONObject(cid) ?: return@synchronized false
        if (Logic.sameTimer(Logic.normalizeTimerJson(c.opt("timer"), null), t)) return@synchronized false
        c.put("timer", Logic.timerJson(t))
        changed("timer", cid)
        true
    }

    fun markRead(cid: String) = synchronized(lock) {
        val c = convos().optJSONObject(cid) ?: return@synchronized
        if (c.optInt("unread") == 0) return@synchronized
        c.put("unread", 0)
        changed("convos", cid)
    }

    /**
     * Messages reçus « après lecture » affichés pour la première fois : leur
     * compte à rebours démarre. Renvoie (id, auteur) pour l'accusé de lecture.
     */
    fun markDisplayed(cid: String): List<Pair<String, String>> = synchronized(lock) {
        val now = System.currentTimeMillis()
        val out = ArrayList<Pair<String, String>>()
        for (m in msgs(cid).objects()) {
            if (m.str("dir") != "in" || m.bool("sys") || m.bool("displayed")) continue
            val exp = Logic.normalizeTimerJson(m.opt("exp"), null) ?: continue
            if (exp.mode != "read") continue
            m.put("displayed", true)
            Logic.expiryOnDisplay(exp, now)?.let { m.put("expiresAt", it) }
            out.add(m.optString("id") to m.optString("from"))
        }
        if (out.isNotEmpty()) changed("messages", cid)
        out
    }

    private fun toConversation(c: JSONObject): Conversation {
        val kind = c.optString("kind")
        val gid = c.str("groupId")
        val title = if (kind == "dm") nameOf(c.optString("peer"))
            else state.objOrNew("groups").optJSONObject(gid ?: "")?.str("name") ?: c.str("title") ?: ""
        return Conversation(
            id = c.optString("id"), kind = kind, peerId = c.str("peer"), groupId = gid, title = title,
            lastText = c.str("lastText"), lastAt = c.longOrNull("lastAt") ?: 0L, unread = c.optInt("unread"),
            timer = Logic.normalizeTimerJson(c.opt("timer"), null) ?: defaultTimer(kind), left = c.bool("left"),
            missedCalls = c.optInt("missed"), missedAt = c.longOrNull("missedAt") ?: 0L,
        )
    }

    // =====================================================================
    // Messages
    // =====================================================================

    private fun msgs(cid: String): JSONArray = state.objOrNew("messages").arrOrNew(cid)

    private fun findLocked(id: String): JSONObject? {
        val cid = msgIndex[id] ?: return null
        return msgs(cid).objects().firstOrNull { it.str("id") == id }
    }

    fun messagesJson(cid: String): List<JSONObject> = synchronized(lock) { msgs(cid).objects().map(::jsonCopy) }

    /** Ajoute un message ; false si son id est déjà stocké (doublon) ou la conversation absente. */
    fun addMessage(cid: String, msg: JSONObject): Boolean = synchronized(lock) {
        val id = msg.str("id") ?: return@synchronized false
        val c = convos().optJSONObject(cid)
        if (c == null || msgIndex.containsKey(id)) return@synchronized false
        msgs(cid).put(jsonCopy(msg))
        msgIndex[id] = cid
        c.put("lastText", msg.optString("text")).put("lastAt", msg.longOrNull("at") ?: msg.longOrNull("ts") ?: 0L)
        if (msg.str("dir") == "in" && !msg.bool("sys")) c.put("unread", c.optInt("unread") + 1)
        changed("messages", cid, id)
        true
    }

    /** (conversation, copie du message), ou null. */
    fun findMessage(id: String): Pair<String, JSONObject>? = synchronized(lock) {
        val m = findLocked(id) ?: return@synchronized null
        msgIndex[id]!! to jsonCopy(m)
    }

    fun hasMessage(id: String): Boolean = synchronized(lock) { msgIndex.containsKey(id) }

    /** Remplace les champs donnés ; une valeur JSON null retire le champ. */
    fun patchMessage(id: String, patch: JSONObject): Boolean = synchronized(lock) {
        val m = findLocked(id) ?: return@synchronized false
        for (k in patch.keyList()) {
            val v = patch.opt(k)
            if (v == JSONObject.NULL) m.remove(k) else m.put(k, v)
        }
        changed("messages", msgIndex[id], id)
        true
    }

    fun removeMessages(ids: List<String>) = synchronized(lock) {
        val touched = LinkedHashSet<String>()
        for (id in ids) {
            val cid = msgIndex.remove(id) ?: continue
            val arr = msgs(cid)
            for (i in arr.length() - 1 downTo 0) if (arr.optJSONObject(i)?.str("id") == id) arr.remove(i)
            touched.add(cid)
        }
        if (touched.isEmpty()) return@synchronized
        for (cid in touched) {
            // L'aperçu suit le dernier message restant.
            val last = msgs(cid).objects().lastOrNull()
            convos().optJSONObject(cid)?.put("lastText", last?.optString("text"))
            changed("messages", cid)
        }
        scrubSoon()
    }

    private fun outgoing(filter: (JSONObject) -> Boolean): List<Pair<String, JSONObject>> = synchronized(lock) {
        val all = state.objOrNew("messages")
        all.keyList().flatMap { cid ->
            all.arrOrNew(cid).objects().filter { it.str("dir") == "out" && filter(it) }.map { cid to jsonCopy(it) }
        }
    }

    private fun unsent(m: JSONObject) = m.str("status") == "pending" || m.str("status") == "failed"

    /** Messages sortants en attente d'envoi. */
    fun pendingOutgoing(): List<Pair<String, JSONObject>> = outgoing { it.str("status") == "pending" }

    /** Messages sortants jamais partis dont l'expiration est passée. */
    fun expiredOutgoing(): List<Pair<String, JSONObject>> {
        val now = System.currentTimeMillis()
        return outgoing { unsent(it) && Logic.isExpired(it.longOrNull("expiresAt"), now) }
    }

    fun unsentOutgoing(): List<Pair<String, JSONObject>> = outgoing(::unsent)

    /** Ids sortants de [cid] : tous ceux que j'ai écrits si [owned], sinon ceux encore à envoyer. */
    fun outgoingIds(cid: String, owned: Boolean = false): List<String> = synchronized(lock) {
        msgs(cid).objects().filter { it.str("dir") == "out" && (owned || unsent(it)) }.mapNotNull { it.str("id") }
    }

    /** Retire les messages expirés. */
    fun purgeExpired() = synchronized(lock) {
        val now = System.currentTimeMillis()
        val all = state.objOrNew("messages")
        val ids = all.keyList().flatMap { cid ->
            all.arrOrNew(cid).objects().filter { Logic.isExpired(it.longOrNull("expiresAt"), now) }.mapNotNull { it.str("id") }
        }
        removeMessages(ids)
    }

    /** Prochaine expiration, tous messages confondus. */
    fun nextExpiry(): Long? = synchronized(lock) {
        val all = state.objOrNew("messages")
        all.keyList().flatMap { all.arrOrNew(it).objects() }.mapNotNull { it.longOrNull("expiresAt") }.minOrNull()
    }

    /** Accusé de lecture d'un message sortant « après lecture » : true si son expiration change. */
    fun startReadCountdown(id: String): Boolean = synchronized(lock) {
        val m = findLocked(id) ?: return@synchronized false
        val exp = Logic.normalizeTimerJson(m.opt("exp"), null)
        val cur = m.longOrNull("expiresAt")
        val next = Logic.expiryOnReadReceipt(exp, cur, System.currentTimeMillis())
        if (next == null || next == cur) return@synchronized false
        m.put("expiresAt", next)
        changed("messages", msgIndex[id], id)
        true
    }

    /** Efface tout l'historique ; les conversations restent. */
    fun wipeHistory() = synchronized(lock) {
        val all = state.objOrNew("messages")
        val cids = all.keyList()
        state.put("messages", JSONObject())
        msgIndex.clear()
        for (c in convos().keyList()) convos().optJSONObject(c)?.put("unread", 0)?.remove("lastText")
        for (cid in cids) publishMessages(cid)
        scrubSoon()
        changed("messages")
    }

    fun hasSeen(key: String, id: String): Boolean = synchronized(lock) { state.objOrNew("seen").has("$key|$id") }

    /** Note un id vu ; au-delà de [Logic.SEEN_MAX], les plus anciens partent. */
    fun markSeen(key: String, id: String) = synchronized(lock) {
        val seen = state.objOrNew("seen")
        seen.put("$key|$id", JSONObject().put("at", System.currentTimeMillis()))
        val extra = seen.length() - Logic.SEEN_MAX
        if (extra > 0) seen.keyList().sortedWith(SeenAtComparator(seen)).take(extra).forEach { seen.remove(it) }
        saveSoon()
    }

    private fun toMessage(cid: String, m: JSONObject): Message {
        val status = m.str("status") ?: ""
        val error = m.str("error")
        return Message(
            id = m.optString("id"), convId = cid, from = m.optString("from"), text = m.optString("text"),
            ts = m.longOrNull("ts") ?: 0L, mine = m.str("dir") == "out", status = status,
            expiresAt = m.longOrNull("expiresAt"), system = m.bool("sys"),
            exp = Logic.normalizeTimerJson(m.opt("exp"), null),
            waiting = status == "pending" && (error == "queue_full" || error == "outbox_full"),
            failed = status == "failed",
        )
    }

    // =====================================================================
    // Groupes
    // =====================================================================

    private fun groupsObj() = state.objOrNew("groups")

    fun groupJson(gid: String): JSONObject? = synchronized(lock) { groupsObj().optJSONObject(gid)?.let(::jsonCopy) }

    fun group(gid: String): Group? = synchronized(lock) { groupsObj().optJSONObject(gid)?.let(::toGroup) }

    fun groupIds(): List<String> = synchronized(lock) { groupsObj().keyList() }

    fun setGroup(g: JSONObject) = synchronized(lock) {
        groupsObj().put(g.getString("id"), jsonCopy(g))
        changed("groups")
    }

    /** Retire le groupe ; sa conversation reste, marquée quittée. */
    fun removeGroup(gid: String) = synchronized(lock) {
        groupsObj().remove(gid)
        convos().optJSONObject(convoId("group", gid))?.put("left", true)
        changed("groups")
    }

    fun dropGroupKeys(gid: String) = synchronized(lock) {
        state.objOrNew("gkeys").remove(gid)
        changed("gkeys")
    }

    /** Oublie attestations, retraits, enveloppes en attente et signaux de contrôle du groupe. */
    fun dropGroupData(gid: String) = synchronized(lock) {
        state.objOrNew("attested").remove(gid)
        state.objOrNew("removed").remove(gid)
        state.objOrNew("pendingGm").remove(gid)
        val ctl = state.objOrNew("ctl")
        ctl.keyList().filter { it.startsWith("g:$gid|") }.forEach { ctl.remove(it) }
        changed("groups")
    }

    /** Suis-je membre du groupe ? */
    fun isMember(gid: String): Boolean = synchronized(lock) { Logic.isMember(groupsObj().optJSONObject(gid), sess?.userId) }

    fun roleIn(gid: String, uid: String): String? = synchronized(lock) { Logic.roleOf(groupsObj().optJSONObject(gid), uid) }

    private fun attestedArr(gid: String) = state.objOrNew("attested").arrOrNew(gid)

    fun isAttested(gid: String, uid: String): Boolean = synchronized(lock) { uid in attestedArr(gid).strings() }

    fun attestedOf(gid: String): Set<String> = synchronized(lock) { attestedArr(gid).strings().toSet() }

    /** Atteste [uids] ; renvoie ceux qui ne l'étaient pas. */
    fun attest(gid: String, uids: List<String>): List<String> = synchronized(lock) {
        val arr = attestedArr(gid)
        val have = arr.strings().toHashSet()
        val added = uids.filter { have.add(it) }
        added.forEach { arr.put(it) }
        if (added.isNotEmpty()) changed("groups")
        added
    }

    /** Retire l'attestation de [uids] ; renvoie ceux qui l'avaient. */
    fun unattest(gid: String, uids: List<String>): List<String> = synchronized(lock) {
        val have = attestedArr(gid).strings()
        val gone = have.filter { it in uids }
        if (gone.isEmpty()) return@synchronized gone
        state.objOrNew("attested").put(gid, JSONArray(have.filter { it !in gone }))
        changed("groups")
        gone
    }

    /** Note le retrait de [uids] à [ts] (maintenant par défaut) ; les plus anciens partent au-delà de la borne. */
    fun noteRemoved(gid: String, uids: List<String>, ts: Any? = null) = synchronized(lock) {
        val at = Logic.numberOrNull(ts)?.takeIf { it.isFinite() } ?: System.currentTimeMillis().toDouble()
        val map = state.objOrNew("removed").objOrNew(gid)
        uids.forEach { map.put(it, at) }
        val extra = map.length() - REMOVED_MAX
        if (extra > 0) map.keyList().sortedWith(NoteRemovedComparator(map)).take(extra).forEach { map.remove(it) }
        saveSoon()
    }

    fun removedAt(gid: String, uid: String): Double? = synchronized(lock) { state.optJSONObject("removed")?.optJSONObject(gid)?.num(uid) }

    fun forgetRemoved(gid: String, uids: List<String>) = synchronized(lock) {
        val map = state.objOrNew("removed").optJSONObject(gid) ?: return@synchronized
        uids.forEach { map.remove(it) }
        saveSoon()
    }

    /** (kid, clé) courante du groupe. */
    fun currentGroupKey(gid: String): Pair<String, String>? = synchronized(lock) {
        val k = state.optJSONObject("gkeys")?.optJSONObject(gid) ?: return@synchronized null
        val kid = k.str("cur") ?: return@synchronized null
        k.optJSONObject("keys")?.str(kid)?.let { kid to it }
    }

    fun groupKey(gid: String, kid: String): String? = synchronized(lock) {
        state.optJSONObject("gkeys")?.optJSONObject(gid)?.optJSONObject("keys")?.str(kid)
    }

    /** Garde la clé [kid] (courante si [current]) ; false si une autre clé porte déjà ce kid. */
    fun setGroupKey(gid: String, kid: String, key: String, current: Boolean): Boolean = synchronized(lock) {
        val g = state.objOrNew("gkeys").objOrNew(gid)
        val keys = g.objOrNew("keys")
        val had = keys.str(kid)
        if (had != null && had != key) return@synchronized false
        keys.put(kid, key)
        if (current) g.put("cur", kid)
        changed("gkeys")
        true
    }

    fun pendingGmCount(gid: String): Int = synchronized(lock) { state.optJSONObject("pendingGm")?.optJSONArray(gid)?.length() ?: 0 }

    /** Garde une enveloppe de groupe en attendant sa clé (une fois par id, les plus anciennes partent). */
    fun addPendingGm(env: JSONObject) = synchronized(lock) {
        val gid = env.str("group") ?: return@synchronized
        val arr = state.objOrNew("pendingGm").arrOrNew(gid)
        if (arr.objects().any { it.str("id") == env.str("id") }) return@synchronized
        arr.put(jsonCopy(env))
        while (arr.length() > PENDING_GM_MAX) arr.remove(0)
        saveSoon()
    }

    fun takePendingGm(gid: String): List<JSONObject> = synchronized(lock) {
        val arr = state.objOrNew("pendingGm").remove(gid) as? JSONArray ?: return@synchronized emptyList()
        saveSoon()
        arr.objects()
    }

    /** Dernier horodatage accepté d'un signal de contrôle (conversation, émetteur, type). */
    fun ctlLast(ckey: String, from: String, type: String): Double? = synchronized(lock) {
        state.optJSONObject("ctl")?.num("$ckey|$from|$type")
    }

    fun setCtlLast(ckey: String, from: String, type: String, ts: Double) = synchronized(lock) {
        state.objOrNew("ctl").put("$ckey|$from|$type", ts)
        saveSoon()
    }

    private fun toGroup(g: JSONObject): Group {
        val gid = g.optString("id")
        val me = sess?.userId
        return Group(
            id = gid, kind = g.str("kind") ?: "group", name = g.str("name") ?: "",
            role = Logic.roleOf(g, me) ?: g.str("role") ?: "member",
            members = (g.optJSONArray("members")?.objects() ?: emptyList()).mapNotNull { m ->
                val id = m.str("id") ?: return@mapNotNull null
                val c = contactsObj().optJSONObject(id)
                Member(
                    id = id, handle = c?.str("handle"),
                    displayName = if (id == me) state.optJSONObject("me")?.str("displayName") ?: "" else nameOf(id),
                    role = m.str("role") ?: "member",
                    identityPub = c?.str("identityPub"), dhPub = c?.str("dhPub"), dhSig = c?.str("dhSig"),
                )
            },
            attested = attestedArr(gid).strings().toSet(),
            currentKid = state.optJSONObject("gkeys")?.optJSONObject(gid)?.str("cur"),
            timer = timerOf(convoId("group", gid)),
        )
    }

    // =====================================================================
    // File d'opérations
    // =====================================================================

    fun pendingOps(): List<JSONObject> = synchronized(lock) { state.objOrNew("ops").keyList().mapNotNull { state.objOrNew("ops").optJSONObject(it)?.let(::jsonCopy) } }

    /** Garde l'opération sous son id et la renvoie. */
    fun addOp(op: JSONObject): JSONObject = synchronized(lock) {
        val o = jsonCopy(op)
        state.objOrNew("ops").put(o.getString("id"), o)
        changed("ops")
        jsonCopy(o)
    }

    fun removeOp(id: String) = synchronized(lock) {
        if (state.objOrNew("ops").remove(id) != null) changed("ops")
    }

    // =====================================================================
    // Publication des flux
    // =====================================================================

    fun messages(cid: String): StateFlow<List<Message>> = synchronized(lock) {
        messageFlows.getOrPut(cid) { MutableStateFlow(msgs(cid).objects().map { toMessage(cid, it) }) }
    }

    private fun publishMessages(cid: String) {
        messageFlows[cid]?.value = state.optJSONObject("messages")?.optJSONArray(cid)?.objects()
            ?.map { toMessage(cid, it) } ?: emptyList()
    }

    private fun publishLocked() {
        val s = sess
        val me = state.optJSONObject("me")
        _me.value = if (s == null && me == null) null else Profile(
            id = s?.userId ?: "", handle = me?.str("handle"), displayName = me?.str("displayName"),
            identityPub = s?.identityPub, dhPub = s?.dhPub, dhSig = s?.dhSig,
        )
        val cs = contactsObj()
        _contacts.value = cs.keyList().mapNotNull { cs.optJSONObject(it)?.let(::toContact) }
            .sortedBy { Logic.foldText(nameOf(it.id)) }
        val gs = groupsObj()
        _groups.value = gs.keyList().mapNotNull { gs.optJSONObject(it)?.let(::toGroup) }
        val cv = convos()
        _conversations.value = cv.keyList().mapNotNull { cv.optJSONObject(it)?.let(::toConversation) }
            .sortedByDescending { it.listAt }
        val missed = state.objOrNew("missed")
        _missedRows.value = missed.keyList().mapNotNull { cid ->
            val m = missed.optJSONObject(cid) ?: return@mapNotNull null
            val kind = m.str("kind") ?: "dm"
            val id = m.optString("id")
            Conversation(
                id = cid, kind = kind, peerId = id.takeIf { kind == "dm" }, groupId = id.takeIf { kind != "dm" },
                title = if (kind == "dm") nameOf(id) else gs.optJSONObject(id)?.str("name") ?: "Groupe",
                lastText = null, lastAt = 0L, unread = 0, timer = defaultTimer(kind), left = false,
                missedCalls = m.optInt("n"), missedAt = m.longOrNull("at") ?: 0L, virtual = true,
            )
        }.sortedByDescending { it.listAt }
    }

    /** Republie tout de suite tous les flux depuis l'état. */
    fun publishNow() = synchronized(lock) {
        publishLocked()
        messageFlows.keys.forEach(::publishMessages)
    }
}
