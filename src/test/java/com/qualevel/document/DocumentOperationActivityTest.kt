/*
 * Drives DocumentOperationActivity under Robolectric with two PNG files, one larger than an A4
 * page and one smaller, and checks its grid, its menu, the crop round and PDF creation. Each test
 * starts the screen from an intent of image paths and then works it as a user would: menu clicks,
 * the crop screen answered through its own activity, and the name dialog of Create. Created PDFs
 * are read back with iText to check page size and where each image lands. AsyncTasks run inline,
 * so a create finishes within the click unless a test swaps the executor.
 */
package com.qualevel.document

import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import com.itextpdf.text.Document
import com.itextpdf.text.Image
import com.itextpdf.text.PageSize
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.PdfWriter
import com.itextpdf.text.pdf.parser.ImageRenderInfo
import com.itextpdf.text.pdf.parser.Matrix
import com.itextpdf.text.pdf.parser.PdfReaderContentParser
import com.itextpdf.text.pdf.parser.RenderListener
import com.itextpdf.text.pdf.parser.TextRenderInfo
import com.qualevel.DecodingMediaStore
import com.qualevel.FileImageDecoder
import com.qualevel.R
import com.qualevel.app
import com.qualevel.chooseInDialog
import com.qualevel.grantPermissions
import com.qualevel.home.MyImageRenderListener
import com.qualevel.idle
import com.qualevel.pdfDir
import com.qualevel.runTasksInline
import com.qualevel.views
import com.qualevel.writeImage
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.io.FileOutputStream

