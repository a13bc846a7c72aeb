/*
 * Hosts the third-party detail fragment and lets it handle the back press first. The fragment is
 * added once, from the "params" extra that createLaunchRequest writes. shouldInterceptBack asks
 * the fragment in the container whether it consumed the press.
 */
package com.solviria.app.page.book.detail.thirdparty

import androidx.core.os.bundleOf
import app.ui.binding.ActivityThirdPartyBookDetailBinding
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseActivity
import navigation.NavigationRequest

/** Hosts [ThirdPartyBookDetailFragment] for the "params" it is started with; back goes to the page first. */
class ThirdPartyBookDetailActivity :
    BaseActivity<ActivityThirdPartyBookDetailBinding>(R.layout.activity_third_party_book_detail) {

    override fun isTitleBarEnabled(): Boolean = false

    override fun getFragmentContainerId(): Int = R.id.fragmentContainerView

    override fun initView() {
        // After a recreation the restored fragment is kept instead of being replaced by a new one.
        if (supportFragmentManager.findFragmentById(getFragmentContainerId()) != null) return
        val params = intent.extras?.getParcelable<ThirdPartyBookDetailFragment.Params>("params")
        if (params == null) {
            finish()
            return
        }
        // commitNow adds the fragment synchronously, so it is in the container by the time
        // initView returns.
        supportFragmentManager.beginTransaction()
            .replace(getFragmentContainerId(), ThirdPartyBookDetailFragment.createLaunchRequest(params))
            .commitNow()
    }

    override fun initData() {}

    /**
     * False when the container holds no fragment of this type, so the back press then goes through
     * the normal handling.
     */
    override fun shouldInterceptBack(): Boolean =
        (supportFragmentManager.findFragmentById(getFragmentContainerId()) as? ThirdPartyBookDetailFragment)
            ?.onBackPressed() == true

    companion object {
        fun createLaunchRequest(params: ThirdPartyBookDetailFragment.Params): NavigationRequest =
            NavigationRequest(ThirdPartyBookDetailActivity::class.java, bundleOf("params" to params))
    }
}
