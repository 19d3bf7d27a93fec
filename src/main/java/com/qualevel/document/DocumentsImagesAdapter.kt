/*
 * RecyclerView adapter that shows one image per row, using the item_collection_operation layout
 * and a list of image file paths. The list is set only through the constructor and is private, so
 * showing other paths needs a new adapter.
 */
package com.qualevel.document

import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.qualevel.R

import java.io.File

class DocumentsImagesAdapter(private var fileList:List<String>) : RecyclerView.Adapter<DocumentsImagesAdapter.ImageHolder>() {


    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        holder.bindItems(fileList[position])
    }

    override fun getItemCount(): Int {
        return fileList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_collection_operation, parent, false)
        return ImageHolder(v)
    }

    //the class is holding the view of one list item
    inner class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(imagePath:String) {
            // Each path is read as a local file through a file Uri, and rows get no click
            // handling.
            itemView.findViewById<ImageView>(R.id.previewPdf).setImageURI(Uri.fromFile(File(imagePath)))
        }
    }
}
