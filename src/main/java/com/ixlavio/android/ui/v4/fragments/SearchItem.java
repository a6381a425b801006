package com.ixlavio.android.ui.v4.fragments;

/**
 * The search entry a list search is started from. The fragments' onSearch takes it with the query
 * but reads nothing from it, so it carries no state.
 */
public class SearchItem {
}