/**
 * The two shadows make images decode from the files themselves, so the grid, the crop screen and
 * the PDF all get the PNGs' real sizes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FileImageDecoder::class, DecodingMediaStore::class])
class DocumentOperationActivityTest {

    /**
     * 700 by 1000 px, larger than an A4 page of 595 by 842 pt, so the PDF test expects it scaled
     * down.
     */
    private lateinit var large: File
    private lateinit var small: File

    @Before
    fun setUp() {
        // Set before any activity exists, so every AsyncTask the screen starts runs on the test
        // thread.
        runTasksInline()
        grantPermissions()
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        large = writeImage(File(pictures, "large.png"), 700, 1000)
        small = writeImage(File(pictures, "small.png"), 200, 100)
    }

    /**
     * setup() runs create, start and resume, and idle() lets the grid lay out so that childCount
     * counts its cells; the controller is returned so a test can rotate the screen.
     */
    private fun launch(vararg images: File) = DocumentOperationActivity.newIntent(app, images.mapTo(ArrayList()) { it.path })
        .let { Robolectric.buildActivity(DocumentOperationActivity::class.java, it).setup().also { idle() } }

    private fun start(vararg images: File): DocumentOperationActivity = launch(*images).get()

    /**
     * The paths are read from the view model, whose list the crop round rewrites.
     */
    private fun DocumentOperationActivity.images() =
        ViewModelProviders.of(this).get(DocumentOperationViewModel::class.java).selectedImagePaths

    /**
     * Both callbacks run on a fresh menu, so visibility set in onPrepareOptionsMenu is seen.
     */
    private fun DocumentOperationActivity.menu() = MenuBuilder(this).also {
        onCreateOptionsMenu(it)
        onPrepareOptionsMenu(it)
    }

    /** Answers the crop screen that the activity started, cropping or backing out; gives its title. */
    private fun DocumentOperationActivity.crop(accept: Boolean): String {
        // Taking the request removes it from the record, so the next call reads the next crop
        // screen, and null means none was started.
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, request.requestCode)
        val cropScreen = Robolectric.buildActivity(CropImageActivity::class.java, request.intent).setup().get()
        val menu = MenuBuilder(cropScreen).also { cropScreen.onCreateOptionsMenu(it) }
        if (accept) cropScreen.onOptionsItemSelected((0 until menu.size()).map(menu::getItem).single { it.title == "Crop" })
        else cropScreen.onBackPressed()
        // Hands the crop screen's result back as the system would, which may start the crop of the
        // next image.
        shadowOf(this).receiveResult(request.intent, shadowOf(cropScreen).resultCode, shadowOf(cropScreen).resultIntent)
        return cropScreen.title.toString()
    }

    /** Creates the document through the Create dialog under the given name and gives the PDF. */
    private fun DocumentOperationActivity.create(name: String): File {
        shadowOf(this).clickMenuItem(R.id.menuCreateDoc)
        val nameDialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = views(nameDialog.window!!.decorView, EditText::class.java).single()
        // The name field comes prefilled with a date and time of the yyyy-MM-dd HH:mm:ss shape.
        assertTrue(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d").matches(input.text))
        // The spaces check trimming: the file expected below is the name plus .pdf, without them.
        input.setText(" $name ")
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return File(pdfDir(), "$name.pdf")
    }

    @Test
    fun theChosenImagesShowInThreeColumnsWithCropAndCreateAndUpCloses() {
        val screen = start(large, small)
        val grid = screen.findViewById<RecyclerView>(R.id.imagesRecyclerView)
        // Three columns hold both images in one row, so the grid has exactly two child views.
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(2, grid.childCount)
        val menu = screen.menu()
        assertTrue(menu.findItem(R.id.menuCorp).isVisible && menu.findItem(R.id.menuCreateDoc).isVisible)

        shadowOf(screen).clickMenuItem(android.R.id.home)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun cropAndCreateAreHiddenForAnEmptyList() {
        // With no paths the menu is still built, but Crop and Create are both hidden.
        val menu = start().menu()
        assertFalse(menu.findItem(R.id.menuCorp).isVisible || menu.findItem(R.id.menuCreateDoc).isVisible)
    }

    @Test
    fun cropGoesThroughTheImagesKeepingCancelledOnesAndThenStartsAgain() {
        val screen = start(large, small)
        // Each crop screen's title is this string followed by the 1-based position of its image.
        val title = screen.getString(R.string.crop)

        shadowOf(screen).clickMenuItem(R.id.menuCorp)
        assertEquals(title + 1, screen.crop(accept = true))
        assertEquals(title + 2, screen.crop(accept = false))
        // The accepted crop lands in the cache folder and replaces the first path, while the
        // second image, backed out of, keeps its own path.
        val cropped = File(screen.images()[0])
        assertEquals(screen.cacheDir, cropped.parentFile)
        assertTrue(cropped.exists())
        assertEquals(small.path, screen.images()[1])
        // After the last image no further crop screen starts, and a new round begins at the first
        // image again.
        assertNull(shadowOf(screen).nextStartedActivityForResult)

        shadowOf(screen).clickMenuItem(R.id.menuCorp)
        assertEquals(title + 1, screen.crop(accept = false))
    }

    @Test
    fun aScreenRotatedWhileCreatingGetsItsDocument() {
        // Only the controller is kept, since after the rotation get() returns the recreated
        // activity.
        val screen = launch(large, small)
        val tasks = mutableListOf<Runnable>()
        // From here AsyncTasks are queued instead of run, so the create is still pending when the
        // screen rotates.
        ShadowPausedAsyncTask.overrideExecutor { tasks += it }
        val pdf = screen.get().create("turned")
        RuntimeEnvironment.setQualifiers("+land")
        screen.configurationChange()
        // The one queued task, the create, runs after the new activity exists, and its choice
        // dialog and result must reach that activity.
        tasks.single().run()
        idle()
        chooseInDialog(0)
        assertEquals(pdf.path, shadowOf(screen.get()).resultIntent.getStringExtra("document_path"))
    }

    @Test
    fun aFailedCreateReportsNoDocumentAndKeepsTheImages() {
        val screen = start(large, small)
        // Without the second file the create fails: no PDF appears, no dialog is left showing and
        // both paths stay.
        small.delete()
        assertFalse(screen.create("doc").exists())
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        assertEquals(2, screen.images().size)

        // Without external storage the PDF folder can't be made.
        Environment.getExternalStorageDirectory().deleteRecursively()
        // With the storage gone, this create must also end with every dialog dismissed.
        screen.create("doc")
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun createWritesOneCentredA4PageAnImageAndReturnsTheChoice() {
        val screen = start(large, small)
        val pdf = screen.create("doc")

        val reader = PdfReader(pdf.path)
        assertEquals(2, reader.numberOfPages)
        // For the large image, 595 − 545 and 842 − 792 are both 50, halved to a 25 pt margin; the
        // small one, drawn 150 by 50, sits at (595 − 150) / 2 = 222.5 and (842 − 50) / 2 = 396.
        val placed = (1..2).map { page ->
            assertEquals(PageSize.A4.width to PageSize.A4.height, reader.getPageSize(page).let { it.width to it.height })
            var ctm: Matrix? = null
            PdfReaderContentParser(reader).processContent(page, object : RenderListener {
                override fun renderImage(info: ImageRenderInfo) { ctm = info.imageCTM }
                override fun beginTextBlock() {}
                override fun renderText(info: TextRenderInfo?) {}
                override fun endTextBlock() {}
            })
            // I11 and I22 are the drawn width and height, I31 and I32 the lower-left corner.
            ctm!!.let { listOf(it[Matrix.I11], it[Matrix.I22], it[Matrix.I31], it[Matrix.I32]) }
        }
        // The large image is scaled to the page less 50, the small one keeps its size less 50; both centred.
        assertEquals(listOf(listOf(545f, 792f, 25f, 25f), listOf(150f, 50f, 222.5f, 396f)), placed)
        // The thumbnail beside the PDF is a byte-for-byte copy of the first image.
        assertArrayEquals(large.readBytes(), File(pdfDir(), "doc.png").readBytes())
        // Every plain Dialog, such as the progress dialog, is dismissed; only the choice
        // AlertDialog may still show.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it !is AlertDialog })

        val choice = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("View", "Share", "Cancel"), (0 until choice.listView.count).map { choice.listView.adapter.getItem(it).toString() })
        chooseInDialog(1)
        // The chosen index and the PDF path go back in the result intent, and the screen finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(1, shadowOf(screen).resultIntent.getIntExtra("option", -1))
        assertEquals(pdf.path, shadowOf(screen).resultIntent.getStringExtra("document_path"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theImageRenderListenerWritesTheImagesOfACreatedPdf() {
        val pdf = start(large, small).create("pictures")
        val reader = PdfReader(pdf.path)
        val parser = PdfReaderContentParser(reader)
        val listener = MyImageRenderListener(File(pdfDir(), "image%d.%s").path)
        for (page in 1..reader.numberOfPages) parser.processContent(page, listener)
        // An inline image has no object number.
        val inline = File(pdfDir(), "inline.pdf")
        // A one-page PDF whose only image is inline, as the last argument true asks, drawn 200 by
        // 100.
        Document().run {
            PdfWriter.getInstance(this, FileOutputStream(inline)).also { open() }
                .directContent.addImage(Image.getInstance(small.path), 200f, 0f, 0f, 100f, 0f, 0f, true)
            close()
        }
        PdfReaderContentParser(PdfReader(inline.path)).processContent(1, listener)
        // The created PDF's two pages give one image each and the inline image one more, making
        // three.
        assertEquals(3, pdfDir().listFiles { file -> file.name.startsWith("image") }!!.size)
    }
}
