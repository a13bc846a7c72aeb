/*
 * Declares an empty final class with no fields, methods or behaviour, which no other class can
 * extend.
 */
package com.solviria.app.reader.widget;

public final class ReaderWidgetStubOne {}
