package com.syrodex.app.calls

/** Reports the camera loss for [call]. */
internal fun CallCore.reportCameraLost(call: CallCore.Call, what: String) {
    // Passes [what] to cameraLost unchanged.
    cameraLost(call, what)
}
