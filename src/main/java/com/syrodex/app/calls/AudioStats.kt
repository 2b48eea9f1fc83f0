package com.syrodex.app.calls

/** Оба уровня одним снимком. */
data class AudioStats(val remote: AudioLevel?, val local: AudioLevel?)
