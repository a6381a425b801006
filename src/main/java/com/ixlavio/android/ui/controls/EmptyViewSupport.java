/*
 * Interface for components that accept an empty-state view and bind a view.
 */
package com.ixlavio.android.ui.controls;

import android.view.View;

public interface EmptyViewSupport {
    void setEmptyView(View emptyView);
    void bindView(View view);
}
