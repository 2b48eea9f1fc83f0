package com.syrodex.app.calls

import kotlinx.coroutines.Job

/** Suspends until [job] completes. */
internal suspend fun awaitJob(job: Job) = job.join()
