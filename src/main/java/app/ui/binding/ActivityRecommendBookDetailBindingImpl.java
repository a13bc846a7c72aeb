package app.ui.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** The binding that the mapper makes for layout/activity_recommend_book_detail. */
public class ActivityRecommendBookDetailBindingImpl extends ActivityRecommendBookDetailBinding {
    public ActivityRecommendBookDetailBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
