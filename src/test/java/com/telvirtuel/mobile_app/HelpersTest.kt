package com.telvirtuel.mobile_app

import android.app.role.RoleManager
import android.graphics.Insets
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import app.display.DisplayHelpers
import app.sms2.DelayedTask
import app.sms2.ServiceFieldSetter
import h.i_2
import i.q_2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun displayHelpersBuildWhatTheyName() {
        val roleManager = RuntimeEnvironment.getApplication().getSystemService(RoleManager::class.java)!!
        assertEquals(RoleManager.ROLE_SMS, DisplayHelpers.createSmsRoleIntent(roleManager).getStringExtra("android.intent.extra.ROLE_NAME"))
        assertEquals(Insets.of(0, 0, 0, 48), DisplayHelpers.insetsBottom(48))
        val reader = DisplayHelpers.createPrivateImageReader(64, 32)
        assertEquals(listOf(34, 7, 64), listOf(reader.imageFormat, reader.maxImages, reader.width))
    }

    @Test
    fun delayedTasksCallTheObjectsTheyWrap() {
        val calls = mutableListOf<String>()
        val capture = Shadow.newInstanceOf("android.hardware.camera2.impl.CameraCaptureSessionImpl") as CameraCaptureSession
        val camera2 = Shadow.newInstanceOf("android.hardware.camera2.impl.CameraDeviceImpl") as CameraDevice
        DelayedTask(P.a_2 { count, payload -> calls += "call $count $payload" }, 4, "payload").run()
        DelayedTask(i_2(object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureSequenceAborted(session: CameraCaptureSession, sequenceId: Int) { calls += "aborted $sequenceId ${session === capture}" }
        }), capture, 5, 2).run()
        DelayedTask(q_2(object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {}
            override fun onDisconnected(camera: CameraDevice) {}
            override fun onError(camera: CameraDevice, error: Int) { calls += "error $error ${camera === camera2}" }
        }), camera2, 3, 3).run()
        assertEquals(listOf("call 4 payload", "aborted 5 true", "error 3 true"), calls)
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun heartbeatStreakIsStoredThroughServiceFieldSetter() {
        val service = Robolectric.buildService(GatewaySmsService::class.java).get()
        repeat(2) {
            GatewaySmsService.handleHeartbeatResult(service, 503, service.lastHeartbeatStatus, service.heartbeatStreak,
                "ok", "refused", ServiceFieldSetter(service, 1) as (Int, Int) -> Unit)
        }
        assertEquals(listOf(503, 2, 0, 0), listOf(service.lastHeartbeatStatus, service.heartbeatStreak, service.lastPollingStatus, service.pollingStreak))
    }
}
