/*
 * Home screen that lets the user pick images, hands them to a document screen, and lists the saved
 * documents in a two-column grid with view, share and delete actions. The chosen image paths are
 * kept in the view model; the picker is seeded from them and its result replaces them. The first
 * listing happens only once PermissionUtils reports the permissions as granted. Later listings
 * follow each finished document operation and each deletion, and all of them go through
 * GetThumbnailTask, which reports back through onFetchDocument.
 */
package com.qualevel.home

import android.Manifest
import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.gun0912.tedpicker.ImagePickerActivity
import com.qualevel.R
import com.qualevel.customview.CustomSpaceItemDecoration
import com.qualevel.document.DocumentOperationActivity
import com.qualevel.document.DocumentThumbnailAdapter
import com.qualevel.model.DocumentModel
import com.qualevel.utils.PermissionResultCallback
import com.qualevel.utils.PermissionUtils

import kotlinx.android.synthetic.main.activity_home.*

import java.io.File
import java.util.ArrayList

/**
 * Serves as the permission receiver, the fetch listener and the thumbnail selection callback, so
 * PermissionUtils, GetThumbnailTask and the adapter are all handed this activity.
 */
class HomeActivity : AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback,
    PermissionResultCallback, FetchDocumentListener, DocumentThumbnailAdapter.DocumentSelectCallback {

    /**
     * Nullable but set in onCreate; if it were ever null, the safe-call chains below would
     * silently skip their work, and selectImages would throw.
     */
    private var homeActivityViewModel: HomeActivityViewModel? = null

    private var permissionUtils: PermissionUtils? = null

    /**
     * These request codes tell the results apart in onActivityResult and the permission flow, so
     * they must stay distinct from each other and from the 200 used when viewing.
     */
    private val REQUEST_PERMISSION = 1001
    private val REQUEST_IMAGE_SELECTION = 1002
    private val REQUEST_DOCUMENT_OPERATION = 1003

    private lateinit var documentThumbnailAdapter: DocumentThumbnailAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        homeActivityViewModel = ViewModelProviders.of(this).get(HomeActivityViewModel::class.java)

        // Button for select images
        btnSelectImages.setOnClickListener {
            selectImages()
        }

        // Show the documents in grid
        docRecyclerView.apply {
            layoutManager = GridLayoutManager(this@HomeActivity, 2)
            setHasFixedSize(true)
            addItemDecoration(CustomSpaceItemDecoration(16))
            // The adapter starts empty and is filled only by onFetchDocument; it is assigned here,
            // before initPermission, so the lateinit field is ready before any fetch result
            // arrives.
            documentThumbnailAdapter = DocumentThumbnailAdapter(mutableListOf(), this@HomeActivity)
            adapter = documentThumbnailAdapter
        }

        initPermission()
    }

    override fun onResume() {
        super.onResume()
        // Load ads
        val adRequest = AdRequest.Builder().build()
        // A new ad request is made on every resume, not just on creation.
        adView.loadAd(adRequest)
    }

    /**
     * Opens the image picker with the currently selected images.
     */
    private fun selectImages() {
        val intent = Intent(this, ImagePickerActivity::class.java)

        // Presized to the stored selection, with 0 when the view model is missing.
        val uris = ArrayList<Uri>(homeActivityViewModel?.selectedImagePaths?.size ?: 0)
        // Each stored path becomes a file Uri so the picker opens with those images already
        // chosen; a missing view model throws here instead of opening an empty picker.
        for (path in homeActivityViewModel?.selectedImagePaths ?: throw NullPointerException()) {
            uris.add(Uri.fromFile(File(path)))
        }

        // "image_uris" is the same key read back from the picker's result in onActivityResult.
        intent.putExtra("image_uris", uris)
        startActivityForResult(intent, REQUEST_IMAGE_SELECTION)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_IMAGE_SELECTION && resultCode == Activity.RESULT_OK) {
            // Clear the previous selected images to set new images
            homeActivityViewModel?.selectedImagePaths?.clear()

            // A result without data or without the extra throws rather than continuing with an
            // empty selection.
            val imageUris = data?.getParcelableArrayListExtra<Uri>("image_uris")
                ?: throw NullPointerException()
            for (i in imageUris.indices) {
                // Only the Uri's path is kept; for the file Uris used here that is the file system
                // path.
                homeActivityViewModel?.selectedImagePaths?.add(imageUris[i].path)
            }
            // Starts the document screen with the new selection, and the list is cleared right
            // afterwards, so the next picker opens with nothing preselected.
            startActivityForResult(
                DocumentOperationActivity.newIntent(
                    this,
                    homeActivityViewModel?.selectedImagePaths
                ), REQUEST_DOCUMENT_OPERATION
            )
            // Clear the previous selected images
            homeActivityViewModel?.selectedImagePaths?.clear()
        } else if (requestCode == REQUEST_DOCUMENT_OPERATION && resultCode == Activity.RESULT_OK) {
            // Fetch the documents and notify the adapter
            fetchDocuments()

            // Opening or sharing waits 200 ms after the refresh was started, and the result data
            // is read inside the delayed block.
            Handler().postDelayed({
                data?.let {
                    // A missing "option" defaults to 2, which matches no branch, so nothing opens;
                    // only 0 (view) and 1 (share) act.
                    val menuItem = it.getIntExtra("option", 2)
                    val documentPath = it.getStringExtra("document_path")

                    when (menuItem) {
                        0 -> viewDocument(documentPath)
                        1 -> shareDocument(documentPath)
                    }

                }
            }, 200)
        }
    }

    override fun onFetchDocument(list: List<DocumentModel>) {
        documentThumbnailAdapter.updateDocuments(list)
        // The empty-state text is shown only when the fetched list has no documents.
        if (list.isNotEmpty()) {
            // Hide empty view
            txtEmptyView.visibility = View.GONE
        } else {
            // Show empty view
            txtEmptyView.visibility = View.VISIBLE

        }
    }

    /* ---------------------------------- Permission ------------------------------------ */

    /**
     * Requests the storage and camera permissions.
     */
    private fun initPermission() {
        permissionUtils = PermissionUtils(this)
        val permissionArrayList = ArrayList<String>()
        // Storage and camera are requested together under one request code, so the callbacks below
        // cannot tell them apart.
        permissionArrayList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        permissionArrayList.add(Manifest.permission.CAMERA)

        permissionUtils?.checkPermission(
            permissionArrayList, getString(R.string.app_name),
            getString(R.string.storage_permission_info_message), REQUEST_PERMISSION, true
        )
    }

    /**
     * Forwards the permission request result to PermissionUtils
     *
     * @param requestCode permission request code
     * @param permissions requested permissions
     * @param grantResults grant results of the requested permissions
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray)
    {
        // PermissionUtils decides the outcome and then calls one of the four callbacks below.
        permissionUtils?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun PermissionGranted(requestCode: Int) {
        // Documents are listed only after the permissions are granted.
        fetchDocuments()
    }

    /**
     * On a partial grant or a denial nothing is fetched, so the grid stays empty.
     */
    override fun PartialPermissionGranted(
        requestCode: Int,
        pendingPermission: MutableList<String>
    ) {
    }

    override fun PermissionDenied(requestCode: Int) {
    }

    /**
     * The snackbar stays up until it is dismissed or its action is used, and "Enable" opens this
     * app's system settings page.
     */
    override fun NeverAskAgain(requestCode: Int) {
        // Show snackbar to open the app settings
        Snackbar.make(
            parentView,
            getString(R.string.storage_permission_info_message), Snackbar.LENGTH_INDEFINITE
        )
            .setAction(getString(R.string.enable)) {
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                // The "package:" Uri points the settings screen at this app.
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
            }.show()
    }

    /* ------------------------------------ - Document options ------------------------------------ */

    override fun onDocumentSelect(documentPath: String) {
        documentOptionsDialog(documentPath)
    }

    /**
     * Display the options for document
     *
     * @param documentPath document path
     */
    private fun documentOptionsDialog(documentPath: String) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(getString(R.string.options))
        val options = arrayOf<CharSequence>(
            getString(R.string.view),
            getString(R.string.share),
            getString(R.string.delete),
            getString(R.string.cancel)
        )

        // The index follows the order of options, so 3 (cancel) matches no branch and only
        // dismisses the dialog.
        dialogBuilder.setItems(options) { _, which ->
            when (which) {
                0 -> viewDocument(documentPath)
                1 -> shareDocument(documentPath)
                2 -> deleteDocument(documentPath)
            }
        }
        val alertDialog = dialogBuilder.create()
        alertDialog.show()
    }

    /**
     * Gets Uri from file.
     *
     * @param file file
     *
     * @return Uri
     */
    private fun getUri(file: File): Uri {
        // The authority has to match the FileProvider declared for the app, and the file has to
        // lie under its configured paths, or getUriForFile throws.
        return FileProvider.getUriForFile(this, "com.swift.imagetopdf.provider", file)
    }

    private fun viewDocument(documentPath: String) {
        val mime = MimeTypeMap.getSingleton()
        val file = File(documentPath)
        // The text after the last dot is used, e.g. "scan.pdf" gives "pdf". With no dot,
        // lastIndexOf gives -1 and the whole name is used, and an unknown extension leaves the
        // type null.
        val ext = file.name.substring(file.name.lastIndexOf(".") + 1)
        val type = mime.getMimeTypeFromExtension(ext)

        try {
            val viewDocumentIntent = Intent()
            viewDocumentIntent.action = Intent.ACTION_VIEW
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                viewDocumentIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                val contentUri = getUri(file)
                viewDocumentIntent.setDataAndType(contentUri, type)
            } else
                viewDocumentIntent.setDataAndType(Uri.fromFile(file), type)
            // onActivityResult does not handle request code 200, so the viewer's result is
            // dropped.
            startActivityForResult(viewDocumentIntent, 200)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this,
                "No activity found to open this file.",
                Toast.LENGTH_LONG).show()
        }
    }

    private fun shareDocument(documentPath: String) {
        val documentUri: Uri = FileProvider.getUriForFile(
            this,
            "com.swift.imagetopdf.provider",
            File(documentPath)
        )

        val shareDocumentIntent = Intent(Intent.ACTION_SEND)

        val fileWithinMyDir = File(documentPath)
        // If the file is gone, nothing happens and no message is shown.
        if (fileWithinMyDir.exists()) {
            shareDocumentIntent.type = "application/pdf"
            shareDocumentIntent.putExtra(Intent.EXTRA_STREAM, documentUri)
            startActivity(Intent.createChooser(shareDocumentIntent, "Share File"))
        }
    }

    private fun deleteDocument(documentPath: String) {
        // The thumbnail is taken to sit next to the PDF with the same base name, e.g. "a.pdf"
        // gives "a.png".
        val thumbnailPath = documentPath.replace(".pdf", ".png")
        // Only the PDF's delete result decides the message; the thumbnail delete result is not
        // checked.
        val resultDocument = File(documentPath).delete()
        File(thumbnailPath).delete()

        Snackbar.make(
            parentView, if (resultDocument) getString(R.string.document_delete_success) else
                getString(R.string.document_delete_fail), Snackbar.LENGTH_SHORT
        )
            .show()

        // Fetch documents and notify
        fetchDocuments()
    }

    /* ----------------------------------- Document thumbnail task ----------------------------- */

    private fun fetchDocuments() {
        // The activity serves as both the context and the listener, so the list arrives in
        // onFetchDocument, which updates the grid and the empty view.
        val task = GetThumbnailTask(this, this)
        task.execute()
    }
}
