/*
 * Serves canned model objects so screens can run without a server. Each getter mirrors a
 * data-source call but ignores its leading flag and most arguments. Results come from static lists
 * and objects built once in the static block. Page getters slice a list in blocks of pageSize.
 * Several getters hand out the same shared instance on every call, so a change made through one
 * returned reference shows up in later calls.
 */
package com.ixlavio.android.test;

import com.ixlavio.android.OncamSession;
import com.ixlavio.android.model.Categories;
import com.ixlavio.android.model.Category;
import com.ixlavio.android.model.DetailedProfileInfo;
import com.ixlavio.android.model.EventCategory;
import com.ixlavio.android.model.EventDetailInfo;
import com.ixlavio.android.model.EventInfo;
import com.ixlavio.android.model.EventPeopleInfo;
import com.ixlavio.android.model.FollowerInfo;
import com.ixlavio.android.model.PeopleCategory;
import com.ixlavio.android.model.Settings;
import com.ixlavio.android.model.TopPeopleInfo;
import com.ixlavio.android.model.UserInfo;
import com.ixlavio.android.model.VideoInfo;
import com.ixlavio.android.usercache.UserContact;
import com.ixlavio.android.util.CollectionUtils;
import com.ixlavio.android.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test data generator.
 */
public final class FakeData {

    /**
     * Public constant; none of the getters here read it.
     */
    public static final String encodedValue = "qpOjpKibmqqepA==";
    /**
     * Returned by getUserInfo when the requested id matches 15166; every other id gets a freshly
     * built user.
     */
    public static final UserInfo testUser = new UserInfo(15166, "tester", "http://localhost");
    /**
     * Block size for the paged getters, whose page numbers start at 1.
     */
    private static final int pageSize = 10;

    private static final List<TopPeopleInfo> topPeople = new ArrayList<TopPeopleInfo>();
    private static final List<FollowerInfo> followers = new ArrayList<FollowerInfo>();
    /**
     * Shared instances, each returned as is by its getter; only categories gets content, its list
     * being filled in the static block.
     */
    private static final Categories categories = new Categories();
    private static final PeopleCategory peopleCategory = new PeopleCategory();
    private static final DetailedProfileInfo profileDetail = new DetailedProfileInfo();
    private static final Settings settings = new Settings();
    private static final List<VideoInfo> videos = new ArrayList<VideoInfo>();
    private static final EventCategory eventCategory = new EventCategory();

    static {
        topPeople.add(new TopPeopleInfo(0, "fake", "0", "fake 0", "fake 0", 0, null, 0, null));
        topPeople.add(new TopPeopleInfo(1, "fake", "1", "fake 1", "fake 1", 1, null, 0, null));

        followers.add(new FollowerInfo(0, "gnome0", "Gnome Zero", 0));
        followers.add(new FollowerInfo(1, "gnome1", "Gnome One", 1));
        followers.add(new FollowerInfo(2, "gnome2", "Gnome Two", 2));

        categories.list = new ArrayList<Category>();
        categories.list.add(new Category(0, "Category 0", "Category0"));
        categories.list.add(new Category(1, "Category 1", "Category1"));
        categories.list.add(new Category(2, "Category 2", "Category2"));
        categories.list.add(new Category(3, "Category 3", "Category3"));
        categories.list.add(new Category(4, "Category 4", "Category4"));
        categories.list.add(new Category(5, "Category 5", "Category5"));
    }

    public static List<TopPeopleInfo> getTopPeoplePage(boolean ignoring, int ignored, int page) {
        // Page n covers indices (n - 1) * 10 up to n * 10. With two entries, page 1 asks for 0..10
        // and page 2 for 10..20, so the range can run past the list end and the outcome rests on
        // CollectionUtils.subList.
        return CollectionUtils.subList(topPeople, (page - 1) * FakeData.pageSize, page * FakeData.pageSize);
    }

