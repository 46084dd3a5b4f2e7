/*
 * Lets the user touch an image, passed as the launching intent's data URI, to sample a pixel color
 * and return it as a hex string. loadBitmap decodes a downsampled copy into currentBitmap, and
 * each touch runs pickColorAt, which maps the point to bitmap pixels, stores selectedColor and
 * refreshes the readouts through updateColorDisplay. Insert stays disabled until the first pick,
 * then returns RESULT_OK with the hex under EXTRA_HEX. Cancel, a missing URI or a failed decode
 * finish with RESULT_CANCELED.
 */
package com.ixdeza.notepad

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils

class ColorPickerActivity : AppCompatActivity() {

    private lateinit var imageView: ImageView
    private lateinit var colorPreview: View
    private lateinit var colorPreviewText: TextView
    private lateinit var textHex: TextView
    private lateinit var textRgb: TextView
    private lateinit var textHsl: TextView
    private lateinit var btnInsert: Button
    private lateinit var btnCancel: Button

    private var selectedColor: Int? = null
    private var currentBitmap: Bitmap? = null

    companion object {
        const val EXTRA_HEX = "hex"

        /**
         * Formats only the red, green and blue channels as uppercase two-digit hex, so alpha is
         * dropped: 0x80FF0000 gives "#FF0000".
         */
        fun colorToHex(color: Int): String {
            val r = Color.red(color)
            val g = Color.green(color)
            val b = Color.blue(color)
            return String.format("#%02X%02X%02X", r, g, b)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_color_picker)

        imageView = findViewById(R.id.color_image)
        colorPreview = findViewById(R.id.color_preview)
        colorPreviewText = findViewById(R.id.color_preview_text)
        textHex = findViewById(R.id.color_hex)
        textRgb = findViewById(R.id.color_rgb)
        textHsl = findViewById(R.id.color_hsl)
        btnInsert = findViewById(R.id.btn_insert)
        btnCancel = findViewById(R.id.btn_cancel)

        // Without an image URI there is nothing to pick from, so the activity ends before any
        // listener is attached.
        val uri = intent.data
        if (uri == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        loadBitmap(uri)

        // Handling both DOWN and MOVE lets the readout follow a drag; returning true consumes DOWN
        // so that the MOVE events keep arriving.
        imageView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
                pickColorAt(event.x, event.y)
            }
            true
        }

        btnInsert.setOnClickListener {
            // Does nothing until a color has been picked.
            selectedColor?.let { color ->
                val hex = colorToHex(color)
                val resultIntent = Intent().apply {
                    putExtra(EXTRA_HEX, hex)
                }
                setResult(RESULT_OK, resultIntent)
                finish()
            }
        }

        btnCancel.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        btnInsert.isEnabled = false
    }

    private fun loadBitmap(uri: Uri) {
        try {
            val metrics = resources.displayMetrics
            val maxWidth = metrics.widthPixels
            val maxHeight = metrics.heightPixels

            // The first pass reads only the image size into options without allocating pixels; the
            // stream is then reopened because the first one has been consumed.
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }

            contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }

            options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight)
            options.inJustDecodeBounds = false

            currentBitmap = contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }

            if (currentBitmap != null) {
                imageView.setImageBitmap(currentBitmap)
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            } else {
                setResult(RESULT_CANCELED)
                finish()
            }
        } catch (e: Exception) {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Doubles the factor while both halved dimensions stay at or above the screen size. A
     * 4000x6000 image on a 1080x2400 screen halves to 2000x3000: factor 1 passes, factor 2 fails
     * (1000 < 1080), so the result is 2. Images no larger than the screen keep 1.
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        val (height: Int, width: Int) = options.outHeight to options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    private fun pickColorAt(x: Float, y: Float) {
        val bitmap = currentBitmap ?: return
        val drawable = imageView.drawable ?: return

        // Map the touch point from view coordinates to bitmap coordinates
        val matrix = imageView.imageMatrix
        // When the ImageView reports a non-identity image matrix, inverting it maps the touch
        // point from view coordinates back to bitmap coordinates.
        val (bitmapX, bitmapY) = if (matrix != null && !matrix.isIdentity) {
            val invertedMatrix = Matrix()
            matrix.invert(invertedMatrix)
            val point = floatArrayOf(x, y)
            invertedMatrix.mapPoints(point)
            point[0].toInt() to point[1].toInt()
        } else {
            // Otherwise the fit-center placement is rebuilt by hand. A 2000x1000 bitmap in a
            // 1000x1000 view gives scale 2, offsetX 0 and offsetY 250, so a touch at (500, 500)
            // maps to (1000, 500).
            val bitmapWidth = drawable.intrinsicWidth.toFloat()
            val bitmapHeight = drawable.intrinsicHeight.toFloat()
            val viewWidth = imageView.width.toFloat()
            val viewHeight = imageView.height.toFloat()

            // Before layout the view has no size, so the touch is ignored.
            if (viewWidth <= 0 || viewHeight <= 0) return

            val scale = maxOf(bitmapWidth / viewWidth, bitmapHeight / viewHeight)
            val offsetX = (viewWidth - bitmapWidth / scale) / 2
            val offsetY = (viewHeight - bitmapHeight / scale) / 2

            ((x - offsetX) * scale).toInt() to ((y - offsetY) * scale).toInt()
        }

        // Touches in the margins or past the edges clamp to the nearest edge pixel, which keeps
        // getPixel in range.
        val safeX = bitmapX.coerceIn(0, bitmap.width - 1)
        val safeY = bitmapY.coerceIn(0, bitmap.height - 1)

        val color = bitmap.getPixel(safeX, safeY)
        selectedColor = color

        updateColorDisplay(color)
    }

    private fun updateColorDisplay(color: Int) {
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        // Weighted brightness in 0..1 chooses readable preview text: yellow (255, 255, 0) gives
        // 0.886, which is above 0.6, so the text is black.
        val luminance = (0.299f * r + 0.587f * g + 0.114f * b) / 255f
        val textColor = if (luminance > 0.6f) Color.BLACK else Color.WHITE

        colorPreview.setBackgroundColor(color)
        val hexColor = colorToHex(color)
        colorPreviewText.text = hexColor
        colorPreviewText.setTextColor(textColor)

        textHex.text = hexColor
        textRgb.text = "rgb($r, $g, $b)"

        val hsl = FloatArray(3)
        // Hue comes back in degrees, and saturation and lightness as fractions; those two are
        // scaled to percentages, and all three are truncated to whole numbers.
        ColorUtils.RGBToHSL(r, g, b, hsl)
        val h = hsl[0].toInt()
        val s = (hsl[1] * 100).toInt()
        val l = (hsl[2] * 100).toInt()
        textHsl.text = "hsl($h, $s%, $l%)"

        btnInsert.isEnabled = true
    }
}
