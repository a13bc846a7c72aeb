/*
 * show swaps the list's adapter for placeholder rows, placed after the header adapter through a
 * ConcatAdapter when one is given, and blocks touches if frozen. hide puts back the builder's
 * adapter and lifts the block. The placeholder adapter and the header are taken from the builder
 * when show builds the screen. frozen and the adapter to restore are read from the builder at each
 * show and hide, so later builder calls still affect those two.
 */
package skeleton

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import skeletonscreen.SkeletonScreen

/** Builds skeleton screens: a list shows [Builder.count] placeholder rows in place of its adapter. */
object SkeletonFactory {

    class Builder(private val recyclerView: RecyclerView) {
        private var headerAdapter: RecyclerView.Adapter<*>? = null
        private var adapter: RecyclerView.Adapter<*>? = null
        /**
         * Touches are blocked unless frozen(false) is called.
         */
        private var frozen = true
        private var count = 10
        @ColorRes private var color = 0
        private var shimmer = true
        /**
         * The length of one full pulse in ms: 1000 gives 500 ms fading to half alpha and 500 ms
         * back.
         */
        private var duration = 1000
        private var angle = 20
        /**
         * load must be called before show, because every placeholder row is inflated from this
         * layout.
         */
        @LayoutRes private var layout = 0

        /** Kept above the placeholders. */
        fun headerAdapter(adapter: RecyclerView.Adapter<*>) = apply { headerAdapter = adapter }

        /** Put back when the skeleton hides. */
        fun adapter(adapter: RecyclerView.Adapter<*>) = apply { this.adapter = adapter }

        /** A frozen list takes no touches while the skeleton shows. */
        fun frozen(frozen: Boolean) = apply { this.frozen = frozen }
        fun count(count: Int) = apply { this.count = count }
        fun color(@ColorRes color: Int) = apply { this.color = color }
        fun shimmer(shimmer: Boolean) = apply { this.shimmer = shimmer }
        fun duration(duration: Int) = apply { this.duration = duration }
        fun angle(angle: Int) = apply { this.angle = angle }
        fun load(@LayoutRes layout: Int) = apply { this.layout = layout }

        /**
         * Each call builds a new screen from the builder's current values and shows it at once.
         */
        fun show(): SkeletonScreen = RecyclerViewSkeletonScreen(this).also { it.show() }

        private class RecyclerViewSkeletonScreen(private val builder: Builder) : SkeletonScreen {
            private val placeholders = PlaceholderAdapter(builder.layout, builder.count, builder.color, builder.shimmer, builder.duration.toLong())
            private val skeletonAdapter: RecyclerView.Adapter<*> =
                builder.headerAdapter?.let { ConcatAdapter(it, placeholders) } ?: placeholders
            private val touchBlocker = object : RecyclerView.SimpleOnItemTouchListener() {
                // Returning true claims every touch, so neither item children nor scrolling
                // receive it.
                override fun onInterceptTouchEvent(rv: RecyclerView, e: android.view.MotionEvent) = true
            }
            private var showing = false

            override fun show() {
                // The flag makes repeated show or hide calls do nothing, so the touch blocker is
                // never added twice.
                if (showing) return
                showing = true
                builder.recyclerView.adapter = skeletonAdapter
                if (builder.frozen) builder.recyclerView.addOnItemTouchListener(touchBlocker)
            }

            override fun hide() {
                if (!showing) return
                showing = false
                builder.recyclerView.removeOnItemTouchListener(touchBlocker)
                // If adapter() was never called, this leaves the list with no adapter.
                builder.recyclerView.adapter = builder.adapter
            }
        }
    }

    /** [count] rows of [layout], tinted with [color]; with [shimmer] they pulse every [duration] ms. */
    private class PlaceholderAdapter(
        @LayoutRes private val layout: Int,
        private val count: Int,
        @ColorRes private val color: Int,
        private val shimmer: Boolean,
        private val duration: Long,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = count

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            if (color != 0) view.setBackgroundColor(ContextCompat.getColor(parent.context, color))
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The pulse starts on bind and again on attach; because pulse first cancels any
            // running animation, a second start restarts the cycle instead of stacking another.
            if (shimmer) pulse(holder.itemView)
        }

        private fun pulse(view: View) {
            view.animate().cancel()
            view.alpha = 1f
            view.animate().alpha(0.5f).setDuration(duration / 2).withEndAction {
                view.animate().alpha(1f).setDuration(duration / 2).withEndAction {
                    // The loop goes on only while the row is attached; once detached, it stops
                    // after its current cycle.
                    if (view.isAttachedToWindow) pulse(view)
                }.start()
            }.start()
        }

        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            if (shimmer) pulse(holder.itemView)
        }
    }
}
