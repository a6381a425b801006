package com.ixlavio.android.ui.v4;
public class OncamFragmentBaseActivity extends com.ixlavio.android.ui.OncamBaseActivity { }
