/*
 * Maps this module's layout resource ids and root-view tags to the binding classes that wrap them,
 * and lists further mappers from other packages. A layout id first passes through
 * INTERNAL_LAYOUT_ID_LOOKUP, which turns R.layout values into the local constants 1 to 63.
 * getDataBinder then switches on that constant, checks the root view's tag string and constructs
 * the matching binding. getLayoutId goes the other way, from a tag string to an R.layout id,
 * through InnerLayoutIdLookup, and convertBrIdToString turns a variable index into its name
 * through InnerBrLookup. The tables and switch cases must name the same layouts and tags for both
 * directions to agree.
 */
package com.solviria.app.reader;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.reader.databinding.ParseProgressBinding;
import app.reader.databinding.BookLoadingBinding;
import app.reader.databinding.BaseReaderFragmentBindingImpl;
import app.reader.databinding.CatalogueDialogBinding;
import app.reader.databinding.DialogEditNoteBindingImpl;
import app.reader.databinding.UsernameDialogBinding;
import app.reader.databinding.FontImportOptionsBinding;
import app.reader.databinding.DialogGenerateShareBinding;
import app.reader.databinding.ConfirmDialogBinding;
import app.reader.databinding.ExportMenuBinding;
import app.reader.databinding.DialogNoteExportGeneratingBinding;
import app.reader.databinding.DialogNoteExportSuccessBinding;
import app.reader.databinding.DialogNoteListBinding;
import app.reader.databinding.DontRemindDialogBinding;
import app.reader.databinding.ReaderMoreMenuBinding;
import app.reader.databinding.SearchBindingImpl;
import app.reader.databinding.DialogSettingsEpubBinding;
import app.reader.databinding.DialogSettingsPdfBindingImpl;
import app.reader.databinding.DialogShareDeleteConfirmBinding;
import app.reader.databinding.SensitiveBooksDialogBinding;
import app.reader.databinding.DialogSingleNoteBinding;
import app.reader.databinding.ColorPickerBinding;
import app.reader.databinding.BackgroundPickerBinding;
import app.reader.databinding.FragmentColorPickerBinding;
import app.reader.databinding.FragmentFontSelectionBinding;
import app.reader.databinding.FragmentGestureSelectionBinding;
import app.reader.databinding.ReaderProgressSettingsBinding;
import app.reader.databinding.ReaderSettingsBinding;
import app.reader.databinding.SettingsMainFragmentBinding;
import app.reader.databinding.FragmentSpacingSettingBinding;
import app.reader.databinding.IncludeSearchOperateBarBinding;
import app.reader.databinding.ItemCustomBackgroundImageBinding;
import app.reader.databinding.ChapterTitleBinding;
import app.reader.databinding.ItemDialogNoteListBinding;
import app.reader.databinding.QuoteCardBinding;
import app.reader.databinding.OptionItemBinding;
import app.reader.databinding.ItemFontActionBinding;
import app.reader.databinding.ItemFontGroupHeaderBinding;
import app.reader.databinding.ItemFontSelectionBinding;
import app.reader.databinding.ContentTextBinding;
import app.reader.databinding.ItemContentBinding;
import app.reader.databinding.ChapterItemBinding;
import app.reader.databinding.ItemSearchContentResultBinding;
import app.reader.databinding.ItemShareBookBinding;
import app.reader.databinding.ItemVoiceDataCloneVoiceBinding;
import app.reader.databinding.RecyclerBinding;
import app.reader.databinding.LayoutDialogAiConversationBinding;
import app.reader.databinding.ErrorReportDialogBinding;
import app.reader.databinding.LayoutItemRagMsgBindingImpl;
import app.reader.databinding.LayoutItemReceiveMsgBinding;
import app.reader.databinding.LayoutItemSendMsgBinding;
import app.reader.databinding.LayoutTtsNavigatorBinding;
import app.reader.databinding.VoiceSelectionBinding;
import app.reader.databinding.NoteBubbleBinding;
import app.reader.databinding.BookUploadBarBinding;
import app.reader.databinding.ReaderBookUploadBindingImpl;
import app.reader.databinding.FontSettingsBindingImpl;
import app.reader.databinding.ItemFontActionBindingImpl;
import app.reader.databinding.ChapterItemBindingImpl;
import app.reader.databinding.ReaderBookUploadStateFailedBinding;
import app.reader.databinding.ReaderBookUploadStateSuccessBinding;
import app.reader.databinding.UploadingStatusBinding;
import app.reader.databinding.ReaderToolbarBinding;
import app.reader.databinding.SettingTimerBinding;
import app.reader.databinding.SpeedSettingBinding;
import app.reader.databinding.ReaderBottomMenuBinding;
import app.reader.databinding.VoiceSelectDialogBinding;

