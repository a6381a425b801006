package com.ixlavio.android.util;

parcelable ParcelableException;
