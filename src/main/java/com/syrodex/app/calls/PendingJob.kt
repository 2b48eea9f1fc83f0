package com.syrodex.app.calls

import kotlinx.coroutines.Job

/** A job still pending or running, for callers that must await completion; null when nothing is queued or running. */
internal fun CallCore.pendingJob(): Job? {
    if (outq.isEmpty() && inflight.isEmpty() && pumpJob == null) return null
    // The first in-flight job is returned before pumpJob, so callers await it first.
    return inflight.firstOrNull() ?: pumpJob
}
