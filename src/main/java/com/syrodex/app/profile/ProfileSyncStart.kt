package com.syrodex.app.profile

import kotlinx.coroutines.launch

// Startup: bind the store, attach photos, prune and refresh, then launch the drain loop.
internal suspend fun ProfileSync.startSync(deps: ProfileDeps, owner: String, epoch: String) {
  try {
    // Binding comes first because attach and refresh both take the store bound here.
    deps.store.bind(owner, epoch)
    ProfilePhotos.attach(this, deps.store, owner)
    pruneNow(deps)
    ProfilePhotos.refresh(deps.store)
  } catch (_: Exception) {
    // A failed step ends startup early; drain is launched either way.
  }
  port.scope.launch { drain() }
}
