package com.syrodex.app.core

import com.syrodex.app.contract.NetError
import com.syrodex.app.contract.PinOpts
import com.syrodex.app.contract.PinResult
import com.syrodex.app.profile.ProfileSync
import java.util.HashMap
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Queue of persisted net.ops (payloads, cursor revokes, group leaves and gkey
 * ops) with backoff retry, and TOFU profile verification with a throttled
 * rejection warning.
 */
class ChatEngine(
    internal val store: AppStore,
    internal val net: SyrodexNet,
    private val profile: ProfileSync,
    internal val now: () -> Long,
    internal val scope: CoroutineScope,
) {

    // Delayed retry of the net.op queue; only one is armed at a time.
    private var opsJob: Job? = null
    // Last time (ms) an unverifiable-key notice was shown, per profile id.
    private val rejectedAt = HashMap<String, Long>()
    // Ids of ops in progress, so a concurrent pass does not run the same op twice.
    private val opsBusy = HashSet<String>()
    // Groupes quittés dont l'op group.leave n'est pas encore passée.
    private val leftGroups = HashSet<String>()

    private suspend fun runOp(t: JSONObject) {
        // Ops with no id, or already running in another pass, are skipped and stay stored; this
        // early return also skips onGkeyDone.
        val id = t.optString("id"); if (id.isEmpty() || opsBusy.contains(id)) return
        opsBusy.add(id)
        try {
            // The target is read lazily, only in the payload branch.
            val revoke = t.optJSONArray("revoke"); val leave = str(t, "leave"); val to = { t.optJSONObject("to") }
            if (revoke != null) {
                net.revoke(strings(revoke))
            } else if (leave != null) {
                net.request("group.leave", JSONObject().put("groupId", leave))
                leftGroups.remove(leave)
            } else if (t.optJSONObject("gkey") != null) {
                runGkeyOp(t)
            } else {
                val to0 = to()
                if (to0 != null && str(to0, "user") != null) {
                    sendPayloadDm(str(to0, "user")!!, t.getJSONObject("payload"), id)
                } else if (to0 != null && str(to0, "group") != null) {
                    val g = str(to0, "group")!!
                    // A group no longer in the store gets no send, yet the op is still removed
                    // below as done.
                    if (store.groupJson(g) != null) sendPayloadGm(g, t.getJSONObject("payload"), id)
                }
            }
            // An op is removed only after its handler returns without throwing.
            store.removeOp(id)
        } catch (e: Exception) {
            rethrowIfStopped()
            val code = (e as? NetError)?.code ?: (e as? ChatError)?.code
            // Permanent = non-transient and not a missing group key. A missing
            // group key is kept and retried like a transient failure.
            val permanent = !isTransient(e) && code != "no_group_key"
            if (!permanent) {
                // Keep the op; unless offline, re-arm the drain job after a backoff
                // so it still retries when nothing else triggers a run.
                if (code != "offline" && opsJob == null) {
                    // The delay is always that of attempt 1. opsJob is cleared before runOps so a
                    // failure inside it can arm the next retry.
                    opsJob = scope.launch { delay(Logic.retryDelay(1)); opsJob = null; runOps() }
                }
            } else {
                // Permanent → drop the op. Notify only for a queued payload, and not
                // on a not_found race.
                val g = str(t, "leave")
                if (g != null) leftGroups.remove(g)
                store.removeOp(id)
                if (t.has("payload") && code != "not_found") {
                    toast("Non transmis : ${errorText(e)}")
                }
            }
        } finally {
            opsBusy.remove(id)
            // Runs after every gkey op that got past the busy check, whether it succeeded, failed
            // or was dropped.
            if (t.has("gkey")) profile.onGkeyDone()
        }
    }

    /**
     * TOFU verification of a received profile: pins it through the store and
     * reports the outcome, warning on a key change and, at most once a minute
     * per profile, on a rejected profile that carries a dhSig.
     */
    private suspend fun pinVerified(u: JSONObject?, expectedId: String?, known: Boolean): PinResult {
        val p = profileFrom(u) ?: return PinResult.Rejected("bad_profile")
        val res = store.pinContact(p, PinOpts(expectedId, known))
        when (res) {
            is PinResult.Rejected -> {
                // The throttle key is expectedId when given, otherwise the profile's own id.
                val k = expectedId ?: p.id; val now = now()
                // Without a dhSig the profile claimed no key we failed to verify: reject silently.
                if (u != null && (u.opt("dhSig") == null || u.opt("dhSig") == JSONObject.NULL)) return res
                val last = rejectedAt[k] ?: 0L
                // The first rejection finds 0 and is shown. Repeats within 60 s stay silent.
                if (now - last > 60_000L) {
                    // Clearing the whole map bounds its size, but lets every profile warn again at
                    // once.
                    if (rejectedAt.size > 500) rejectedAt.clear()
                    rejectedAt[k] = now
                    toast("Profil refusé : le serveur a présenté une clé non vérifiable pour ${store.nameOf(k)}")
                }
                return res
            }
            is PinResult.KeyChanged -> { warnKeyChange(p.id); return res }
            is PinResult.Pinned -> return res
        }
    }
}
