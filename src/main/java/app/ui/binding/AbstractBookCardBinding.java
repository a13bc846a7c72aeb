/*
 * Holds references to a book card's views (one card, a title, three images and two subtitles) for
 * a ViewDataBinding subclass, along with two TTS UI-state slots that subclasses fill and bind. The
 * view fields are final and set once in the constructor, so they stay fixed for the binding's
 * life.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import app.uistate.HomeTtsControlUiState;
import app.uistate.HomeTtsDurationUiState;

public abstract class AbstractBookCardBinding extends ViewDataBinding {
    @NonNull
    public final com.google.android.material.card.MaterialCardView cardView;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView titleView;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView imageA;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView imageB;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView imageC;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView subtitleA;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView subtitleB;

    /**
     * Control-state variable for the card; nothing in this class reads it, so binding it to views
     * falls to subclasses, as with the duration state below.
     */
    protected HomeTtsControlUiState ttsControlUiState;

    protected HomeTtsDurationUiState ttsDurationUiState;

    /**
     * Passes the binding component, root and count of observed local fields to ViewDataBinding,
     * then stores each view; callers must pass non-null views to honour the NonNull markers.
     */
    protected AbstractBookCardBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.google.android.material.card.MaterialCardView cardView
        , androidx.appcompat.widget.AppCompatTextView titleView
        , androidx.appcompat.widget.AppCompatImageView imageA
        , androidx.appcompat.widget.AppCompatImageView imageB
        , androidx.appcompat.widget.AppCompatImageView imageC
        , androidx.appcompat.widget.AppCompatTextView subtitleA
        , androidx.appcompat.widget.AppCompatTextView subtitleB
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cardView = cardView;
        this.titleView = titleView;
        this.imageA = imageA;
        this.imageB = imageB;
        this.imageC = imageC;
        this.subtitleA = subtitleA;
        this.subtitleB = subtitleB;
    }
}
