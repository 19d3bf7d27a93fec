/*
 * Builds a PDF from a list of image file paths off the main thread, one image per A4 page, and
 * copies the first image beside it as a thumbnail. onPreExecute shows a progress bar.
 * doInBackground writes the files and sets path and created, and onPostExecute reads those two
 * fields to clear the shared list and notify the callback. The PDF is deleted when any step
 * throws, so the callback only receives the path of a finished file.
 */
package com.qualevel.document

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Environment
import android.provider.MediaStore

import com.qualevel.R
import com.qualevel.model.CustomProgressbar
import com.itextpdf.text.Document
import com.itextpdf.text.Image
import com.itextpdf.text.PageSize
import com.itextpdf.text.pdf.PdfWriter

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel

class CreateDocumentTask(private val context: Context, private val docName: String , private val selectedImages : MutableList<String>, private val callback: DocumentOperationCallback) : AsyncTask<Void, Void, Void>() {

    /**
     * Starts as the folder path, then holds the full PDF path that onPostExecute reports.
     */
    private var path = ""
    /**
     * Set only after the PDF and thumbnail steps finish without throwing; it gates deletion, list
     * clearing and the callback.
     */
    private var created = false
    interface DocumentOperationCallback{
        fun onDocumentCreateSuccessfully(path: String)
    }
    override fun onPreExecute() {
        super.onPreExecute()
        CustomProgressbar.showProgressBar(context , false)
    }
    override fun doInBackground(vararg params: Void?): Void? {
        path = Environment.getExternalStorageDirectory().absolutePath + context.getString(R.string.pdf_dir)
        val folder = File(path)
        var folderExists = true

        // mkdir creates only the last directory, so a missing parent leaves folderExists false and
        // nothing is written.
        if (!folder.exists()) folderExists = folder.mkdir()

        if (!folderExists) return null

        // The thumbnail and the PDF share folder and name and differ only in the extension taken
        // from resources.
        val thumbnailPath = path + docName + context.getString(R.string.thumbnail_ext)
        path = path + docName + context.getString(R.string.pdf_ext)
        val document = Document(PageSize.A4, 0f, 0f, 0f, 0f)
        val documentRect = document.pageSize

        try {
            PdfWriter.getInstance(document, FileOutputStream(path))
            document.open()
            for (i in selectedImages.indices) {

                // The decoded bitmap only supplies the pixel size for scaling; iText reads the
                // same file again to embed it.
                val bmp = MediaStore.Images.Media.getBitmap(context.contentResolver, Uri.fromFile(File(selectedImages[i])))
                val stream = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
                val image = Image.getInstance(selectedImages[i])
                // A4 is 595 by 842 points. A 1000 by 800 bitmap is scaled to 545 by 792 and placed
                // at 25, 25, while a 400 by 300 one becomes 350 by 250 at 122.5, 296.
                if (bmp.width > documentRect.width || bmp.height > documentRect.height) {
                    image.scaleAbsolute(documentRect.width - 50, documentRect.height - 50)
                } else {
                    image.scaleAbsolute(bmp.width.toFloat() - 50, bmp.height.toFloat() - 50)
                }
                image.setAbsolutePosition((documentRect.width - image.scaledWidth) / 2, (documentRect.height - image.scaledHeight) / 2)
                image.border = Image.BOX
                document.add(image)
                document.newPage()
            }
            document.close()
            // The first image is copied next to the PDF and used as its thumbnail
            createPdfThumbnail(selectedImages[0], thumbnailPath)
            created = true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Also reached after an exception, so the document is closed before the partial file is
        // removed.
        document.close()
        // A half-written PDF is not kept as a document.
        if (!created) File(path).delete()
        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        // This is the same list the activity keeps in its view model, so clearing it empties that
        // list too. When no document was written, the list stays and nothing is reported.
        if (created) selectedImages.clear()
        CustomProgressbar.hideProgressBar()
        if (created) callback.onDocumentCreateSuccessfully(path)
    }

    private fun createPdfThumbnail(imagePath: String, thumbnailPath: String) {
        val sourceFile = File(imagePath)
        val destFile = File(thumbnailPath)
        copyFile(sourceFile,destFile)

    }

    @Throws(IOException::class)
    private fun copyFile(sourceFile: File, destFile: File) {
        // A missing source returns silently, leaving no thumbnail while the PDF still counts as
        // created.
        if (!sourceFile.exists()) {
            return
        }

        val source: FileChannel? = FileInputStream(sourceFile).channel
        val destination: FileChannel? = FileOutputStream(destFile).channel
        if (destination != null && source != null) {
            destination.transferFrom(source, 0, source.size())
        }
        source?.close()
        destination?.close()
    }
}
