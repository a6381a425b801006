package com.ixlavio.android.model;

parcelable FollowerInfo;
