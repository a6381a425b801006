package com.ixlavio.android.model;

parcelable HTTPObject;
