package com.syrodex.app
import com.syrodex.stubs.StubServer
import org.junit.Test
import org.junit.Assert.assertTrue
class StubSmokeTest { @Test fun starts() { val s = StubServer().start(); println(s.httpUrl + " " + s.httpsUrl); assertTrue(s.port > 0 && s.tlsPort > 0); s.stop() } }
