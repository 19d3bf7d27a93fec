/*
 * Drives HomeActivity under Robolectric through the permission request, the listing of PDFs in the
 * app folder, the image picker that leads to the document screen, and what a created or tapped
 * document offers. Permission answers are fed back as the result of the system's permission
 * screen, so they pass through the activity into PermissionUtils and its four outcomes. Documents
 * are made directly on disk as a PDF and a PNG thumbnail of the same name. Started activities are
 * read back from Robolectric's record, and the picker run and the document screen's result are
 * built here.
 */
package com.qualevel.home

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import com.gun0912.tedpicker.ImagePickerActivity
import com.qualevel.FileImageDecoder
import com.qualevel.ParcellingInstrumentation
import com.qualevel.R
import com.qualevel.app
import com.qualevel.chooseInDialog
import com.qualevel.document.DocumentOperationActivity
import com.qualevel.grantPermissions
import com.qualevel.idle
import com.qualevel.pdfDir
import com.qualevel.runTasksInline
import com.qualevel.texts
import com.qualevel.views
import com.qualevel.writeImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * ParcellingInstrumentation records each started intent as a parcelled copy, so extras such as the
 * chosen image paths must survive parcelling; FileImageDecoder lets the thumbnails decode from
 * their files.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ParcellingInstrumentation::class, FileImageDecoder::class])
class HomeActivityTest {

