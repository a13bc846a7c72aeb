package com.solviria.app.reader;

/**
 * Ids of the reader module's bindable names, in alphabetical order after _all (0, all properties
 * at once).
 */
public class BR {
  public static final int _all = 0;

  public static final int item = 1;

  public static final int uiState = 2;

  public static final int viewModel = 3;
}
