package com.ixlavio.android.model;

parcelable Category;
