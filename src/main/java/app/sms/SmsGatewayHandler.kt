/*
 * Routes Flutter method-channel calls to native Android work: diagnostic log writes and uploads,
 * default-SMS role and permission queries, SMS sending, starting and stopping the gateway service,
 * and battery and autostart settings screens. onMethodCall picks a branch by method name, and each
 * branch answers through result with success, error or notImplemented. Working objects come from
 * the host activity (smsHelper, deviceInfoHelper) and from RemoteLogger, and the preferences file
 * named by PREFS_NAME holds the remote log level. Most branches turn an exception into an "ERROR"
 * reply, but several status queries answer with a fixed fallback value instead.
 */
package app.sms

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.provider.Telephony
import app.display.DisplayHelpers
import app.sms2.HuaweiLaunchers
import app.sms2.PermissionChecker
import app.sms2.RemoteLogger
import com.telvirtuel.mobile_app.GatewaySmsService
import com.telvirtuel.mobile_app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

/**
 * Gestionnaire des appels de méthode Flutter de MainActivity
 */
class SmsGatewayHandler(private val context: MainActivity) : MethodCallHandler {

    /**
     * Traite l'appel Flutter selon le nom de la méthode demandée
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Unknown method names fall through to notImplemented rather than to an error reply.
        when (call.method) {
            // ---------------------------------------------------------------------------
            // Journal de diagnostic
            // ---------------------------------------------------------------------------
            "logEvent" -> {
                try {
                    // Missing arguments get defaults (level "info", tag "Flutter", empty message),
                    // so a call with no arguments still writes an info entry.
                    val level = call.argument<String>("level") ?: "info"
                    val tag = call.argument<String>("tag") ?: "Flutter"
                    val message = call.argument<String>("message") ?: ""
                    // Levels are matched without regard to case, "warn" is an alias for warning,
                    // and an unknown level such as "verbose" is written at info rather than
                    // rejected; error entries carry no throwable.
                    when (level.lowercase()) {
                        "debug" -> RemoteLogger.debug(context, tag, message)
                        "info" -> RemoteLogger.info(context, tag, message)
                        "warning", "warn" -> RemoteLogger.warning(context, tag, message)
                        "error" -> RemoteLogger.error(context, tag, message, null)
                        else -> RemoteLogger.info(context, tag, message)
                    }
                    result.success(true)
                } catch (e: Exception) {
                    result.error("ERROR", "Erreur écriture du journal: ${e.message}", null)
                }
            }

            "configureLogging" -> {
                try {
                    // Each value is passed exactly as read, so any one that Flutter omits reaches
                    // saveConfig as null.
                    RemoteLogger.saveConfig(
                        context,
                        baseUrl = call.argument<String>("baseUrl"),
                        apiKey = call.argument<String>("apiKey"),
                        deviceId = call.argument<String>("deviceId")
                    )
                    // Le niveau du journal distant n'est enregistré que s'il est fourni.
                    val remoteLevel = call.argument<String>("remoteLevel")
                    // The level is normalized and stored only when remoteLevel is given, so
                    // leaving it out keeps whatever level was stored before.
                    if (remoteLevel != null) {
                        // apply() writes asynchronously, so the success reply below can be sent
                        // before the value reaches disk.
                        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                            .edit()
                            .putString("log_remote_level", RemoteLogger.normalizeLevel(remoteLevel))
                            .apply()
                    }
                    result.success(true)
                } catch (e: Exception) {
                    result.error("ERROR", "Erreur configuration du journal: ${e.message}", null)
                }
            }

            "flushLogs" -> {
                try {
                    // The reply is sent only after flushBuffer returns, and an exception from it
                    // becomes an ERROR reply.
                    RemoteLogger.flushBuffer(context)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("ERROR", "Erreur envoi du journal: ${e.message}", null)
                }
            }

            "pendingLogCount" -> {
                try {
                    // The buffer is loaded under RemoteLogger.bufferLock, so the count is not
                    // taken while another holder of that lock is changing it; the reply is the
                    // length() of what loadBuffer returns.
                    val count = synchronized(RemoteLogger.bufferLock) {
                        RemoteLogger.loadBuffer(context.applicationContext).length()
                    }
                    result.success(count)
                } catch (e: Exception) {
                    // Any failure reports zero pending entries instead of an error.
                    result.success(0)
                }
            }

            // ---------------------------------------------------------------------------
            // Passerelle SMS, permissions et réglages
            // ---------------------------------------------------------------------------
            "isServiceRunning" -> {
                // Reads the service's running flag directly without contacting the service.
                result.success(GatewaySmsService.running)
            }
            "isLogUploadEnabled" -> {
                // Indique au code Flutter si le téléversement est autorisé.
                try {
                    result.success(RemoteLogger.isRemoteEnabled(context))
                } catch (e: Exception) {
                    // On failure the answer is true, so Flutter then treats upload as allowed.
                    result.success(true)
                }
            }
            "isDefaultSmsApp" -> {
                var isDefault = false
                try {
                    // The app counts as default only when its package name equals the system's
                    // default SMS package; a null default compares unequal and gives false.
                    isDefault = context.packageName == Telephony.Sms.getDefaultSmsPackage(context)
                } catch (e: Exception) {
                    // A failed check is logged, and the reply stays false.
                    RemoteLogger.warning(context, "SmsStore", "Etat du role SMS illisible : ${e.message}")
                }
                result.success(isDefault)
            }
            "requestDefaultSmsApp" -> {
                try {
                    var isDefault = false
                    // This inner try covers only the role check, so a failed check counts as "not
                    // default" and the request below still goes ahead.
                    try {
                        isDefault = context.packageName == Telephony.Sms.getDefaultSmsPackage(context)
                    } catch (e: Exception) {
                        RemoteLogger.warning(context, "SmsStore", "Etat du role SMS illisible : ${e.message}")
                    }
                    // Three outcomes: already default returns true with no UI, below API 29 the
                    // older change-default intent is used, and otherwise RoleManager is used.
                    if (isDefault) {
                        // L'application détient déjà le rôle, inutile d'ouvrir la demande
                        result.success(true)
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // Avant Android 10, le changement passe par l'action historique
                        RemoteLogger.info(context, "MainActivity", "Demande de changement d'application SMS par defaut (Android < 10)")
                        // Launched with startActivity, so the user's choice is not reported back;
                        // true only means the dialog was opened.
                        context.startActivity(
                            Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                                .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.packageName)
                        )
                        result.success(true)
                    } else {
                        val roleManager = context.getSystemService(RoleManager::class.java)
                        // Both the RoleManager service and role availability, as judged by
                        // DisplayHelpers, must hold before the request is shown; otherwise false
                        // is returned after an error log.
                        if (roleManager != null && DisplayHelpers.isSmsRoleAvailable(roleManager)) {
                            RemoteLogger.info(context, "MainActivity", "Demande du role SMS presentee a l'utilisateur")
                            val intent = DisplayHelpers.createSmsRoleIntent(roleManager)
                            // REQUEST_DEFAULT_SMS lets the activity match the answer when it comes
                            // back; true here again only means the request was shown.
                            context.startActivityForResult(intent, REQUEST_DEFAULT_SMS)
                            result.success(true)
                        } else {
                            RemoteLogger.error(context, "MainActivity", "Role SMS indisponible sur cet appareil : les permissions SMS resteront refusees", null)
                            result.success(false)
                        }
                    }
                } catch (e: Exception) {
                    // Failures in the launch path are logged with the exception and also returned
                    // to Flutter as an ERROR reply.
                    RemoteLogger.error(context, "MainActivity", "Impossible d'ouvrir la demande de role SMS", e)
                    result.error("ERROR", "Erreur lors de la demande du rôle SMS: ${e.message}", null)
                }
            }
            "logPermissionsSnapshot" -> {
                try {
                    RemoteLogger.info(context, "MainActivity", "Etat des permissions : ${PermissionChecker.describePermissions(context)}")
                    result.success(true)
                } catch (e: Exception) {
                    result.success(false)
                }
            }
            "getPermissionsStatus" -> {
                try {
                    result.success(PermissionChecker.getPermissionStates(context))
                } catch (e: Exception) {
                    result.error("ERROR", "Erreur lors de la lecture des permissions: ${e.message}", null)
                }
            }
            "getDeviceInfo" -> {
                try {
                    val deviceInfo = context.deviceInfoHelper.getDeviceInfo()
                    result.success(deviceInfo)
                } catch (e: Exception) {
                    result.error("ERROR", "Erreur lors de la récupération des infos device: ${e.message}", null)
                }
            }
            "detectSimCards" -> {
                try {
                    val smsHelper = context.smsHelper
                    result.success(smsHelper.detectSimCards())
                } catch (e: Exception) {
                    result.error("ERROR", "Erreur lors de la détection des SIM: ${e.message}", null)
                }
            }
            "sendSms" -> {
                try {
                    // phoneNumber and message are required: a missing one throws at !! and comes
                    // back as an ERROR reply, while simSlot may be null.
                    val phoneNumber = call.argument<String>("phoneNumber")!!
                    val message = call.argument<String>("message")!!
                    val simSlot = call.argument<Int>("simSlot")
                    val smsHelper = context.smsHelper
                    // The last argument is passed as null, and the Boolean from sendSms is
                    // returned unchanged.
                    val success = smsHelper.sendSms(phoneNumber, message, simSlot, null)
                    result.success(success)
                } catch (e: Exception) {
                    result.error("ERROR", "Erreur lors de l'envoi du SMS: ${e.message}", null)
                }
            }
            "startGatewayService" -> {
                try {
                    // The connection values travel as the extras api_key, device_id and base_url;
                    // a missing argument is put as a null extra.
                    val intent = Intent(context, GatewaySmsService::class.java).apply {
                        putExtra("api_key", call.argument<String>("apiKey"))
                        putExtra("device_id", call.argument<String>("deviceId"))
                        putExtra("base_url", call.argument<String>("baseUrl"))
                    }
                    // From API 26 a background start must go through startForegroundService, and
                    // the service is then expected to call startForeground promptly; older
                    // versions use startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent)
                    } else {
                        context.startService(intent)
                    }
                    // true means the start request was issued, not that the service is up;
                    // isServiceRunning reports that.
                    result.success(true)
                } catch (e: Exception) {
                    result.error("ERROR", "Erreur lors du démarrage du service: ${e.message}", null)
                }
            }
            "stopGatewayService" -> {
                try {
                    // The Boolean from stopService is ignored, so the reply is true whether or not
                    // the service was running.
                    context.stopService(Intent(context, GatewaySmsService::class.java))
                    result.success(true)
                } catch (e: Exception) {
                    result.error("ERROR", "Erreur lors de l'arrêt du service: ${e.message}", null)
                }
            }
            "isBatteryOptimizationDisabled" -> {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                // Answers whether the system currently exempts this package from battery
                // optimizations.
                result.success(powerManager.isIgnoringBatteryOptimizations(context.packageName))
            }
            "requestBatteryOptimizationDisable" -> {
                try {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        // The package: URI makes the system dialog ask about this app alone.
                        data = Uri.parse("package:${context.packageName}")
                    }
                    context.startActivity(intent)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("ERROR", "Erreur lors de la demande: ${e.message}", null)
                }
            }
            "isHuaweiDevice" -> {
                // Lowercasing lets the substring test match any capitalization, so "HUAWEI" and
                // "Honor" both give true.
                val manufacturer = Build.MANUFACTURER.lowercase()
                result.success(manufacturer.contains("huawei") || manufacturer.contains("honor"))
            }
            "openHuaweiLaunchSettings" -> {
                // Ouvre le réglage Huawei/Honor « Lancement d'applications » si la ROM l'expose
                var opened = false
                // Candidates are tried in list order; the first one that resolves and starts wins,
                // and the loop then stops.
                for (component in HuaweiLaunchers.components) {
                    val intent = Intent().apply {
                        this.component = component
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // resolveActivity returns null when no installed activity answers the
                    // component, so such entries are skipped without an attempt to launch.
                    if (intent.resolveActivity(context.packageManager) == null) continue
                    // A component that resolves can still refuse to start; the exception is
                    // swallowed and the next candidate is tried.
                    try {
                        context.startActivity(intent)
                        opened = true
                        break
                    } catch (e: Exception) {
                        // Composant refusé par la ROM, on tente la suite
                    }
                }
                // When no candidate opened, the app details screen is tried as a fallback; its
                // success does not change opened, so the reply stays false.
                if (!opened) {
                    // Repli : écran de détail de l'application
                    try {
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.parse("package:${context.packageName}"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (e: Exception) {
                        // Aucun écran des réglages n'est disponible
                    }
                }
                // opened is true only when a manufacturer screen itself was started, and that
                // value is both logged and returned.
                RemoteLogger.info(context, "MainActivity", "Reglage Huawei « Lancement d'applications » ouvert : $opened")
                result.success(opened)
            }
            "isDefaultSmsAppRequired" -> {
                // Le rôle SMS par défaut n'existe qu'à partir d'Android 10
                result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        /**
         * Name of the shared preferences file where the configureLogging branch stores
         * log_remote_level.
         */
        private const val PREFS_NAME = "telvirtuel_prefs"
        // Code de requête utilisé pour retrouver le retour de la demande de rôle SMS
        private const val REQUEST_DEFAULT_SMS = 4501
    }
}
