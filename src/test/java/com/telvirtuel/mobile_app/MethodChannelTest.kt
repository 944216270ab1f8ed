/*
 * Drives the app's method channel as the Dart side would, through call and device.call, and checks
 * each answer against the phone's state or the server's lists. Log tests follow entries from
 * logEvent through the pending buffer into uploaded batches. The other tests cover permissions,
 * device and SIM details, sending SMS, battery optimization, Huawei launch settings and the SMS
 * role. They read side effects back from Robolectric shadows, such as started activities and
 * inserted rows.
 */
package com.telvirtuel.mobile_app

import android.app.role.RoleManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.provider.Telephony
import android.telephony.SmsManager
import app.sms2.HuaweiLaunchers
import app.sms2.RemoteLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTelephony

class MethodChannelTest : AppTest() {
    @Test
    fun loggedEventsAreUploadedWithTheDeviceId() {
        device.call("configureLogging", credentials())
        // The debug entry stays out of the buffer, so the count is 2. Level names match in any
        // case, and warn uploads as warning.
        call("logEvent", mapOf("level" to "debug", "tag" to "T", "message" to "below info"))
        call("logEvent", mapOf("level" to "INFO", "tag" to "T", "message" to "one"))
        call("logEvent", mapOf("level" to "warn", "tag" to "T", "message" to "two"))
        assertEquals(2, call("pendingLogCount"))
        call("flushLogs")
        waitUntil { call("pendingLogCount") == 0 }
        val batch = serverList("logs").getJSONObject(0)
        assertEquals("phone-1", batch.getString("device_id"))
        val entries = batch.getJSONArray("logs")
        assertEquals(listOf("info/one", "warning/two"), (0 until 2).map { entries.getJSONObject(it).run { "${getString("level")}/${getString("message")}" } })
        assertEquals("android", entries.getJSONObject(0).getString("source"))
        assertTrue(entries.getJSONObject(0).getLong("logged_at") > 0)
    }

    @Test
    fun offlineLogsKeepTheNewest400AndGoOutBy100() {
        device.call("configureLogging", credentials())
        offline {
            // Putting 401 entries into a buffer that holds 400 drops the oldest, m0. So the first
            // upload starts at m1, and four batches of 100 go out.
            repeat(401) { call("logEvent", mapOf("message" to "m$it")) }
            assertEquals(400, call("pendingLogCount"))
        }
        waitUntil { call("flushLogs") == true && call("pendingLogCount") == 0 }
        val batches = serverList("logs")
        assertEquals(listOf(100, 100, 100, 100), (0 until batches.length()).map { batches.getJSONObject(it).getJSONArray("logs").length() })
        assertEquals("m1", batches.getJSONObject(0).getJSONArray("logs").getJSONObject(0).getString("message"))
    }

    @Test
    fun remoteLevelAndSwitchKeepEntriesOutOfTheBuffer() {
        // Here configureLogging sets only remoteLevel warn, which keeps the info entry out and
        // lets the error in.
        call("configureLogging", mapOf("remoteLevel" to "warn"))
        call("logEvent", mapOf("level" to "info", "message" to "kept out"))
        call("logEvent", mapOf("level" to "error", "message" to "kept"))
        assertEquals(1, call("pendingLogCount"))
        // With log_remote_enabled turned off in telvirtuel_prefs, a new error is not added, so the
        // stored buffer still holds one entry.
        device.app.getSharedPreferences("telvirtuel_prefs", 0).edit().putBoolean("log_remote_enabled", false).commit()
        assertEquals(false, call("isLogUploadEnabled"))
        call("logEvent", mapOf("level" to "error", "message" to "logcat only"))
        assertEquals(1, RemoteLogger.loadBuffer(device.app).length())
    }

    @Test
    fun permissionStatesFollowTheGrants() {
        // All seven permission states read false before device.grant and true after it.
        assertEquals(List(7) { false }, (call("getPermissionsStatus") as Map<*, *>).values.toList())
        device.grant()
        assertEquals(List(7) { true }, (call("getPermissionsStatus") as Map<*, *>).values.toList())
        assertEquals(true, call("logPermissionsSnapshot"))
        // The snapshot line ends with every permission granted, none refused and role_sms=false,
        // since the app is not the default SMS app in this test.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg.endsWith("accordees=[SEND_SMS,RECEIVE_SMS,READ_SMS," +
            "READ_PHONE_STATE,READ_PHONE_NUMBERS,POST_NOTIFICATIONS,CAMERA] refusees=[] role_sms=false") })
    }

    @Test
    fun deviceInfoAndSimCardsComeFromThePhone() {
        assertEquals(Build.MODEL, (call("getDeviceInfo") as Map<*, *>)["model"])
        val sims = call("detectSimCards") as List<*>
        assertEquals(listOf(0 to "+33611111111", 1 to "+33622222222"), sims.map { (it as Map<*, *>)["sim_slot"] to it["phone_number"] })
    }

    @Test
    fun sendSmsGoesOutOnTheChosenSimAndIntoTheSentBox() {
        // Making the app the default SMS package lets isDefaultSmsApp answer true. The send on
        // slot 1 is then read back from the SmsManager for subscription 2, and one row lands in
        // the Sent box.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(device.app.packageName)
        assertEquals(true, call("isDefaultSmsApp"))
        assertEquals(true, call("sendSms", mapOf("phoneNumber" to "+33698765432", "message" to "Salut", "simSlot" to 1)))
        val sent = shadowOf(device.app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(2)).lastSentTextMessageParams
        assertEquals("+33698765432 Salut", "${sent.destinationAddress} ${sent.text}")
        assertEquals(Telephony.Sms.Sent.CONTENT_URI, shadowOf(device.app.contentResolver).insertStatements.single().uri)
        assertTrue(device.call("sendSms", mapOf("message" to "no number")).text.startsWith("error ERROR"))
    }

    @Test
    fun batteryOptimizationIsReadAndItsRequestShown() {
        // The shadow reports the app as already exempt, yet the request is still expected to open
        // one settings screen.
        shadowOf(device.activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(device.app.packageName, true)
        assertEquals(true, call("isBatteryOptimizationDisabled"))
        assertEquals(true, call("requestBatteryOptimizationDisable"))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, device.startedActivities().single().action)
    }

    @Test
    fun huaweiLaunchSettingsOpenOnAHuawei() {
        // The answer follows Build.MANUFACTURER, and the launch settings open the first component
        // of HuaweiLaunchers.components.
        assertEquals(false, call("isHuaweiDevice"))
        ShadowBuild.setManufacturer("HUAWEI")
        assertEquals(true, call("isHuaweiDevice"))
        assertEquals(true, call("openHuaweiLaunchSettings"))
        assertEquals(HuaweiLaunchers.components[0], device.startedActivities().single().component)
    }

    @Test
    fun smsRoleIsRequestedWhereItExists() {
        assertEquals(true, call("isDefaultSmsAppRequired"))
        // The request answers false while RoleManager lacks ROLE_SMS and true once the shadow adds
        // it. It then starts one activity that names that role in its extra.
        assertEquals(false, call("requestDefaultSmsApp"))
        shadowOf(device.activity.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_SMS)
        assertEquals(true, call("requestDefaultSmsApp"))
        assertEquals(RoleManager.ROLE_SMS, device.startedActivities().single().getStringExtra("android.intent.extra.ROLE_NAME"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", device.call("noSuchMethod").text)
    }
}
