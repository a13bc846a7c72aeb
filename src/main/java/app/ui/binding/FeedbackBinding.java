/*
 * Binds a feedback form's view model to its views: a title from a LiveData, a submit button whose
 * enabled state and colours follow a Boolean LiveData, and two edit texts whose edits, like the
 * submit click, are forwarded to the view model. setViewModel stores the model and marks it dirty;
 * executeBindings then reads both LiveData, registers them as observed local fields 0 and 1, and
 * writes the views. A later LiveData change comes back through onFieldChange, sets that field's
 * own dirty bit and reruns only the bindings that depend on it. Listeners look up mViewModel when
 * they fire and skip the call when it is null.
 */
package app.ui.binding;

import androidx.annotation.Nullable;

import com.solviria.app.R;

import app.ui.bindingadapter.BindingAdapters;
import callback.ClickListenerImpl;
import callback.EditTextListeners;
import app.ui.text.TextBindingAdapters;

public class FeedbackBinding extends FeedbackBase implements EditTextListeners.AgreementClickHandler, ClickListenerImpl.ClickHandler {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Slots 5 to 11 are found by view id; slots 0 to 4 are the tagged views cleared in the
        // constructor.
        sViewsWithIds.put(R.id.blankAreaView, 5);
        sViewsWithIds.put(R.id.panelCardView, 6);
        sViewsWithIds.put(R.id.closeIv, 7);
        sViewsWithIds.put(R.id.feedDescTv, 8);
        sViewsWithIds.put(R.id.feedbackCardView, 9);
        sViewsWithIds.put(R.id.emailCardView, 10);
        sViewsWithIds.put(R.id.joinCommunityTv, 11);
    }
    // views
    private final android.widget.LinearLayout formLayout;
    /**
     * Title text view in slot 2; it shows the value of viewModel.title.
     */
    private final android.widget.TextView mboundView2;
    // listeners
    private final TextBindingAdapters.AfterTextChanged mCallback5;
    private final android.view.View.OnClickListener mCallback3;
    private final TextBindingAdapters.AfterTextChanged mCallback6;

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId matches the index given to updateLiveDataRegistration, 0 for title and 1
        // for enabled; any other id is ignored.
        switch (localFieldId) {
            case 0 :
                return onChangeTitle((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeEnabled((androidx.lifecycle.MediatorLiveData<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeTitle(androidx.lifecycle.LiveData<java.lang.String> Title, int fieldId) {
        // Only field id 0, the whole-value change a LiveData reports, marks the title dirty;
        // returning true tells the base class to schedule a rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeEnabled(androidx.lifecycle.MediatorLiveData<java.lang.Boolean> Enabled, int fieldId) {
        // Same rule for the enabled LiveData, but it marks bit 0x2.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    public FeedbackBinding(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root) {
        // 12 slots, indices 0 to 11.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private FeedbackBinding(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root, Object[] bindings) {
        // Local field count 2 reserves the two LiveData observation slots used in executeBindings.
        super(bindingComponent, root, 2
            , (android.view.View) bindings[5]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[7]
            , (com.google.android.material.card.MaterialCardView) bindings[10]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
            , (com.google.android.material.card.MaterialCardView) bindings[9]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[11]
            , (com.google.android.material.card.MaterialCardView) bindings[6]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[1]
            , (com.google.android.material.button.MaterialButton) bindings[4]
            );
        this.emailEdit.setTag(null);
        this.formLayout = (android.widget.LinearLayout) bindings[0];
        this.formLayout.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.feedbackEdit.setTag(null);
        this.submitButton.setTag(null);
        setRootTag(root);
        // listeners
        mCallback5 = new EditTextListeners(this, 2);
        mCallback3 = new ClickListenerImpl(this, 3);
        mCallback6 = new EditTextListeners(this, 1);
        // Starts with only 0x8 set. The first pass attaches the watchers and the click listener,
        // and because 0xd and 0xe both contain 0x8, it also binds the title and the button for
        // whatever model is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwriting loses nothing, because 0x8 is part of every mask tested in
                // executeBindings and so covers any pending bit.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Any other id returns false.
        if (27 == variableId) {
            setViewModel((com.solviria.app.page.feedback.FeedbackViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Null is accepted: the next pass drops both LiveData registrations, clears the title and
     * disables the button with the disabled colours.
     */
    public void setViewModel(@Nullable com.solviria.app.page.feedback.FeedbackViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        // A new model raises 0x4, which both 0xd and 0xe contain, so both LiveData are read again
        // and re-registered against the new model.
        notifyPropertyChanged(27);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean androidxDatabindingViewDataBindingSafeUnboxViewModelEnabledGet = false;
        int submitButtonBackgroundColor = 0;
        java.lang.String viewModelTitleGetValue = null;
        int submitButtonTextColor = 0;
        com.solviria.app.page.feedback.FeedbackViewModel viewModel = mViewModel;

        // 0xf is the union of all four bits; the two inner masks split it so a title change skips
        // the enabled work and the reverse. Example: a title emission sets 0x1; 0x1 & 0xd is
        // nonzero and 0x1 & 0xe is zero, so only the title text is rewritten.
        if ((dirtyFlags & 0xfL) != 0) {
            if ((dirtyFlags & 0xdL) != 0) {
                    androidx.lifecycle.LiveData<java.lang.String> viewModelTitle = null;

                    if (viewModel != null) {
                        // read viewModel.title
                        viewModelTitle = viewModel.getTitle();
                    }
                    // Registering under field 0 makes later title emissions arrive as
                    // onFieldChange(0, ...); passing null drops the previous registration.
                    // LiveData is only observed once a lifecycle owner is set on the binding.
                    updateLiveDataRegistration(0, viewModelTitle);

                    if (viewModelTitle != null) {
                        // Reads the current value once; an unset value leaves the title text null.
                        viewModelTitleGetValue = viewModelTitle.getValue();
                    }
            }
            if ((dirtyFlags & 0xeL) != 0) {
                    androidx.lifecycle.LiveData<java.lang.Boolean> viewModelEnabled = null;

                    if (viewModel != null) {
                        // read viewModel.enabled
                        viewModelEnabled = viewModel.getEnabled();
                    }
                    updateLiveDataRegistration(1, viewModelEnabled);

                    // safeUnbox turns a null Boolean into false, whether the model, the LiveData
                    // or its value is null, so the button defaults to disabled.
                    androidxDatabindingViewDataBindingSafeUnboxViewModelEnabledGet = androidx.databinding.ViewDataBinding.safeUnbox(viewModelEnabled != null ? viewModelEnabled.getValue() : null);
                if((dirtyFlags & 0xeL) != 0) {
                    if(androidxDatabindingViewDataBindingSafeUnboxViewModelEnabledGet) {
                            dirtyFlags |= 0xa0L;
                    }
                    else {
                            dirtyFlags |= 0x50L;
                    }
                }

                    // Both colours are resolved against the submit button, choosing the normal or
                    // the disabled resources from the same unboxed flag.
                    submitButtonBackgroundColor = getColorFromResource(submitButton,
                            androidxDatabindingViewDataBindingSafeUnboxViewModelEnabledGet ? com.readify.app.cn.R.color.core_color_primary_btn_bg_normal
                            : com.readify.app.cn.R.color.core_color_primary_btn_bg_disabled);
                    submitButtonTextColor = getColorFromResource(submitButton,
                            androidxDatabindingViewDataBindingSafeUnboxViewModelEnabledGet ? com.readify.app.cn.R.color.core_color_text_white
                            : com.readify.app.cn.R.color.core_color_white_50);
            }
        }
        // Listener wiring runs only on the full-rebind bit, so the watchers and click listener are
        // attached once per invalidateAll rather than on every LiveData change.
        if ((dirtyFlags & 0x8L) != 0) {
            TextBindingAdapters.setTextWatcher(this.emailEdit, null, null, mCallback5, null);
            TextBindingAdapters.setTextWatcher(this.feedbackEdit, null, null, mCallback6, null);
            BindingAdapters.setOnClick(this.submitButton, mCallback3);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            TextBindingAdapters.setText(this.mboundView2, viewModelTitleGetValue);
        }
        if ((dirtyFlags & 0xeL) != 0) {
            // Text colour, enabled state and background tint all follow one unboxed flag, so they
            // cannot disagree.
            this.submitButton.setTextColor(submitButtonTextColor);
            this.submitButton.setEnabled(androidxDatabindingViewDataBindingSafeUnboxViewModelEnabledGet);
            BindingAdapters.setBackgroundTint(this.submitButton, submitButtonBackgroundColor);
        }
    }

    @Override
    public final void _internalCallbackBeforeTextChanged(int sourceId , android.text.Editable callbackArg_0) {
        // Serves both edit texts: sourceId 1 comes from the feedback edit's listener and 2 from
        // the email's, matching the ids set in the constructor. The Editable is passed on
        // unchanged.
        com.solviria.app.page.feedback.FeedbackViewModel viewModel = mViewModel;

        switch(sourceId) {
            case 1: {
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {
                    viewModel.onFeedbackChanged(callbackArg_0);
                }
                break;
            }
            case 2: {
                // viewModel != null
                boolean viewModelJavaLangObjectNull_1 = false;

                viewModelJavaLangObjectNull_1 = (viewModel) != (null);
                if (viewModelJavaLangObjectNull_1) {
                    viewModel.onEmailChanged(callbackArg_0);
                }
                break;
            }
        }
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Only the submit button's listener, id 3, reaches here, so sourceId is not checked; a
        // click before any model is set is ignored.
        com.solviria.app.page.feedback.FeedbackViewModel viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;

        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {
            viewModel.onSubmitClick();
        }
    }

    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.title
        flag 1 (0x2L): viewModel.enabled
        flag 2 (0x4L): viewModel
        flag 3 (0x8L): null
    flag mapping end*/
}
