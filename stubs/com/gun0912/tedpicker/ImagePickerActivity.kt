// Stand-in for the image picker library's ImagePickerActivity (not served here): lists the images under the
// external storage's DCIM and Pictures folders; the user ticks several, and Done returns their file Uris
// in the order ticked in the extra "image_uris". Those passed in "image_uris" start ticked.
package com.gun0912.tedpicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import java.io.File

class ImagePickerActivity : Activity() {

    private val ticked = mutableListOf<File>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val images = listOf(Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES).flatMap { folder ->
            Environment.getExternalStoragePublicDirectory(folder).walk()
                .filter { it.isFile && it.extension.lowercase() in listOf("jpg", "jpeg", "png") }
                .sorted().toList()
        }
        intent.getParcelableArrayListExtra<Uri>(EXTRA_IMAGE_URIS)?.mapTo(ticked) { File(it.path) }

        val list = ListView(this)
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, images.map { it.name })
        images.forEachIndexed { i, image -> list.setItemChecked(i, image in ticked) }
        list.setOnItemClickListener { _, _, i, _ ->
            if (list.isItemChecked(i)) ticked.add(images[i]) else ticked.remove(images[i])
        }
        val done = Button(this)
        done.text = "Done"
        done.setOnClickListener {
            val uris = ArrayList(ticked.map { Uri.fromFile(it) })
            setResult(RESULT_OK, Intent().putParcelableArrayListExtra(EXTRA_IMAGE_URIS, uris))
            finish()
        }
        val screen = LinearLayout(this)
        screen.orientation = LinearLayout.VERTICAL
        screen.addView(done)
        screen.addView(list, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(screen)
    }

    companion object {
        const val EXTRA_IMAGE_URIS = "image_uris"
    }
}