/**
 * Holds no instance state: every table is static and filled once during class initialization, so
 * all instances share the same lookups and need no setup call before use.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local constants start at 1, not 0, because SparseIntArray.get returns 0 for a missing key, and
   * getDataBinder reads 0 as "not a layout of this module". The values only need to be distinct
   * and positive. Adding a layout means a new constant, a put in the static block, a switch case
   * and an entry in InnerLayoutIdLookup.
   */
  private static final int LAYOUT_ACTIVITYMULTIROLEDIALOGUECONFIG = 1;

  /**
   * Constants follow the alphabetical order of the layout names, which is also the order of the
   * puts below, the switch cases and the InnerLayoutIdLookup entries, so the four lists can be
   * compared line by line.
   */
  private static final int LAYOUT_ACTIVITYREADER = 2;

  private static final int LAYOUT_BASEREADERFRAGMENT = 3;

  private static final int LAYOUT_CATALOGUEDIALOG = 4;

  private static final int LAYOUT_DIALOGEDITNOTE = 5;

  private static final int LAYOUT_DIALOGEDITUSERNAME = 6;

  private static final int LAYOUT_DIALOGFONTIMPORTOPTIONS = 7;

  private static final int LAYOUT_DIALOGGENERATESHARE = 8;

  private static final int LAYOUT_DIALOGNOTEDELETECONFIRM = 9;

  private static final int LAYOUT_DIALOGNOTEEXPORT = 10;

  private static final int LAYOUT_DIALOGNOTEEXPORTGENERATING = 11;

  private static final int LAYOUT_DIALOGNOTEEXPORTSUCCESS = 12;

  private static final int LAYOUT_DIALOGNOTELIST = 13;

  private static final int LAYOUT_DIALOGPDFCONVERTCONFIRM = 14;

  private static final int LAYOUT_DIALOGREADERMOREMENU = 15;

  private static final int LAYOUT_DIALOGSEARCHCONTENT = 16;

  private static final int LAYOUT_DIALOGSETTINGSEPUB = 17;

  private static final int LAYOUT_DIALOGSETTINGSPDF = 18;

  private static final int LAYOUT_DIALOGSHAREDELETECONFIRM = 19;

  private static final int LAYOUT_DIALOGSHARESENSITIVECHECK = 20;

  private static final int LAYOUT_DIALOGSINGLENOTE = 21;

  private static final int LAYOUT_FRAGMENTCUSTOMBACKGROUNDCOLOR = 22;

  private static final int LAYOUT_FRAGMENTCUSTOMBACKGROUNDIMAGE = 23;

  private static final int LAYOUT_FRAGMENTFONTCOLOR = 24;

  private static final int LAYOUT_FRAGMENTFONTSELECTION = 25;

  private static final int LAYOUT_FRAGMENTGESTURESELECTION = 26;

  private static final int LAYOUT_FRAGMENTREADERDISPLAYSETTING = 27;

  private static final int LAYOUT_FRAGMENTREADERMORESETTINGS = 28;

  private static final int LAYOUT_FRAGMENTSETTINGSMAIN = 29;

  private static final int LAYOUT_FRAGMENTSPACINGSETTING = 30;

  private static final int LAYOUT_INCLUDESEARCHOPERATEBAR = 31;

  private static final int LAYOUT_ITEMCUSTOMBACKGROUNDIMAGE = 32;

  private static final int LAYOUT_ITEMDIALOGNOTECHAPTER = 33;

  private static final int LAYOUT_ITEMDIALOGNOTELIST = 34;

  private static final int LAYOUT_ITEMDIALOGUNDERLINELIST = 35;

  private static final int LAYOUT_ITEMERROROPTION = 36;

  private static final int LAYOUT_ITEMFONTACTION = 37;

  private static final int LAYOUT_ITEMFONTGROUPHEADER = 38;

  private static final int LAYOUT_ITEMFONTSELECTION = 39;

  private static final int LAYOUT_ITEMPOPUPSELECTIONMENU = 40;

  private static final int LAYOUT_ITEMPOPUPSELECTIONMENUWITHICON = 41;

  private static final int LAYOUT_ITEMSEARCHCONTENTCHAPTER = 42;

  private static final int LAYOUT_ITEMSEARCHCONTENTRESULT = 43;

  private static final int LAYOUT_ITEMSHAREBOOK = 44;

  private static final int LAYOUT_ITEMVOICEDATACLONEVOICE = 45;

  /**
   * Example of the numbering: language_select_activity sorts after every item_ layout and before
   * every layout_ layout, so it takes 46, between 45 and 47.
   */
  private static final int LAYOUT_LANGUAGESELECTACTIVITY = 46;

  private static final int LAYOUT_LAYOUTDIALOGAICONVERSATION = 47;

  private static final int LAYOUT_LAYOUTDIALOGERRORCOMMIT = 48;

  private static final int LAYOUT_LAYOUTITEMRAGMSG = 49;

  private static final int LAYOUT_LAYOUTITEMRECEIVEMSG = 50;

  private static final int LAYOUT_LAYOUTITEMSENDMSG = 51;

  private static final int LAYOUT_LAYOUTTTSNAVIGATOR = 52;

  private static final int LAYOUT_POPUPMULTIROLEVOICESELECTOR = 53;

  private static final int LAYOUT_POPUPSELECTIONMENU = 54;

  private static final int LAYOUT_READERBOOKUPLOADBAR = 55;

  private static final int LAYOUT_READERBOOKUPLOADSTATEFAILED = 56;

  private static final int LAYOUT_READERBOOKUPLOADSTATESUCCESS = 57;

  private static final int LAYOUT_READERBOOKUPLOADSTATEUPLOADING = 58;

  private static final int LAYOUT_READERTOPMENU = 59;

  private static final int LAYOUT_SETTINGTIMER = 60;

  private static final int LAYOUT_SETTINGTTSSPEED = 61;

  private static final int LAYOUT_TTSBOTTOMMENU = 62;

  /**
   * 63 is the highest constant; it equals the count of puts below and the initial capacity given
   * to both INTERNAL_LAYOUT_ID_LOOKUP and InnerLayoutIdLookup.sKeys.
   */
  private static final int LAYOUT_VOICESELECTDIALOG = 63;

  /**
   * Keyed by R.layout integer and valued by local constant; SparseIntArray stores both as
   * primitive ints, so lookups need no boxing.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(63);

  static {
    // Runs once when the class is initialized, so the table is complete before getDataBinder can
    // read it. Example: R.layout.catalogue_dialog is stored with value 4, so a later lookup of
    // that resource id selects case LAYOUT_CATALOGUEDIALOG.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_multi_role_dialogue_config, LAYOUT_ACTIVITYMULTIROLEDIALOGUECONFIG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_reader, LAYOUT_ACTIVITYREADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.base_reader_fragment, LAYOUT_BASEREADERFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.catalogue_dialog, LAYOUT_CATALOGUEDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_edit_note, LAYOUT_DIALOGEDITNOTE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_edit_username, LAYOUT_DIALOGEDITUSERNAME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_font_import_options, LAYOUT_DIALOGFONTIMPORTOPTIONS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_generate_share, LAYOUT_DIALOGGENERATESHARE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_note_delete_confirm, LAYOUT_DIALOGNOTEDELETECONFIRM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_note_export, LAYOUT_DIALOGNOTEEXPORT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_note_export_generating, LAYOUT_DIALOGNOTEEXPORTGENERATING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_note_export_success, LAYOUT_DIALOGNOTEEXPORTSUCCESS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_note_list, LAYOUT_DIALOGNOTELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_pdf_convert_confirm, LAYOUT_DIALOGPDFCONVERTCONFIRM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_reader_more_menu, LAYOUT_DIALOGREADERMOREMENU);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_search_content, LAYOUT_DIALOGSEARCHCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_settings_epub, LAYOUT_DIALOGSETTINGSEPUB);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_settings_pdf, LAYOUT_DIALOGSETTINGSPDF);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_share_delete_confirm, LAYOUT_DIALOGSHAREDELETECONFIRM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_share_sensitive_check, LAYOUT_DIALOGSHARESENSITIVECHECK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_single_note, LAYOUT_DIALOGSINGLENOTE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_custom_background_color, LAYOUT_FRAGMENTCUSTOMBACKGROUNDCOLOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_custom_background_image, LAYOUT_FRAGMENTCUSTOMBACKGROUNDIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_font_color, LAYOUT_FRAGMENTFONTCOLOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_font_selection, LAYOUT_FRAGMENTFONTSELECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_gesture_selection, LAYOUT_FRAGMENTGESTURESELECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_reader_display_setting, LAYOUT_FRAGMENTREADERDISPLAYSETTING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_reader_more_settings, LAYOUT_FRAGMENTREADERMORESETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_settings_main, LAYOUT_FRAGMENTSETTINGSMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_spacing_setting, LAYOUT_FRAGMENTSPACINGSETTING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.include_search_operate_bar, LAYOUT_INCLUDESEARCHOPERATEBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_custom_background_image, LAYOUT_ITEMCUSTOMBACKGROUNDIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_dialog_note_chapter, LAYOUT_ITEMDIALOGNOTECHAPTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_dialog_note_list, LAYOUT_ITEMDIALOGNOTELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_dialog_underline_list, LAYOUT_ITEMDIALOGUNDERLINELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_error_option, LAYOUT_ITEMERROROPTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_font_action, LAYOUT_ITEMFONTACTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_font_group_header, LAYOUT_ITEMFONTGROUPHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_font_selection, LAYOUT_ITEMFONTSELECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_popup_selection_menu, LAYOUT_ITEMPOPUPSELECTIONMENU);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_popup_selection_menu_with_icon, LAYOUT_ITEMPOPUPSELECTIONMENUWITHICON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_search_content_chapter, LAYOUT_ITEMSEARCHCONTENTCHAPTER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_search_content_result, LAYOUT_ITEMSEARCHCONTENTRESULT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_share_book, LAYOUT_ITEMSHAREBOOK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_voice_data_clone_voice, LAYOUT_ITEMVOICEDATACLONEVOICE);
    // Example entry: R.layout.language_select_activity is stored with value 46, whose case later
    // checks for the tag "layout/language_select_activity_0".
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.language_select_activity, LAYOUT_LANGUAGESELECTACTIVITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_dialog_ai_conversation, LAYOUT_LAYOUTDIALOGAICONVERSATION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_dialog_error_commit, LAYOUT_LAYOUTDIALOGERRORCOMMIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_item_rag_msg, LAYOUT_LAYOUTITEMRAGMSG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_item_receive_msg, LAYOUT_LAYOUTITEMRECEIVEMSG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_item_send_msg, LAYOUT_LAYOUTITEMSENDMSG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_tts_navigator, LAYOUT_LAYOUTTTSNAVIGATOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.popup_multi_role_voice_selector, LAYOUT_POPUPMULTIROLEVOICESELECTOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.popup_selection_menu, LAYOUT_POPUPSELECTIONMENU);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.reader_book_upload_bar, LAYOUT_READERBOOKUPLOADBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.reader_book_upload_state_failed, LAYOUT_READERBOOKUPLOADSTATEFAILED);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.reader_book_upload_state_success, LAYOUT_READERBOOKUPLOADSTATESUCCESS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.reader_book_upload_state_uploading, LAYOUT_READERBOOKUPLOADSTATEUPLOADING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.reader_top_menu, LAYOUT_READERTOPMENU);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.setting_timer, LAYOUT_SETTINGTIMER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.setting_tts_speed, LAYOUT_SETTINGTTSSPEED);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.tts_bottom_menu, LAYOUT_TTSBOTTOMMENU);
    // Any layout not put in this block maps to 0 and is ignored by both getDataBinder overloads,
    // even if the switch had a case for its constant.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.voice_select_dialog, LAYOUT_VOICESELECTDIALOG);
  }

  /**
   * Builds the binding for a single root view. The layoutId is turned into a local constant, the
   * view must carry a non-null tag, and the binding class paired with that layout is returned only
   * when the tag equals the expected string exactly. A null return marks a layoutId this mapper
   * does not own.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: R.layout.dialog_note_list gives 13; a resource id that was never put in the static
    // block gives 0.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // The tag is read only after this check, so an unknown layout returns null without touching
    // view at all, even if view is null or untagged.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root view has no tag cannot be matched to any binding, so it fails
      // with an exception instead of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case either returns a new binding or throws; none breaks or falls through. Every
      // constant from 1 to 63 has a case, so once this switch is entered the null at the end is
      // never reached.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYMULTIROLEDIALOGUECONFIG: {
          // The literal sits on the left of equals, so a tag that is not a String, such as an
          // Integer, simply fails the comparison and leads to the exception below rather than a
          // ClassCastException.
          if ("layout/activity_multi_role_dialogue_config_0".equals(tag)) {
            return new ParseProgressBinding(component, view);
          }
          // String concatenation calls the tag's toString, so the received value appears in the
          // exception message alongside the layout name.
          throw new IllegalArgumentException("The tag for activity_multi_role_dialogue_config is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYREADER: {
          if ("layout/activity_reader_0".equals(tag)) {
            // The class built for a layout is fixed only by its case, not taken from the layout
            // name: activity_reader yields BookLoadingBinding.
            return new BookLoadingBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_reader is invalid. Received: " + tag);
        }
        // Example trace: a view inflated from base_reader_fragment maps to 3, and with tag
        // "layout/base_reader_fragment_0" it gets a BaseReaderFragmentBindingImpl built over the
        // same component and view.
        case  LAYOUT_BASEREADERFRAGMENT: {
          if ("layout/base_reader_fragment_0".equals(tag)) {
            return new BaseReaderFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for base_reader_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_CATALOGUEDIALOG: {
          if ("layout/catalogue_dialog_0".equals(tag)) {
            return new CatalogueDialogBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for catalogue_dialog is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGEDITNOTE: {
          if ("layout/dialog_edit_note_0".equals(tag)) {
            return new DialogEditNoteBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_edit_note is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGEDITUSERNAME: {
          if ("layout/dialog_edit_username_0".equals(tag)) {
            return new UsernameDialogBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_edit_username is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGFONTIMPORTOPTIONS: {
          if ("layout/dialog_font_import_options_0".equals(tag)) {
            return new FontImportOptionsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_font_import_options is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGGENERATESHARE: {
          if ("layout/dialog_generate_share_0".equals(tag)) {
            return new DialogGenerateShareBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_generate_share is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGNOTEDELETECONFIRM: {
          if ("layout/dialog_note_delete_confirm_0".equals(tag)) {
            // Worked case: a view from dialog_note_delete_confirm maps to 9, and only the tag
            // "layout/dialog_note_delete_confirm_0" returns a ConfirmDialogBinding; any other tag,
            // even one valid for another layout, reaches the throw below.
            return new ConfirmDialogBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_note_delete_confirm is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGNOTEEXPORT: {
          if ("layout/dialog_note_export_0".equals(tag)) {
            return new ExportMenuBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_note_export is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGNOTEEXPORTGENERATING: {
          if ("layout/dialog_note_export_generating_0".equals(tag)) {
            return new DialogNoteExportGeneratingBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_note_export_generating is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGNOTEEXPORTSUCCESS: {
          if ("layout/dialog_note_export_success_0".equals(tag)) {
            return new DialogNoteExportSuccessBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_note_export_success is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGNOTELIST: {
          if ("layout/dialog_note_list_0".equals(tag)) {
            return new DialogNoteListBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_note_list is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGPDFCONVERTCONFIRM: {
          if ("layout/dialog_pdf_convert_confirm_0".equals(tag)) {
            // dialog_pdf_convert_confirm yields DontRemindDialogBinding, but the tag checked is
            // still the layout's own, since each case keys on the layout and not on the class it
            // returns.
            return new DontRemindDialogBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_pdf_convert_confirm is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGREADERMOREMENU: {
          if ("layout/dialog_reader_more_menu_0".equals(tag)) {
            return new ReaderMoreMenuBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_reader_more_menu is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGSEARCHCONTENT: {
          if ("layout/dialog_search_content_0".equals(tag)) {
            return new SearchBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_search_content is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGSETTINGSEPUB: {
          if ("layout/dialog_settings_epub_0".equals(tag)) {
            return new DialogSettingsEpubBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_settings_epub is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGSETTINGSPDF: {
          if ("layout/dialog_settings_pdf_0".equals(tag)) {
            // dialog_settings_epub (case 17) and dialog_settings_pdf (case 18) have separate cases
            // and separate binding classes, so a view tagged for one is rejected by the other.
            return new DialogSettingsPdfBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_settings_pdf is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGSHAREDELETECONFIRM: {
          if ("layout/dialog_share_delete_confirm_0".equals(tag)) {
            return new DialogShareDeleteConfirmBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_share_delete_confirm is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGSHARESENSITIVECHECK: {
          if ("layout/dialog_share_sensitive_check_0".equals(tag)) {
            // dialog_share_sensitive_check yields SensitiveBooksDialogBinding; the tag suffix "_0"
            // is part of the exact string and cannot be left off.
            return new SensitiveBooksDialogBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_share_sensitive_check is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGSINGLENOTE: {
          if ("layout/dialog_single_note_0".equals(tag)) {
            return new DialogSingleNoteBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_single_note is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCUSTOMBACKGROUNDCOLOR: {
          if ("layout/fragment_custom_background_color_0".equals(tag)) {
            return new ColorPickerBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_custom_background_color is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCUSTOMBACKGROUNDIMAGE: {
          if ("layout/fragment_custom_background_image_0".equals(tag)) {
            // The two custom-background fragments take different binding types: the color layout
            // yields ColorPickerBinding (case 22) and the image layout yields
            // BackgroundPickerBinding (case 23).
            return new BackgroundPickerBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_custom_background_image is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTFONTCOLOR: {
          if ("layout/fragment_font_color_0".equals(tag)) {
            return new FragmentColorPickerBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_font_color is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTFONTSELECTION: {
          if ("layout/fragment_font_selection_0".equals(tag)) {
            return new FragmentFontSelectionBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_font_selection is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTGESTURESELECTION: {
          if ("layout/fragment_gesture_selection_0".equals(tag)) {
            return new FragmentGestureSelectionBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_gesture_selection is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTREADERDISPLAYSETTING: {
          if ("layout/fragment_reader_display_setting_0".equals(tag)) {
            // fragment_reader_display_setting is wrapped by ReaderProgressSettingsBinding, so code
            // inflating this layout through the mapper receives that type.
            return new ReaderProgressSettingsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_reader_display_setting is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTREADERMORESETTINGS: {
          if ("layout/fragment_reader_more_settings_0".equals(tag)) {
            return new ReaderSettingsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_reader_more_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSETTINGSMAIN: {
          if ("layout/fragment_settings_main_0".equals(tag)) {
            // A tag from another layout, such as "layout/fragment_font_selection_0", fails here
            // even though case 25 accepts it: each case matches only its own tag string.
            return new FontSettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_settings_main is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSPACINGSETTING: {
          if ("layout/fragment_spacing_setting_0".equals(tag)) {
            return new FragmentSpacingSettingBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_spacing_setting is invalid. Received: " + tag);
        }
        case  LAYOUT_INCLUDESEARCHOPERATEBAR: {
          if ("layout/include_search_operate_bar_0".equals(tag)) {
            return new IncludeSearchOperateBarBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for include_search_operate_bar is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCUSTOMBACKGROUNDIMAGE: {
          if ("layout/item_custom_background_image_0".equals(tag)) {
            return new ItemCustomBackgroundImageBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_custom_background_image is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMDIALOGNOTECHAPTER: {
          if ("layout/item_dialog_note_chapter_0".equals(tag)) {
            return new ChapterTitleBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_dialog_note_chapter is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMDIALOGNOTELIST: {
          if ("layout/item_dialog_note_list_0".equals(tag)) {
            return new ItemDialogNoteListBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_dialog_note_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMDIALOGUNDERLINELIST: {
          if ("layout/item_dialog_underline_list_0".equals(tag)) {
            // item_dialog_underline_list yields QuoteCardBinding, while its neighbour
            // item_dialog_note_list (case 34) yields ItemDialogNoteListBinding.
            return new QuoteCardBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_dialog_underline_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMERROROPTION: {
          if ("layout/item_error_option_0".equals(tag)) {
            return new OptionItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_error_option is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMFONTACTION: {
          if ("layout/item_font_action_0".equals(tag)) {
            return new ItemFontActionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_font_action is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMFONTGROUPHEADER: {
          if ("layout/item_font_group_header_0".equals(tag)) {
            return new ItemFontGroupHeaderBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_font_group_header is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMFONTSELECTION: {
          if ("layout/item_font_selection_0".equals(tag)) {
            return new ItemFontSelectionBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_font_selection is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMPOPUPSELECTIONMENU: {
          if ("layout/item_popup_selection_menu_0".equals(tag)) {
            // item_popup_selection_menu (case 40) yields ContentTextBinding, whereas the similarly
            // named popup_selection_menu (case 54) yields NoteBubbleBinding; the two tags differ
            // by the "item_" prefix only.
            return new ContentTextBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_popup_selection_menu is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMPOPUPSELECTIONMENUWITHICON: {
          if ("layout/item_popup_selection_menu_with_icon_0".equals(tag)) {
            return new ItemContentBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_popup_selection_menu_with_icon is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSEARCHCONTENTCHAPTER: {
          if ("layout/item_search_content_chapter_0".equals(tag)) {
            // item_search_content_chapter yields ChapterItemBindingImpl; the sibling result layout
            // in case 43 has its own binding type.
            return new ChapterItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_search_content_chapter is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSEARCHCONTENTRESULT: {
          if ("layout/item_search_content_result_0".equals(tag)) {
            return new ItemSearchContentResultBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_search_content_result is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSHAREBOOK: {
          if ("layout/item_share_book_0".equals(tag)) {
            return new ItemShareBookBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_share_book is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMVOICEDATACLONEVOICE: {
          if ("layout/item_voice_data_clone_voice_0".equals(tag)) {
            return new ItemVoiceDataCloneVoiceBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_voice_data_clone_voice is invalid. Received: " + tag);
        }
        case  LAYOUT_LANGUAGESELECTACTIVITY: {
          if ("layout/language_select_activity_0".equals(tag)) {
            // language_select_activity yields RecyclerBinding, matched by the tag
            // "layout/language_select_activity_0" only.
            return new RecyclerBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for language_select_activity is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTDIALOGAICONVERSATION: {
          if ("layout/layout_dialog_ai_conversation_0".equals(tag)) {
            return new LayoutDialogAiConversationBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_dialog_ai_conversation is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTDIALOGERRORCOMMIT: {
          if ("layout/layout_dialog_error_commit_0".equals(tag)) {
            return new ErrorReportDialogBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_dialog_error_commit is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTITEMRAGMSG: {
          if ("layout/layout_item_rag_msg_0".equals(tag)) {
            // The three message-item layouts (rag, receive, send; cases 49 to 51) each have a
            // distinct binding class and tag, so a list mixing them gets a different binding type
            // per row layout.
            return new LayoutItemRagMsgBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_item_rag_msg is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTITEMRECEIVEMSG: {
          if ("layout/layout_item_receive_msg_0".equals(tag)) {
            return new LayoutItemReceiveMsgBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_item_receive_msg is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTITEMSENDMSG: {
          if ("layout/layout_item_send_msg_0".equals(tag)) {
            return new LayoutItemSendMsgBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_item_send_msg is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTTTSNAVIGATOR: {
          if ("layout/layout_tts_navigator_0".equals(tag)) {
            return new LayoutTtsNavigatorBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_tts_navigator is invalid. Received: " + tag);
        }
        case  LAYOUT_POPUPMULTIROLEVOICESELECTOR: {
          if ("layout/popup_multi_role_voice_selector_0".equals(tag)) {
            // popup_multi_role_voice_selector yields VoiceSelectionBinding, distinct from
            // voice_select_dialog in case 63.
            return new VoiceSelectionBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for popup_multi_role_voice_selector is invalid. Received: " + tag);
        }
        case  LAYOUT_POPUPSELECTIONMENU: {
          if ("layout/popup_selection_menu_0".equals(tag)) {
            return new NoteBubbleBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for popup_selection_menu is invalid. Received: " + tag);
        }
        case  LAYOUT_READERBOOKUPLOADBAR: {
          if ("layout/reader_book_upload_bar_0".equals(tag)) {
            return new ReaderBookUploadBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for reader_book_upload_bar is invalid. Received: " + tag);
        }
        case  LAYOUT_READERBOOKUPLOADSTATEFAILED: {
          if ("layout/reader_book_upload_state_failed_0".equals(tag)) {
            // The three upload-state layouts map to separate cases 56 to 58, each returning its
            // own binding: failed, success and, in case 58, UploadingStatusBinding.
            return new ReaderBookUploadStateFailedBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for reader_book_upload_state_failed is invalid. Received: " + tag);
        }
        case  LAYOUT_READERBOOKUPLOADSTATESUCCESS: {
          if ("layout/reader_book_upload_state_success_0".equals(tag)) {
            return new ReaderBookUploadStateSuccessBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for reader_book_upload_state_success is invalid. Received: " + tag);
        }
        case  LAYOUT_READERBOOKUPLOADSTATEUPLOADING: {
          if ("layout/reader_book_upload_state_uploading_0".equals(tag)) {
            return new UploadingStatusBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for reader_book_upload_state_uploading is invalid. Received: " + tag);
        }
        case  LAYOUT_READERTOPMENU: {
          if ("layout/reader_top_menu_0".equals(tag)) {
            // reader_top_menu yields ReaderToolbarBinding.
            return new ReaderToolbarBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for reader_top_menu is invalid. Received: " + tag);
        }
        case  LAYOUT_SETTINGTIMER: {
          if ("layout/setting_timer_0".equals(tag)) {
            return new SettingTimerBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for setting_timer is invalid. Received: " + tag);
        }
        case  LAYOUT_SETTINGTTSSPEED: {
          if ("layout/setting_tts_speed_0".equals(tag)) {
            // setting_tts_speed yields SpeedSettingBinding; setting_timer in case 60 sorts just
            // before it.
            return new SpeedSettingBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for setting_tts_speed is invalid. Received: " + tag);
        }
        case  LAYOUT_TTSBOTTOMMENU: {
          if ("layout/tts_bottom_menu_0".equals(tag)) {
            // tts_bottom_menu yields ReaderBottomMenuBinding.
            return new ReaderBottomMenuBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for tts_bottom_menu is invalid. Received: " + tag);
        }
        case  LAYOUT_VOICESELECTDIALOG: {
          if ("layout/voice_select_dialog_0".equals(tag)) {
            // Last case, constant 63, matching the highest value in INTERNAL_LAYOUT_ID_LOOKUP.
            return new VoiceSelectDialogBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for voice_select_dialog is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when the lookup returned 0, meaning layoutId is not one of the 63 layouts put
    // in INTERNAL_LAYOUT_ID_LOOKUP.
    return null;
  }

  /**
   * Overload for a layout whose root is an array of views. It uses the same layout lookup and tag
   * rule as the single-view overload, but reads the tag only from the first view.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before the lookup, so reading views[0] below cannot go
    // out of bounds.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; later views in the array are not inspected.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // With no cases listed, every layout that passes the tag check above still reaches the final
      // return null.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  /**
   * Reverse of the tag check in getDataBinder: maps a root tag string to its R.layout id, with 0
   * meaning "not a layout of this module". Example: "layout/setting_timer_0" returns
   * R.layout.setting_timer, while "layout/setting_timer" without the suffix returns 0, because the
   * match is an exact HashMap key lookup.
   */
  @Override
  public int getLayoutId(String tag) {
    // Returning early for null also avoids initializing InnerLayoutIdLookup just to answer 0.
    if (tag == null) {
      return 0;
    }
    // The first access to InnerLayoutIdLookup.sKeys runs that class's static block, so its 63
    // entries are built on the first call rather than when this mapper loads.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The Integer is auto-unboxed only after the null test; unboxing a missing entry directly
    // would throw NullPointerException.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Looks the index up in InnerBrLookup. SparseArray.get returns null for an index outside 0 to 7,
   * so an unknown id yields null rather than an exception. Example: 5 yields
   * "readerTopMenuUiState".
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Builds new mapper instances on every call rather than caching them. The list order is the
   * order of the add calls, and the capacity 12 equals the number added, so the list never has to
   * grow.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(12);
    // Nothing here removes duplicates: listing the same package twice would put two separate
    // instances in the result.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.readify.smartviewpager.DataBinderMapperImpl());
    result.add(new com.solviria.app.core.DataBinderMapperImpl());
    result.add(new com.solviria.app.reader.data.DataBinderMapperImpl());
    result.add(new com.solviria.app.resource.DataBinderMapperImpl());
    result.add(new com.solviria.data.model.DataBinderMapperImpl());
    result.add(new com.solviria.feature.valnetro.api.DataBinderMapperImpl());
    result.add(new com.solviria.mid.commonbiz.DataBinderMapperImpl());
    result.add(new com.solviria.mid.elk.DataBinderMapperImpl());
    result.add(new com.solviria.rn.bridge.impl.DataBinderMapperImpl());
    result.add(new com.solviria.rn.host.DataBinderMapperImpl());
    result.add(new com.vip.list.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holder class whose table is built only when convertBrIdToString first reads sKeys. Keys 0 to 7
   * are consecutive, matching the capacity of 8.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(8);

    static {
      // Index 0 is "_all", the data binding library's entry for a change to every property at
      // once. The named variables from 1 follow ASCII order, which is why the capitalized
      // "ReaderActivityViewModel" comes before the lowercase names.
      sKeys.put(0, "_all");
      sKeys.put(1, "ReaderActivityViewModel");
      sKeys.put(2, "conversationDialogUiState");
      sKeys.put(3, "conversationItemUiState");
      sKeys.put(4, "myVoiceItemUiState");
      sKeys.put(5, "readerTopMenuUiState");
      sKeys.put(6, "readerViewModel");
      sKeys.put(7, "shareBookUiState");
    }
  }

  /**
   * Holder for the tag-to-layout table used by getLayoutId, built lazily on first access. Each key
   * must equal, character for character, the tag tested in the matching getDataBinder case, or the
   * two methods would disagree about the same view.
   */
  private static class InnerLayoutIdLookup {
    /**
     * Values are boxed R.layout ids, one for each of the 63 local constants.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(63);

    static {
      // Round-trip example: "layout/activity_reader_0" maps to R.layout.activity_reader,
      // INTERNAL_LAYOUT_ID_LOOKUP turns that into 2, and case 2 accepts exactly this tag, so tag,
      // id and binding line up.
      sKeys.put("layout/activity_multi_role_dialogue_config_0", R.layout.activity_multi_role_dialogue_config);
      sKeys.put("layout/activity_reader_0", R.layout.activity_reader);
      sKeys.put("layout/base_reader_fragment_0", R.layout.base_reader_fragment);
      sKeys.put("layout/catalogue_dialog_0", R.layout.catalogue_dialog);
      sKeys.put("layout/dialog_edit_note_0", R.layout.dialog_edit_note);
      sKeys.put("layout/dialog_edit_username_0", R.layout.dialog_edit_username);
      sKeys.put("layout/dialog_font_import_options_0", R.layout.dialog_font_import_options);
      sKeys.put("layout/dialog_generate_share_0", R.layout.dialog_generate_share);
      sKeys.put("layout/dialog_note_delete_confirm_0", R.layout.dialog_note_delete_confirm);
      sKeys.put("layout/dialog_note_export_0", R.layout.dialog_note_export);
      sKeys.put("layout/dialog_note_export_generating_0", R.layout.dialog_note_export_generating);
      sKeys.put("layout/dialog_note_export_success_0", R.layout.dialog_note_export_success);
      sKeys.put("layout/dialog_note_list_0", R.layout.dialog_note_list);
      sKeys.put("layout/dialog_pdf_convert_confirm_0", R.layout.dialog_pdf_convert_confirm);
      sKeys.put("layout/dialog_reader_more_menu_0", R.layout.dialog_reader_more_menu);
      sKeys.put("layout/dialog_search_content_0", R.layout.dialog_search_content);
      sKeys.put("layout/dialog_settings_epub_0", R.layout.dialog_settings_epub);
      sKeys.put("layout/dialog_settings_pdf_0", R.layout.dialog_settings_pdf);
      sKeys.put("layout/dialog_share_delete_confirm_0", R.layout.dialog_share_delete_confirm);
      sKeys.put("layout/dialog_share_sensitive_check_0", R.layout.dialog_share_sensitive_check);
      sKeys.put("layout/dialog_single_note_0", R.layout.dialog_single_note);
      sKeys.put("layout/fragment_custom_background_color_0", R.layout.fragment_custom_background_color);
      sKeys.put("layout/fragment_custom_background_image_0", R.layout.fragment_custom_background_image);
      sKeys.put("layout/fragment_font_color_0", R.layout.fragment_font_color);
      sKeys.put("layout/fragment_font_selection_0", R.layout.fragment_font_selection);
      sKeys.put("layout/fragment_gesture_selection_0", R.layout.fragment_gesture_selection);
      sKeys.put("layout/fragment_reader_display_setting_0", R.layout.fragment_reader_display_setting);
      sKeys.put("layout/fragment_reader_more_settings_0", R.layout.fragment_reader_more_settings);
      sKeys.put("layout/fragment_settings_main_0", R.layout.fragment_settings_main);
      sKeys.put("layout/fragment_spacing_setting_0", R.layout.fragment_spacing_setting);
      sKeys.put("layout/include_search_operate_bar_0", R.layout.include_search_operate_bar);
      sKeys.put("layout/item_custom_background_image_0", R.layout.item_custom_background_image);
      sKeys.put("layout/item_dialog_note_chapter_0", R.layout.item_dialog_note_chapter);
      sKeys.put("layout/item_dialog_note_list_0", R.layout.item_dialog_note_list);
      sKeys.put("layout/item_dialog_underline_list_0", R.layout.item_dialog_underline_list);
      sKeys.put("layout/item_error_option_0", R.layout.item_error_option);
      sKeys.put("layout/item_font_action_0", R.layout.item_font_action);
      sKeys.put("layout/item_font_group_header_0", R.layout.item_font_group_header);
      sKeys.put("layout/item_font_selection_0", R.layout.item_font_selection);
      sKeys.put("layout/item_popup_selection_menu_0", R.layout.item_popup_selection_menu);
      sKeys.put("layout/item_popup_selection_menu_with_icon_0", R.layout.item_popup_selection_menu_with_icon);
      sKeys.put("layout/item_search_content_chapter_0", R.layout.item_search_content_chapter);
      sKeys.put("layout/item_search_content_result_0", R.layout.item_search_content_result);
      sKeys.put("layout/item_share_book_0", R.layout.item_share_book);
      sKeys.put("layout/item_voice_data_clone_voice_0", R.layout.item_voice_data_clone_voice);
      sKeys.put("layout/language_select_activity_0", R.layout.language_select_activity);
      sKeys.put("layout/layout_dialog_ai_conversation_0", R.layout.layout_dialog_ai_conversation);
      sKeys.put("layout/layout_dialog_error_commit_0", R.layout.layout_dialog_error_commit);
      sKeys.put("layout/layout_item_rag_msg_0", R.layout.layout_item_rag_msg);
      sKeys.put("layout/layout_item_receive_msg_0", R.layout.layout_item_receive_msg);
      sKeys.put("layout/layout_item_send_msg_0", R.layout.layout_item_send_msg);
      sKeys.put("layout/layout_tts_navigator_0", R.layout.layout_tts_navigator);
      sKeys.put("layout/popup_multi_role_voice_selector_0", R.layout.popup_multi_role_voice_selector);
      sKeys.put("layout/popup_selection_menu_0", R.layout.popup_selection_menu);
      sKeys.put("layout/reader_book_upload_bar_0", R.layout.reader_book_upload_bar);
      sKeys.put("layout/reader_book_upload_state_failed_0", R.layout.reader_book_upload_state_failed);
      sKeys.put("layout/reader_book_upload_state_success_0", R.layout.reader_book_upload_state_success);
      sKeys.put("layout/reader_book_upload_state_uploading_0", R.layout.reader_book_upload_state_uploading);
      sKeys.put("layout/reader_top_menu_0", R.layout.reader_top_menu);
      sKeys.put("layout/setting_timer_0", R.layout.setting_timer);
      sKeys.put("layout/setting_tts_speed_0", R.layout.setting_tts_speed);
      sKeys.put("layout/tts_bottom_menu_0", R.layout.tts_bottom_menu);
      // Last of the 63 entries. The keys keep the same alphabetical order as the constants and the
      // switch, so a missing or extra entry shows up when the lists are compared.
      sKeys.put("layout/voice_select_dialog_0", R.layout.voice_select_dialog);
    }
  }
}
