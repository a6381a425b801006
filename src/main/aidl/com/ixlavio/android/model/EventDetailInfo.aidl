package com.ixlavio.android.model;

parcelable EventDetailInfo;
