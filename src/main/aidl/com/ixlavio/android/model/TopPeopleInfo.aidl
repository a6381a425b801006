package com.ixlavio.android.model;

parcelable TopPeopleInfo;
