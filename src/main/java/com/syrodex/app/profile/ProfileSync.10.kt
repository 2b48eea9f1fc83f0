package com.syrodex.app.profile

import com.syrodex.app.contract.NetError
import com.syrodex.app.core.AppStore
import com.syrodex.app.core.Logic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject

class ProfileSync(
    internal val store: AppStore,
    internal val port: Port,
) {

    private var stopped = false

    interface Port {
        val scope: CoroutineScope

        fun nextTs(): Long

        suspend fun sendDm(to: String, payload: JSONObject)

        suspend fun sendGm(groupId: String, payload: JSONObject)
    }

    /**
     * Sends the given media version chunk by chunk to a group ("g") or a direct chat.
     * Returns null on success, otherwise "permanent", "transient" or "busy".
     */
    private suspend fun sendVersion(deps: ProfileDeps, m: ProfileMediaStore.Ref, kind: String, id: String): String? {
        val payloads: List<JSONObject> = when (m.kind) {
            "none" -> ProfileProto.build("none", null, null, port.nextTs(), ProfileProto.newId())
            "photo" -> {
                val jpeg = deps.store.readMineJpeg() ?: return "permanent"
                ProfileProto.build("photo", jpeg, null, port.nextTs(), ProfileProto.newId())
            }
            "video" -> {
                val webm = deps.store.readMineWebm() ?: return "permanent"
                // A video version needs both the webm and the jpeg. If either is missing the
                // result is "permanent".
                val jpeg = deps.store.readMineJpeg() ?: return "permanent"
                ProfileProto.build("video", webm, jpeg, port.nextTs(), ProfileProto.newId())
            }
            else -> return "permanent"
        }
        var failure: Exception? = null
        for ((i, item) in payloads.withIndex()) {
            // Re-check before every chunk whether the group may still be sent to.
            if (kind == "g" && !groupSendable(id)) return "permanent"
            try {
                if (kind == "g") port.sendGm(id, item) else port.sendDm(id, item)
            } catch (e: Exception) {
                failure = e
                // The first failed chunk ends the loop, so later chunks are never sent.
                break
            }
            // Waits 150 ms between chunks but not after the last one.
            if (i < payloads.size - 1) delay(150L)
        }
        val e = failure ?: return null
        // Once stopped, any send failure is reported as "transient", whatever the error.
        if (stopped) return "transient"
        val code = (e as? NetError)?.code
        return when {
            // Checked before isTransient so that full queues or outboxes report "busy" rather than
            // "transient".
            code == "queue_full" || code == "outbox_full" -> "busy"
            isTransient(e) -> "transient"
            else -> "permanent"
        }
    }

    /** Group photo edits need manager rights, a current group key and membership. */
    fun canEditGroupPhoto(gid: String): Boolean = try {
        // The id pattern is checked first, so a malformed id never reaches the store. Any
        // exception yields false.
        gid.matches(ProfileProto.GROUP_ID_RE) &&
            Logic.isManager(store.groupJson(gid), getMe()) &&
            store.currentGroupKey(gid) != null &&
            store.isMember(gid)
    } catch (e: Exception) { false }

    /**
     * A null stored version never matches. Only kind and sha are compared.
     */
    private fun sameVersion(a: ProfileMediaStore.Ref?, b: ProfileMediaStore.Ref): Boolean =
        a != null && a.kind == b.kind && a.sha == b.sha

    /** Group timestamp against the stored group version's timestamp. */
    private suspend fun nextGroupTs(deps: ProfileDeps, gid: String): Long {
        val floor = deps.store.group(gid)?.ts
        return ProfileProto.groupSendTs(port.nextTs(), floor)
    }
}
