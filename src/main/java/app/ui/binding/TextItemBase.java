/*
 * Holds the GroupUiState variable for the title of a search recommendation group. setContent is
 * left to subclasses, while getContent returns mContent, which is null until an implementation
 * assigns it.
 */
package app.ui.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import app.search.recommend.SearchRecommendItem;

/** Variable of layout/item_search_recommend_group (a group title of the search recommendations). */
public abstract class TextItemBase extends ViewDataBinding {
    protected SearchRecommendItem.GroupUiState mContent;

    protected TextItemBase(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }

    public abstract void setContent(SearchRecommendItem.GroupUiState content);

    public SearchRecommendItem.GroupUiState getContent() {
        return mContent;
    }
}
