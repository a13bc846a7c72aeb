package com.solviria.app.reader.widget

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.reader.databinding.DialogGenerateShareBinding
import com.solviria.app.resource.R as ResR
import share.GenerateShareState

/**
 * 生成分享链接时的进度弹窗：按 [GenerateShareState] 显示进度，生成结束由调用方关闭。
 */
class GenerateShareDialog : DialogFragment() {

    private var state: GenerateShareState = GenerateShareState(true)
    private var progressBar: ProgressBar? = null
    private var textView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogGenerateShareBinding(null, inflater.inflate(com.solviria.app.reader.R.layout.dialog_generate_share, container, false))
        val night = arguments?.getBoolean(KEY_NIGHT) == true
        val content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
            setBackgroundColor(if (night) Color.rgb(0x2A, 0x2A, 0x2E) else Color.WHITE)
        }
        progressBar = ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        textView = TextView(requireContext()).apply { setTextColor(if (night) Color.LTGRAY else Color.DKGRAY) }
        content.addView(textView)
        content.addView(progressBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        (binding.root as FrameLayout).addView(content)
        render()
        return binding.root
    }

    /** The latest state of the generation. */
    fun update(state: GenerateShareState) {
        this.state = state
        render()
    }

    fun updateState(state: GenerateShareState) = update(state)

    private fun render() {
        val progress = state.progress.coerceIn(0, 100)
        progressBar?.progress = progress
        textView?.text = getString(ResR.string.str_generating_share_link, progress)
    }

    companion object {
        const val TAG = "generate_share_dialog"
        private const val KEY_NIGHT = "night"

        fun show(fragmentManager: FragmentManager, state: GenerateShareState, isNightMode: Boolean = false) {
            if (fragmentManager.isStateSaved) return
            GenerateShareDialog().apply {
                arguments = Bundle().apply { putBoolean(KEY_NIGHT, isNightMode) }
                this.state = state
            }.show(fragmentManager, TAG)
        }

        fun dismiss(fragmentManager: FragmentManager) {
            (fragmentManager.findFragmentByTag(TAG) as? GenerateShareDialog)?.dismissAllowingStateLoss()
        }
    }
}
