/*
 * Declares an empty final class that has no members and cannot be subclassed, so it carries no
 * state or logic.
 */
package com.solviria.app.reader.widget;

public final class ReaderWidgetStubTwo {}
