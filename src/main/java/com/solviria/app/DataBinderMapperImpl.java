/*
 * Creates Android data-binding objects for this module's layouts. Given a layout resource id and
 * an inflated root view, getDataBinder looks up the layout's local index in a sparse table and
 * checks the root view's tag against the one string that layout expects. It then constructs the
 * matching binding class. The 108 local indices are split into groups of 50, and each group is
 * handled by its own creation method. A second table turns a tag string back into a layout id, a
 * third turns a numeric binding-variable id into its name, and collectDependencies hands out the
 * mappers of other modules. All tables are static and filled in class initializers, and the
 * methods shown only read them, so instances hold no state of their own.
 */
package com.solviria.app;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ui.binding.ActivityAboutBindingImpl;
import app.ui.binding.ActivityMyLibraryInGroupBinding;
import app.ui.binding.ActivityNightModeBinding;
import app.ui.binding.ActivityProfileBinding;
import app.ui.binding.ActivityReadNoteBinding;
import app.ui.binding.ActivityRecommendBookDetailBindingImpl;
import app.ui.binding.ActivitySearchBooksBindingImpl;
import app.ui.binding.ActivitySearchShelveBooksBinding;
import app.ui.binding.ActivitySettingsBindingImpl;
import app.ui.binding.ActivitySplashBinding;
import app.ui.binding.ActivityThirdPartyBookDetailBinding;
import app.ui.binding.AudioControlBarBinding;
import app.ui.binding.DialogBookDetailMoreEditionBinding;
import app.ui.binding.AddBookDialogBindingImpl;
import app.ui.binding.DialogBottomImportChoiceBinding;
import app.ui.binding.DialogHomeGuestOnboardingBinding;
import app.ui.binding.DialogHomePopupBinding;
import app.ui.binding.DialogReviewRatingBinding;
import app.ui.binding.DialogSelectBookGroupBinding;
import app.ui.binding.BookItemBinding;
import app.ui.binding.DialogSortShelvesBooksBinding;
import app.ui.binding.DialogWebImportLeaveConfirmationBinding;
import app.ui.binding.FragmentAdvanceLoadingBinding;
import app.ui.binding.FragmentAiSearchResultBinding;
import app.ui.binding.FragmentBookDetailBinding;
import app.ui.binding.FragmentHomeBinding;
import app.ui.binding.HomeBookLibrarySectionBinding;
import app.ui.binding.FragmentNotMatchBookListBinding;
import app.ui.binding.FragmentSearchRecommendBinding;
import app.ui.binding.FragmentThirdPartyBookDetailBinding;
import app.ui.binding.FragmentTraditionalSearchResultBinding;
import app.ui.binding.IncludeAiSearchErrorBinding;
import app.ui.binding.AISearchResultBinding;
import app.ui.binding.IncludeAiSearchResultSearchProcessBinding;
import app.ui.binding.IncludeFourBookInDirItemGridModeBinding;
import app.ui.binding.IncludeFourBookInDirItemListModeBinding;
import app.ui.binding.IncludeHomeTitleBarBinding;
import app.ui.binding.IncludeOneBookInDirItemBinding;
import app.ui.binding.IncludeSearchBarBinding;
import app.ui.binding.ErrorStateBinding;
import app.ui.binding.IncludeTraditionalSearchErrorBinding;
import app.ui.binding.IncludeTraditionalSearchNoResultBinding;
import app.ui.binding.ItemAiSearchResultBookInfoBinding;
import app.ui.binding.ItemAiSearchResultGroupHeaderBinding;
import app.ui.binding.ItemAiSearchResultOverallBinding;
import app.ui.binding.ItemAiSearchResultSuggestionBinding;
import app.ui.binding.ItemBookCategoryBinding;
import app.ui.binding.ItemBookDetailBookInfoBinding;
import app.ui.binding.ItemBookSourceBinding;
import app.ui.binding.CoverItemBinding;
import app.ui.binding.ItemCategoryBookInfoBinding;
import app.ui.binding.ItemHomeAllBooksBinding;
import app.ui.binding.BookCoverItemBinding;
import app.ui.binding.ItemHomeAllBooksGroupGridBinding;
import app.ui.binding.ItemHomeAllBooksGroupListBinding;
import app.ui.binding.ItemHomeBannerBinding;
import app.ui.binding.ItemHomeCategoryInfoBinding;
import app.ui.binding.ItemHomeEmptyViewBinding;
import app.ui.binding.ItemHomeGuestOnboardingPageBinding;
import app.ui.binding.ItemHomeGuestOnboardingSourceBinding;
import app.ui.binding.ItemHomeImportHeaderBinding;
import app.ui.binding.ItemHomePageCommonHeaderBinding;
import app.ui.binding.HomeEntryBinding;
import app.ui.binding.ItemHomeRecommendBookBinding;
import app.ui.binding.ItemHomeResumeReadingBinding;
import app.ui.binding.ArrowTitleItemBinding;
import app.ui.binding.ItemHomeSectionBannerBinding;
import app.ui.binding.ItemHomeSectionBookLibraryHeaderBinding;
import app.ui.binding.ItemHomeSectionCategoryBarBinding;
import app.ui.binding.ItemHomeSectionReadingStatsBinding;
import app.ui.binding.ItemHomeSectionRecommendBookBarBinding;
import app.ui.binding.ItemHomeSectionResumeReadingBarBinding;
import app.ui.binding.ItemHomeSectionSearchBarBinding;
import app.ui.binding.ItemHomeSelectGroupBinding;
import app.ui.binding.ItemSearchBookListBinding;
import app.ui.binding.TextItemBinding;
import app.ui.binding.ItemSearchRecommendPromptBinding;
import app.ui.binding.ItemSearchRecommendRecordBinding;
import app.ui.binding.PaywallCardBinding;
import app.ui.binding.ItemShelvesSortTypeBinding;
import app.ui.binding.ItemSkeletonSearchBookBinding;
import app.ui.binding.ItemTraditionalSearchResultHeaderBinding;
import app.ui.binding.ItemWebImportTransferBinding;
import app.ui.binding.ViewAddBookToBookshelfResultPromptBinding;
import app.ui.binding.ViewAddToBookshelfBinding;
import app.ui.binding.ViewAppUpgradeDialogBinding;
import app.ui.binding.ViewBookFileSizeLabelBinding;
import app.ui.binding.ViewBookFileTypeLabelBinding;
import app.ui.binding.SimpleCardBinding;
import app.ui.binding.ViewBookSourceSettingDialogBinding;
import app.ui.binding.ProgressItemBindingImpl;
import app.ui.binding.NoMorePromptDialogBinding;
import app.ui.binding.ViewOptimizedBackgroundPlayDialogBinding;
import app.ui.binding.ViewOptimizedBackgroundPlayWaitDialogBinding;
import app.ui.binding.ViewPrivacyPolicyDialogBinding;
import app.ui.binding.ViewUpgradeProgressDialogBinding;
import app.ui.binding.ActivityBookAllCategoryBinding;
import app.ui.binding.ActivityBookDetailBinding;
import app.ui.binding.ActivityBookLoadingBinding;
import app.ui.binding.ActivityChangeBookCoverBinding;
import app.ui.binding.ActivityComputerImportGuideBinding;
import app.ui.binding.ActivityConfigBinding;
import app.ui.binding.ActivityDebugBindingImpl;
import app.ui.binding.FeedbackBinding;
import app.ui.binding.ActivityGuideBinding;
import app.ui.binding.HomeBindingImpl;
import app.ui.binding.LoginBindingImpl;
import app.ui.binding.ActivityAdvanceSearchBinding;

