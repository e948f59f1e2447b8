/*
 * Robolectric tests that drive the app_control and db_explorer method channels through
 * FlutterSide. Each test builds its own FlutterSide, calls channel methods and checks the Reply.
 * It also checks the Android side effects that Robolectric shadows expose: scheduled alarms,
 * window brightness, exit records, started pickers, folders in the cache directory, System.err
 * output and permission requests.
 */
package com.melleto.main

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.melleto.testing.FlutterSide
import com.melleto.testing.Reply
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.security.Security
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AppChannelsTest {
    /**
     * The control channel carries app-level actions. The explorer channel carries zip picking,
     * import preparation and finishApp.
     */
    private val control = "melleto/app_control"
    private val explorer = "melleto/db_explorer"

    @Test
    fun restartAppSchedulesTheLaunchIntentThenFinishes() {
        val app = FlutterSide()
        assertEquals(Reply("success", true), app.call(control, "restartApp"))
        // Robolectric records the alarm instead of firing it, so the test inspects the
        // PendingIntent's saved Intent.
        val alarms = shadowOf(app.activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        val launch = shadowOf(alarm.operation).savedIntent
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        // Bitwise check: CLEAR_TASK must be among the launch flags, whatever other flags are set.
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // Finishing is expected only after the looper advances, so the check follows 300 ms of
        // idle time.
        app.idleFor(300)
        assertTrue(app.activity.isFinishing)

        // With MainActivity removed from the shadow PackageManager, a second restart must answer
        // the RESTART_FAILED error code instead of true.
        shadowOf(app.activity.packageManager).removeActivity(app.activity.componentName)
        assertEquals("RESTART_FAILED", app.call(control, "restartApp").code)
    }

    @Test
    fun windowBrightnessIsSetAndRead() {
        val app = FlutterSide()
        // Brightness travels as a Double fraction and is compared with a 1e-6 tolerance rather
        // than exactly.
        assertEquals(Reply("success", true), app.call(control, "setWindowBrightness", mapOf("value" to 0.25)))
        assertEquals(0.25, app.call(control, "getWindowBrightness").value as Double, 1e-6)
        // Calling without "value" resets the brightness, and -1.0 is read back, which is the
        // window's value for no override.
        app.call(control, "setWindowBrightness", emptyMap<String, Any>())
        assertEquals(-1.0, app.call(control, "getWindowBrightness").value as Double, 1e-6)
    }

    @Test
    fun exitReasonsAreFilteredBySinceMs() {
        val app = FlutterSide()
        val am = shadowOf(app.activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        // Two exit records for this package, at 1000 and 3000 ms. The reason code is passed
        // through as given.
        for (ts in listOf(1_000L, 3_000L)) {
            am.addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setProcessName(app.activity.packageName)
                    .setTimestamp(ts).setReason(6).setDescription("crash $ts").build(),
            )
        }
        // sinceMs 2000 falls between the two timestamps, so only the 3000 record remains. The
        // argument goes in as an Int, while the row's timestamp comes back as a Long.
        val list = app.call(control, "exitReasonsSince", mapOf("sinceMs" to 2_000)).value as List<*>
        assertEquals(1, list.size)
        val row = list[0] as Map<*, *>
        assertEquals(3_000L, row["timestamp"])
        assertEquals("crash 3000", row["description"])
    }

    @Test
    fun memoryProfileReportsFigures() {
        // Only the shape is checked: totalMemBytes is a non-negative Long, and the three other
        // keys are present.
        val mem = FlutterSide().call(control, "memoryProfile").value as Map<*, *>
        assertTrue((mem["totalMemBytes"] as Long) >= 0)
        assertTrue(mem.keys.containsAll(listOf("isLowRamDevice", "memoryClassMb", "largeMemoryClassMb")))
    }

    @Test
    fun pickZipFileAnswersThePickedUriOnceAtATime() {
        val app = FlutterSide()
        val shadow = shadowOf(app.activity)
        var first: Reply? = null
        // send does not wait for the reply, so the first pick stays open while the second call is
        // answered PICKER_IN_PROGRESS.
        app.send(explorer, "pickZipFile") { first = it }
        assertEquals("PICKER_IN_PROGRESS", app.call(explorer, "pickZipFile").code)
        // The picker started for the first call must be an ACTION_OPEN_DOCUMENT intent. Its result
        // is fed back through the shadow.
        val picker = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/backup.zip")))
        assertEquals(Reply("success", "content://docs/backup.zip"), first)

        // Once a result has come back, a new pick is allowed. Cancelling answers success with a
        // null value rather than an error.
        var cancelled: Reply? = null
        app.send(explorer, "pickZipFile") { cancelled = it }
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(Reply("success", null), cancelled)

        // RESULT_OK without a data Uri gives the NO_FILE error.
        var empty: Reply? = null
        app.send(explorer, "pickZipFile") { empty = it }
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertEquals("NO_FILE", empty?.code)
    }

    @Test
    fun prepareImportZipUnpacksAValidZipAndRejectsOthers() {
        val app = FlutterSide()
        // Builds a temporary zip whose entries each hold "data of " plus the entry name, and
        // returns its file Uri, so prepareImportZip reads a real file.
        fun zip(vararg names: String): String {
            val f = File.createTempFile("import", ".zip")
            ZipOutputStream(f.outputStream()).use { z ->
                names.forEach { z.putNextEntry(ZipEntry(it)); z.write("data of $it".toByteArray()); z.closeEntry() }
            }
            return Uri.fromFile(f).toString()
        }
        // This set of entries is accepted. The checks below expect entries unpacked flat into
        // workingDir, so backup/app.db becomes app.db.
        val ok = app.call(explorer, "prepareImportZip", mapOf("uri" to zip("metadata/meta_data.json", "preferences.json", "backup/app.db")))
        val dir = File((ok.value as Map<*, *>)["workingDir"] as String)
        assertEquals(true, (ok.value as Map<*, *>)["success"])
        assertEquals("data of backup/app.db", File(dir, "app.db").readText())
        assertTrue(File(dir, "meta_data.json").exists())

        // Entries named metadata.json and app.db at the root are rejected as INVALID_ZIP.
        val bad = app.call(explorer, "prepareImportZip", mapOf("uri" to zip("metadata.json", "app.db")))
        assertEquals("INVALID_ZIP", bad.code)
        // A rejected import must leave no working folder behind: only the first import's
        // db_import_ folder remains in the cache.
        assertEquals(listOf(dir.name), app.activity.cacheDir.list()!!.filter { it.startsWith("db_import_") })
        // A blank uri gives INVALID_URI. A well-formed uri pointing to a missing file fails later,
        // as IMPORT_PREPARE_ERROR.
        assertEquals("INVALID_URI", app.call(explorer, "prepareImportZip", mapOf("uri" to " ")).code)
        assertEquals("IMPORT_PREPARE_ERROR", app.call(explorer, "prepareImportZip", mapOf("uri" to "file:///no/such.zip")).code)
    }

    @Test
    fun finishAppFinishesTheTask() {
        val app = FlutterSide()
        assertEquals(Reply("success", true), app.call(explorer, "finishApp"))
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun onCreateRegistersBouncyCastleFiltersVendorFramesAndAsksForBluetooth() {
        // Removing the provider first shows that onCreate adds it back, rather than finding one
        // left by another test.
        Security.removeProvider("BC")
        val err = ByteArrayOutputStream()
        val realErr = System.err
        // System.err is swapped before the activity is created, so the filter installed in
        // onCreate wraps this capture stream. Autoflush makes each println visible at once.
        System.setErr(PrintStream(err, true))
        // Resets the static flag through reflection. If an earlier test had left it true, onCreate
        // would not install the filter again.
        MainActivity::class.java.getDeclaredField("vendorErrFilterInstalled").apply { isAccessible = true }.setBoolean(null, false)
        try {
            val app = FlutterSide()
            assertNotNull(Security.getProvider("BC"))
            // Three lines of one trace are printed. The exception line and the app's own frame
            // must pass, and the frame from the SDK package must be dropped.
            System.err.println("java.lang.RuntimeException: org.json error")
            System.err.println("\tat com.tfhka.emiterlibrary.Sdk.run(Sdk.java:1)")
            System.err.println("\tat com.melleto.main.MainActivity.run(MainActivity.kt:1)")
            assertEquals(
                "java.lang.RuntimeException: org.json error\n\tat com.melleto.main.MainActivity.run(MainActivity.kt:1)\n",
                err.toString(),
            )
            // Only the last permission request is inspected, and it must include both Bluetooth
            // permissions.
            val asked = shadowOf(app.activity).lastRequestedPermission
            assertTrue(asked.requestedPermissions.toList().containsAll(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)))
        } finally {
            // Restores the real stream even when an assertion fails, so later tests keep their
            // output.
            System.setErr(realErr)
        }
    }
}
