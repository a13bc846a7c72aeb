/*
 * Hosts the library fragment, limited to one group, directly in the activity's content area. The
 * group id travels in the launch bundle and reads as 0 when absent.
 */
package com.solviria.app.page.group

import androidx.core.os.bundleOf
import app.ui.binding.ActivityMyLibraryInGroupBinding
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseActivity
import com.solviria.app.page.home.fragment.MyLibraryFragment
import navigation.NavigationRequest

/** One group of the shelf: the library page showing only that group's books. */
class MyLibraryInGroupActivity :
    BaseActivity<ActivityMyLibraryInGroupBinding>(R.layout.activity_my_library_in_group) {

    companion object {
        private const val ARG_GROUP_ID = "group_id"

        fun newIntent(groupId: Int): NavigationRequest =
            NavigationRequest(MyLibraryInGroupActivity::class.java, bundleOf(ARG_GROUP_ID to groupId))
    }

    override fun initView() {
        // After a re-creation the fragment manager restores the earlier fragment, so adding
        // another here would stack two copies.
        if (supportFragmentManager.findFragmentById(android.R.id.content) != null) return
        val spec = MyLibraryFragment.newInstanceForGroup(intent.getIntExtra(ARG_GROUP_ID, 0))
        // The spec only names a class and its arguments, so the fragment is built here through its
        // no-argument constructor.
        val fragment = spec.fragmentClass.java.getDeclaredConstructor().newInstance().apply { arguments = spec.arguments }
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
    }

    override fun initData() {
    }
}
