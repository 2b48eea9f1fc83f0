package com.syrodex.app

import android.app.Application
import com.syrodex.app.profile.sandbox.IsolatedProcess
import com.syrodex.app.ui.data.ContainerBackend

/** Process entry point. Builds the [AppContainer] once and resolves the
 *  shared backend from it. */
open class SyrodexApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Isolated sandbox processes share this Application class but must not
        // touch [AppContainer]; bail before init.
        val uid = android.os.Process.myUid()
        if (IsolatedProcess.isIsolatedUid(uid)) return
        // Must run before the backend lookup below, which the class doc says is resolved from this
        // container.
        AppContainer.init(this)
        // Create the backend eagerly at process start.
        ContainerBackend.get(this)
    }
}
