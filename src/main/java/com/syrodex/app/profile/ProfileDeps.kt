package com.syrodex.app.profile

// ProfileDeps bundles the media store and the optional media seam.
class ProfileDeps(val store: ProfileMediaStore, val media: ProfileMedia?)
