package com.ixlavio.android.ui.v4.dataset;

import android.content.ContentProvider;

/**
 * Base implementation of the application specific ContentProvider
 */

public abstract class OncamContentProvider extends ContentProvider {

}
