package com.ixlavio.android.model;

parcelable EventInfo;
