package com.qualevel

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Instrumentation
import android.content.Context
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowImageDecoder
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.time.Duration
import javax.imageio.ImageIO

/** What the tests share: the app's context, the main looper, image files and the screen's text. */
val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the app's AsyncTasks on the calling thread; their onPostExecute waits for the main looper. */
fun runTasksInline() = ShadowPausedAsyncTask.overrideExecutor { it.run() }

fun grantPermissions() = shadowOf(app).grantPermissions(
    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
)

/** Runs what the main looper has due, and the next frames, which lay out the lists. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

fun pdfDir() = File(Environment.getExternalStorageDirectory().absolutePath + app.getString(R.string.pdf_dir))

fun writeImage(file: File, width: Int, height: Int): File {
    file.parentFile.mkdirs()
    ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file)
    return file
}

/** Taps that option of the list dialog shown last. */
fun chooseInDialog(option: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, option, 0)
    idle()
}

/** The views of that type under the view, itself included, in screen order. */
fun <T : View> views(view: View, type: Class<T>): List<T> = when {
    type.isInstance(view) -> listOf(type.cast(view))
    view is ViewGroup -> (0 until view.childCount).flatMap { views(view.getChildAt(it), type) }
    else -> emptyList()
}

/** The text of every shown TextView (buttons too) under the view. */
fun texts(view: View) = views(view, TextView::class.java).filter { it.isShown && it.text.isNotEmpty() }.map { it.text.toString() }

fun texts(activity: Activity) = texts(activity.window.decorView)

/**
 * Robolectric's legacy graphics decode no file descriptor, which ImageView.setImageURI hands on for a file:
 * this decodes the file as a stream, as Robolectric can.
 */
@Implements(ImageDecoder::class)
class FileImageDecoder : ShadowImageDecoder() {
    companion object {
        @JvmStatic
        @Implementation
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, source: ImageDecoder.Source) =
            ShadowImageDecoder.nCreate(FileInputStream(fd), ByteArray(8192), preferAnimation, source)
    }
}

/** Robolectric's legacy graphics give MediaStore's bitmaps a made-up size; a device decodes the file. */
@Implements(MediaStore.Images.Media::class)
class DecodingMediaStore {
    companion object {
        @JvmStatic
        @Implementation
        fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap? = resolver.openInputStream(uri).use(BitmapFactory::decodeStream)
    }
}

/**
 * A device parcels an Intent when an activity is started; Robolectric records the object itself. This
 * records a parcelled copy, as the system would hand on.
 */
@Implements(Instrumentation::class)
class ParcellingInstrumentation : ShadowInstrumentation() {

    @Implementation
    override fun execStartActivity(
        who: Context, contextThread: IBinder?, token: IBinder?, target: Activity?,
        intent: Intent, requestCode: Int, options: Bundle?
    ): Instrumentation.ActivityResult? {
        val parcel = Parcel.obtain()
        intent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = Intent.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        return super.execStartActivity(who, contextThread, token, target, copy, requestCode, options)
    }
}
