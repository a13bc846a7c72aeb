/*
 * Holds int ids for binding variables and observable properties, one public static final constant
 * per name, for calls such as ViewDataBinding.setVariable and
 * BaseObservable.notifyPropertyChanged. The values run from 0 to 74 with no gaps or duplicates and
 * follow the ASCII order of the names, which is why the capitalised LoginVM and
 * ReaderActivityViewModel take 1 and 2 ahead of aboutVM. Nothing is computed; these are
 * compile-time constants, so code compiled against them holds the numbers inlined.
 */
package com.solviria.data.model;

public class BR {
  /**
   * Id 0 stands for every property at once: BaseObservable.notifyChange reports a change to field
   * 0, so a property listener that receives 0 should refresh all bound values.
   */
  public static final int _all = 0;

  public static final int LoginVM = 1;

  public static final int ReaderActivityViewModel = 2;

  public static final int aboutVM = 3;

  public static final int addVoiceAvatar = 4;

  public static final int advanceLoadingVM = 5;

  public static final int advanceSearchVM = 6;

  public static final int bookCategory = 7;

  public static final int bookCategoryVM = 8;

  public static final int bookDetailVM = 9;

  public static final int bookInCategoryUiState = 10;

  public static final int bookInfo = 11;

  public static final int bookInfoItem = 12;

  public static final int bookLoadingVM = 13;

  public static final int bookSource = 14;

  public static final int bookSourceCapture = 15;

  public static final int bookUiState = 16;

  public static final int bookWithNote = 17;

  public static final int categoryUiState = 18;

  public static final int changeBookCoverVM = 19;

  public static final int cloneFailedVM = 20;

  public static final int computerImportGuideVM = 21;

  public static final int configVM = 22;

  public static final int conversationDialogUiState = 23;

  public static final int conversationItemUiState = 24;

  public static final int customVoiceAvatar = 25;

  public static final int debugVM = 26;

  public static final int feedbackVM = 27;

  public static final int groupHeader = 28;

  public static final int groupUiState = 29;

  public static final int guideVM = 30;

  public static final int homeTtsControlUiState = 31;

  public static final int homeVM = 32;

  public static final int introVM = 33;

  public static final int itemUiState = 34;

  public static final int langSelectItemUIState = 35;

  /**
   * The same names appear in the table in com.solviria.feature.valnetro.impl.DataBinderMapperImpl
   * under other numbers; mediaFilePickVM is 36 here but 6 there, so an id means something only
   * against the table it came from.
   */
  public static final int mediaFilePickVM = 36;

  public static final int mediaFilePreviewVM = 37;

  public static final int myLibraryActivityViewModel = 38;

  public static final int myVoiceItemUiState = 39;

  public static final int myVoicesVM = 40;

  public static final int nightModeVM = 41;

  public static final int notMatchBookListVM = 42;

  public static final int overall = 43;

  public static final int profileVM = 44;

  public static final int readNoteVM = 45;

  public static final int readerTopMenuUiState = 46;

  public static final int readerViewModel = 47;

  public static final int recommendBookDetailVM = 48;

  public static final int recommendBookUiState = 49;

  public static final int recordVM = 50;

  public static final int sampleVoiceAvatar = 51;

  public static final int saveCloneVoiceVM = 52;

  public static final int searchBookItem = 53;

  public static final int searchBooksVM = 54;

  public static final int searchGroup = 55;

  public static final int searchPrompt = 56;

  public static final int searchRecommendVM = 57;

  public static final int searchRecord = 58;

  public static final int searchResultHeader = 59;

  public static final int searchResultVM = 60;

  public static final int searchShelveBooksVM = 61;

  public static final int settingsVM = 62;

  public static final int shareBookUiState = 63;

  public static final int sortUiState = 64;

  public static final int splashVM = 65;

  public static final int suggestion = 66;

  public static final int textResource = 67;

  public static final int thirdPartyBookDetailVM = 68;

  public static final int transfer = 69;

  public static final int ttsDurationUiState = 70;

  public static final int valneTroFlowVM = 71;

  public static final int voiceCloningVM = 72;

  public static final int voiceDemoUIState = 73;

  /**
   * Highest id is 74, so 75 names are defined, counting _all.
   */
  public static final int voiceSamplePreviewVM = 74;
}
