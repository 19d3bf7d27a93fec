/*
 * AsyncTask that scans a folder under external storage for files ending in the pdf_ext string and
 * pairs each one with a thumbnail path beside it. The progress bar is shown in onPreExecute on the
 * UI thread. doInBackground then creates and lists the folder. onPostExecute hides the bar and
 * gives the list to FetchDocumentListener. The scan only computes the thumbnail paths and creates
 * no files.
 */
package com.qualevel.home

import android.content.Context
import android.os.AsyncTask
import android.os.Environment

import com.qualevel.R
import com.qualevel.model.CustomProgressbar
import com.qualevel.model.DocumentModel
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.PdfReaderContentParser

import java.io.File
import java.io.IOException

class GetThumbnailTask(private val context: Context, private val fetchDocumentListener: FetchDocumentListener) : AsyncTask<Void, Void, List<DocumentModel>>() {

    override fun onPreExecute() {
        super.onPreExecute()
        CustomProgressbar.showProgressBar(context, false)

    }

    override fun doInBackground(vararg aVoid: Void?): List<DocumentModel> {

        // Stays empty when listFiles returns null because the folder is missing or unreadable, so
        // the listener gets an empty list and never null.
        var pdfFiles: List<DocumentModel> = mutableListOf()
        val collectionFolder = getOrCreatePdfDirectory()
        if (collectionFolder.listFiles() != null) {
            pdfFiles = getPdfFromPdfFolder()

        }

        return pdfFiles;
    }

    override fun onPostExecute(result: List<DocumentModel>) {
        super.onPostExecute(result)
        CustomProgressbar.hideProgressBar()
        fetchDocumentListener.onFetchDocument(result)
    }


    private fun getPdfFromPdfFolder(): List<DocumentModel> {
        val collectionFolder = getOrCreatePdfDirectory()
        val files = collectionFolder.listFiles()

        // doInBackground calls this only after a non-null listFiles check.
        return getPdfFromFolder(files)

    }

    private fun getOrCreatePdfDirectory(): File {
        // No separator is added between the storage root and pdf_dir, so any separator must come
        // from that string.
        val collectionFolder = File(Environment.getExternalStorageDirectory()
                .absolutePath + context.getString(R.string.pdf_dir))

        if (!collectionFolder.exists()) {
            collectionFolder.mkdir()
        }

        return collectionFolder
    }


    private fun getPdfFromFolder(files: Array<File>): List<DocumentModel> {
        val pdfFiles = mutableListOf<DocumentModel>()

        for (i in files.indices) {
            val file = files[i]
            if (!file.isDirectory) {
                if (file.name.endsWith(context.getString(R.string.pdf_ext))) {
                    val absolutePath = file.absolutePath
                    // For /sdcard/Docs/report.pdf, pdfName is report.pdf, the base name is report,
                    // and the thumbnail path is /sdcard/Docs/report followed by thumbnail_ext.
                    val indexLastSlash = absolutePath.lastIndexOf('/') + 1
                    val pdfName = absolutePath.substring(indexLastSlash, absolutePath.length)
                    val index = pdfName.lastIndexOf('.')
                    val pdfNameWithoutExtension = pdfName.substring(0, index)

                    val thumbnailPath = file.parent + File.separator+
                            pdfNameWithoutExtension + context.getString(R.string.thumbnail_ext)
                    val pdf = DocumentModel(absolutePath, thumbnailPath)
                    pdfFiles.add(pdf)
                }
            }
        }
        return pdfFiles
    }

    /**
     * Goes through pages 1 to numberOfPages (PdfReader numbers pages from 1) and hands each page's
     * content to a MyImageRenderListener built with thumbnailPath. IOException propagates to the
     * caller.
     */
    @Throws(IOException::class)
    private fun createPdfThumbnail(path: String, thumbnailPath: String) {

        val pdfReader = PdfReader(path)

        val parser = PdfReaderContentParser(pdfReader)

        val renderListener = MyImageRenderListener(thumbnailPath)

        for (pageNumber in 1..pdfReader.numberOfPages) {
            parser.processContent(pageNumber, renderListener)
        }
    }
}
