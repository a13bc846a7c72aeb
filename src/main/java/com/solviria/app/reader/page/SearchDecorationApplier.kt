/*
 * Applies the ref's current decoration list to the navigator under the search_content group, so
 * the element last assigned before apply is the one used.
 */
package com.solviria.app.reader.page

import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.DecorableNavigator

internal class SearchDecorationApplier(
    private val navigator: DecorableNavigator,
    private val result: kotlin.jvm.internal.Ref.ObjectRef<List<Decoration>>,
) {
    suspend fun apply() {
        navigator.applyDecorations(result.element, "search_content")
    }
}
