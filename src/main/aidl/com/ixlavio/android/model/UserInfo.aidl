package com.ixlavio.android.model;

parcelable UserInfo;
