package com.syrodex.app.ui.data

import com.syrodex.app.contract.VpnStatus

internal class VpnCombiner {
    /**
     * The status's own exit wins; s is used only when exit is null.
     */
    suspend operator fun invoke(v: VpnStatus, s: String): UiVpn = UiVpn(
        state = v.state,
        exit = v.exit ?: s,
        message = v.message,
        since = v.since,
        ipAfter = v.ipAfter,
    )
}
