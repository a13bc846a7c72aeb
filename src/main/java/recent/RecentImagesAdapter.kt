/*
 * Shows square cells, each 64 dp: position 0 is the upload cell and every later position is one
 * saved background image. The host passes the list and the selected path through update, which
 * rebinds all rows. Binding decodes each image from its file and paints the cell's margin ring
 * when its path matches the selection. A tap on the upload cell calls onUploadClick, and a tap on
 * an image cell calls onImageClick with that cell's state.
 */
package recent

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.model.CustomBackgroundState
import com.solviria.app.reader.utils.BackgroundFileUtils

/**
 * The custom background's recent images, after an upload cell: picking one hands its saved state
 * to [onImageClick]; the one whose path is selected is outlined.
 */
class RecentImagesAdapter(
    private val onUploadClick: () -> Unit,
    private val onImageClick: (CustomBackgroundState) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<CustomBackgroundState> = emptyList()
    private var selectedPath: String = ""

    private class Holder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)

    @SuppressLint("NotifyDataSetChanged")
    fun update(images: List<CustomBackgroundState>, selectedPath: String) {
        items = images
        this.selectedPath = selectedPath
        /**
         * Both the list and the selection may change together, so every row is rebound rather than
         * only the changed ones.
         */
        notifyDataSetChanged()
    }

    /**
     * The extra cell is the upload cell, so an empty list still shows one cell.
     */
    override fun getItemCount(): Int = items.size + 1

    override fun getItemViewType(position: Int): Int = if (position == 0) UPLOAD else IMAGE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Converts 64 dp to pixels; at density 2.5 a cell is 160 px square.
        val size = (64 * parent.resources.displayMetrics.density).toInt()
        val frame = FrameLayout(parent.context).apply { layoutParams = ViewGroup.LayoutParams(size, size) }
        if (viewType == UPLOAD) {
            frame.addView(TextView(parent.context).apply { text = "+"; textSize = 24f; gravity = Gravity.CENTER },
                FrameLayout.LayoutParams(size, size))
            frame.setBackgroundColor(Color.LTGRAY)
        } else {
            frame.addView(ImageView(parent.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP },
                FrameLayout.LayoutParams(size, size).apply { setMargins(4, 4, 4, 4) })
        }
        return Holder(frame)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val frame = (holder as Holder).frame
        if (position == 0) {
            frame.setOnClickListener { onUploadClick() }
            return
        }
        // Image rows are shifted by one for the upload cell: position 3 shows items[2].
        val item = items[position - 1]
        // inSampleSize 4 decodes at a quarter of the width and height, one sixteenth of the
        // pixels; if the file cannot be decoded, decodeFile returns null and the cell shows no
        // image.
        val options = BitmapFactory.Options().apply { inSampleSize = 4 }
        (frame.getChildAt(0) as ImageView).setImageBitmap(BitmapFactory.decodeFile(BackgroundFileUtils.getFile(frame.context, item.path).path, options))
        // Recycled holders may carry an old outline, so every bind sets the colour, transparent
        // when the path is not selected.
        frame.setBackgroundColor(if (item.path == selectedPath) Color.rgb(0x2F, 0x6B, 0xFF) else Color.TRANSPARENT)
        frame.setOnClickListener { onImageClick(item) }
    }

    private companion object {
        const val UPLOAD = 0
        const val IMAGE = 1
    }
}
