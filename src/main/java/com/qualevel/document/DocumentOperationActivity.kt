/*
 * Shows the chosen image paths in a three-column grid, lets the user crop them one after another,
 * then names and builds a PDF through CreateDocumentTask. The path list and the crop cursor live
 * in DocumentOperationViewModel. The grid adapter, the crop loop and the task all work on that
 * same list instance, so a cropped path or a cleared list is seen by all of them. After a
 * successful build the user picks an option, which is returned to the caller with the PDF path as
 * the activity result.
 */
package com.qualevel.document

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText

import com.google.android.gms.ads.AdRequest
import com.qualevel.R
import com.qualevel.customview.CustomSpaceItemDecoration
import com.theartofdev.edmodo.cropper.CropImage
import kotlinx.android.synthetic.main.activity_document_operation.*

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

class DocumentOperationActivity : AppCompatActivity() ,CreateDocumentTask.DocumentOperationCallback{

    private var documentOperationViewModel: DocumentOperationViewModel? = null

    companion object {
        val  KEY_INTENT_SELECTED_IMAGES = "key_intent_selected_images"
        /**
         * The list must be an ArrayList or null, because it is cast before being put in the
         * intent.
         */
        fun newIntent(context: Context, selectedImagePaths : MutableList<String>? ): Intent {
            return Intent(context,DocumentOperationActivity::class.java).putStringArrayListExtra(KEY_INTENT_SELECTED_IMAGES,selectedImagePaths as java.util.ArrayList<String>?)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_operation)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        documentOperationViewModel = ViewModelProviders.of(this).get(DocumentOperationViewModel::class.java)
        // The launching intent must carry this extra; a missing list makes the cast to a non-null
        // list throw.
        documentOperationViewModel?.selectedImagePaths = intent.getStringArrayListExtra(KEY_INTENT_SELECTED_IMAGES) as MutableList<String>
        imagesRecyclerView.layoutManager = GridLayoutManager(this, 3)
        imagesRecyclerView.setHasFixedSize(true)
        val customSpaceItemDecoration = CustomSpaceItemDecoration(16)
        imagesRecyclerView.addItemDecoration(customSpaceItemDecoration)
        val documentsImagesAdapter =  documentOperationViewModel?.selectedImagePaths?.let { DocumentsImagesAdapter(it) }
        imagesRecyclerView.adapter = documentsImagesAdapter
    }
    override fun onResume() {
        super.onResume()
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Cropping and document creation are offered only while at least one image path is
        // present.
        menu.findItem(R.id.menuCorp).isVisible = documentOperationViewModel?.selectedImagePaths!!.isNotEmpty()
        menu.findItem(R.id.menuCreateDoc).isVisible = documentOperationViewModel?.selectedImagePaths!!.isNotEmpty()
        return super.onPrepareOptionsMenu(menu)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        return super.onCreateOptionsMenu(menu)
    }
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home ->  finish()
            R.id.menuCorp ->  cropNextImage()
            R.id.menuCreateDoc ->  createDocument()
        }
        return true
    }

    /**
     * imageCount is the index of the next image to crop, and each crop result advances it and
     * calls back here. With three images, indices 0, 1 and 2 are cropped, then the count reaches
     * 3, equals the size and is reset to 0.
     */
    private fun cropNextImage() {
        if (documentOperationViewModel?.imageCount != documentOperationViewModel?.selectedImagePaths?.size) {
            val uri = Uri.fromFile(File(documentOperationViewModel?.selectedImagePaths!![documentOperationViewModel?.imageCount!!]))
            CropImage.activity(uri)
                .setActivityMenuIconColor(ContextCompat.getColor(this,R.color.colorPrimary))
                .setInitialCropWindowPaddingRatio(0f)
                .setAllowRotation(true)
                .setActivityTitle(getString(R.string.crop) + (documentOperationViewModel?.imageCount!! + 1))
                .start(this)
        } else {
            documentOperationViewModel?.imageCount = 0
        }
    }

    private fun createDocument() {
        val alert = AlertDialog.Builder(this)
        val input = EditText(this)
        // The name field starts as the current timestamp with the cursor at its end; the trimmed
        // text becomes the file name.
        val docText = getDocumentBasicTitle()
        input.setText(docText)
        input.setSelection(docText.length)
        alert.setTitle(getString(R.string.document_name))
        alert.setMessage("")
        alert.setView(input)
        alert.setPositiveButton(getString(R.string.create)) { _, _ ->
            val value = input.text.toString()
            executeCreateDocTask(value.trim())
        }
        alert.setNegativeButton(getString(R.string.cancel)) { _, _ -> }

        alert.show()
    }

    private fun executeCreateDocTask(docName: String) {
        // The task gets the view model list itself, which it clears once the PDF is written.
        documentOperationViewModel?.selectedImagePaths?.let { CreateDocumentTask(this,docName, it,this).execute() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == android.app.Activity.RESULT_OK) {
                val resultUri = result.uri
                // The cropped file's path replaces the original at the current index, and the grid
                // redraws only that cell.
                documentOperationViewModel?.selectedImagePaths?.set(documentOperationViewModel?.imageCount!! , resultUri.path)
                imagesRecyclerView.adapter?.notifyItemChanged(documentOperationViewModel?.imageCount!!)
            }
            // The cursor advances even when cropping is cancelled, so that image keeps its
            // original path and the loop moves on.
            documentOperationViewModel?.imageCount = documentOperationViewModel?.imageCount!! + 1
            cropNextImage()
        }
    }

    override fun onDocumentCreateSuccessfully(path: String) {
        val options = arrayOf<CharSequence>(getString(R.string.view), getString(R.string.share), getString(R.string.cancel))
        val builder = AlertDialog.Builder(this@DocumentOperationActivity)
        builder.setTitle(getString(R.string.options))
        // which is the index into options, so 0 is view, 1 share and 2 cancel; each choice ends
        // the activity with RESULT_OK and the caller decides what to do.
        builder.setItems(options) { _, which ->
            val returnIntent = Intent()
            returnIntent.putExtra("option", which)
            returnIntent.putExtra("document_path", path)
            setResult(android.app.Activity.RESULT_OK, returnIntent)
            finish()
        }
        val dialog = builder.create()
        dialog.show()
    }


    private fun getDocumentBasicTitle(): String {
        // Uses the default locale and time zone; the colons and space in this format become part
        // of the PDF file name unless the user edits them.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val currentDate = sdf.format(Calendar.getInstance().time)
        return currentDate
    }

}
