// Stand-in for the cropper library's crop screen (not served here): shows the image under the given title
// with its crop window, which starts as the whole image less the padding ratio on each side; a touch moves
// the window's nearest corner there. Rotate turns the image by 90 degrees; Crop writes the cropped image to
// a new file in the cache folder and returns its Uri; back returns RESULT_CANCELED.
package com.theartofdev.edmodo.cropper

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import java.io.File
import kotlin.math.abs

class CropImageActivity : AppCompatActivity() {

    private lateinit var options: Bundle
    private lateinit var image: Bitmap
    private lateinit var cropWindow: RectF
    private lateinit var cropView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        options = intent.getBundleExtra(CropImage.EXTRA_OPTIONS) ?: Bundle()
        title = options.getCharSequence(CropImage.TITLE, title)
        image = BitmapFactory.decodeFile(intent.getParcelableExtra<Uri>(CropImage.EXTRA_SOURCE).path)
        val padding = options.getFloat(CropImage.PADDING_RATIO, 0.1f)
        val width = image.width.toFloat()
        val height = image.height.toFloat()
        cropWindow = RectF(width * padding, height * padding, width * (1 - padding), height * (1 - padding))
        cropView = CropView()
        setContentView(cropView)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (options.getBoolean(CropImage.ALLOW_ROTATION, true)) {
            menu.add(Menu.NONE, ROTATE, Menu.NONE, "Rotate").setIcon(android.R.drawable.ic_menu_rotate)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        val icon = resources.getDrawable(android.R.drawable.ic_menu_crop, theme).mutate()
        if (options.containsKey(CropImage.MENU_ICON_COLOR)) icon.setTint(options.getInt(CropImage.MENU_ICON_COLOR))
        menu.add(Menu.NONE, CROP, Menu.NONE, "Crop").setIcon(icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            ROTATE -> {
                // A quarter turn clockwise: (x, y) goes to (height - y, x), and the window with it.
                val turn = Matrix()
                turn.setRotate(90f)
                turn.postTranslate(image.height.toFloat(), 0f)
                turn.mapRect(cropWindow)
                image = Bitmap.createBitmap(image, 0, 0, image.width, image.height, turn, true)
                cropView.invalidate()
            }
            CROP -> {
                val crop = Rect()
                cropWindow.round(crop)
                val cropped = Bitmap.createBitmap(
                    image, crop.left, crop.top, crop.width().coerceAtLeast(1), crop.height().coerceAtLeast(1)
                )
                val file = File.createTempFile("cropped", ".png", cacheDir)
                file.outputStream().use { cropped.compress(Bitmap.CompressFormat.PNG, 100, it) }
                setResult(RESULT_OK, Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)))
                finish()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** Draws the image fitted to the view with the crop window over it. */
    private inner class CropView : View(this@CropImageActivity) {

        private val toView = Matrix()
        private val paint = Paint()

        init {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 4f
            paint.color = Color.WHITE
        }

        override fun onDraw(canvas: Canvas) {
            toView.setRectToRect(
                RectF(0f, 0f, image.width.toFloat(), image.height.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER
            )
            canvas.drawBitmap(image, toView, null)
            canvas.drawRect(RectF(cropWindow).also { toView.mapRect(it) }, paint)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            val point = floatArrayOf(event.x, event.y)
            Matrix().also { toView.invert(it) }.mapPoints(point)
            val x = point[0].coerceIn(0f, image.width.toFloat())
            val y = point[1].coerceIn(0f, image.height.toFloat())
            if (abs(x - cropWindow.left) < abs(x - cropWindow.right)) cropWindow.left = x else cropWindow.right = x
            if (abs(y - cropWindow.top) < abs(y - cropWindow.bottom)) cropWindow.top = y else cropWindow.bottom = y
            invalidate()
            return true
        }
    }

    private companion object {
        const val ROTATE = 1
        const val CROP = 2
    }
}