    public static List<FollowerInfo> getFollowerPage(boolean ignoring, int ignored, int page) {
        // Same slicing as getTopPeoplePage, applied to the three followers: page 1 requests
        // indices 0 to 10.
        return CollectionUtils.subList(followers, (page - 1) * FakeData.pageSize, page * FakeData.pageSize);
    }

    public static Categories getCategories(boolean ignoring, int ignored) {
        // Returns the one shared Categories with six entries, ids 0 to 5; a caller that edits its
        // list changes it for every later caller.
        return FakeData.categories;
    }

    public static PeopleCategory getPeopleCategory(boolean ignoring, OncamSession ignored, Category ignored2, int ignored3) {
        return FakeData.peopleCategory;
    }

    public static EventCategory getEventCategory(boolean ignoring, OncamSession ignored, Category ignored2, int ignored3) {
        return FakeData.eventCategory;
    }

    public static DetailedProfileInfo getProfileDetail(boolean ignoring, UserInfo userInfo) {
        // Overwrites userInfo on the single shared DetailedProfileInfo, so an object returned by
        // an earlier call now shows the latest user passed in.
        FakeData.profileDetail.userInfo = userInfo;
        return FakeData.profileDetail;
    }

    public static UserInfo getUserInfo(boolean ignoring, int id) {
        // Ids other than the test user get a new object per call; for example, id 42 yields user
        // name "randomUser#42", and two calls with 42 give equal-looking but distinct objects.
        return id == testUser.getUserId() ? testUser : new UserInfo(id, "randomUser#" + id, "http://localhost/#" + id);
    }

    public static Settings getSettings(boolean ignoring, OncamSession ignored, int ignored2) {
        return FakeData.settings;
    }

    public static EventDetailInfo getEventDetail(boolean ignoring, OncamSession ignored, EventInfo eventInfo) {
        // Unlike most getters here, this builds a new EventDetailInfo per call that carries only
        // the given event.
        EventDetailInfo eventDetailInfo = new EventDetailInfo();
        eventDetailInfo.eventInfo = eventInfo;
        return eventDetailInfo;
    }

    public static List<VideoInfo> getVideoPage(boolean ignoring, int ignored, int page) {
        // Sliced like the other pages; the static block adds no videos, so every page is cut from
        // an empty list.
        return CollectionUtils.subList(videos, (page - 1) * FakeData.pageSize, page * FakeData.pageSize);
    }

    public static EventPeopleInfo getEventPeople(boolean ignoring, OncamSession ignored, String ignored2, int ignored3) {
        // Returns a new, empty EventPeopleInfo on every call.
        return new EventPeopleInfo();
    }

    /**
     * Builds four contacts with ids 10001 to 10004, none of them live, each with a different call
     * type string. The last is a group whose display name joins two abbreviated participant names
     * and whose participant ids are 10005 and 10006.
     */
    public static List<UserContact> getUserContacts() {
        UserContact contact1 = new UserContact();
        UserContact contact2 = new UserContact();
        UserContact contact3 = new UserContact();
        UserContact contact4 = new UserContact();

        contact1.setUserId("10001");
        contact1.setLive(false);
        contact1.setCalltype("publiccall");

        contact2.setUserId("10002");
        contact2.setLive(false);
        contact2.setCalltype("privategroupcallfav");

        contact3.setUserId("10003");
        contact3.setLive(false);
        contact3.setCalltype("groupcall");
        contact3.setFullName("FakeGroupName");

        contact4.setUserId("10004");
        contact4.setLive(false);
        contact4.setCalltype("privategroupcall");
        contact4.setFullName(UiUtils.abbreviateFullName("First", "Participant", 12, 8) + ", " +
                UiUtils.abbreviateFullName("Second", "Participant", 12, 8));
        contact4.setGroupParticipantsIds("10005,10006");

        // Arrays.asList gives a fixed-size list, so callers can replace elements but cannot add or
        // remove them.
        return Arrays.asList(contact1, contact2, contact3, contact4);
    }

}
