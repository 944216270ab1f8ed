package com.telvirtuel.mobile_app

import gateway.StubGatewayServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app started as a user starts it, with the stub gateway server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubGatewayServer
    lateinit var device: Device

    @Before
    fun startApp() {
        server = StubGatewayServer(0, KEY)
        device = Device()
    }

    @After
    fun stopApp() {
        device.stopService()
        server.stop()
    }

    fun credentials(key: String = KEY) = mapOf("baseUrl" to server.baseUrl(), "apiKey" to key, "deviceId" to "phone-1")

    fun call(method: String, arguments: Map<String, Any?> = emptyMap()) = device.call(method, arguments).value

    fun serverList(name: String): JSONArray = server.state().getJSONArray(name)

    /** Stops the server, then starts another on the same port after [offline]. */
    fun offline(offline: () -> Unit) {
        val port = server.baseUrl().substringAfterLast(':').toInt()
        server.stop()
        offline()
        server = StubGatewayServer(port, KEY)
    }

    fun waitUntil(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 8_000
        while (!check() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue("not reached in time", check())
    }

    companion object {
        const val KEY = "test-key"
    }
}
