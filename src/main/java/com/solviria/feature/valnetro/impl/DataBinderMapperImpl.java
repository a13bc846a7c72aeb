/*
 * Maps this module's layout resources to their binding classes for androidx data binding. A layout
 * id from R is first translated through INTERNAL_LAYOUT_ID_LOOKUP into a local number from 1 to
 * 21. The switch in getDataBinder then checks that the root view's tag names the same layout with
 * suffix _0 and constructs the matching binding. getLayoutId runs the other way, from tag to R
 * layout id. collectDependencies returns mappers for thirteen other modules so the data binding
 * runtime can consult them as well, and convertBrIdToString names this module's binding variable
 * ids.
 */
package com.solviria.feature.valnetro.impl;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import bindings.ActivityMyVoicesBinding;
import bindings.ActivityVoiceCloneFlowBinding;
import com.solviria.feature.valnetro.impl.databinding.DialogCloneMethodSelectBinding;
import bindings.DialogLangSelectSheetBinding;
import bindings.DialogPicSelectMethodBindingImpl;
import bindings.FragmentCloneFailedBinding;
import bindings.FragmentMediaFilePickBinding;
import bindings.FragmentMediaFilePreviewBinding;
import bindings.FragmentSaveCloneVoiceBinding;
import bindings.FragmentVoiceCloneIntroBinding;
import bindings.FragmentVoiceCloningBinding;
import bindings.FragmentVoiceSamplePreviewBinding;
import bindings.FragmentVoiceSampleRecordBinding;
import bindings.ItemMyVoicesBinding;
import bindings.ItemVoiceAvatarAddBinding;
import bindings.ItemVoiceAvatarCustomBinding;
import bindings.ItemVoiceAvatarDefaultVoiceBinding;
import bindings.ItemVoiceDemoBinding;
import bindings.ItemVoiceSampleRecordLangBinding;
import bindings.LayoutSampleTextTvBinding;
import bindings.ViewMyVoicesMoreMenuBinding;

