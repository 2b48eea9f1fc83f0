package com.syrodex.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.syrodex.app.AppContainer

/**
 * Boot and app-update broadcasts: starts [SyrodexService] when [BootStart] says so (an identity, and for
 * a boot the start-on-boot switch).
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!BootStart.handles(intent.action)) return
        if (BootStart.shouldStart(intent.action, AppContainer.hasIdentity(), AppContainer::startOnBoot)) {
            SyrodexService.start(context)
        }
    }
}
