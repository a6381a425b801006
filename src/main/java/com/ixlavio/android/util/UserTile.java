/*
 * Holds one fixed tile placement: width, height, left and top margins, an index, and the user it
 * shows, which may be null. Static helpers find the session user's tile in a list and compare two
 * tile lists position by position, either on geometry and user alone or with the index as well.
 * Users are compared by id, and a tile without a user counts as id -1 in those comparisons.
 */
package com.ixlavio.android.util;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.UserInfo;

import java.util.List;

public class UserTile {
  private static final String TAG = UserTile.class.getSimpleName();
  private final UserInfo user;
  private final int width;
  private final int height;
  private final int marginLeft;
  private final int marginTop;
  private final int index;

  public UserTile(UserInfo user, int width, int height, int marginLeft, int marginTop, int index) {
    // The geometry is logged when each tile is built; the index and user are left out of the
    // message.
    Log.DEBUG(TAG, "width: " + width + ", height: " + height + ", marginLeft: " + marginLeft
        + ", marginTop: " + marginTop);

    this.user = user;
    this.width = width;
    this.height = height;
    this.marginLeft = marginLeft;
    this.marginTop = marginTop;
    this.index = index;
  }

  public UserInfo getUser() {
    return user;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getMarginLeft() {
    return marginLeft;
  }

  public int getMarginTop() {
    return marginTop;
  }

  public int getIndex() {
    return index;
  }
  
  
  /*
   * Methods to check UserTile data structures
   */
  private static boolean isSessionUser(UserTile user) {
      // Matches by id against the current session's user, which is read from the application
      // instance on each call; a tile with no user never matches.
      return (user.getUser() != null && user.getUser().getUserId() == OncamApplication.getInstance().getSession().getUserId());
  }
  
  public static int indexOfSessionUser(List<UserTile> userTiles) {
      // Returns the first matching position, or -1 when no tile belongs to the session user, which
      // includes an empty list.
      int sessionIndex = -1;
      for (int i = 0; i < userTiles.size(); i++) {
          if (isSessionUser(userTiles.get(i))) {
              sessionIndex = i;
              break;
          }
      }
      return sessionIndex;
  }
  
  public static boolean sameLayout(UserTile firstTile, UserTile secondTile) {
      // The index is not compared, so tiles with the same geometry and user match even if their
      // indexes differ; a missing user counts as id -1 on both sides.
      return firstTile.getWidth() == secondTile.getWidth()
              && firstTile.getHeight() == secondTile.getHeight()
              && firstTile.getMarginLeft() == secondTile.getMarginLeft()
              && firstTile.getMarginTop() == secondTile.getMarginTop()
              && ((firstTile.getUser() != null ? firstTile.getUser().getUserId() : -1) 
                      == (secondTile.getUser() != null ? secondTile.getUser().getUserId() : -1));
  }
  
  public static boolean sameLayouts(List<UserTile> firstTileList, List<UserTile> secondTileList) {
      // Lists match only when they have equal sizes and a matching tile at every position, so
      // order matters; two empty lists match.
      if (firstTileList.size() != secondTileList.size()) {
          return false;
      } else {
          for (int i = 0; i < firstTileList.size(); i++) {
              if (!sameLayout(firstTileList.get(i), secondTileList.get(i))) {
                  return false;
              }
          }
      }
      return true;
  }
  
  public static boolean sameLayoutAndIndex(UserTile firstTile, UserTile secondTile) {
      // Same checks as sameLayout, with an equal index also required.
      return firstTile.getWidth() == secondTile.getWidth()
              && firstTile.getHeight() == secondTile.getHeight()
              && firstTile.getMarginLeft() == secondTile.getMarginLeft()
              && firstTile.getMarginTop() == secondTile.getMarginTop()
              && firstTile.getIndex() == secondTile.getIndex()
              && ((firstTile.getUser() != null ? firstTile.getUser().getUserId() : -1) 
                      == (secondTile.getUser() != null ? secondTile.getUser().getUserId() : -1));
  }
  
  public static boolean sameLayoutsAndIndex(List<UserTile> firstTileList, List<UserTile> secondTileList) {
      // Positional comparison like sameLayouts, but each pair must also share an index.
      if (firstTileList.size() != secondTileList.size()) {
          return false;
      } else {
          for (int i = 0; i < firstTileList.size(); i++) {
              if (!sameLayoutAndIndex(firstTileList.get(i), secondTileList.get(i))) {
                  return false;
              }
          }
      }
      return true;
  }
}
