package com.ixlavio.android.util;

import java.util.ArrayList;

/**
 * The list behind OncamXmppConnection's people lists (wrapped there in
 * Collections.synchronizedList). It is a plain growable list.
 */
public class ObservableList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;
}