/**
 * Holds no state apart from the static tables below, which are filled in static initialisers and
 * only read by these methods, so one instance can serve any number of lookups.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local numbers start at 1, not 0, because SparseIntArray.get returns 0 for an absent key and
   * getDataBinder treats 0 as a layout that is not this module's. Each number must match exactly
   * one case label in the switch.
   */
  private static final int LAYOUT_ACTIVITYMYVOICES = 1;

  private static final int LAYOUT_ACTIVITYVOICECLONEFLOW = 2;

  private static final int LAYOUT_DIALOGCLONEMETHODSELECT = 3;

  private static final int LAYOUT_DIALOGLANGSELECTSHEET = 4;

  private static final int LAYOUT_DIALOGPICSELECTMETHOD = 5;

  private static final int LAYOUT_FRAGMENTCLONEFAILED = 6;

  private static final int LAYOUT_FRAGMENTMEDIAFILEPICK = 7;

  private static final int LAYOUT_FRAGMENTMEDIAFILEPREVIEW = 8;

  private static final int LAYOUT_FRAGMENTSAVECLONEVOICE = 9;

  private static final int LAYOUT_FRAGMENTVOICECLONEINTRO = 10;

  private static final int LAYOUT_FRAGMENTVOICECLONING = 11;

  private static final int LAYOUT_FRAGMENTVOICESAMPLEPREVIEW = 12;

  private static final int LAYOUT_FRAGMENTVOICESAMPLERECORD = 13;

  private static final int LAYOUT_ITEMMYVOICES = 14;

  private static final int LAYOUT_ITEMVOICEAVATARADD = 15;

  private static final int LAYOUT_ITEMVOICEAVATARCUSTOM = 16;

  private static final int LAYOUT_ITEMVOICEAVATARDEFAULTVOICE = 17;

  private static final int LAYOUT_ITEMVOICEDEMO = 18;

  private static final int LAYOUT_ITEMVOICESAMPLERECORDLANG = 19;

  private static final int LAYOUT_LAYOUTSAMPLETEXTTV = 20;

  /**
   * 21 is the highest local number, and both INTERNAL_LAYOUT_ID_LOOKUP and layoutIdsByTag are
   * sized for exactly 21 entries.
   */
  private static final int LAYOUT_VIEWMYVOICESMORE_MENU = 21;

  /**
   * Keys are this module's R.layout ids and values are the local numbers above; the initial
   * capacity 21 equals the number of put calls, so the table needs no growth while the static
   * block runs.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(21);

  static {
    // Each put pairs a layout with its local number, and the pairs must stay consistent with the
    // case labels in getDataBinder and with the entries in LayoutIdLookup; otherwise a tag that
    // getLayoutId resolves could reach the null return in getDataBinder.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_my_voices, LAYOUT_ACTIVITYMYVOICES);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_voice_clone_flow, LAYOUT_ACTIVITYVOICECLONEFLOW);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_clone_method_select, LAYOUT_DIALOGCLONEMETHODSELECT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_lang_select_sheet, LAYOUT_DIALOGLANGSELECTSHEET);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_pic_select_method, LAYOUT_DIALOGPICSELECTMETHOD);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_clone_failed, LAYOUT_FRAGMENTCLONEFAILED);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_media_file_pick, LAYOUT_FRAGMENTMEDIAFILEPICK);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_media_file_preview, LAYOUT_FRAGMENTMEDIAFILEPREVIEW);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_save_clone_voice, LAYOUT_FRAGMENTSAVECLONEVOICE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_voice_clone_intro, LAYOUT_FRAGMENTVOICECLONEINTRO);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_voice_cloning, LAYOUT_FRAGMENTVOICECLONING);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_voice_sample_preview, LAYOUT_FRAGMENTVOICESAMPLEPREVIEW);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_voice_sample_record, LAYOUT_FRAGMENTVOICESAMPLERECORD);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_my_voices, LAYOUT_ITEMMYVOICES);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_voice_avatar_add, LAYOUT_ITEMVOICEAVATARADD);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_voice_avatar_custom, LAYOUT_ITEMVOICEAVATARCUSTOM);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_voice_avatar_default_voice, LAYOUT_ITEMVOICEAVATARDEFAULTVOICE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_voice_demo, LAYOUT_ITEMVOICEDEMO);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_voice_sample_record_lang, LAYOUT_ITEMVOICESAMPLERECORDLANG);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_sample_text_tv, LAYOUT_LAYOUTSAMPLETEXTTV);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_my_voices_more_menu, LAYOUT_VIEWMYVOICESMORE_MENU);
  }

  /**
   * Builds a new list on every call, with one fresh mapper per dependent module, so that layouts
   * and ids from those modules resolve through the data binding runtime too; list order follows
   * the add calls below.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 13 matches the 13 add calls, but it is only a hint, so a fourteenth add would still
    // work by growing the list.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(13);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.masoudss.waveformseekbar.DataBinderMapperImpl());
    result.add(new com.readify.smartviewpager.DataBinderMapperImpl());
    result.add(new com.solviria.app.analytics.DataBinderMapperImpl());
    result.add(new com.solviria.app.analytics.feature.DataBinderMapperImpl());
    result.add(new com.solviria.app.core.DataBinderMapperImpl());
    result.add(new com.solviria.app.resource.DataBinderMapperImpl());
    result.add(new com.solviria.feature.valnetro.api.DataBinderMapperImpl());
    result.add(new com.solviria.feature.valnetro.data.DataBinderMapperImpl());
    result.add(new com.solviria.mid.commonbiz.DataBinderMapperImpl());
    result.add(new com.solviria.mid.elk.DataBinderMapperImpl());
    result.add(new com.solviria.mid.mediaprocessor.DataBinderMapperImpl());
    result.add(new com.vip.list.DataBinderMapperImpl());
    return result;
  }

  /**
   * Returns null for a layout that is not in INTERNAL_LAYOUT_ID_LOOKUP, leaving it to other
   * mappers. For a known layout, it returns a new binding built on the given root view, or throws
   * if the view's tag does not match.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get yields 0 for unknown keys, such as a layout id from another module, and
    // the check below turns that into the null at the end.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read only once the layout is known to belong here, so views of other modules
      // are never required to carry one.
      final Object tag = view.getTag();
      // An untagged root view of a known layout is an error, not a miss: it throws
      // RuntimeException instead of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case compares the tag with the string layout/<name>_0 using String.equals, so the tag
      // must be that exact String. Any other value, whether a tag for a different layout or a
      // non-String object, throws IllegalArgumentException naming the layout and the received tag.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYMYVOICES: {
          // The _0 suffix is the only variant any case here accepts, so a tag such as
          // layout/activity_my_voices_1 falls to the throw below.
          if ("layout/activity_my_voices_0".equals(tag)) {
            return new ActivityMyVoicesBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_my_voices is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYVOICECLONEFLOW: {
          if ("layout/activity_voice_clone_flow_0".equals(tag)) {
            return new ActivityVoiceCloneFlowBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_voice_clone_flow is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGCLONEMETHODSELECT: {
          if ("layout/dialog_clone_method_select_0".equals(tag)) {
            // DialogCloneMethodSelectBinding is the only binding imported from
            // com.solviria.feature.valnetro.impl.databinding; every other case uses a class from
            // the bindings package.
            return new DialogCloneMethodSelectBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_clone_method_select is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGLANGSELECTSHEET: {
          if ("layout/dialog_lang_select_sheet_0".equals(tag)) {
            return new DialogLangSelectSheetBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_lang_select_sheet is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGPICSELECTMETHOD: {
          if ("layout/dialog_pic_select_method_0".equals(tag)) {
            // This layout binds to DialogPicSelectMethodBindingImpl, not to a class named after the
            // layout.
            return new DialogPicSelectMethodBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_pic_select_method is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCLONEFAILED: {
          if ("layout/fragment_clone_failed_0".equals(tag)) {
            return new FragmentCloneFailedBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_clone_failed is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMEDIAFILEPICK: {
          if ("layout/fragment_media_file_pick_0".equals(tag)) {
            return new FragmentMediaFilePickBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_media_file_pick is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMEDIAFILEPREVIEW: {
          if ("layout/fragment_media_file_preview_0".equals(tag)) {
            return new FragmentMediaFilePreviewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_media_file_preview is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSAVECLONEVOICE: {
          if ("layout/fragment_save_clone_voice_0".equals(tag)) {
            return new FragmentSaveCloneVoiceBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_save_clone_voice is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVOICECLONEINTRO: {
          if ("layout/fragment_voice_clone_intro_0".equals(tag)) {
            return new FragmentVoiceCloneIntroBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_voice_clone_intro is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVOICECLONING: {
          if ("layout/fragment_voice_cloning_0".equals(tag)) {
            return new FragmentVoiceCloningBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_voice_cloning is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVOICESAMPLEPREVIEW: {
          if ("layout/fragment_voice_sample_preview_0".equals(tag)) {
            return new FragmentVoiceSamplePreviewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_voice_sample_preview is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVOICESAMPLERECORD: {
          if ("layout/fragment_voice_sample_record_0".equals(tag)) {
            return new FragmentVoiceSampleRecordBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_voice_sample_record is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMMYVOICES: {
          if ("layout/item_my_voices_0".equals(tag)) {
            return new ItemMyVoicesBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_my_voices is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMVOICEAVATARADD: {
          if ("layout/item_voice_avatar_add_0".equals(tag)) {
            return new ItemVoiceAvatarAddBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_voice_avatar_add is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMVOICEAVATARCUSTOM: {
          if ("layout/item_voice_avatar_custom_0".equals(tag)) {
            return new ItemVoiceAvatarCustomBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_voice_avatar_custom is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMVOICEAVATARDEFAULTVOICE: {
          if ("layout/item_voice_avatar_default_voice_0".equals(tag)) {
            return new ItemVoiceAvatarDefaultVoiceBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_voice_avatar_default_voice is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMVOICEDEMO: {
          if ("layout/item_voice_demo_0".equals(tag)) {
            return new ItemVoiceDemoBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_voice_demo is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMVOICESAMPLERECORDLANG: {
          if ("layout/item_voice_sample_record_lang_0".equals(tag)) {
            return new ItemVoiceSampleRecordLangBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_voice_sample_record_lang is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTSAMPLETEXTTV: {
          if ("layout/layout_sample_text_tv_0".equals(tag)) {
            return new LayoutSampleTextTvBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_sample_text_tv is invalid. Received: " + tag);
        }
        // Last of the 21 cases; every value stored in INTERNAL_LAYOUT_ID_LOOKUP has a case, so a
        // positive local number always returns or throws inside the switch.
        case  LAYOUT_VIEWMYVOICESMORE_MENU: {
          if ("layout/view_my_voices_more_menu_0".equals(tag)) {
            return new ViewMyVoicesMoreMenuBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for view_my_voices_more_menu is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when localizedLayoutId is 0, since every case for a known layout either returns
    // or throws.
    return null;
  }

  /**
   * Inverse of the tag check in getDataBinder: turns a root view tag into this module's R.layout
   * id, or 0 for a null or unknown tag. For example, "layout/item_voice_demo_0" gives
   * R.layout.item_voice_demo, while "layout/item_voice_demo_1" gives 0.
   */
  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0 before LayoutIdLookup is touched, so a null query alone never triggers
    // that class's initialisation.
    if (tag == null) {
      return 0;
    }
    // The first access to LayoutIdLookup runs its static initialiser, so the map is built on the
    // first non-null query. The Integer is unboxed only after the null check, which keeps an
    // unknown tag from causing a NullPointerException.
    Integer tmpVal = LayoutIdLookup.layoutIdsByTag.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Variant for layouts whose binding spans several root views, reading the tag from the first
   * view. Null or empty input gives null. For a layout of this module, it throws if that tag is
   * null and otherwise also returns null, since no case here builds a multi-root binding.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    // Same translation as in the single-view method: 0, for a layout outside this module, skips
    // the tag check.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for an id not in the table. The ids use this module's own numbering: 1 is
    // addVoiceAvatar here, whereas BR in com.solviria.data.model gives it 4. Ids from one table
    // cannot be named through the other.
    return BrIdStringLookup.brNamesById.get(localId);
  }

  /**
   * Holder class whose table is built by its static block on the first call of
   * convertBrIdToString, not when DataBinderMapperImpl loads. Keys 0 to 16 are dense, and the
   * names follow ASCII order with _all at 0, as in BR.
   */
  private static class BrIdStringLookup {
    /**
     * Capacity 17 equals the 17 put calls for ids 0 through 16; SparseArray.get returns null for
     * any other id, such as 17 or -1.
     */
    static final SparseArray<String> brNamesById = new SparseArray<String>(17);
    static {
      brNamesById.put(0, "_all");
      brNamesById.put(1, "addVoiceAvatar");
      brNamesById.put(2, "cloneFailedVM");
      brNamesById.put(3, "customVoiceAvatar");
      brNamesById.put(4, "introVM");
      brNamesById.put(5, "langSelectItemUIState");
      brNamesById.put(6, "mediaFilePickVM");
      brNamesById.put(7, "mediaFilePreviewVM");
      brNamesById.put(8, "myVoiceItemUiState");
      brNamesById.put(9, "myVoicesVM");
      brNamesById.put(10, "recordVM");
      brNamesById.put(11, "sampleVoiceAvatar");
      brNamesById.put(12, "saveCloneVoiceVM");
      brNamesById.put(13, "valneTroFlowVM");
      brNamesById.put(14, "voiceCloningVM");
      brNamesById.put(15, "voiceDemoUIState");
      brNamesById.put(16, "voiceSamplePreviewVM");
    }
  }

  /**
   * Holder for the tag-to-layout map, used only by getLayoutId and built on that method's first
   * non-null call. Its keys are the same 21 tag strings that getDataBinder compares against, and
   * each value is the R.layout id whose case accepts that tag.
   */
  private static class LayoutIdLookup {
    /**
     * HashMap rounds the initial capacity 21 up to 32 buckets, whose resize threshold at the
     * default load factor 0.75 is 24, so the 21 entries fit without rehashing.
     */
    static final HashMap<String, Integer> layoutIdsByTag = new HashMap<String, Integer>(21);
    static {
      // The fully qualified R is the same class that the unqualified R in the outer static block
      // resolves to, because DataBinderMapperImpl lives in that package, so both tables name
      // identical layout ids.
      layoutIdsByTag.put("layout/activity_my_voices_0", com.solviria.feature.valnetro.impl.R.layout.activity_my_voices);
      layoutIdsByTag.put("layout/activity_voice_clone_flow_0", com.solviria.feature.valnetro.impl.R.layout.activity_voice_clone_flow);
      layoutIdsByTag.put("layout/dialog_clone_method_select_0", com.solviria.feature.valnetro.impl.R.layout.dialog_clone_method_select);
      layoutIdsByTag.put("layout/dialog_lang_select_sheet_0", com.solviria.feature.valnetro.impl.R.layout.dialog_lang_select_sheet);
      layoutIdsByTag.put("layout/dialog_pic_select_method_0", com.solviria.feature.valnetro.impl.R.layout.dialog_pic_select_method);
      layoutIdsByTag.put("layout/fragment_clone_failed_0", com.solviria.feature.valnetro.impl.R.layout.fragment_clone_failed);
      layoutIdsByTag.put("layout/fragment_media_file_pick_0", com.solviria.feature.valnetro.impl.R.layout.fragment_media_file_pick);
      layoutIdsByTag.put("layout/fragment_media_file_preview_0", com.solviria.feature.valnetro.impl.R.layout.fragment_media_file_preview);
      layoutIdsByTag.put("layout/fragment_save_clone_voice_0", com.solviria.feature.valnetro.impl.R.layout.fragment_save_clone_voice);
      layoutIdsByTag.put("layout/fragment_voice_clone_intro_0", com.solviria.feature.valnetro.impl.R.layout.fragment_voice_clone_intro);
      layoutIdsByTag.put("layout/fragment_voice_cloning_0", com.solviria.feature.valnetro.impl.R.layout.fragment_voice_cloning);
      layoutIdsByTag.put("layout/fragment_voice_sample_preview_0", com.solviria.feature.valnetro.impl.R.layout.fragment_voice_sample_preview);
      layoutIdsByTag.put("layout/fragment_voice_sample_record_0", com.solviria.feature.valnetro.impl.R.layout.fragment_voice_sample_record);
      layoutIdsByTag.put("layout/item_my_voices_0", com.solviria.feature.valnetro.impl.R.layout.item_my_voices);
      layoutIdsByTag.put("layout/item_voice_avatar_add_0", com.solviria.feature.valnetro.impl.R.layout.item_voice_avatar_add);
      layoutIdsByTag.put("layout/item_voice_avatar_custom_0", com.solviria.feature.valnetro.impl.R.layout.item_voice_avatar_custom);
      layoutIdsByTag.put("layout/item_voice_avatar_default_voice_0", com.solviria.feature.valnetro.impl.R.layout.item_voice_avatar_default_voice);
      layoutIdsByTag.put("layout/item_voice_demo_0", com.solviria.feature.valnetro.impl.R.layout.item_voice_demo);
      layoutIdsByTag.put("layout/item_voice_sample_record_lang_0", com.solviria.feature.valnetro.impl.R.layout.item_voice_sample_record_lang);
      layoutIdsByTag.put("layout/layout_sample_text_tv_0", com.solviria.feature.valnetro.impl.R.layout.layout_sample_text_tv);
      // Last of the 21 entries, matching the last case in getDataBinder; any tag absent from this
      // map makes getLayoutId return 0.
      layoutIdsByTag.put("layout/view_my_voices_more_menu_0", com.solviria.feature.valnetro.impl.R.layout.view_my_voices_more_menu);
    }
  }
}
