package com.telvirtuel.mobile_app

import gateway.StubGatewayServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: the app under Robolectric as its Android host, and the Flutter host's part. Each
 * line `method {json arguments}` of standard input goes through MainActivity's channel and its
 * reply is printed; `!sms <from> <text>`, `!alarms` and `!grant` act on the device.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val arguments = System.getProperty(ARGUMENTS, "").split(' ').filter { it.isNotEmpty() }
        val server = if (arguments.size >= 2) null else StubGatewayServer(0, "dev-key")
        println("gateway server: ${server?.baseUrl() ?: arguments[0]} api key: ${if (server == null) arguments[1] else "dev-key"}")
        val device = Device()
        println("MainActivity ready on channel ${MainActivity.CHANNEL}")
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            when {
                line.isEmpty() -> continue
                line == "!alarms" -> device.fireAlarms().also { println("alarms fired") }
                line == "!grant" -> device.grant().also { println("permissions granted") }
                line.startsWith("!sms ") -> line.removePrefix("!sms ").split(" ", limit = 2)
                    .let { device.receiveSms(it[0], it.getOrElse(1) { "" }) }.also { println("sms delivered") }
                else -> {
                    val json = JSONObject(line.substringAfter(' ', "{}"))
                    val arguments = json.keys().asSequence().associateWith { key -> json.opt(key).takeIf { it != JSONObject.NULL } }
                    println(device.call(line.substringBefore(' '), arguments).text)
                }
            }
            device.startedActivities().forEach { println("activity started: $it") }
        }
        device.stopService()
        server?.stop()
    }

    companion object {
        /** Robolectric loads this class again in its sandbox, so the arguments go through a property. */
        private const val ARGUMENTS = "app.host.arguments"

        /** Arguments: none to start the stub server, or its base URL and API key. */
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(ARGUMENTS, args.joinToString(" "))
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
