/*
 * Holds one call-history record and, in the nested helper, converts it to and from other call
 * data. The helper builds records from CallHistory.Item entries, CallHistoryPresence packets and
 * OncamCallAction messages, and turns records back into CallHistory.Item or UserContact objects.
 * Every builder stamps the record with the session's current user id as owner. Group members
 * travel as one ';'-joined string, which parseMembersList and getCallHistoryMemberslistIds split
 * apart again. updateCallStatus and hasLiveCall query the cached call-history table through
 * CacheHelper, filtered by call id and by that same owner id.
 */
package com.ixlavio.android.usercache;

import android.content.Context;

import com.google.common.base.Function;
import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.model.OncamCallAction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.jivesoftware.smack.packet.CallHistory;
import org.jivesoftware.smack.packet.CallHistoryPresence;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;

public class CallHistoryDto {

    private String callHistoryCallid;
    private String callHistoryUser;
    private String callHistoryFirstname;
    private String callHistoryLastname;
    private String callHistoryUsername;
    private String callHistoryUrl;
    private String callHistoryCalltype;
    private String callHistoryCallstatus;
    private String callHistoryGroupname;
    private String callHistoryMemberslist;
    /**
     * Epoch-style number that stays 0 when no timestamp could be parsed; the presence and
     * call-action builders scale the parsed value by 1000 * 1000.
     */
    private Long callHistoryTimestamp;
    private String callHistoryOwner;
    /**
     * Kept as 0 or 1 by the builders; the setter below also folds null and anything above 1 to 0.
     */
    private Long callHistoryIsLive;

    public CallHistoryDto() {

    }

    /**
     * Assigns every field as given, with no defaults and none of the isLive clamping the setter
     * applies.
     */
    public CallHistoryDto(String callHistoryCallid, String callHistoryUser, String callHistoryFirstname, String callHistoryLastname, String callHistoryUsername, String callHistoryUrl, String callHistoryCalltype, String callHistoryCallstatus, String callHistoryGroupname, String callHistoryMemberslist, Long callHistoryTimestamp, String callHistoryOwner, Long callHistoryIsLive) {
        this.callHistoryCallid = callHistoryCallid;
        this.callHistoryUser = callHistoryUser;
        this.callHistoryFirstname = callHistoryFirstname;
        this.callHistoryLastname = callHistoryLastname;
        this.callHistoryUsername = callHistoryUsername;
        this.callHistoryUrl = callHistoryUrl;
        this.callHistoryCalltype = callHistoryCalltype;
        this.callHistoryCallstatus = callHistoryCallstatus;
        this.callHistoryGroupname = callHistoryGroupname;
        this.callHistoryMemberslist = callHistoryMemberslist;
        this.callHistoryTimestamp = callHistoryTimestamp;
        this.callHistoryOwner = callHistoryOwner;
        this.callHistoryIsLive = callHistoryIsLive;
    }

    public String getCallHistoryCallid() {
        return callHistoryCallid;
    }

    public void setCallHistoryCallid(String callHistoryCallid) {
        this.callHistoryCallid = callHistoryCallid;
    }

    public String getCallHistoryUser() {
        return callHistoryUser;
    }

    public void setCallHistoryUser(String callHistoryUser) {
        this.callHistoryUser = callHistoryUser;
    }

    public String getCallHistoryFirstname() {
        return callHistoryFirstname;
    }

    public void setCallHistoryFirstname(String callHistoryFirstname) {
        this.callHistoryFirstname = callHistoryFirstname;
    }

    public String getCallHistoryLastname() {
        return callHistoryLastname;
    }

    public void setCallHistoryLastname(String callHistoryLastname) {
        this.callHistoryLastname = callHistoryLastname;
    }

    public String getCallHistoryUsername() {
        return callHistoryUsername;
    }

    public void setCallHistoryUsername(String callHistoryUsername) {
        this.callHistoryUsername = callHistoryUsername;
    }

    public String getCallHistoryUrl() {
        return callHistoryUrl;
    }

    public void setCallHistoryUrl(String callHistoryUrl) {
        this.callHistoryUrl = callHistoryUrl;
    }

    public String getCallHistoryCalltype() {
        return callHistoryCalltype;
    }

    public void setCallHistoryCalltype(String callHistoryCalltype) {
        this.callHistoryCalltype = callHistoryCalltype;
    }

    public String getCallHistoryCallstatus() {
        return callHistoryCallstatus;
    }

    public void setCallHistoryCallstatus(String callHistoryCallstatus) {
        this.callHistoryCallstatus = callHistoryCallstatus;
    }