    private val granted = PackageManager.PERMISSION_GRANTED
    private val denied = PackageManager.PERMISSION_DENIED
    /**
     * The results passed to answer() follow this order: storage first, then camera.
     */
    private val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)

    @Before
    fun setUp() {
        runTasksInline()
        // FileProvider keeps its roots in a static cache, which outlives the external storage of earlier tests.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let {
            (it.get(null) as MutableMap<*, *>).clear()
        }
    }

    /**
     * Only the %PDF header goes into the file; the 10 by 10 PNG of the same name is what the list
     * shows as its thumbnail.
     */
    private fun document(name: String): File {
        writeImage(File(pdfDir(), "$name.png"), 10, 10)
        return File(pdfDir(), "$name.pdf").apply { writeText("%PDF") }
    }

    /**
     * idle() after setup lets the load task's result reach the grid and lay it out.
     */
    private fun start(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { idle() }

    private fun HomeActivity.grid() = findViewById<RecyclerView>(R.id.docRecyclerView)

    private fun HomeActivity.emptyViewShown() = findViewById<View>(R.id.txtEmptyView).visibility == View.VISIBLE

    /**
     * The file name each cell shows; single() fails if a cell shows more or fewer than one text.
     */
    private fun HomeActivity.listed() = (0 until grid().childCount).map { texts(grid().getChildAt(it)).single() }

    @Test
    fun startListsOnlyThePdfsOfTheAppFolderInTwoColumns() {
        // With both permissions held, checkPermission reports PermissionGranted at once and no
        // request is made.
        grantPermissions()
        document("first")
        document("second")
        // A folder named like a PDF and a non-PDF file must both be left out of the list.
        File(pdfDir(), "folder.pdf").mkdir()
        File(pdfDir(), "notes.txt").writeText("")

        val home = start()

        assertEquals(2, (home.grid().layoutManager as GridLayoutManager).spanCount)
        assertEquals(listOf("first.pdf", "second.pdf"), home.listed().sorted())
        // Each shows its thumbnail, the PNG beside it.
        assertTrue(views(home.grid(), ImageView::class.java).all { it.drawable != null })
        assertFalse(home.emptyViewShown())
        // The dialog shown last during start is dismissed by the time the list is laid out.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /** Answers the last permission request as the system does, through the permission screen's result. */
    private fun HomeActivity.answer(vararg results: Int) {
        // Robolectric starts a permission request as an activity for result; its answer carries
        // the names and the grant codes in matching order.
        val request = shadowOf(this).nextStartedActivityForResult.intent
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        shadowOf(this).receiveResult(request, Activity.RESULT_OK, answer)
        idle()
    }

    @Test
    fun permissionsAreAskedAndOnlyAFullGrantLoadsTheDocuments() {
        document("first")
        val home = start()
        // Without the permissions held, start asks for both at once.
        assertEquals(permissions.toList(), shadowOf(home).lastRequestedPermission.requestedPermissions.toList())

        // Storage granted and camera denied makes pending [CAMERA], fewer than the two asked, so
        // PermissionUtils reports PartialPermissionGranted and nothing loads.
        home.answer(granted, denied)
        // Empty arrays reach PermissionUtils' first branch, PermissionDenied, which must not load
        // the list either.
        home.onRequestPermissionsResult(1001, emptyArray(), IntArray(0)) // a cancelled request
        idle()
        assertEquals(0, home.grid().adapter!!.itemCount)

        // A second screen, answered with both granted, lists the document.
        val again = start()
        again.answer(granted, granted)
        assertEquals(listOf("first.pdf"), again.listed())
    }

    @Test
    fun aDenialShowsTheRationaleWhoseOkAsksAgainAndWhoseCancelLoadsNothing() {
        document("first")
        val home = start()
        // With the rationale flag set, an all-denied answer skips NeverAskAgain and shows the
        // rationale dialog instead.
        permissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }

        home.answer(denied, denied)
        val rationale = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(
            listOf(home.getString(R.string.app_name), home.getString(R.string.storage_permission_info_message)),
            texts(rationale.window!!.decorView).take(2)
        )
        // OK asks again for the still-pending permissions, so a second answer is needed, and its
        // Cancel reports PermissionDenied.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        home.answer(denied, denied)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(0, home.grid().adapter!!.itemCount)
    }

    @Test
    fun aDenialForGoodOffersToOpenTheAppSettings() {
        val home = start()
        // No rationale flag: both permissions are pending and neither has a rationale, so
        // PermissionUtils reports NeverAskAgain, which shows the message with an action.
        home.answer(denied, denied)
        assertTrue(texts(home).contains(home.getString(R.string.storage_permission_info_message)))

        // The snackbar's action opens the app's details page in the system settings, addressed by
        // a package: Uri.
        home.window.decorView.findViewById<Button>(android.support.design.R.id.snackbar_action).performClick()
        val settings = shadowOf(home).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:com.qualevel"), settings.data)
    }

    /** Runs the picker that the home screen started: ticks the named images in that order and taps Done, or backs out. */
    private fun HomeActivity.pick(vararg names: String) {
        val request = shadowOf(this).nextStartedActivityForResult
        // Clearing the record after taking the picker request means a later nextStartedActivity
        // sees only what the pick led to.
        shadowOf(this).clearNextStartedActivities()
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, request.intent).setup().get()
        val list = views(picker.window.decorView, ListView::class.java).single()
        // Each name is clicked in turn, and that order is the order of the returned Uris.
        names.forEach { name -> list.performItemClick(null, (0 until list.count).single { list.getItemAtPosition(it) == name }, 0) }
        if (names.isEmpty()) picker.onBackPressed() else views(picker.window.decorView, Button::class.java).single().performClick()
        // The picker's result goes straight to onActivityResult with the request code the home
        // screen used.
        onActivityResult(request.requestCode, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    @Test
    fun pickedImagesOpenTheDocumentScreenAndACancelledPickChangesNothing() {
        grantPermissions()
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val first = writeImage(File(pictures, "a.png"), 20, 20)
        val second = writeImage(File(pictures, "b.jpg"), 20, 20)
        val home = start()
        val selectImages = home.findViewById<Button>(R.id.btnSelectImages)

        selectImages.performClick()
        // Backing out of the picker starts nothing.
        home.pick()
        assertNull(shadowOf(home).nextStartedActivity)

        selectImages.performClick()
        // b.jpg is ticked first, so its path comes first in the document intent.
        home.pick("b.jpg", "a.png")
        val document = shadowOf(home).nextStartedActivity
        assertEquals(
            listOf(second.path, first.path),
            document.getStringArrayListExtra(DocumentOperationActivity.KEY_INTENT_SELECTED_IMAGES)
        )
        // The parcelled intent still opens the document screen with both images.
        val screen = Robolectric.buildActivity(DocumentOperationActivity::class.java, document).setup().get()
        idle()
        assertEquals(2, screen.findViewById<RecyclerView>(R.id.imagesRecyclerView).childCount)
    }

    @Test
    fun aCreatedDocumentIsListedAndViewedOrShared() {
        grantPermissions()
        val home = start()
        val pdf = document("made")
        // These extras match the ones the document screen returns: option 0 to view, and the PDF
        // path.
        val result = Intent().putExtra("option", 0).putExtra("document_path", pdf.path)

        home.onActivityResult(1003, Activity.RESULT_OK, result)
        idle()
        assertEquals(listOf("made.pdf"), home.listed())
        // The viewer is not started at once but only after 200 ms of main-looper time.
        assertNull(shadowOf(home).nextStartedActivity)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val view = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The PDF goes out as a FileProvider content Uri with the PDF MIME type.
        assertEquals("content://com.swift.imagetopdf.provider/documents/QualevelPDF/made.pdf", view.data.toString())
        assertEquals("application/pdf", view.type)

        home.onActivityResult(1003, Activity.RESULT_OK, result.putExtra("option", 1))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Option 1 opens a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the same content
        // Uri as its stream.
        val share = shadowOf(home).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/pdf", share.type)
        assertEquals(view.data, share.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun viewingWithNoPdfAppShowsAToast() {
        grantPermissions()
        val pdf = document("only")
        val home = start()
        // From here Robolectric resolves each started intent against the installed activities,
        // none of which views a PDF, so opening it fails.
        shadowOf(app).checkActivities(true)

        home.grid().getChildAt(0).performClick()
        // Tapping a cell opens its options, and option 0 is View.
        chooseInDialog(0)
        assertEquals("No activity found to open this file.", ShadowToast.getTextOfLatestToast())
        assertTrue(pdf.exists())
    }

    @Test
    fun deletingADocumentRemovesItsFilesAndAGoneOneFails() {
        grantPermissions()
        val first = document("first")
        document("second")
        val home = start()
        // A document tapped in the list offers four options, with Delete at index 2.
        val options = listOf(R.string.view, R.string.share, R.string.delete, R.string.cancel).map(home::getString)

        // The cell is found by name, since the test does not fix the listing order.
        home.grid().getChildAt(home.listed().indexOf("first.pdf")).performClick()
        assertEquals(options, (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { list ->
            (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        })
        chooseInDialog(2)
        // Delete removes both the PDF and its PNG, shows the success message and drops the cell.
        assertFalse(first.exists() || File(pdfDir(), "first.png").exists())
        assertTrue(texts(home).contains(home.getString(R.string.document_delete_success)))
        assertEquals(listOf("second.pdf"), home.listed())

        home.grid().getChildAt(0).performClick()
        // The file goes between the tap and the choice, so the delete fails; with no PDF left, the
        // empty view shows.
        File(pdfDir(), "second.pdf").delete()
        chooseInDialog(2)
        assertTrue(texts(home).contains(home.getString(R.string.document_delete_fail)))
        assertTrue(home.emptyViewShown())
    }
}
