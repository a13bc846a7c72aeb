/*
 * Shows a list of languages in a recycler and returns the tapped one to the caller as the activity
 * result. `createIntent` packs the caller's current locale and a night flag. `canProceedOnCreate`
 * applies the night mode. `initView` builds the adapter, whose click handler sets the result and
 * finishes. `observeViewModel` starts the view model's data load and feeds each emitted list into
 * the adapter, marking the caller's locale and scrolling to it.
 */
package com.solviria.app.reader.page.language

import android.content.Context
import android.content.Intent
import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import app.reader.databinding.RecyclerBaseBinding
import analytics.AnalyticsEvent
import analytics.ReaderEvent
import com.solviria.app.core.extensions.applyNightMode
import com.solviria.app.reader.BR
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.base.ReaderBaseVMActivity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import logging.Logger
import java.util.Locale

class LanguageSelectActivity :
    ReaderBaseVMActivity<RecyclerBaseBinding, LanguageSelectViewModel>(R.layout.language_select_activity) {

    override fun canProceedOnCreate(): Boolean {
        // A missing "key_is_night" extra defaults to false, so the page opens in day mode unless
        // the caller asked otherwise.
        applyNightMode(this, intent.getBooleanExtra("key_is_night", false))
        return true
    }

    override fun getBindingVariableId(): Int = BR.viewModel

    /**
     * Null until `initView` assigns it; every use goes through safe calls, so a list emitted while
     * it is still null is not shown.
     */
    private var adapter: LanguageAdapter? = null
    override fun observeViewModel() {
        // The load runs in its own coroutine, so the collector below starts without waiting for
        // `initData`, which suspends on the repository and server calls.
        lifecycleScope.launch {
            viewModel.initData(this@LanguageSelectActivity)
        }
        lifecycleScope.launch {
            // Collection runs only while the activity is at least STARTED. Because
            // `availableLangList` is a StateFlow, each restart immediately re-delivers the latest
            // list.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.availableLangList.collect(object : FlowCollector<List<Locale>> {
                    override suspend fun emit(value: List<Locale>) {
                        Logger.d(logTag, "availableList:${value.size}")
                        adapter?.submitList(value)
                        // The caller's locale is re-applied after every submitted list, so the
                        // mark follows whichever list arrived last; a null extra leaves no
                        // selection set.
                        val selectedLang = intent.getSerializableExtra("key_country")
                        if (selectedLang != null) {
                            adapter?.setSelectedLanguage((selectedLang as Locale?))
                        }
                        // Falls back to the top row when the adapter is null.
                        binding.recycler.scrollToPosition(
                            adapter?.getSelectedPosition() ?: 0
                        )
                    }
                })
            }
        }
    }

    override fun initView() {
        titleBar.setTitleText(com.solviria.app.resource.R.string.str_reader_language)
        binding.recycler.layoutManager = LinearLayoutManager(this)
        adapter = LanguageAdapter().apply {
            setClickListener(object : LanguageAdapter.LanguageClickListener {
                override fun onLanguageClick(languageCode: Locale) {
                    Reader.emitAnalytics(
                        ReaderEvent(
                            "Voice_Click_SelectLanguage", mapOf(
                                "selected_language" to languageCode.language
                            )
                        )
                    )
                    // The result Intent carries the tapped Locale under "key_selected_result" with
                    // RESULT_OK, and the page closes at once.
                    val data = Intent()
                    data.putExtra("key_selected_result", languageCode)
                    setResult(Activity.RESULT_OK, data)
                    this@LanguageSelectActivity.finish()
                }
            })
        }
        binding.recycler.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // The page-view event fires on every resume, including returns from the background, not
        // once per creation.
        Reader.emitAnalytics(AnalyticsEvent("Voice_Show_LanguagePage"))
    }

    companion object {
        /**
         * `locale` may be null, and then no row is marked as selected when the list arrives.
         */
        fun createIntent(context: Context, locale: Locale?, isNight: Boolean): Intent {
            val intent = Intent(context, LanguageSelectActivity::class.java)
            intent.putExtra("key_country", locale)
            intent.putExtra("key_is_night", isNight)
            return intent
        }
    }
}
