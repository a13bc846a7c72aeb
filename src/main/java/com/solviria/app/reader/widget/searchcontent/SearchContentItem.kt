/*
 * Abstract list item type in which search result locators are delivered.
 */
package com.solviria.app.reader.widget.searchcontent

import adapter.ListItem

abstract class SearchContentItem : ListItem
