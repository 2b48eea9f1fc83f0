/*
 * Wraps a Compose test rule in a RuleChain whose outer rule runs first and registers
 * ComponentActivity with Robolectric's package manager, so the activity the compose rule launches
 * can be resolved.
 */
package com.syrodex.app.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

/** [compose] hosts a ComponentActivity the hand-written manifest doesn't declare: it is declared first. */
internal fun withComponentActivity(compose: TestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // addActivityIfNotPresent leaves an existing entry alone, so running this before every
        // test adds the activity once and never twice.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}).around(compose)
