package com.ixlavio.android.ui.v4.base;
public class BaseView extends android.widget.FrameLayout { public BaseView(android.content.Context c) { super(c); } }
