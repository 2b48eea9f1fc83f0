package com.syrodex.app.calls

/** A local or remote video feed. */
interface VideoFeed
