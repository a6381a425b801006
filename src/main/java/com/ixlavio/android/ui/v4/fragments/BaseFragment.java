package com.ixlavio.android.ui.v4.fragments;
public class BaseFragment extends com.actionbarsherlock.app.SherlockFragment { }
