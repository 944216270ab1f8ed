/*
 * Checks that texts received on the device reach the server's received list and leave the relay
 * queue, whose size queued reads. Each test calls configureLogging, feeds texts through
 * device.receiveSms and polls with waitUntil until that end state holds.
 */
package com.telvirtuel.mobile_app

import app.sms2.IncomingSmsRelay
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class IncomingSmsTest : AppTest() {
    /**
     * Renders the entries in server order as sender, a space, then message: sender +33612345678
     * with message Bonjour gives "+33612345678 Bonjour".
     */
    private fun receivedTexts() = serverList("received").let { list -> (0 until list.length()).map { list.getJSONObject(it).run { "${getString("sender")} ${getString("message")}" } } }

    private fun queued() = IncomingSmsRelay.queuedIncomingCount(device.app)

    @Test
    fun incomingSmsIsRelayedToTheServer() {
        device.call("configureLogging", credentials())
        device.receiveSms("+33612345678", "Bonjour")
        waitUntil { receivedTexts() == listOf("+33612345678 Bonjour") && queued() == 0 }
    }

    @Test
    fun smsQueuedWhileTheServerIsDownGoOutInOrderOnTheNextPoll() {
        device.call("configureLogging", credentials())
        offline {
            device.receiveSms("+33612345601", "premier")
            device.receiveSms("+33612345602", "second")
            waitUntil { !IncomingSmsRelay.relaying }
            assertEquals(2, queued())
        }
        device.call("startGatewayService", credentials())
        waitUntil { receivedTexts() == listOf("+33612345601 premier", "+33612345602 second") && queued() == 0 }
    }

    @Test
    fun smsRefusedWith422LeavesTheQueue() {
        device.call("configureLogging", credentials())
        // An empty message draws the server's 422, yet it is expected to leave the queue while
        // nothing reaches received.
        device.receiveSms("+33612345678", "")
        waitUntil { queued() == 0 && !IncomingSmsRelay.relaying }
        assertEquals(emptyList<String>(), receivedTexts())
    }

    @Test
    fun multipartPartsArrivingApartAreJoinedInOrder() {
        device.call("configureLogging", credentials())
        // Both pieces share their first two values. The piece marked 2 arrives first but ends last
        // in the joined text.
        device.receiveSms("+33612345678", " tout le monde", intArrayOf(7, 2, 2))
        assertEquals(0, queued())
        device.receiveSms("+33612345678", "Bonjour", intArrayOf(7, 2, 1))
        waitUntil { receivedTexts() == listOf("+33612345678 Bonjour tout le monde") }
    }

    @Test
    fun lonePartIsSentIncompleteAfterTheTimeout() {
        device.call("configureLogging", credentials())
        device.receiveSms("+33612345678", "Bonjour", intArrayOf(8, 2, 1))
        // Idling the main looper for 61 seconds runs the tasks due by then, so the piece whose
        // partner never comes goes out alone.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        waitUntil { receivedTexts() == listOf("+33612345678 Bonjour") }
    }
}
