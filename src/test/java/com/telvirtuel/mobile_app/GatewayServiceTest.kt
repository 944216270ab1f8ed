package com.telvirtuel.mobile_app

import android.telephony.SmsManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class GatewayServiceTest : AppTest() {
    @Test
    fun startedServiceBeatsPollsSendsConfirmsAndStops() {
        server.queueSms(JSONObject().put("recipient", "+33698765432").put("message", "Salut").put("sim_slot", 1))
        server.queueSms(JSONObject().put("recipient", "").put("message", "refused by Android"))
        device.call("startGatewayService", credentials())
        assertEquals(true, call("isServiceRunning"))
        waitUntil { serverList("confirmations").length() == 2 && serverList("heartbeats").length() == 1 }
        assertEquals(2, serverList("heartbeats").getJSONArray(0).length())
        val (sent, failed) = serverList("confirmations").let { it.getJSONObject(0) to it.getJSONObject(1) }
        assertEquals("sent +33622222222", "${sent.getString("status")} ${sent.getString("sim_phone_number")}")
        assertEquals("failed", failed.getString("status"))
        val params = shadowOf(device.app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(2)).lastSentTextMessageParams
        assertEquals("+33698765432", params.destinationAddress)
        call("stopGatewayService")
        assertEquals(false, call("isServiceRunning"))
        assertEquals(0, device.scheduledAlarms().size)
    }

    @Test
    fun alarmsWakeOneHeartbeatAndOnePoll() {
        device.call("startGatewayService", credentials())
        waitUntil { serverList("heartbeats").length() == 1 && server.state().getInt("polls") == 1 }
        assertEquals(2, device.scheduledAlarms().size)
        device.fireAlarms()
        waitUntil { serverList("heartbeats").length() == 2 && server.state().getInt("polls") == 2 }
        assertEquals(2, device.scheduledAlarms().size)
    }

    @Test
    fun refusedKeyIsLoggedOnceWhileItLasts() {
        device.call("startGatewayService", credentials("revoked"))
        waitUntil { device.runningService()!!.lastHeartbeatStatus == 401 }
        device.fireAlarms()
        waitUntil { device.runningService()!!.heartbeatStreak == 2 }
        assertEquals(1, ShadowLog.getLogsForTag("GatewaySmsService").count { it.msg.startsWith("Heartbeat REFUSE par le serveur : HTTP 401") })
    }

    @Test
    fun heartbeatReplySetsRemoteLogging() {
        server.updateSettings(JSONObject().put("log_remote_enabled", false).put("log_remote_level", "ERR"))
        device.call("startGatewayService", credentials())
        waitUntil { call("isLogUploadEnabled") == false }
        assertEquals("error", device.app.getSharedPreferences("telvirtuel_prefs", 0).getString("log_remote_level", null))
    }
}
