/*
 * Pairs a string id with the UserContact it belongs to.
 */
package com.ixlavio.android.model;

import com.ixlavio.android.usercache.UserContact;

public interface DaoIdentified {
    UserContact getDao();
    String getId();
}
