package com.telvirtuel.mobile_app

import android.content.Context
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import app.sms2.IncomingSmsRelay
import app.sms2.RemoteLogger
import app.sms2.SubscriptionIdComparator

/**
 * Cartes SIM du telephone et envoi des SMS sur la SIM choisie.
 */
class SmsHelper(private val context: Context) {

    /** SIM actives, par identifiant d'abonnement croissant ; vide si la liste est illisible. */
    fun listSimCards(): List<Map<String, Any?>> = activeSubscriptions().map { info ->
        val card = mutableMapOf<String, Any?>("sim_slot" to info.simSlotIndex)
        if (IncomingSmsRelay.isValidPhoneNumber(info.number)) card["phone_number"] = info.number
        card["carrier_name"] = info.carrierName?.toString()
        card
    }

    fun detectSimCards(): List<Map<String, Any?>> = listSimCards()

    fun findSimBySlot(slot: Int): SubscriptionInfo? = activeSubscriptions().firstOrNull { it.simSlotIndex == slot }

    /**
     * Envoie le SMS sur la SIM du slot, sinon sur celle du numero simPhone, sinon sur la SIM par
     * defaut. Retourne false si Android refuse l'envoi.
     */
    fun sendSms(recipient: String, message: String, simSlot: Int?, simPhone: String?): Boolean {
        return try {
            val sim = simSlot?.let { findSimBySlot(it) }
                ?: simPhone?.let { phone -> activeSubscriptions().firstOrNull { it.number == phone } }
            val smsManager = context.getSystemService(SmsManager::class.java)!!
                .createForSubscriptionId(sim?.subscriptionId ?: SubscriptionManager.getDefaultSmsSubscriptionId())
            val parts = smsManager.divideMessage(message)
            if (parts.size > 1) {
                smsManager.sendMultipartTextMessage(recipient, null, parts, null, null)
            } else {
                smsManager.sendTextMessage(recipient, null, message, null, null)
            }
            IncomingSmsRelay.writeSentSms(context, recipient, message, System.currentTimeMillis(), simSlot)
            true
        } catch (e: Exception) {
            RemoteLogger.error(context, "SmsHelper", "Envoi du SMS vers $recipient refuse par Android", e)
            false
        }
    }

    private fun activeSubscriptions(): List<SubscriptionInfo> = try {
        context.getSystemService(SubscriptionManager::class.java)!!.activeSubscriptionInfoList.orEmpty()
            .sortedWith(SubscriptionIdComparator())
    } catch (e: Exception) {
        emptyList()
    }
}
