/*
 * Sorts lists of people, contacts, rooms, roster items, messages, history, feed entries,
 * notifications and call users in place, with each method wrapping Collections.sort around an
 * anonymous comparator. Every method does nothing when given a null list. The comparators cast
 * elements to the expected type, so a list must hold only that type, or for the two mixed feed
 * methods the listed mix. Collections.sort is stable, so items the comparator calls equal keep
 * their earlier relative order, which lets the group-only sorts such as live-first or owner-first
 * keep any prior ordering inside each group. The people name sorts share fullName to build a
 * display name and fall back to username when it gives null.
 */
package com.ixlavio.android.util;

import com.ixlavio.android.model.AggregatedNotificationType;
import com.ixlavio.android.model.AggregatedUserData;
import com.ixlavio.android.model.ConversationMessage;
import com.ixlavio.android.model.NewsFeedActionPair;
import com.ixlavio.android.model.PeopleInfo;
import com.ixlavio.android.model.PrivateRoomInfo;
import com.ixlavio.android.model.RoomMemberInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.usercache.UserContact;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.packet.SecretRoster;
import org.jivesoftware.smackx.packet.AdHocCommandData;

/**
 * Utility class to perform sorting operations on list data.
 * 
 */
public class ListSorter {

  /**
   * List of items will be sorted so that a group of items with "isLive" as
   * true comes first, followed by a group with "isLive" as false.
   */
  public static void sortLiveFirst(final List<PeopleInfo> peopleList) {
    if (peopleList != null) {
      Collections.sort(peopleList, new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
          return compareItems((PeopleInfo) o1, (PeopleInfo) o2);
        }

        public int compareItems(PeopleInfo pi1, PeopleInfo pi2) {
          int result = 0;

          // Returns 0 both when both items are live and when neither is. A live pi1 against a
          // non-live pi2 gives a negative value and goes first, and the reverse case gives a
          // positive value, so stable sorting keeps the original order inside each group.
          if (pi1.isLive && pi2.isLive) {
            // Same section, so let's ignore.
          } else if (pi1.isLive) {
            result = -1;
          } else if (pi2.isLive) {
            result = 1;
          }
          return result;
        }
      });
    }
  }

  /** List of people will be sorted by name. */
  public static void sortByName(final List<PeopleInfo> peopleList) {
    if (peopleList != null) {
      Collections.sort(peopleList, new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
          return compareItems((PeopleInfo) o1, (PeopleInfo) o2);
        }

        public int compareItems(PeopleInfo pi1, PeopleInfo pi2) {
          String name1 = fullName(pi1);
          String name2 = fullName(pi2);

          // An empty or null full name falls back to username, and the chosen name must not be
          // null because compareToIgnoreCase is called on it or given it.
          String nameToCompare1 = (name1 == null || name1.length() == 0) ? pi1.username : name1;
          String nameToCompare2 = (name2 == null || name2.length() == 0) ? pi2.username : name2;

          // Case is ignored, so "ab" and "AC" compare 'b' with 'c' and "ab" comes first.
          return nameToCompare1.compareToIgnoreCase(nameToCompare2);
        }
      });
    }
  }

  /** List of people will be sorted by lastContacted desc. */
  public static void sortByLastContactedDesc(final List<PeopleInfo> peopleList) {
    if (peopleList != null) {
      Collections.sort(peopleList, new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
          return compareItems((PeopleInfo) o1, (PeopleInfo) o2);
        }

        public int compareItems(PeopleInfo pi1, PeopleInfo pi2) {
          // When both dates are present, pi2's millis are compared to pi1's, which reverses the
          // natural order; times 200 and 100 therefore order as 200, 100.
          if (pi1 != null && pi2 != null && pi1.lastContacted != null
              && pi2.lastContacted != null)
            return Long.valueOf(pi2.lastContacted.getTime()).compareTo(
                Long.valueOf(pi1.lastContacted.getTime()));

          // Otherwise Boolean false sorts before true, and putting pi2's flag first flips that. If
          // only pi1 has a date, the result is false.compareTo(true), which is negative, so items
          // with a date come before undated or null items, and two undated items compare as 0.
          return Boolean.valueOf(pi2 != null && pi2.lastContacted != null).compareTo(
              pi1 != null && pi1.lastContacted != null);
        }
      });
    }
  }

  /** List of contacts will be sorted by lastContacted desc. */
  public static void sortContactsByLastContactedDesc(
      final List<UserContact> contactsList) {
    if (contactsList != null) {
      Collections.sort(contactsList, new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
          return compareItems((UserContact) o1, (UserContact) o2);
        }

        public int compareItems(UserContact contact1, UserContact contact2) {
          // A null contact and a null time are both treated as having no time.
          final Long lastResponded1 = (contact1 != null) ? contact1
              .getLastContacted() : null;
          final Long lastResponded2 = (contact2 != null) ? contact2
              .getLastContacted() : null;

          // Later times come first: the result is negative when contact1's time is the larger one.
          if (lastResponded1 != null && lastResponded2 != null)
            return lastResponded2.compareTo(lastResponded1);

          // Same flipped Boolean rule as the people sort: contacts with a time precede contacts
          // without one.
          return Boolean.valueOf(lastResponded2 != null).compareTo(lastResponded1 != null);
        }
      });
    }
  }
  
  /** List of contacts will be sorted by lastContacted asc. */
  public static void sortContactsByLastContactedAsc(final List<UserContact> contactsList) {
      if (contactsList != null) {
          Collections.sort(contactsList, new Comparator<Object>() {
              @Override
              public int compare(Object arg0, Object arg1) {
                  return compareItems((UserContact) arg0, (UserContact) arg1);
              }
              
              public int compareItems(UserContact contact1, UserContact contact2) {
                  // When both times are present the order is ascending, so 100 comes before 200.
                  if (contact1 != null && contact2 != null
                          && contact1.getLastContacted() != null 
                          && contact2.getLastContacted() != null) 
                      return Long.valueOf(contact1.getLastContacted()).compareTo(contact2.getLastContacted());
                  
                  // Same tie rule as the descending sort: any contact with a time precedes one
                  // without, so undated entries stay at the end even in ascending order.
                  return Boolean.valueOf(contact2 != null && contact2.getLastContacted() != null)
                          .compareTo(contact1 != null && contact1.getLastContacted() != null);
              }
          });
      }
  }

  /**
   * List of people will be sorted so that a group of items with "fromMe" as
   * true comes first, followed by a group with "fromMe" as false. Each
   * group will be sorted by their names.
   */
  public static void sortByFromMe(final List<PeopleInfo> peopleList) {
    if (peopleList != null) {
      Collections.sort(peopleList, new Comparator<Object>() {

        public int compare(Object o1, Object o2) {
          return compareItems((PeopleInfo) o1, (PeopleInfo) o2);
        }

        public int compareItems(PeopleInfo pi1, PeopleInfo pi2) {
          int result = 0;

          // The group flag is the string "1"; any other value counts as the second group, and
          // getFromMe must not return null because equals is called on it.
          if (pi1.getFromMe().equals("1") && pi2.getFromMe().equals("1")) {
            // Same section, so let's compare by name.
            String name1 = fullName(pi1);
            String name2 = fullName(pi2);

            String nameToCompare1 = (name1 == null || name1.length() == 0) ? pi1.username
                : name1;
            String nameToCompare2 = (name2 == null || name2.length() == 0) ? pi2.username
                : name2;

            // Inside one group the order is the same case-insensitive name order, with username
            // fallback, as sortByName.
            result = nameToCompare1.compareToIgnoreCase(nameToCompare2);
          } else if (!pi1.getFromMe().equals("1") && !pi2.getFromMe().equals("1")) {
            // Same section, so let's compare by name.
            String name1 = fullName(pi1);
            String name2 = fullName(pi2);

            String nameToCompare1 = (name1 == null || name1.length() == 0) ? pi1.username
                : name1;
            String nameToCompare2 = (name2 == null || name2.length() == 0) ? pi2.username
                : name2;

            result = nameToCompare1.compareToIgnoreCase(nameToCompare2);
          } else if (!pi1.getFromMe().equals("1") && pi2.getFromMe().equals("1")) {
            result = 1;
          } else if (pi1.getFromMe().equals("1") && !pi2.getFromMe().equals("1")) {
            result = -1;
          }
          return result;
        }
      });
    }
  }

  /**
   * List of people will be sorted so that a group of items with "fromRoster" as
   * true comes first, followed by a group with "fromRoster" as false. Each
   * group will be sorted by their names.
   */
  public static void sortByFromRoster(final List<PeopleInfo> peopleList) {
    if (peopleList != null) {
      Collections.sort(peopleList, new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
          return compareItems((PeopleInfo) o1, (PeopleInfo) o2);
        }

        public int compareItems(PeopleInfo pi1, PeopleInfo pi2) {
          int result = 0;

          // Same scheme as sortByFromMe, with getFromRoster as the flag: "1" items come first,
          // then name order applies inside each group.
          if (pi1.getFromRoster().equals("1") && pi2.getFromRoster().equals("1")) {
            // Same section, so let's compare by name.
            String name1 = fullName(pi1);
            String name2 = fullName(pi2);

            String nameToCompare1 = (name1 == null || name1.length() == 0) ? pi1.username
                : name1;
            String nameToCompare2 = (name2 == null || name2.length() == 0) ? pi2.username
                : name2;

            result = nameToCompare1.compareToIgnoreCase(nameToCompare2);
          } else if (!pi1.getFromRoster().equals("1") && !pi2.getFromRoster().equals("1")) {
            // Same section, so let's compare by name.
            String name1 = fullName(pi1);
            String name2 = fullName(pi2);

            String nameToCompare1 = (name1 == null || name1.length() == 0) ? pi1.username
                : name1;
            String nameToCompare2 = (name2 == null || name2.length() == 0) ? pi2.username
                : name2;

            result = nameToCompare1.compareToIgnoreCase(nameToCompare2);
          } else if (!pi1.getFromRoster().equals("1") && pi2.getFromRoster().equals("1")) {
            result = 1;
          } else if (pi1.getFromRoster().equals("1") && !pi2.getFromRoster().equals("1")) {
            result = -1;
          }
          return result;
        }
      });
    }
  }

  /**
   * Room member list will be sorted so that the owner comes first.
   */
  public static void sortRoomMembersByOwner(final List<RoomMemberInfo> roomMemberList) {
    if (roomMemberList != null) {
      Collections.sort(roomMemberList, new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
          return compareItems((RoomMemberInfo) o1, (RoomMemberInfo) o2);
        }

        public int compareItems(RoomMemberInfo member1, RoomMemberInfo member2) {
          // The autoboxed flags are compared in reverse. If only member1 is the owner,
          // false.compareTo(true) is negative and member1 goes first. All other pairs give 0, so
          // stable sorting keeps the remaining members in their prior order.
          return ((Boolean) member2.isOwner()).compareTo((Boolean) member1.isOwner());
        }
      });
    }
  }

  /**
   * Sort room by name
   */
  public static void sortRoomsByName(final List<PrivateRoomInfo> roomList) {
    if (roomList != null) {
      Collections.sort(roomList, new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
          return compareItems((PrivateRoomInfo) o1, (PrivateRoomInfo) o2);
        }

        public int compareItems(PrivateRoomInfo room1, PrivateRoomInfo room2) {
          // The comparison ignores case and has no null handling, so every room name must be set.
          return room1.name.compareToIgnoreCase(room2.name);
        }
      });
    }
  }

  /**
   * Sort a list of roster items
   */
  public static void sortRosterItemsByName(final List<SecretRoster.Item> rosterList) {
    if (rosterList != null) {
      Collections.sort(rosterList, new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
          return compareItems((SecretRoster.Item) o1, (SecretRoster.Item) o2);
        }

        public int compareItems(SecretRoster.Item item1, SecretRoster.Item item2) {
          // The sort key is first and last name joined by a space and compared ignoring case;
          // unlike the people sorts, there is no username fallback.
          String name1 = item1.firstName + " " + item1.lastName;
          String name2 = item2.firstName + " " + item2.lastName;
          return name1.compareToIgnoreCase(name2);
        }
      });
    }
  }

  // Sort a list of Oncam message
  public static void sortMessagesByDate(final List<ConversationMessage> messages) {
    if (messages != null) {
      Collections.sort(messages, new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
          return compareItems((ConversationMessage) o1, (ConversationMessage) o2);
        }

        public int compareItems(ConversationMessage message1, ConversationMessage message2) {
          // Epoch millis are compared directly, so the oldest messages come first; equal times
          // give 0 and keep their order.
          if (message1.getDate().getTime() < message2.getDate().getTime())
            return -1;
          else if (message1.getDate().getTime() == message2.getDate().getTime())
            return 0;
          else
            return 1;
        }
      });
    }
  }

  // Sort history list by ascending timestamp
  public static void sortHistoryByTimestamp(final List<AdHocCommandData.ItemForHistory> historyList) {
    if (historyList != null) {
      Collections.sort(historyList, new Comparator<Object>() {

        public int compare(Object arg0, Object arg1) {
          return compareItems((AdHocCommandData.ItemForHistory) arg0, (AdHocCommandData.ItemForHistory) arg1);
        }

        public int compareItems(AdHocCommandData.ItemForHistory firstItem, AdHocCommandData.ItemForHistory secondItem) {
          // Ascending natural order of _timestamp; both values must be non-null.
          return firstItem._timestamp.compareTo(secondItem._timestamp);
        }
      });
    }
  }

  // Sort feed items from most recent to oldest
  public static void sortFeedItemsByDate(final List<Object> historyList) {
    if (historyList != null) {
      Collections.sort(historyList, new Comparator<Object>() {

        @Override
        public int compare(Object object1, Object object2) {
          // Both keys start empty, so a pair that matches none of the four type branches compares
          // as equal.
          String date1 = "";
          String date2 = "";

          if (object1 instanceof NewsFeedActionPair && object2 instanceof NewsFeedActionPair) {
            // NewsFeedActionPair dates are rendered as yyyy-MM-dd HH:mm:ss text. In that
            // fixed-width, largest-unit-first layout, text order equals time order, which makes
            // the string comparison below work. Feed post _ts strings are used as they are, so
            // they order correctly against these only if they share that layout.
            date1 = DateUtils2.formatDate(((NewsFeedActionPair) object1).actionDate,
                "yyyy-MM-dd HH:mm:ss");
            date2 = DateUtils2.formatDate(((NewsFeedActionPair) object2).actionDate,
                "yyyy-MM-dd HH:mm:ss");
          } else if (object1 instanceof NewsFeedActionPair && object2 instanceof AdHocCommandData.ItemForFeedPost) {
            date1 = DateUtils2.formatDate(((NewsFeedActionPair) object1).actionDate,
                "yyyy-MM-dd HH:mm:ss");
            date2 = ((AdHocCommandData.ItemForFeedPost) object2)._ts;
          } else if (object1 instanceof AdHocCommandData.ItemForFeedPost && object2 instanceof NewsFeedActionPair) {
            date1 = ((AdHocCommandData.ItemForFeedPost) object1)._ts;
            date2 = DateUtils2.formatDate(((NewsFeedActionPair) object2).actionDate,
                "yyyy-MM-dd HH:mm:ss");
          } else if (object1 instanceof AdHocCommandData.ItemForFeedPost
              && object2 instanceof AdHocCommandData.ItemForFeedPost) {
            date1 = ((AdHocCommandData.ItemForFeedPost) object1)._ts;
            date2 = ((AdHocCommandData.ItemForFeedPost) object2)._ts;
          }

          // The arguments are swapped to put the newest first: a later date2 gives a positive
          // result, which places object2 ahead.
          return date2.compareTo(date1);
        }
      });
    }
  }

  // Sort notifications and feed posts from most recent to oldest
  public static void sortNotificationsByDate(final List<Object> historyList) {
    if (historyList != null) {
      Collections.sort(historyList, new Comparator<Object>() {

        @Override
        public int compare(Object object1, Object object2) {
          String date1 = "";
          String date2 = "";

          if (object1 instanceof AggregatedNotificationType
              && object2 instanceof AggregatedNotificationType) {
            // An aggregated notification is dated by updated_at of the first entry in its
            // userList, so that list must not be empty.
            date1 = DateUtils2.formatDate(((AggregatedNotificationType) object1).userList.get(0).updated_at,
                "yyyy-MM-dd HH:mm:ss");
            date2 = DateUtils2.formatDate(((AggregatedNotificationType) object2).userList.get(0).updated_at,
                "yyyy-MM-dd HH:mm:ss");
          } else if (object1 instanceof AggregatedNotificationType
              && object2 instanceof AdHocCommandData.ItemForFeedPost) {
            date1 = DateUtils2.formatDate(((AggregatedNotificationType) object1).userList.get(0).updated_at,
                "yyyy-MM-dd HH:mm:ss");
            date2 = ((AdHocCommandData.ItemForFeedPost) object2)._ts;
          } else if (object1 instanceof AdHocCommandData.ItemForFeedPost
              && object2 instanceof AggregatedNotificationType) {
            date1 = ((AdHocCommandData.ItemForFeedPost) object1)._ts;
            date2 = DateUtils2.formatDate(((AggregatedNotificationType) object2).userList.get(0).updated_at,
                "yyyy-MM-dd HH:mm:ss");
          } else if (object1 instanceof AdHocCommandData.ItemForFeedPost
              && object2 instanceof AdHocCommandData.ItemForFeedPost) {
            date1 = ((AdHocCommandData.ItemForFeedPost) object1)._ts;
            date2 = ((AdHocCommandData.ItemForFeedPost) object2)._ts;
          }

          // Same newest-first swap as sortFeedItemsByDate.
          return date2.compareTo(date1);
        }
      });
    }
  }

  // Sort user commented array
  public static void sortAggregatedUsersByDate(final List<AggregatedUserData> aggregatedUsers) {
      if (aggregatedUsers != null) {
          Collections.sort(aggregatedUsers, new Comparator<Object>() {

              @Override
              public int compare(Object object1, Object object2) {
                  return compareItems((AggregatedUserData) object1, (AggregatedUserData) object2);
                }

                public int compareItems(AggregatedUserData user1, AggregatedUserData user2) {
                  // Both updated_at values go through the same text format, so the swapped
                  // comparison puts the most recently updated user first.
                  String date1 = DateUtils2.formatDate(user1.updated_at,
                      "yyyy-MM-dd HH:mm:ss");
                  String date2 = DateUtils2.formatDate(user2.updated_at,
                      "yyyy-MM-dd HH:mm:ss");

                  return date2.compareTo(date1);
                }
            });
        }
    }

  // Sort the user list with current user first, published users second, and
  // viewing users last
  public static void sortUsersByCurrentUser(final List<UserInfo> userList, final int currentUserId) {
    if (userList != null) {
      Collections.sort(userList, new Comparator<Object>() {

        public int compare(Object object1, Object object2) {
          return compareItems((UserInfo) object1, (UserInfo) object2);
        }

        public int compareItems(UserInfo user1, UserInfo user2) {
          // Each user gets a rank: 0 for the current user, 1 for a publishing user, 2 otherwise.
          // The id check runs first, so a current user who is publishing still gets 0.
          int sortKeyOne = 0;
          int sortKeyTwo = 0;

          if (currentUserId == user1.getUserId()) {
            sortKeyOne = 0;
          } else if (user1.getIsPublishing()){
            sortKeyOne = 1;
          } else {
            sortKeyOne = 2;
          }
          
          if (currentUserId == user2.getUserId()) {
            sortKeyTwo = 0;
          } else if (user2.getIsPublishing()){
            sortKeyTwo = 1;
          } else {
            sortKeyTwo = 2;
          }
          
          // Ranks are compared in ascending order: ranks 2 and 1 give a positive result, so the
          // publishing user moves ahead, and equal ranks keep their prior order.
          return new Integer(sortKeyOne).compareTo(sortKeyTwo);
        }
      });
    }
  }

  // Returns "firstName lastName", or null when both parts are missing or empty.
  private static String fullName(PeopleInfo pi) {
    // Null is returned only when both parts are null or empty, which makes the callers fall back
    // to username; if at least one part is present, both are joined with a space.
    if ((pi.firstName == null || pi.firstName.length() == 0)
        && (pi.lastName == null || pi.lastName.length() == 0)) {
      return null;
    }
    return pi.firstName + " " + pi.lastName;
  }
}