/**
 * Subclass of the library's DataBinderMapper with no instance fields: every instance gives the
 * same answers, because all lookups go through static tables shared by the whole class.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Maps an R.layout resource id to a local index from 1 to 108. SparseIntArray.get returns 0 for
   * a missing key, so 0 means "not handled here" and every real index must stay above 0. The
   * initial capacity of 108 equals the number of entries put below, so the array does not grow
   * while the class initializes.
   */
  private static final SparseIntArray layoutIndexes = new SparseIntArray(108);

  static {
    // Each put pairs a resource id with the index that the create methods switch on. The index,
    // the case label and the tag string tested in that case must all agree; otherwise a correctly
    // tagged view would reach the wrong case, throw, or get null. Indices run without gaps from 1
    // here to 108 at the end.
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_about, 1);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_advance_search, 2);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_book_all_category, 3);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_book_detail, 4);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_book_loading, 5);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_change_book_cover, 6);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_computer_import_guide, 7);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_config, 8);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_debug, 9);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_feedback, 10);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_guide, 11);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_home, 12);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_login, 13);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_my_library_in_group, 14);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_night_mode, 15);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_profile, 16);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_read_note, 17);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_recommend_book_detail, 18);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_search_books, 19);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_search_shelve_books, 20);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_settings, 21);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_splash, 22);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.activity_third_party_book_detail, 23);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.audio_control_bar, 24);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.dialog_book_detail_more_edition, 25);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.dialog_book_info_edit, 26);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.dialog_bottom_import_choice, 27);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.dialog_home_guest_onboarding, 28);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.dialog_home_popup, 29);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.dialog_review_rating, 30);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.dialog_select_book_group, 31);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.dialog_shelves_edit_menu, 32);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.dialog_sort_shelves_books, 33);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.dialog_web_import_leave_confirmation, 34);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.fragment_advance_loading, 35);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.fragment_ai_search_result, 36);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.fragment_book_detail, 37);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.fragment_home, 38);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.fragment_my_library, 39);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.fragment_not_match_book_list, 40);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.fragment_search_recommend, 41);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.fragment_third_party_book_detail, 42);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.fragment_traditional_search_result, 43);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.include_ai_search_error, 44);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.include_ai_search_result_empty, 45);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.include_ai_search_result_search_process, 46);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.include_four_book_in_dir_item_grid_mode, 47);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.include_four_book_in_dir_item_list_mode, 48);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.include_home_title_bar, 49);
    // Index 50 is the last one in the first group: (50 - 1) / 50 = 0, so getDataBinder sends it to
    // createFirstBatch.
    DataBinderMapperImpl.layoutIndexes.put(R.layout.include_one_book_in_dir_item, 50);
    // Index 51 opens the second group: (51 - 1) / 50 = 1. That is why its case sits in
    // createSecondBatch and not in createFirstBatch.
    DataBinderMapperImpl.layoutIndexes.put(R.layout.include_search_bar, 51);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.include_third_party_book_load_timeout, 52);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.include_traditional_search_error, 53);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.include_traditional_search_no_result, 54);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_ai_search_result_book_info, 55);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_ai_search_result_group_header, 56);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_ai_search_result_overall, 57);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_ai_search_result_suggestion, 58);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_book_category, 59);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_book_detail_book_info, 60);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_book_source, 61);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_book_with_notes, 62);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_category_book_info, 63);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_all_books, 64);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_all_books_grid, 65);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_all_books_group_grid, 66);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_all_books_group_list, 67);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_banner, 68);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_category_info, 69);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_empty_view, 70);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_guest_onboarding_page, 71);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_guest_onboarding_source, 72);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_import_header, 73);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_page_common_header, 74);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_page_view_all_header, 75);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_recommend_book, 76);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_resume_reading, 77);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_section_arrow_title, 78);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_section_banner, 79);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_section_book_library_header, 80);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_section_category_bar, 81);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_section_reading_stats, 82);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_section_recommend_book_bar, 83);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_section_resume_reading_bar, 84);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_section_search_bar, 85);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_home_select_group, 86);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_search_book_list, 87);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_search_recommend_group, 88);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_search_recommend_prompt, 89);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_search_recommend_record, 90);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_shelve_search_result_book_info, 91);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_shelves_sort_type, 92);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_skeleton_search_book, 93);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_traditional_search_result_header, 94);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.item_web_import_transfer, 95);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.view_add_book_to_bookshelf_result_prompt, 96);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.view_add_to_bookshelf, 97);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.view_app_upgrade_dialog, 98);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.view_book_file_size_label, 99);
    // Index 100 still falls in the second group, because integer division gives (100 - 1) / 50 =
    // 1.
    DataBinderMapperImpl.layoutIndexes.put(R.layout.view_book_file_type_label, 100);
    // Index 101 starts the third group: (101 - 1) / 50 = 2, so it is routed to createThirdBatch.
    DataBinderMapperImpl.layoutIndexes.put(R.layout.view_book_file_type_label_with_textresource, 101);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.view_book_source_setting_dialog, 102);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.view_button_with_loading, 103);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.view_disclaimer_dialog, 104);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.view_optimized_background_play_dialog, 105);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.view_optimized_background_play_wait_dialog, 106);
    DataBinderMapperImpl.layoutIndexes.put(R.layout.view_privacy_policy_dialog, 107);
    // Last entry, index 108, which gives (108 - 1) / 50 = 2. A new layout given an index from 109
    // to 150 would need its case in createThirdBatch. An index of 151 would give group 3, which
    // getDataBinder's switch has no case for, so lookups for it would return null instead of a
    // binding.
    DataBinderMapperImpl.layoutIndexes.put(R.layout.view_upgrade_progress_dialog, 108);
  }

  /**
   * Builds the binding for a layout with a single root view. The layout id is first turned into a
   * local index, and unknown ids return null without reading the view at all. For a known id the
   * root view must carry a tag, or a RuntimeException is thrown. With a tag present, the index
   * chooses one of three create methods. That method either constructs the binding or throws
   * IllegalArgumentException when the tag does not belong to that layout.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // A layout id that was never put into layoutIndexes yields 0 here, which the next test treats
    // as not handled by this mapper.
    int localizedLayoutId = DataBinderMapperImpl.layoutIndexes.get(layoutId);
    // Only positive indices go on. For the rest the method returns null, which tells the caller
    // that this mapper has no binding for that layout id.
    if(localizedLayoutId > 0) {
      // The tag is read once and passed down unchanged. The create methods compare it with equals
      // against a String literal, so a tag that is not a String never matches and ends in
      // IllegalArgumentException.
      final Object tag = view.getTag();
      if(tag == null) {
        // Without this check a null tag would reach the create methods, fail their string
        // comparison, and surface as IllegalArgumentException with "Received: null". This check
        // reports the missing tag separately, and before any group is chosen.
        throw new RuntimeException("view must have a tag");
      }
      // Integer division splits indices 1 to 108 into groups of 50: indices 1 to 50 give 0, 51 to
      // 100 give 1, and 101 to 108 give 2. Subtracting 1 first keeps 50 and 100 in the lower
      // group. Without it, index 50 would give 1 and reach createSecondBatch, whose switch has no
      // case 50, so it would return null. The switch has no default branch.
      switch((localizedLayoutId - 1) / 50) {
        // Group 0 covers indices 1 to 50.
        case 0:  {
          return createFirstBatch(component, view, localizedLayoutId, tag);
        }
        // Group 1 covers indices 51 to 100.
        case 1:  {
          return createSecondBatch(component, view, localizedLayoutId, tag);
        }
        // Group 2 covers indices 101 to 108, the remainder after two full groups.
        case 2:  {
          return createThirdBatch(component, view, localizedLayoutId, tag);
        }
      }
    }
    // Reached for layout ids that are not in layoutIndexes. For every index now in the table, one
    // of the three cases above returns or throws first.
    return null;
  }

  /**
   * Handles indices 1 to 50. Each case accepts exactly one tag string, made from the layout name
   * as "layout/<name>_0". A match builds that layout's binding from the component and the root
   * view; any other tag throws IllegalArgumentException, whose message names the layout and
   * includes the tag actually received.
   */
  private final ViewDataBinding createFirstBatch(DataBindingComponent bindingComponent,
      View view, int localizedLayoutId, Object tag) {
    // There is one case per index from 1 to 50. An index outside that range, which getDataBinder
    // does not pass here, falls through to the null return at the end.
    switch(localizedLayoutId) {
      // Case 1 traced: a root view for activity_about arrives with index 1. Its tag must equal
      // "layout/activity_about_0", and then an ActivityAboutBindingImpl is returned. A tag
      // belonging to any other layout ends in the exception below instead.
      case  1: {
        // Calling equals on the literal rather than on the tag means the tag's own equals method
        // is never used, and a null tag gives false instead of a NullPointerException.
        if ("layout/activity_about_0".equals(tag)) {
          // The component and view are handed to the constructor exactly as getDataBinder received
          // them; this method neither replaces the component nor wraps the view.
          return new ActivityAboutBindingImpl(bindingComponent, view);
        }
        // A tag mismatch throws rather than returning null. A null here would look, to the caller
        // of getDataBinder, the same as an unknown layout, and would hide that the view was
        // inflated from a different layout than the id claims.
        throw new IllegalArgumentException("The tag for activity_about is invalid. Received: " + tag);
      }
      case  2: {
        if ("layout/activity_advance_search_0".equals(tag)) {
          return new ActivityAdvanceSearchBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_advance_search is invalid. Received: " + tag);
      }
      case  3: {
        if ("layout/activity_book_all_category_0".equals(tag)) {
          return new ActivityBookAllCategoryBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_book_all_category is invalid. Received: " + tag);
      }
      case  4: {
        if ("layout/activity_book_detail_0".equals(tag)) {
          return new ActivityBookDetailBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_book_detail is invalid. Received: " + tag);
      }
      case  5: {
        if ("layout/activity_book_loading_0".equals(tag)) {
          return new ActivityBookLoadingBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_book_loading is invalid. Received: " + tag);
      }
      case  6: {
        if ("layout/activity_change_book_cover_0".equals(tag)) {
          return new ActivityChangeBookCoverBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_change_book_cover is invalid. Received: " + tag);
      }
      case  7: {
        if ("layout/activity_computer_import_guide_0".equals(tag)) {
          return new ActivityComputerImportGuideBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_computer_import_guide is invalid. Received: " + tag);
      }
      case  8: {
        if ("layout/activity_config_0".equals(tag)) {
          return new ActivityConfigBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_config is invalid. Received: " + tag);
      }
      case  9: {
        if ("layout/activity_debug_0".equals(tag)) {
          return new ActivityDebugBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_debug is invalid. Received: " + tag);
      }
      case  10: {
        if ("layout/activity_feedback_0".equals(tag)) {
          return new FeedbackBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_feedback is invalid. Received: " + tag);
      }
      case  11: {
        if ("layout/activity_guide_0".equals(tag)) {
          return new ActivityGuideBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_guide is invalid. Received: " + tag);
      }
      case  12: {
        if ("layout/activity_home_0".equals(tag)) {
          return new HomeBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_home is invalid. Received: " + tag);
      }
      case  13: {
        if ("layout/activity_login_0".equals(tag)) {
          return new LoginBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_login is invalid. Received: " + tag);
      }
      case  14: {
        if ("layout/activity_my_library_in_group_0".equals(tag)) {
          return new ActivityMyLibraryInGroupBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_my_library_in_group is invalid. Received: " + tag);
      }
      case  15: {
        if ("layout/activity_night_mode_0".equals(tag)) {
          return new ActivityNightModeBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_night_mode is invalid. Received: " + tag);
      }
      case  16: {
        if ("layout/activity_profile_0".equals(tag)) {
          return new ActivityProfileBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_profile is invalid. Received: " + tag);
      }
      case  17: {
        if ("layout/activity_read_note_0".equals(tag)) {
          return new ActivityReadNoteBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_read_note is invalid. Received: " + tag);
      }
      case  18: {
        if ("layout/activity_recommend_book_detail_0".equals(tag)) {
          return new ActivityRecommendBookDetailBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_recommend_book_detail is invalid. Received: " + tag);
      }
      case  19: {
        if ("layout/activity_search_books_0".equals(tag)) {
          return new ActivitySearchBooksBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_search_books is invalid. Received: " + tag);
      }
      case  20: {
        if ("layout/activity_search_shelve_books_0".equals(tag)) {
          return new ActivitySearchShelveBooksBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_search_shelve_books is invalid. Received: " + tag);
      }
      case  21: {
        if ("layout/activity_settings_0".equals(tag)) {
          return new ActivitySettingsBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_settings is invalid. Received: " + tag);
      }
      case  22: {
        if ("layout/activity_splash_0".equals(tag)) {
          return new ActivitySplashBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_splash is invalid. Received: " + tag);
      }
      case  23: {
        if ("layout/activity_third_party_book_detail_0".equals(tag)) {
          return new ActivityThirdPartyBookDetailBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_third_party_book_detail is invalid. Received: " + tag);
      }
      case  24: {
        if ("layout/audio_control_bar_0".equals(tag)) {
          return new AudioControlBarBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for audio_control_bar is invalid. Received: " + tag);
      }
      case  25: {
        if ("layout/dialog_book_detail_more_edition_0".equals(tag)) {
          return new DialogBookDetailMoreEditionBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_book_detail_more_edition is invalid. Received: " + tag);
      }
      case  26: {
        // The tag string and case label decide which layout a case serves; the binding class
        // constructed for it can carry a name unrelated to the layout's name, as here.
        if ("layout/dialog_book_info_edit_0".equals(tag)) {
          return new AddBookDialogBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_book_info_edit is invalid. Received: " + tag);
      }
      case  27: {
        if ("layout/dialog_bottom_import_choice_0".equals(tag)) {
          return new DialogBottomImportChoiceBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_bottom_import_choice is invalid. Received: " + tag);
      }
      case  28: {
        if ("layout/dialog_home_guest_onboarding_0".equals(tag)) {
          return new DialogHomeGuestOnboardingBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_home_guest_onboarding is invalid. Received: " + tag);
      }
      case  29: {
        if ("layout/dialog_home_popup_0".equals(tag)) {
          return new DialogHomePopupBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_home_popup is invalid. Received: " + tag);
      }
      case  30: {
        if ("layout/dialog_review_rating_0".equals(tag)) {
          return new DialogReviewRatingBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_review_rating is invalid. Received: " + tag);
      }
      case  31: {
        if ("layout/dialog_select_book_group_0".equals(tag)) {
          return new DialogSelectBookGroupBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_select_book_group is invalid. Received: " + tag);
      }
      case  32: {
        if ("layout/dialog_shelves_edit_menu_0".equals(tag)) {
          return new BookItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_shelves_edit_menu is invalid. Received: " + tag);
      }
      case  33: {
        if ("layout/dialog_sort_shelves_books_0".equals(tag)) {
          return new DialogSortShelvesBooksBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_sort_shelves_books is invalid. Received: " + tag);
      }
      case  34: {
        if ("layout/dialog_web_import_leave_confirmation_0".equals(tag)) {
          return new DialogWebImportLeaveConfirmationBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for dialog_web_import_leave_confirmation is invalid. Received: " + tag);
      }
      case  35: {
        if ("layout/fragment_advance_loading_0".equals(tag)) {
          return new FragmentAdvanceLoadingBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_advance_loading is invalid. Received: " + tag);
      }
      case  36: {
        if ("layout/fragment_ai_search_result_0".equals(tag)) {
          return new FragmentAiSearchResultBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_ai_search_result is invalid. Received: " + tag);
      }
      case  37: {
        if ("layout/fragment_book_detail_0".equals(tag)) {
          return new FragmentBookDetailBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_book_detail is invalid. Received: " + tag);
      }
      case  38: {
        if ("layout/fragment_home_0".equals(tag)) {
          return new FragmentHomeBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_home is invalid. Received: " + tag);
      }
      case  39: {
        if ("layout/fragment_my_library_0".equals(tag)) {
          return new HomeBookLibrarySectionBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_my_library is invalid. Received: " + tag);
      }
      case  40: {
        if ("layout/fragment_not_match_book_list_0".equals(tag)) {
          return new FragmentNotMatchBookListBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_not_match_book_list is invalid. Received: " + tag);
      }
      case  41: {
        if ("layout/fragment_search_recommend_0".equals(tag)) {
          return new FragmentSearchRecommendBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_search_recommend is invalid. Received: " + tag);
      }
      case  42: {
        if ("layout/fragment_third_party_book_detail_0".equals(tag)) {
          return new FragmentThirdPartyBookDetailBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_third_party_book_detail is invalid. Received: " + tag);
      }
      case  43: {
        if ("layout/fragment_traditional_search_result_0".equals(tag)) {
          return new FragmentTraditionalSearchResultBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_traditional_search_result is invalid. Received: " + tag);
      }
      case  44: {
        if ("layout/include_ai_search_error_0".equals(tag)) {
          return new IncludeAiSearchErrorBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_ai_search_error is invalid. Received: " + tag);
      }
      case  45: {
        if ("layout/include_ai_search_result_empty_0".equals(tag)) {
          return new AISearchResultBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_ai_search_result_empty is invalid. Received: " + tag);
      }
      case  46: {
        if ("layout/include_ai_search_result_search_process_0".equals(tag)) {
          return new IncludeAiSearchResultSearchProcessBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_ai_search_result_search_process is invalid. Received: " + tag);
      }
      case  47: {
        if ("layout/include_four_book_in_dir_item_grid_mode_0".equals(tag)) {
          return new IncludeFourBookInDirItemGridModeBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_four_book_in_dir_item_grid_mode is invalid. Received: " + tag);
      }
      case  48: {
        if ("layout/include_four_book_in_dir_item_list_mode_0".equals(tag)) {
          return new IncludeFourBookInDirItemListModeBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_four_book_in_dir_item_list_mode is invalid. Received: " + tag);
      }
      case  49: {
        if ("layout/include_home_title_bar_0".equals(tag)) {
          return new IncludeHomeTitleBarBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_home_title_bar is invalid. Received: " + tag);
      }
      // Highest case in this method. Indices from 51 upward are dispatched to createSecondBatch
      // and never reach this switch.
      case  50: {
        if ("layout/include_one_book_in_dir_item_0".equals(tag)) {
          return new IncludeOneBookInDirItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_one_book_in_dir_item is invalid. Received: " + tag);
      }
    }
    // Reached only for an index with no case above.
    return null;
  }

  /**
   * Handles indices 51 to 100, using the same tag test and the same exception message format as
   * createFirstBatch. Its cases must be exactly the indices for which (index - 1) / 50 equals 1. A
   * case placed in the wrong method is never reached, and its layout returns null.
   */
  private final ViewDataBinding createSecondBatch(DataBindingComponent bindingComponent,
      View view, int localizedLayoutId, Object tag) {
    switch(localizedLayoutId) {
      // First index routed here. A tag mismatch still throws; there is no fallback to another
      // group or another case.
      case  51: {
        if ("layout/include_search_bar_0".equals(tag)) {
          return new IncludeSearchBarBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_search_bar is invalid. Received: " + tag);
      }
      case  52: {
        if ("layout/include_third_party_book_load_timeout_0".equals(tag)) {
          return new ErrorStateBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_third_party_book_load_timeout is invalid. Received: " + tag);
      }
      case  53: {
        if ("layout/include_traditional_search_error_0".equals(tag)) {
          return new IncludeTraditionalSearchErrorBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_traditional_search_error is invalid. Received: " + tag);
      }
      case  54: {
        if ("layout/include_traditional_search_no_result_0".equals(tag)) {
          return new IncludeTraditionalSearchNoResultBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for include_traditional_search_no_result is invalid. Received: " + tag);
      }
      case  55: {
        if ("layout/item_ai_search_result_book_info_0".equals(tag)) {
          return new ItemAiSearchResultBookInfoBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_ai_search_result_book_info is invalid. Received: " + tag);
      }
      case  56: {
        if ("layout/item_ai_search_result_group_header_0".equals(tag)) {
          return new ItemAiSearchResultGroupHeaderBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_ai_search_result_group_header is invalid. Received: " + tag);
      }
      case  57: {
        if ("layout/item_ai_search_result_overall_0".equals(tag)) {
          return new ItemAiSearchResultOverallBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_ai_search_result_overall is invalid. Received: " + tag);
      }
      case  58: {
        if ("layout/item_ai_search_result_suggestion_0".equals(tag)) {
          return new ItemAiSearchResultSuggestionBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_ai_search_result_suggestion is invalid. Received: " + tag);
      }
      case  59: {
        if ("layout/item_book_category_0".equals(tag)) {
          return new ItemBookCategoryBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_book_category is invalid. Received: " + tag);
      }
      case  60: {
        if ("layout/item_book_detail_book_info_0".equals(tag)) {
          return new ItemBookDetailBookInfoBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_book_detail_book_info is invalid. Received: " + tag);
      }
      case  61: {
        if ("layout/item_book_source_0".equals(tag)) {
          return new ItemBookSourceBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_book_source is invalid. Received: " + tag);
      }
      case  62: {
        if ("layout/item_book_with_notes_0".equals(tag)) {
          return new CoverItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_book_with_notes is invalid. Received: " + tag);
      }
      case  63: {
        if ("layout/item_category_book_info_0".equals(tag)) {
          return new ItemCategoryBookInfoBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_category_book_info is invalid. Received: " + tag);
      }
      case  64: {
        if ("layout/item_home_all_books_0".equals(tag)) {
          return new ItemHomeAllBooksBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_all_books is invalid. Received: " + tag);
      }
      case  65: {
        // Index 65 (item_home_all_books_grid) and index 64 (item_home_all_books) share a prefix,
        // but the whole tag string is compared. So the tag of one layout never satisfies the
        // other's case, even though one name starts with the other.
        if ("layout/item_home_all_books_grid_0".equals(tag)) {
          return new BookCoverItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_all_books_grid is invalid. Received: " + tag);
      }
      case  66: {
        if ("layout/item_home_all_books_group_grid_0".equals(tag)) {
          return new ItemHomeAllBooksGroupGridBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_all_books_group_grid is invalid. Received: " + tag);
      }
      case  67: {
        if ("layout/item_home_all_books_group_list_0".equals(tag)) {
          return new ItemHomeAllBooksGroupListBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_all_books_group_list is invalid. Received: " + tag);
      }
      case  68: {
        if ("layout/item_home_banner_0".equals(tag)) {
          return new ItemHomeBannerBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_banner is invalid. Received: " + tag);
      }
      case  69: {
        if ("layout/item_home_category_info_0".equals(tag)) {
          return new ItemHomeCategoryInfoBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_category_info is invalid. Received: " + tag);
      }
      case  70: {
        if ("layout/item_home_empty_view_0".equals(tag)) {
          return new ItemHomeEmptyViewBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_empty_view is invalid. Received: " + tag);
      }
      case  71: {
        if ("layout/item_home_guest_onboarding_page_0".equals(tag)) {
          return new ItemHomeGuestOnboardingPageBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_guest_onboarding_page is invalid. Received: " + tag);
      }
      case  72: {
        if ("layout/item_home_guest_onboarding_source_0".equals(tag)) {
          return new ItemHomeGuestOnboardingSourceBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_guest_onboarding_source is invalid. Received: " + tag);
      }
      case  73: {
        if ("layout/item_home_import_header_0".equals(tag)) {
          return new ItemHomeImportHeaderBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_import_header is invalid. Received: " + tag);
      }
      case  74: {
        if ("layout/item_home_page_common_header_0".equals(tag)) {
          return new ItemHomePageCommonHeaderBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_page_common_header is invalid. Received: " + tag);
      }
      case  75: {
        if ("layout/item_home_page_view_all_header_0".equals(tag)) {
          return new HomeEntryBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_page_view_all_header is invalid. Received: " + tag);
      }
      case  76: {
        if ("layout/item_home_recommend_book_0".equals(tag)) {
          return new ItemHomeRecommendBookBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_recommend_book is invalid. Received: " + tag);
      }
      case  77: {
        if ("layout/item_home_resume_reading_0".equals(tag)) {
          return new ItemHomeResumeReadingBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_resume_reading is invalid. Received: " + tag);
      }
      case  78: {
        if ("layout/item_home_section_arrow_title_0".equals(tag)) {
          return new ArrowTitleItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_section_arrow_title is invalid. Received: " + tag);
      }
      case  79: {
        if ("layout/item_home_section_banner_0".equals(tag)) {
          return new ItemHomeSectionBannerBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_section_banner is invalid. Received: " + tag);
      }
      case  80: {
        if ("layout/item_home_section_book_library_header_0".equals(tag)) {
          return new ItemHomeSectionBookLibraryHeaderBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_section_book_library_header is invalid. Received: " + tag);
      }
      case  81: {
        if ("layout/item_home_section_category_bar_0".equals(tag)) {
          return new ItemHomeSectionCategoryBarBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_section_category_bar is invalid. Received: " + tag);
      }
      case  82: {
        if ("layout/item_home_section_reading_stats_0".equals(tag)) {
          return new ItemHomeSectionReadingStatsBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_section_reading_stats is invalid. Received: " + tag);
      }
      case  83: {
        if ("layout/item_home_section_recommend_book_bar_0".equals(tag)) {
          return new ItemHomeSectionRecommendBookBarBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_section_recommend_book_bar is invalid. Received: " + tag);
      }
      case  84: {
        if ("layout/item_home_section_resume_reading_bar_0".equals(tag)) {
          return new ItemHomeSectionResumeReadingBarBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_section_resume_reading_bar is invalid. Received: " + tag);
      }
      case  85: {
        if ("layout/item_home_section_search_bar_0".equals(tag)) {
          return new ItemHomeSectionSearchBarBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_section_search_bar is invalid. Received: " + tag);
      }
      case  86: {
        if ("layout/item_home_select_group_0".equals(tag)) {
          return new ItemHomeSelectGroupBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_home_select_group is invalid. Received: " + tag);
      }
      case  87: {
        if ("layout/item_search_book_list_0".equals(tag)) {
          return new ItemSearchBookListBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_search_book_list is invalid. Received: " + tag);
      }
      case  88: {
        if ("layout/item_search_recommend_group_0".equals(tag)) {
          return new TextItemBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_search_recommend_group is invalid. Received: " + tag);
      }
      case  89: {
        if ("layout/item_search_recommend_prompt_0".equals(tag)) {
          return new ItemSearchRecommendPromptBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_search_recommend_prompt is invalid. Received: " + tag);
      }
      case  90: {
        if ("layout/item_search_recommend_record_0".equals(tag)) {
          return new ItemSearchRecommendRecordBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_search_recommend_record is invalid. Received: " + tag);
      }
      case  91: {
        if ("layout/item_shelve_search_result_book_info_0".equals(tag)) {
          return new PaywallCardBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_shelve_search_result_book_info is invalid. Received: " + tag);
      }
      case  92: {
        if ("layout/item_shelves_sort_type_0".equals(tag)) {
          return new ItemShelvesSortTypeBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_shelves_sort_type is invalid. Received: " + tag);
      }
      case  93: {
        if ("layout/item_skeleton_search_book_0".equals(tag)) {
          return new ItemSkeletonSearchBookBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_skeleton_search_book is invalid. Received: " + tag);
      }
      case  94: {
        if ("layout/item_traditional_search_result_header_0".equals(tag)) {
          return new ItemTraditionalSearchResultHeaderBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_traditional_search_result_header is invalid. Received: " + tag);
      }
      case  95: {
        if ("layout/item_web_import_transfer_0".equals(tag)) {
          return new ItemWebImportTransferBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for item_web_import_transfer is invalid. Received: " + tag);
      }
      case  96: {
        if ("layout/view_add_book_to_bookshelf_result_prompt_0".equals(tag)) {
          return new ViewAddBookToBookshelfResultPromptBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_add_book_to_bookshelf_result_prompt is invalid. Received: " + tag);
      }
      case  97: {
        if ("layout/view_add_to_bookshelf_0".equals(tag)) {
          return new ViewAddToBookshelfBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_add_to_bookshelf is invalid. Received: " + tag);
      }
      case  98: {
        if ("layout/view_app_upgrade_dialog_0".equals(tag)) {
          return new ViewAppUpgradeDialogBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_app_upgrade_dialog is invalid. Received: " + tag);
      }
      case  99: {
        if ("layout/view_book_file_size_label_0".equals(tag)) {
          return new ViewBookFileSizeLabelBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_book_file_size_label is invalid. Received: " + tag);
      }
      // Last case in this group, since (100 - 1) / 50 = 1.
      case  100: {
        if ("layout/view_book_file_type_label_0".equals(tag)) {
          return new ViewBookFileTypeLabelBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_book_file_type_label is invalid. Received: " + tag);
      }
    }
    // Reached only for an index this switch has no case for.
    return null;
  }

  /**
   * Handles indices 101 to 108, so it has eight cases. A layout added after index 108, and no
   * higher than 150, must get its case here, along with its entries in layoutIndexes and
   * LayoutIdMap.
   */
  private final ViewDataBinding createThirdBatch(DataBindingComponent bindingComponent,
      View view, int localizedLayoutId, Object tag) {
    switch(localizedLayoutId) {
      case  101: {
        // Same rule as in the other groups: only this exact string is accepted for index 101, and
        // the class built for it is chosen by this case alone.
        if ("layout/view_book_file_type_label_with_textresource_0".equals(tag)) {
          return new SimpleCardBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_book_file_type_label_with_textresource is invalid. Received: " + tag);
      }
      case  102: {
        if ("layout/view_book_source_setting_dialog_0".equals(tag)) {
          return new ViewBookSourceSettingDialogBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_book_source_setting_dialog is invalid. Received: " + tag);
      }
      case  103: {
        if ("layout/view_button_with_loading_0".equals(tag)) {
          return new ProgressItemBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_button_with_loading is invalid. Received: " + tag);
      }
      case  104: {
        if ("layout/view_disclaimer_dialog_0".equals(tag)) {
          return new NoMorePromptDialogBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_disclaimer_dialog is invalid. Received: " + tag);
      }
      case  105: {
        if ("layout/view_optimized_background_play_dialog_0".equals(tag)) {
          return new ViewOptimizedBackgroundPlayDialogBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_optimized_background_play_dialog is invalid. Received: " + tag);
      }
      case  106: {
        if ("layout/view_optimized_background_play_wait_dialog_0".equals(tag)) {
          return new ViewOptimizedBackgroundPlayWaitDialogBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_optimized_background_play_wait_dialog is invalid. Received: " + tag);
      }
      case  107: {
        if ("layout/view_privacy_policy_dialog_0".equals(tag)) {
          return new ViewPrivacyPolicyDialogBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_privacy_policy_dialog is invalid. Received: " + tag);
      }
      // Highest index in the whole mapper, which matches the 108 entries in layoutIndexes and in
      // LayoutIdMap.
      case  108: {
        if ("layout/view_upgrade_progress_dialog_0".equals(tag)) {
          return new ViewUpgradeProgressDialogBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for view_upgrade_progress_dialog is invalid. Received: " + tag);
      }
    }
    // Reached only for an index with no case in this group.
    return null;
  }

  /**
   * Reverse lookup from a tag string to its R.layout id. A null tag returns 0 early; an unknown
   * tag also gives 0, because the map returns null for it. For example, "layout/activity_about_0"
   * gives R.layout.activity_about, while "layout/activity_about_1" gives 0.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // This is the first reference to LayoutIdMap, so it triggers that nested class's static
    // initializer. Its map of 108 entries is therefore built on the first non-null lookup, not
    // when DataBinderMapperImpl itself loads.
    Integer tmpVal = LayoutIdMap.layoutTags.get(tag);
    // Auto-unboxing a null Integer would throw NullPointerException, so the missing-key case is
    // turned into 0 explicitly before returning int.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Turns a numeric binding-variable id into its name through BrIdStrings. Ids 0 to 74 are
   * present. SparseArray.get returns null for any other id, including negative ones, so the caller
   * receives null rather than an exception. For example, 3 gives "aboutVM" and 75 gives null.
   */
  @Override
  public String convertBrIdToString(int localId) {
    // The first call initializes BrIdStrings and so loads its 75 names; later calls only read the
    // already-built array.
    return BrIdStrings.brNames.get(localId);
  }

  /**
   * Builds a fresh list of fresh mapper instances on every call: one from the AndroidX
   * data-binding base adapters library, and one each for the other modules listed. Through them,
   * layouts and ids declared outside this module can be resolved as well. Because nothing is
   * cached, a caller may change the returned list without affecting later calls.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The capacity of 21 equals the number of add calls below. Adding a module means adding a line
    // here and raising the number so that the list does not resize.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(21);
    // The AndroidX base adapters mapper is added first; the order of the returned list is the
    // order of these calls.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.readify.smartviewpager.DataBinderMapperImpl());
    result.add(new com.solviria.app.analytics.DataBinderMapperImpl());
    result.add(new com.solviria.app.analytics.feature.DataBinderMapperImpl());
    result.add(new com.solviria.app.auth.DataBinderMapperImpl());
    result.add(new com.solviria.app.core.DataBinderMapperImpl());
    result.add(new com.solviria.app.data.dbcore.DataBinderMapperImpl());
    result.add(new com.solviria.app.reader.DataBinderMapperImpl());
    result.add(new com.solviria.app.reader.data.DataBinderMapperImpl());
    result.add(new com.solviria.app.resource.DataBinderMapperImpl());
    result.add(new com.solviria.app.userservice.DataBinderMapperImpl());
    result.add(new com.solviria.data.model.DataBinderMapperImpl());
    result.add(new com.solviria.feature.valnetro.api.DataBinderMapperImpl());
    result.add(new com.solviria.feature.valnetro.data.DataBinderMapperImpl());
    result.add(new com.solviria.feature.valnetro.impl.DataBinderMapperImpl());
    result.add(new com.solviria.mid.commonbiz.DataBinderMapperImpl());
    result.add(new com.solviria.mid.elk.DataBinderMapperImpl());
    result.add(new com.solviria.rn.bridge.impl.DataBinderMapperImpl());
    result.add(new com.solviria.rn.host.DataBinderMapperImpl());
    result.add(new com.vip.list.DataBinderMapperImpl());
    // Last of the 21 entries; the list is returned as built, without sorting or duplicate checks.
    result.add(new com.vip.refresh.DataBinderMapperImpl());
    return result;
  }

  /**
   * Overload for a layout whose root is several views. It never constructs a binding. It returns
   * null when there are no views, when the layout id is not in layoutIndexes, or when the first
   * view has a tag. It throws RuntimeException only when a known layout's first view has no tag.
   * Only views[0] is examined; the tags of later views are not read.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    // Check for tag
    if (views == null || views.length == 0 || (DataBinderMapperImpl.layoutIndexes.get(layoutId) <= 0) || (views[0].getTag() != null)) {
      // The tests run left to right with short-circuit ||. views.length is read only after views
      // is known to be non-null, and views[0] only after the array is known to be non-empty;
      // reordering them could throw NullPointerException or ArrayIndexOutOfBoundsException. For
      // example, an empty array returns null at the second test, and an unknown layout id returns
      // null before any view is touched.
      return null;
    }
    // Reached only with a non-empty array, a layout whose index is above 0, and a first view whose
    // tag is null.
    throw new RuntimeException("view must have a tag");
  }

  /**
   * Holder for the id-to-name table. As a static nested class it is initialized only when
   * convertBrIdToString first reads brNames, so layout lookups alone never build it.
   */
  private static class BrIdStrings {
    /**
     * The capacity of 75 equals the number of entries below, keyed 0 through 74 without gaps.
     */
    static final SparseArray<String> brNames = new SparseArray<String>(75);

    static {
      // Key 0 holds "_all". In Android data binding, id 0 is the id used when every property of an
      // observable object is reported as changed at once.
      brNames.put(0, "_all");
      // Keys 1 to 74 follow in the order listed. Changing a number here changes which name
      // convertBrIdToString returns for it; as it stands, 1 gives "LoginVM".
      brNames.put(1, "LoginVM");
      brNames.put(2, "ReaderActivityViewModel");
      brNames.put(3, "aboutVM");
      brNames.put(4, "addVoiceAvatar");
      brNames.put(5, "advanceLoadingVM");
      brNames.put(6, "advanceSearchVM");
      brNames.put(7, "bookCategory");
      brNames.put(8, "bookCategoryVM");
      brNames.put(9, "bookDetailVM");
      brNames.put(10, "bookInCategoryUiState");
      brNames.put(11, "bookInfo");
      brNames.put(12, "bookInfoItem");
      brNames.put(13, "bookLoadingVM");
      brNames.put(14, "bookSource");
      brNames.put(15, "bookSourceCapture");
      brNames.put(16, "bookUiState");
      brNames.put(17, "bookWithNote");
      brNames.put(18, "categoryUiState");
      brNames.put(19, "changeBookCoverVM");
      brNames.put(20, "cloneFailedVM");
      brNames.put(21, "computerImportGuideVM");
      brNames.put(22, "configVM");
      brNames.put(23, "conversationDialogUiState");
      brNames.put(24, "conversationItemUiState");
      brNames.put(25, "customVoiceAvatar");
      brNames.put(26, "debugVM");
      brNames.put(27, "feedbackVM");
      brNames.put(28, "groupHeader");
      brNames.put(29, "groupUiState");
      brNames.put(30, "guideVM");
      brNames.put(31, "homeTtsControlUiState");
      brNames.put(32, "homeVM");
      brNames.put(33, "introVM");
      brNames.put(34, "itemUiState");
      brNames.put(35, "langSelectItemUIState");
      brNames.put(36, "mediaFilePickVM");
      brNames.put(37, "mediaFilePreviewVM");
      brNames.put(38, "myLibraryActivityViewModel");
      brNames.put(39, "myVoiceItemUiState");
      brNames.put(40, "myVoicesVM");
      brNames.put(41, "nightModeVM");
      brNames.put(42, "notMatchBookListVM");
      brNames.put(43, "overall");
      brNames.put(44, "profileVM");
      brNames.put(45, "readNoteVM");
      brNames.put(46, "readerTopMenuUiState");
      brNames.put(47, "readerViewModel");
      brNames.put(48, "recommendBookDetailVM");
      brNames.put(49, "recommendBookUiState");
      brNames.put(50, "recordVM");
      brNames.put(51, "sampleVoiceAvatar");
      brNames.put(52, "saveCloneVoiceVM");
      brNames.put(53, "searchBookItem");
      brNames.put(54, "searchBooksVM");
      brNames.put(55, "searchGroup");
      brNames.put(56, "searchPrompt");
      brNames.put(57, "searchRecommendVM");
      brNames.put(58, "searchRecord");
      brNames.put(59, "searchResultHeader");
      brNames.put(60, "searchResultVM");
      brNames.put(61, "searchShelveBooksVM");
      brNames.put(62, "settingsVM");
      brNames.put(63, "shareBookUiState");
      brNames.put(64, "sortUiState");
      brNames.put(65, "splashVM");
      brNames.put(66, "suggestion");
      brNames.put(67, "textResource");
      brNames.put(68, "thirdPartyBookDetailVM");
      brNames.put(69, "transfer");
      brNames.put(70, "ttsDurationUiState");
      brNames.put(71, "valneTroFlowVM");
      brNames.put(72, "voiceCloningVM");
      brNames.put(73, "voiceDemoUIState");
      // Key 74 is the highest, so convertBrIdToString returns null for 75 and above.
      brNames.put(74, "voiceSamplePreviewVM");
    }
  }

  /**
   * Holder for the tag-to-layout-id map read by getLayoutId. Because it is a separate nested
   * class, its initializer runs only on first use; getDataBinder reads only layoutIndexes, so it
   * never causes this map to be built.
   */
  private static class LayoutIdMap {
    /**
     * Holds 108 entries, one for each resource id put into layoutIndexes, keyed by the tag string
     * of that layout.
     */
    static final HashMap<String, Integer> layoutTags = new HashMap<String, Integer>(108);

    static {
      // The keys are the same strings tested in the create methods, and the values are the same
      // resource ids keyed in layoutIndexes. So an id found here and passed to getDataBinder leads
      // to the case that accepts that same tag. For example, "layout/activity_about_0" maps to
      // R.layout.activity_about, whose index 1 selects the case testing that string.
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_about_0", R.layout.activity_about);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_advance_search_0", R.layout.activity_advance_search);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_book_all_category_0", R.layout.activity_book_all_category);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_book_detail_0", R.layout.activity_book_detail);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_book_loading_0", R.layout.activity_book_loading);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_change_book_cover_0", R.layout.activity_change_book_cover);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_computer_import_guide_0", R.layout.activity_computer_import_guide);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_config_0", R.layout.activity_config);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_debug_0", R.layout.activity_debug);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_feedback_0", R.layout.activity_feedback);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_guide_0", R.layout.activity_guide);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_home_0", R.layout.activity_home);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_login_0", R.layout.activity_login);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_my_library_in_group_0", R.layout.activity_my_library_in_group);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_night_mode_0", R.layout.activity_night_mode);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_profile_0", R.layout.activity_profile);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_read_note_0", R.layout.activity_read_note);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_recommend_book_detail_0", R.layout.activity_recommend_book_detail);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_search_books_0", R.layout.activity_search_books);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_search_shelve_books_0", R.layout.activity_search_shelve_books);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_settings_0", R.layout.activity_settings);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_splash_0", R.layout.activity_splash);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/activity_third_party_book_detail_0", R.layout.activity_third_party_book_detail);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/audio_control_bar_0", R.layout.audio_control_bar);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/dialog_book_detail_more_edition_0", R.layout.dialog_book_detail_more_edition);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/dialog_book_info_edit_0", R.layout.dialog_book_info_edit);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/dialog_bottom_import_choice_0", R.layout.dialog_bottom_import_choice);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/dialog_home_guest_onboarding_0", R.layout.dialog_home_guest_onboarding);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/dialog_home_popup_0", R.layout.dialog_home_popup);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/dialog_review_rating_0", R.layout.dialog_review_rating);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/dialog_select_book_group_0", R.layout.dialog_select_book_group);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/dialog_shelves_edit_menu_0", R.layout.dialog_shelves_edit_menu);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/dialog_sort_shelves_books_0", R.layout.dialog_sort_shelves_books);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/dialog_web_import_leave_confirmation_0", R.layout.dialog_web_import_leave_confirmation);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/fragment_advance_loading_0", R.layout.fragment_advance_loading);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/fragment_ai_search_result_0", R.layout.fragment_ai_search_result);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/fragment_book_detail_0", R.layout.fragment_book_detail);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/fragment_home_0", R.layout.fragment_home);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/fragment_my_library_0", R.layout.fragment_my_library);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/fragment_not_match_book_list_0", R.layout.fragment_not_match_book_list);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/fragment_search_recommend_0", R.layout.fragment_search_recommend);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/fragment_third_party_book_detail_0", R.layout.fragment_third_party_book_detail);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/fragment_traditional_search_result_0", R.layout.fragment_traditional_search_result);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/include_ai_search_error_0", R.layout.include_ai_search_error);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/include_ai_search_result_empty_0", R.layout.include_ai_search_result_empty);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/include_ai_search_result_search_process_0", R.layout.include_ai_search_result_search_process);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/include_four_book_in_dir_item_grid_mode_0", R.layout.include_four_book_in_dir_item_grid_mode);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/include_four_book_in_dir_item_list_mode_0", R.layout.include_four_book_in_dir_item_list_mode);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/include_home_title_bar_0", R.layout.include_home_title_bar);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/include_one_book_in_dir_item_0", R.layout.include_one_book_in_dir_item);
      // Entries here are not split into groups; the boundary between indices 50 and 51 matters
      // only to getDataBinder, not to this map.
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/include_search_bar_0", R.layout.include_search_bar);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/include_third_party_book_load_timeout_0", R.layout.include_third_party_book_load_timeout);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/include_traditional_search_error_0", R.layout.include_traditional_search_error);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/include_traditional_search_no_result_0", R.layout.include_traditional_search_no_result);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_ai_search_result_book_info_0", R.layout.item_ai_search_result_book_info);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_ai_search_result_group_header_0", R.layout.item_ai_search_result_group_header);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_ai_search_result_overall_0", R.layout.item_ai_search_result_overall);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_ai_search_result_suggestion_0", R.layout.item_ai_search_result_suggestion);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_book_category_0", R.layout.item_book_category);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_book_detail_book_info_0", R.layout.item_book_detail_book_info);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_book_source_0", R.layout.item_book_source);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_book_with_notes_0", R.layout.item_book_with_notes);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_category_book_info_0", R.layout.item_category_book_info);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_all_books_0", R.layout.item_home_all_books);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_all_books_grid_0", R.layout.item_home_all_books_grid);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_all_books_group_grid_0", R.layout.item_home_all_books_group_grid);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_all_books_group_list_0", R.layout.item_home_all_books_group_list);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_banner_0", R.layout.item_home_banner);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_category_info_0", R.layout.item_home_category_info);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_empty_view_0", R.layout.item_home_empty_view);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_guest_onboarding_page_0", R.layout.item_home_guest_onboarding_page);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_guest_onboarding_source_0", R.layout.item_home_guest_onboarding_source);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_import_header_0", R.layout.item_home_import_header);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_page_common_header_0", R.layout.item_home_page_common_header);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_page_view_all_header_0", R.layout.item_home_page_view_all_header);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_recommend_book_0", R.layout.item_home_recommend_book);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_resume_reading_0", R.layout.item_home_resume_reading);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_section_arrow_title_0", R.layout.item_home_section_arrow_title);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_section_banner_0", R.layout.item_home_section_banner);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_section_book_library_header_0", R.layout.item_home_section_book_library_header);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_section_category_bar_0", R.layout.item_home_section_category_bar);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_section_reading_stats_0", R.layout.item_home_section_reading_stats);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_section_recommend_book_bar_0", R.layout.item_home_section_recommend_book_bar);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_section_resume_reading_bar_0", R.layout.item_home_section_resume_reading_bar);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_section_search_bar_0", R.layout.item_home_section_search_bar);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_home_select_group_0", R.layout.item_home_select_group);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_search_book_list_0", R.layout.item_search_book_list);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_search_recommend_group_0", R.layout.item_search_recommend_group);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_search_recommend_prompt_0", R.layout.item_search_recommend_prompt);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_search_recommend_record_0", R.layout.item_search_recommend_record);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_shelve_search_result_book_info_0", R.layout.item_shelve_search_result_book_info);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_shelves_sort_type_0", R.layout.item_shelves_sort_type);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_skeleton_search_book_0", R.layout.item_skeleton_search_book);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_traditional_search_result_header_0", R.layout.item_traditional_search_result_header);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/item_web_import_transfer_0", R.layout.item_web_import_transfer);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/view_add_book_to_bookshelf_result_prompt_0", R.layout.view_add_book_to_bookshelf_result_prompt);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/view_add_to_bookshelf_0", R.layout.view_add_to_bookshelf);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/view_app_upgrade_dialog_0", R.layout.view_app_upgrade_dialog);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/view_book_file_size_label_0", R.layout.view_book_file_size_label);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/view_book_file_type_label_0", R.layout.view_book_file_type_label);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/view_book_file_type_label_with_textresource_0", R.layout.view_book_file_type_label_with_textresource);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/view_book_source_setting_dialog_0", R.layout.view_book_source_setting_dialog);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/view_button_with_loading_0", R.layout.view_button_with_loading);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/view_disclaimer_dialog_0", R.layout.view_disclaimer_dialog);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/view_optimized_background_play_dialog_0", R.layout.view_optimized_background_play_dialog);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/view_optimized_background_play_wait_dialog_0", R.layout.view_optimized_background_play_wait_dialog);
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/view_privacy_policy_dialog_0", R.layout.view_privacy_policy_dialog);
      // Last of the 108 entries. A layout added to layoutIndexes but not here could still be bound
      // by id, yet getLayoutId would return 0 for its tag. A layout added here but not there would
      // give an id for which getDataBinder returns null.
      DataBinderMapperImpl.LayoutIdMap.layoutTags.put("layout/view_upgrade_progress_dialog_0", R.layout.view_upgrade_progress_dialog);
    }
  }
}
