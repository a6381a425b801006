package com.ixlavio.android.ui;
public class OncamBaseAppActivity extends com.actionbarsherlock.app.SherlockFragmentActivity { }
