/*
 * Builds a tree list adapter over two top-level nodes, the first with two children. It checks that
 * toggling a node inserts its children directly below it at level 1, and that toggling again
 * removes them and shifts later indices back. bindItem does nothing, since only the flattened
 * order is checked.
 */
package com.solviria.app.reader.panels

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tree.TreeNode
import treelist.TreeAdapter
import treelist.TreeListAdapter
import viewholder.ViewHolder

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TreeListAdapterTest {
    @Test
    fun expandingAChapterShowsItsSectionsBelowIt() {
        val part = TreeNode("Part 1").apply { children = mutableListOf(TreeNode("1.1"), TreeNode("1.2")) }
        val adapter = object : TreeListAdapter<String>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1,
            listOf(part, TreeNode("Part 2"))) {
            override fun bindItem(adapter: TreeAdapter<String>, holder: ViewHolder, position: Int, treeNode: TreeNode<String>) = Unit
        }
        assertEquals(listOf("Part 1", "Part 2"), (0 until adapter.itemCount).map { adapter.getItem(it)?.data })
        // Expanding puts 1.1 and 1.2 at positions 1 and 2, which moves Part 2 from index 1 to
        // index 3.
        adapter.toggle(part)
        assertEquals(listOf("Part 1", "1.1", "1.2", "Part 2"), (0 until adapter.itemCount).map { adapter.getItem(it)?.data })
        assertEquals(1, adapter.getItem(2)?.level)
        assertEquals(3, adapter.getIndexOf("Part 2"))
        adapter.toggle(part)
        assertEquals(1, adapter.getIndexOf("Part 2"))
    }
}
