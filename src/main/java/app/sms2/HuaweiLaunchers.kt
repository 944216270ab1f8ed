package app.sms2

import android.content.ComponentName

/**
 * Ecrans « Lancement d'applications » des ROM Huawei puis Honor, dans l'ordre d'essai.
 */
object HuaweiLaunchers {
    val components = listOf(
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
    )
}
