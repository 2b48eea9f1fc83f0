package com.syrodex.app.profile

import com.syrodex.app.contract.NetError
import com.syrodex.app.core.AppStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.HashMap

class ProfileSync internal constructor(
    private val port: Port,
    private val store: AppStore,
) {
    private var stopped = false

    // "<groupId>|<uid>" -> sha of the group photo last sent to that member
    private val sentG = HashMap<String, String>()

    /** Transport used to deliver profile packets. */
    interface Port {
        /** Scope for sends that outlive the caller. */
        val scope: CoroutineScope

        /** Next outbound timestamp. */
        fun nextTs(): Long

        /** Sends [payload] as a direct message to [to]. */
        suspend fun sendDm(to: String, payload: JSONObject)

        /** Sends [payload] as a message to the group [groupId]. */
        suspend fun sendGm(groupId: String, payload: JSONObject)
    }

    /** Sends one queued group photo job ("G:<groupId>" to the whole group,
     *  otherwise "<prefix><groupId>:<uid>" to one member) and returns its
     *  outcome: "ok", "skip", "wait", "again", "fatal" or "transient". */
    private suspend fun sendGroupJob(deps: ProfileDeps, job: String): String {
        val isGroup = job.startsWith("G:")
        // Fixed offsets assume a 2-character prefix and a 32-character group id, with the member
        // uid after the colon at index 34; a shorter job string throws.
        val a = job.substring(2, 34)
        val b = if (isGroup) null else job.substring(35)
        if (!canEditGroupPhoto(a)) return "skip"
        val cur = deps.store.group(a) ?: return "skip"
        if (b != null) {
            if (cur.kind != "photo" && cur.kind != "video") return "skip"
            if (!store.isAttested(a, b)) return "skip"
            if (gkeyPending(a, b)) return "wait"
            if (sentG["$a|$b"] == cur.sha) return "skip" // already sent this version
        }
        // Missing media: retry if a newer version replaced it, otherwise give up.
        val fullJpeg = if (cur.kind == "none") null else deps.store.readGroupJpeg(a)
        val webmOrig = if (cur.kind == "video") deps.store.readGroupWebm(a) else null
        if (cur.kind != "none" &&
            (fullJpeg == null || (cur.kind == "video" && webmOrig == null))) {
            // Media missing because a newer version replaced it is retried; missing media for the
            // same version is final.
            return if (!sameVersion(deps.store.group(a), cur)) "again" else "fatal"
        }
        val groupTs = if (isGroup) nextGroupTs(deps, a) else ProfileProto.groupDmTs(port.nextTs(), cur.ts)

        val packets = when (cur.kind) {
            "photo" ->
                ProfileProto.build(cur.kind, fullJpeg, null, groupTs,
                    ProfileProto.newId(), "group.photo", if (isGroup) null else a)
            "video" ->
                // full = WebM original, second = the clip's JPEG
                ProfileProto.build(cur.kind, webmOrig, fullJpeg, groupTs,
                    ProfileProto.newId(), "group.photo", if (isGroup) null else a)
            else ->
                ProfileProto.build("none", null, null, groupTs,
                    ProfileProto.newId(), "group.photo", if (isGroup) null else a)
        }
        // Once stopped, every send error counts as "transient" so the job is kept for a retry
        // rather than dropped.
        fun fail(e: Exception): String =
            if (stopped) "transient"
            else if (isTransient(e) || (e as? NetError)?.code == "no_group_key") "transient"
            else "fatal"
        // The group version and key are checked again before every packet.
        for ((i, p) in packets.withIndex()) {
            // A version change mid-send stops with "again", so members never get packets from two
            // versions.
            if (!sameVersion(deps.store.group(a), cur)) return "again"
            if (isGroup && store.currentGroupKey(a) == null) return "skip"
            try {
                if (isGroup) port.sendGm(a, p) else port.sendDm(b!!, p)
            } catch (e: Exception) {
                return fail(e)
            }
            // Packets are 150 ms apart, with no wait after the last.
            if (i < packets.size - 1) delay(150)
        }
        if (isGroup) {
            deps.store.noteGroupTs(a, groupTs) { synced -> sameVersion(synced, cur) }
        } else {
            // Clearing forgets every sent version at once, so members may get their current photo
            // again.
            if (sentG.size >= 5_000) sentG.clear() // bounded memory
            // A null sha is stored as an empty string.
            sentG["$a|$b"] = cur.sha ?: ""
        }
        return "ok"
    }
}