    public String getCallHistoryGroupname() {
        return callHistoryGroupname;
    }

    public void setCallHistoryGroupname(String callHistoryGroupname) {
        this.callHistoryGroupname = callHistoryGroupname;
    }

    public String getCallHistoryMemberslist() {
        return callHistoryMemberslist;
    }

    public void setCallHistoryMemberslist(String callHistoryMemberslist) {
        this.callHistoryMemberslist = callHistoryMemberslist;
    }

    public Long getCallHistoryTimestamp() {
        return callHistoryTimestamp;
    }

    public void setCallHistoryTimestamp(Long callHistoryTimestamp) {
        this.callHistoryTimestamp = callHistoryTimestamp;
    }

    public String getCallHistoryOwner() {
        return callHistoryOwner;
    }

    public void setCallHistoryOwner(String callHistoryOwner) {
        this.callHistoryOwner = callHistoryOwner;
    }

    public Long getCallHistoryIsLive() {
        return callHistoryIsLive;
    }

    public void setCallHistoryIsLive(Long callHistoryIsLive) {
        // Null becomes 0 and any value above 1 becomes 0, so 5 is stored as 0 and 1 stays 1;
        // values at or below 1, including negatives, are kept unchanged.
        this.callHistoryIsLive = callHistoryIsLive == null ? 0 : callHistoryIsLive > 1 ? 0 : callHistoryIsLive;
    }

