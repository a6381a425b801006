package com.ixlavio.android;

parcelable OncamSession;
