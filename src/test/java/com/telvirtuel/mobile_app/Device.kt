package com.telvirtuel.mobile_app

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.telephony.SubscriptionManager
import app.sms2.PermissionChecker
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/**
 * Android's part of the app's host under Robolectric, for AppHost and the tests: MainActivity
 * set up, two SIMs, service starts and stops carried out, SMS broadcasts, alarms and grants.
 */
class Device {
    val app: Application = RuntimeEnvironment.getApplication()
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private var service: ServiceController<GatewaySmsService>? = null

    init {
        // Listed with the higher subscription id first: the app orders them.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(listOf(
            SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setNumber("+33622222222")
                .setCarrierName("Free").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setNumber("+33611111111")
                .setCarrierName("Orange").buildSubscriptionInfo()))
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
    }

    /** The answer of one method call, as the Dart side receives it. */
    class Reply : MethodChannel.Result {
        var value: Any? = null
        var text = "no reply"
        override fun success(result: Any?) { value = result; text = "success $result" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { text = "error $errorCode: $errorMessage" }
        override fun notImplemented() { text = "notImplemented" }
    }

    fun call(method: String, arguments: Map<String, Any?> = emptyMap()): Reply {
        val reply = Reply()
        activity.flutterEngine.dartExecutor.binaryMessenger.send(MainActivity.CHANNEL, MethodCall(method, arguments), reply)
        pump()
        return reply
    }

    /** Runs what the main looper holds, then carries out the service starts and stops asked for. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val started = service
            if (started == null) {
                service = Robolectric.buildService(GatewaySmsService::class.java, intent).create().startCommand(0, 1)
            } else {
                started.get().onStartCommand(intent, 0, 2)
            }
        }
        while (shadowApp.nextStoppedService != null) stopService()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun stopService() {
        service?.destroy()
        service = null
    }

    fun runningService(): GatewaySmsService? = service?.get()

    fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    fun grant() = shadowOf(app).grantPermissions(*PermissionChecker.requiredPermissions.map { it as String }.toTypedArray())

    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    fun scheduledAlarms() = alarms.scheduledAlarms

    fun fireAlarms() {
        scheduledAlarms().forEach { alarms.fireAlarm(it) }
        pump()
    }

    /** Delivers an SMS-DELIVER PDU in UCS-2; part = (reference, total, sequence) of a multipart SMS. */
    fun receiveSms(from: String, text: String, part: IntArray? = null) {
        val digits = from.filter(Char::isDigit)
        val header = part?.let { byteArrayOf(5, 0, 3, it[0].toByte(), it[1].toByte(), it[2].toByte()) } ?: ByteArray(0)
        val body = text.toByteArray(Charsets.UTF_16BE)
        val pdu = ByteArrayOutputStream().apply {
            write(byteArrayOf(0, if (part == null) 0x04 else 0x44, digits.length.toByte(), 0x91.toByte()))
            (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2)
                .forEach { write(it[1].digitToInt(16) shl 4 or it[0].digitToInt(16)) }
            write(byteArrayOf(0, 8, 0x62, 0x21, 0x51, 0x21, 0, 0, 0, (header.size + body.size).toByte()))
            write(header)
            write(body)
        }.toByteArray()
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu))
            .putExtra("format", "3gpp").putExtra(SubscriptionManager.EXTRA_SLOT_INDEX, 0))
        pump()
    }
}
