/*
 * RecyclerView adapter that shows one row per DocumentModel. Each row loads the image at
 * documentThumbnail, shows the file name of documentPath as its title, and passes documentPath to
 * DocumentSelectCallback when tapped. updateDocuments swaps the whole backing list and rebinds
 * every row.
 */
package com.qualevel.document

import android.net.Uri
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.qualevel.R
import com.qualevel.model.DocumentModel

import java.io.File

class DocumentThumbnailAdapter(private var fileList:List<DocumentModel>, val documentSelectCallback: DocumentSelectCallback) : RecyclerView.Adapter<DocumentThumbnailAdapter.CollectionHolder>() {


    /**
     * Replaces the list reference outright, without merging; notifyDataSetChanged then makes
     * RecyclerView rebind every visible row.
     */
    fun updateDocuments(updatedList:List<DocumentModel>)
    {
        this.fileList=updatedList
        this.notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: CollectionHolder, position: Int) {
        holder.bindItems(fileList[position])
    }

    override fun getItemCount(): Int {
        return fileList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_collection_home, parent, false)
        return CollectionHolder(v)
    }

    //the class is holding the view of one list item
    inner class CollectionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(documentModel: DocumentModel) {
            // documentThumbnail is treated as a local file path and wrapped in a file Uri before
            // loading.
            itemView.findViewById<ImageView>(R.id.previewPdf).setImageURI(Uri.fromFile(File(documentModel.documentThumbnail)))
            // Only the last path segment is shown; for example, /sdcard/Docs/report.pdf displays
            // report.pdf.
            itemView.findViewById<AppCompatTextView>(R.id.txtFileTitle).text=File(documentModel.documentPath).name
            // The listener is set again on every bind, so a recycled row reports the path of the
            // model it currently shows.
            itemView.setOnClickListener {documentSelectCallback.onDocumentSelect(documentModel.documentPath)

            }
        }
    }
    interface DocumentSelectCallback
    {
        fun onDocumentSelect(documentPath:String)
    }

}
