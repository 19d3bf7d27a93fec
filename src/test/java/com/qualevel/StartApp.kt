package com.qualevel

import android.app.Activity
import android.content.pm.PackageManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, for the README's start command (`mvn -B test -Dtest=StartApp`): starts
 * the manifest's launcher activity as the launcher would, with the permissions the manifest asks for granted,
 * lets the document list load and prints the text the screen then shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val manager = app.packageManager
        val permissions = manager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*permissions!!)
        runTasksInline()
        val launch = manager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        idle()
        println("${launcher.simpleName} shows:")
        texts(activity).forEach { println("  $it") }
    }
}
