package com.telvirtuel.mobile_app

import app.sms.SmsGatewayHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Ecran Flutter de l'application : enregistre le canal de la passerelle SMS.
 */
class MainActivity : FlutterActivity() {
    val smsHelper = SmsHelper(this)
    val deviceInfoHelper = DeviceInfoHelper(this)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler(SmsGatewayHandler(this))
    }

    companion object {
        const val CHANNEL = "com.telvirtuel.mobile_app/sms_gateway"
    }
}
