/*
 * Decides whether to hold the proximity lock: an earpiece call with no speaker or headset, while
 * left is unset.
 */
package com.syrodex.app.calls

class ProximityPolicy {
    private var left = false

    @Synchronized
    fun update(earpieceCall: Boolean, speaker: Boolean, headset: Boolean, foreground: Boolean, screenOn: Boolean): Boolean {
        if (!earpieceCall) {
            left = false
        } else if (foreground) {
            left = false
        } else if (screenOn) {
            left = true
        }
        return earpieceCall && !speaker && !headset && !left
    }
}