    /**
     * Returns the text before the first ':' of each ';'-separated entry, so "12:Ann:Lee;34:Bo:Ng;"
     * gives [12, 34]. split drops trailing empty pieces, so a single entry such as "12:Ann:Lee;"
     * splits to one piece and gives [12]. Any exception
     * yields an empty list, never null.
     */
    public List<String> getCallHistoryMemberslistIds() {
        List<String> result = new ArrayList<>();
        try {
            final String userIdsString = getCallHistoryMemberslist();
            if (userIdsString != null && !userIdsString.isEmpty() && userIdsString.split(";") != null && userIdsString.split(";").length >= 1) {
                for (String groupEntry : userIdsString.split(";")) {
                    if (groupEntry != null && !groupEntry.trim().isEmpty()) {
                        // An entry with no ':' is returned whole, so "12" gives the id "12".
                        String id = groupEntry.split(":")[0];
                        if (id != null && !id.trim().isEmpty()) {
                            result.add(id);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public String toString() {
        return "CallHistoryDto{" +
                "callHistoryCallid='" + callHistoryCallid + '\'' +
                ", callHistoryUser='" + callHistoryUser + '\'' +
                ", callHistoryFirstname='" + callHistoryFirstname + '\'' +
                ", callHistoryLastname='" + callHistoryLastname + '\'' +
                ", callHistoryUsername='" + callHistoryUsername + '\'' +
                ", callHistoryUrl='" + callHistoryUrl + '\'' +
                ", callHistoryCalltype='" + callHistoryCalltype + '\'' +
                ", callHistoryCallstatus='" + callHistoryCallstatus + '\'' +
                ", callHistoryGroupname='" + callHistoryGroupname + '\'' +
                ", callHistoryMemberslist='" + callHistoryMemberslist + '\'' +
                ", callHistoryTimestamp=" + callHistoryTimestamp +
                ", callHistoryOwner='" + callHistoryOwner + '\'' +
                ", callHistoryIsLive=" + callHistoryIsLive +
                '}';
    }

    public static class CallHistoryDtoHelper {

        /**
         * True only when the new record has a non-empty members list and the old one has none or a
         * shorter string by character count. For example, "1:A:B;" (6 chars) against
         * "1:A:B;2:C:D;" (12 chars) gives true.
         */
        public static boolean hasLongerMembersList(CallHistoryDto entry, CallHistoryDto newDto) {
            return entry != null && newDto != null
                    && newDto.getCallHistoryMemberslist() != null && !newDto.getCallHistoryMemberslist().isEmpty()
                    && (entry.getCallHistoryMemberslist() == null
                    || entry.getCallHistoryMemberslist().length() < newDto.getCallHistoryMemberslist().length());
        }

        /**
         * Only the new record's URL is checked; the old entry matters only through its null check.
         */
        public static boolean hasUrl(CallHistoryDto entry, CallHistoryDto newDto) {
            return entry != null && newDto != null
                    && newDto.getCallHistoryUrl() != null && !newDto.getCallHistoryUrl().isEmpty();
        }

        /**
         * Copies a server history item; every text field except callid is defaulted from null to
         * "", so callid may still be null.
         */
        public static CallHistoryDto fromHistoryItem(final CallHistory.Item item) {

            CallHistoryDto entry = new CallHistoryDto();
            entry.setCallHistoryCallid(item.callid);
            entry.setCallHistoryUser(item.user == null ? "" : item.user);
            entry.setCallHistoryFirstname(item.firstname == null ? "" : item.firstname);
            entry.setCallHistoryLastname(item.lastname == null ? "" : item.lastname);
            entry.setCallHistoryUsername(item.username == null ? "" : item.username);
            entry.setCallHistoryUrl(item.url == null ? "" : item.url);
            entry.setCallHistoryCalltype(item.calltype == null ? "" : item.calltype);
            entry.setCallHistoryCallstatus(item.callstatus == null ? "" : item.callstatus);
            entry.setCallHistoryGroupname(item.groupname == null ? "" : item.groupname);
            // The owner is the logged-in user's id, which the DAO queries below filter on.
            entry.setCallHistoryOwner("" + OncamApplication.getInstance().getSession().getCurrentUser().getUserId());
            entry.setCallHistoryIsLive(0L);

            StringBuilder membersListStringBuilder = new StringBuilder("");
            if (item.membersList != null) {
                for (CallHistory.Item.GroupMember member : item.membersList) {
                    // Each member is appended through its string form followed by ';', which is
                    // the form parseMembersList splits and hands back to the GroupMember
                    // constructor.
                    membersListStringBuilder.append(member).append(";");
                }
            }
            entry.setCallHistoryMemberslist(membersListStringBuilder.toString());

            entry.setCallHistoryTimestamp(0L);
            // The timestamp stays 0 unless the text is non-null and a Scanner sees a long as its
            // first token.
            if (item.timestamp != null) {
                final Scanner in = new Scanner(item.timestamp);
                if (in.hasNextLong()) {
                    entry.setCallHistoryTimestamp(Long.parseLong(item.timestamp));
                }
            }

            return entry;
        }

        /**
         * Reverse of fromHistoryItem. A null timestamp becomes the text "null" through string
         * concatenation, and an empty members string gives a null list.
         */
        public static CallHistory.Item toHistoryItem(final CallHistoryDto entry) {
            CallHistory.Item item = new CallHistory.Item();
            item.callid = entry.getCallHistoryCallid();
            item.user = entry.getCallHistoryUser();
            item.firstname = entry.getCallHistoryFirstname();
            item.lastname = entry.getCallHistoryLastname();
            item.username = entry.getCallHistoryUsername();
            item.url = entry.getCallHistoryUrl();
            item.calltype = entry.getCallHistoryCalltype();
            item.callstatus = entry.getCallHistoryCallstatus();
            item.groupname = entry.getCallHistoryGroupname();
            item.membersList = parseMembersList(entry.getCallHistoryMemberslist());
            item.timestamp = "" + entry.getCallHistoryTimestamp();

            return item;
        }

        /**
         * Returns null for null or empty input, otherwise one GroupMember per non-empty ';' piece,
         * so "a;b;" gives two members.
         */
        private static List<CallHistory.Item.GroupMember> parseMembersList(String callHistoryMemberslist) {

            List<CallHistory.Item.GroupMember> membersList = null;
            if (callHistoryMemberslist != null && !callHistoryMemberslist.isEmpty()) {

                membersList = new ArrayList<>();
                String[] groupEntries = callHistoryMemberslist.split(";");
                if (groupEntries != null) {
                    for (int i = 0; i < groupEntries.length; i++) {
                        if (groupEntries[i] != null && !groupEntries[i].isEmpty()) {
                            membersList.add(new CallHistory.Item.GroupMember(groupEntries[i]));
                        }
                    }
                }
            }
            return membersList;
        }

        /**
         * Builds a record from a call presence packet, using the host's details as the user, name
         * and avatar.
         */
        public static CallHistoryDto fromPresence(final CallHistoryPresence response) {

            CallHistoryDto entry = new CallHistoryDto();
            entry.setCallHistoryCallid(response.callid);
            entry.setCallHistoryUser(response.host == null ? "" : response.host);
            entry.setCallHistoryFirstname(response.host_firstname == null ? "" : response.host_firstname);
            entry.setCallHistoryLastname(response.host_lastname == null ? "" : response.host_lastname);
            entry.setCallHistoryUsername(response.host_username == null ? "" : response.host_username);
            entry.setCallHistoryUrl(response.avatarUrl == null ? "" : response.avatarUrl);
            entry.setCallHistoryCalltype(response.calltype == null ? "" : response.calltype);
            entry.setCallHistoryOwner("" + OncamApplication.getInstance().getSession().getCurrentUser().getUserId());
            // The status is "outgoing" when the current user id, as a string, equals the host.
            // When the host is null, the comparison uses the already-defaulted user, which is "".
            entry.setCallHistoryCallstatus((String.valueOf(OncamApplication.getInstance().getSession().getCurrentUserId()).equals(response.host != null ? response.host : entry.getCallHistoryUser())) ? "outgoing" : "incoming");
            entry.setCallHistoryGroupname(response.groupname == null ? "" : response.groupname);
            // Only an available presence marks the call live; any other type stores 0.
            if (response.presenceType == Presence.Type.available) {
                entry.setCallHistoryIsLive(1L);
            } else {
                entry.setCallHistoryIsLive(0L);
            }

            StringBuilder membersListStringBuilder = new StringBuilder("");
            if (response.privateGroupCallMembersList != null) {

                for (CallHistoryPresence.MembersListEntry member : response.privateGroupCallMembersList) {

                    if (member.id != null) {

                        // Members whose id is null are skipped. A member with id 7 and no last
                        // name becomes "7:Ann:;".
                        membersListStringBuilder.append(member.id + ":" + (member.firstName == null ? "" : member.firstName) + ":" + (member.lastName == null ? "" : member.lastName)).append(";");
                    }
                }
            }
            entry.setCallHistoryMemberslist(membersListStringBuilder.toString());

            // The host id is removed from the front of the call id, and the remainder is read as
            // the timestamp. For example, call id "42123" with host "42" leaves "123", which is
            // stored as 123000000. replaceFirst treats the user as a regex pattern.
            String timestamp = entry.getCallHistoryCallid().replaceFirst(entry.getCallHistoryUser(), "");
            entry.setCallHistoryTimestamp(0L);
            if (timestamp != null) {
                final Scanner in = new Scanner(timestamp);
                if (in.hasNextLong()) {
                    entry.setCallHistoryTimestamp(Long.parseLong(timestamp) * 1000 * 1000);
                }
            }


            return entry;
        }

        /**
         * Maps a record onto a contact. The contact's user id is the call id and its moderator id
         * is the call's user, and the contact is always marked not live.
         */
        public static UserContact toUserContact(final CallHistoryDto entry) {

            UserContact item = new UserContact();
            item.setUserId(entry.getCallHistoryCallid());
            item.setFirstName(entry.getCallHistoryFirstname());
            item.setLastName(entry.getCallHistoryLastname());
            item.setContactOwner(entry.getCallHistoryOwner());
            item.setCalltype(entry.getCallHistoryCalltype());
            item.setFullName(entry.getCallHistoryFirstname() + " " + entry.getCallHistoryLastname());
            item.setModeratorId(entry.getCallHistoryUser());
            item.setUrl2(entry.getCallHistoryUrl());
            item.setLive(false);

            return item;
        }

        /**
         * Duplicate call ids collapse into one set element.
         */
        public static Set<String> collectCallIds(List<CallHistoryDto> newGroups) {
            Set<String> result = new HashSet<>();
            for (CallHistoryDto dto : newGroups) {
                result.add(dto.getCallHistoryCallid());
            }
            return result;
        }


        /**
         * Guava Function that extracts the user, so callers can index or transform lists of
         * records by it. The three factories below do the same for group name, call type and call
         * id.
         */
        public static Function<CallHistoryDto, String> userFunction() {
            return new Function<CallHistoryDto, String>() {
                @Override
                public String apply(CallHistoryDto contactDto) {
                    return contactDto.getCallHistoryUser();
                }
            };
        }

        public static Function<CallHistoryDto, String> groupNameFunction() {
            return new Function<CallHistoryDto, String>() {
                @Override
                public String apply(CallHistoryDto contactDto) {
                    return contactDto.getCallHistoryGroupname();
                }
            };
        }

        public static Function<CallHistoryDto, String> callTypeFunction() {
            return new Function<CallHistoryDto, String>() {
                @Override
                public String apply(CallHistoryDto contactDto) {
                    return contactDto.getCallHistoryCalltype();
                }
            };
        }

        public static Function<CallHistoryDto, String> callIdFunction() {
            return new Function<CallHistoryDto, String>() {
                @Override
                public String apply(CallHistoryDto contactDto) {
                    return contactDto.getCallHistoryCallid();
                }
            };
        }

        /**
         * Looks up the owner's row for this call id. If none is found, or the query fails, nothing
         * is written because every exception is swallowed.
         */
        public static void updateCallStatus(String callId, String callstatus) {

            try {
                final CallHistoryDao contactDao =
                        CacheHelper.getInstance(OncamApplication.getInstance()).getCallHistoryDao();

                // greenDAO's unique() returns null when no row matches and throws when more than
                // one does, and that exception falls into the empty catch.
                CallHistoryDto entry = contactDao.queryBuilder().where(CallHistoryDao.Properties.Callid_H.eq(callId),CallHistoryDao.Properties.ContactOwner_H.eq("" + OncamApplication.getInstance().getSession().getCurrentUser().getUserId())).unique();

                // Only update if found and the status changed
                if (entry != null && !entry.getCallHistoryCallstatus().equalsIgnoreCase(callstatus)) {
                    entry.setCallHistoryCallstatus(callstatus);
                    contactDao.updateInTx(entry);
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Throws when the action's message is not valid JSON, because applyMessageJson parses it
         * before any status or timestamp is set.
         */
        public static CallHistoryDto fromCallAction(OncamCallAction action) throws Exception {
            CallHistoryDto entry = new CallHistoryDto();

            entry.setCallHistoryCallid(action.getCallId());
            // Keeps only the part before '@', so "42@host" gives "42".
            entry.setCallHistoryUser(action.getFrom() == null ? "" : action.getFrom().split("@")[0]);
            // This call type is set before the message JSON is applied, so a message with callType
            // "private" overrides it with "call".
            entry.setCallHistoryCalltype(action.getCallType() == null ? "" : action.getCallType());
            entry.setCallHistoryOwner("" + OncamApplication.getInstance().getSession().getCurrentUser().getUserId());

            applyMessageJson(entry, action.getMessage());
            // Runs after the JSON step. The host id is compared when present, otherwise the user
            // taken from the sender address.
            entry.setCallHistoryCallstatus((String.valueOf(OncamApplication.getInstance().getSession().getCurrentUserId()).equals(action.getHostId() != null ? action.getHostId() : entry.getCallHistoryUser())) ? "outgoing" : "incoming");
            entry.setCallHistoryGroupname("");
            entry.setCallHistoryIsLive(0L);
            entry.setCallHistoryMemberslist("");
            // Same timestamp derivation as fromPresence: strip the user from the call id, parse
            // the rest as a long and multiply by 1000 * 1000.
            String timestamp = entry.getCallHistoryCallid().replaceFirst(entry.getCallHistoryUser(), "");
            entry.setCallHistoryTimestamp(0L);
            if (timestamp != null) {
                final Scanner in = new Scanner(timestamp);
                if (in.hasNextLong()) {
                    entry.setCallHistoryTimestamp(Long.parseLong(timestamp) * 1000 * 1000);
                }
            }

            return entry;
        }

        private static void applyMessageJson(CallHistoryDto entry, String message) throws Exception {
            JSONObject messageObj = new JSONObject(message);
            // Absent keys become "", so a message of "{}" leaves URL, username and names empty.
            entry.setCallHistoryUrl(messageObj.has("userImage") ? messageObj.getString("userImage") : "");
            entry.setCallHistoryUsername(messageObj.has("username") ? messageObj.getString("username") : "");
            entry.setCallHistoryFirstname(messageObj.has("firstname") ? messageObj.getString("firstname") : "");
            entry.setCallHistoryLastname(messageObj.has("lastname") ? messageObj.getString("lastname") : "");
            final String callType = messageObj.has("callType") ? messageObj.getString("callType") : "";
            if (callType.equals("private")) {
                entry.setCallHistoryCalltype("call");
            }
        }

        /**
         * True when at least one cached row for this owner has the call id and isLive 1. A null
         * call id or any failure yields false, and the failure's stack trace is printed.
         */
        public static boolean hasLiveCall(final Context context, final String callId) {
            boolean result = false;
            try {
                if (callId != null) {
                    final List<CallHistoryDto> callHistroyEntryDao = CacheHelper.getInstance(context).getCallHistoryDao().queryBuilder().where(CallHistoryDao.Properties.IsLive_H.eq(1L), CallHistoryDao.Properties.Callid_H.eq(callId), CallHistoryDao.Properties.ContactOwner_H.eq("" + OncamApplication.getInstance().getSession().getCurrentUser().getUserId())).list();

                    result = callHistroyEntryDao != null && !callHistroyEntryDao.isEmpty();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }
}
