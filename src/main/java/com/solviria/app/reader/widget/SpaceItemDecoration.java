/*
 * Gives each RecyclerView item a trailing gap of spacing pixels: to the right when orientation is
 * LinearLayoutManager.HORIZONTAL, and below otherwise. With includeEdge set, the item at layout
 * position 0 also gets the same gap before it. The constructors only fill the fields, which
 * getItemOffsets reads on every call.
 */
package com.solviria.app.reader.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView 列表项的间距装饰，可选在第一项前也留出间距
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration{

    private int spacing;
    private boolean includeEdge = false;
    /**
     * Any value other than HORIZONTAL, not only VERTICAL, gets vertical gaps.
     */
    private int orientation = LinearLayoutManager.VERTICAL;

    public SpaceItemDecoration(int spacing) {
        this.spacing = spacing;
    }


    public SpaceItemDecoration(int spacing, int orientation) {
        this.spacing = spacing;
        this.orientation = orientation;
    }

    public SpaceItemDecoration(int spacing, int orientation, boolean includeEdge) {
        this.spacing = spacing;
        this.orientation = orientation;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if(orientation == LinearLayoutManager.HORIZONTAL){
            outRect.right = spacing;
        } else {
            outRect.bottom = spacing;
        }

        // For spacing 8 and a vertical list, item 0 gets top 8 and bottom 8, and later items get
        // bottom 8 only; a view with no layout position (-1) never gets the edge gap.
        if (includeEdge && parent.getChildLayoutPosition(view) == 0) {
            if(orientation == LinearLayoutManager.HORIZONTAL){
                outRect.left = spacing;
            } else {
                outRect.top = spacing;
            }
        }


    }

}
