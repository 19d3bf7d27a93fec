package com.qualevel.home

import com.itextpdf.text.pdf.parser.ImageRenderInfo
import com.itextpdf.text.pdf.parser.RenderListener
import com.itextpdf.text.pdf.parser.TextRenderInfo

import java.io.FileOutputStream
import java.io.IOException

/**
 * Only images are extracted, and text callbacks are ignored. path is a format string taking the
 * object number (null for an inline image, which has none) and then the file type.
 */
class MyImageRenderListener(val path: String) : RenderListener {

    override fun beginTextBlock() {

    }

    override fun renderText(renderInfo: TextRenderInfo?) {

    }

    override fun endTextBlock() {

    }

    override fun renderImage(renderInfo: ImageRenderInfo) {

        try {
            // Images that cannot be read are skipped.
            val image = renderInfo.image ?: return
            // For example, "/out/img%d.%s" with 12 and "jpg" gives "/out/img12.jpg".
            val filename = String.format(
                path, renderInfo.ref?.number, image.fileType
            )
            FileOutputStream(filename).use { os ->
                os.write(image.imageAsBytes)
                os.flush()
            }

        } catch (e: IOException) {
            // A failed write is only printed, and extraction continues with the next image.
            println(e.message)
        }

    }


}
