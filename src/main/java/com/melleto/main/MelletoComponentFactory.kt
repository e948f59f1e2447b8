package com.melleto.main

import android.app.Activity
import android.app.AppComponentFactory
import android.app.Application
import android.content.Intent

/**
 * The app's start: Android builds MainActivity through this factory (named in the manifest), which
 * hands it the versionName from the package's PackageInfo.
 */
class MelletoComponentFactory : AppComponentFactory() {
    private var application: Application? = null

    override fun instantiateApplication(cl: ClassLoader, className: String): Application =
        super.instantiateApplication(cl, className).also { application = it }

    override fun instantiateActivity(cl: ClassLoader, className: String, intent: Intent?): Activity {
        val app = application
        if (className != MainActivity::class.java.name || app == null) {
            return super.instantiateActivity(cl, className, intent)
        }
        val versionName = app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty()
        return MainActivity(versionName)
    }
}
