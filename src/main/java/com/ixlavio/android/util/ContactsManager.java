package com.ixlavio.android.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.ixlavio.android.OncamApplication;
import com.ixlavio.android.R;
import com.ixlavio.android.model.ContactInfo;
import com.ixlavio.android.service.IOncamHTTPResponse;
import com.ixlavio.android.ui.v4.fragments.InviteContactDialog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Single-instance enum; the contact cache below is shared by every caller.
 */
public enum ContactsManager
{
        INSTANCE;

        private static final String TAG = ContactsManager.class.getSimpleName();

        public static final int INVITE_CONTACT_REQUEST_CODE = 10029;
        public static final String INVITE_CONTACT_RESPONSE_KEY = "INVITECONTACT_RESPONSE_KEY";

        /**
         * Request codes passed to startActivityForResult by openSmsComposer and openEmailComposer;
         * results come back under these.
         */
        public static final int SMS_REQUEST_CODE = 1;
        public static final int EMAIL_REQUEST_CODE = 2;

        /**
         * Null until the first load. Once set, loadContacts serves it without querying again, and
         * syncContacts replaces it.
         */
        private List<ContactInfo> contacts;

        public interface ContactsCallback
        {
                void onContactsLoaded(List<ContactInfo> contacts);
        }

        /**
         * Refreshes the cache on the "_syncctc" thread and then broadcasts "contacts_retrieved".
         * No callback is made.
         */
        public void syncContacts(final Context context)
        {
                AsyncNetworkThread.getInstance("_syncctc").post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        contacts = queryPhoneContacts();
                        Intent intent = new Intent("contacts_retrieved");
                        context.sendBroadcast(intent);

                    }
                });
        }

        public void loadContacts(final ContactsCallback callback, final Context context)
        {
                Log.DEBUG(TAG, "Started loading contacts");
                // The callback is always posted to the thread named MAIN_THREAD_NAME, never run on
                // the caller's thread, even for a cached list. Only the uncached path broadcasts.
                if(contacts != null)
                {
                        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
                        {
                                @Override
                                public void run()
                                {
                                        callback.onContactsLoaded(contacts);
                                }
                        });
                }
                else
                {
                        AsyncNetworkThread.getInstance("_syncctc").post(new Runnable()
                        {
                                @Override
                                public void run()
                                {
                                        contacts = queryPhoneContacts();
                                        Intent intent = new Intent("contacts_retrieved");
                                        context.sendBroadcast(intent);
                                        // Posted only after the cache is written and the broadcast
                                        // sent.
                                        AsyncNetworkThread.getInstance(AsyncNetworkThread.ThreadNameSuffix.MAIN_THREAD_NAME).post(new Runnable()
                                        {
                                                @Override
                                                public void run()
                                                {
                                                        callback.onContactsLoaded(contacts);
                                                }
                                        });
                                }
                        });
                }
        }

        /**
         * Returns one ContactInfo per contact id, in the order of each contact's first row under
         * sort_key. Every string field is set, empty if absent, so none is null.
         */
        private static List<ContactInfo> queryPhoneContacts()
        {
                Log.TRACE(TAG, "");
                List<ContactInfo> result = new LinkedList<ContactInfo>();
                final HashMap<Long, ContactInfo> contactsIds = new HashMap<Long, ContactInfo>();

                final String[] projection = new String[] {ContactsContract.Data.MIMETYPE, ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1, ContactsContract.Data.PHOTO_THUMBNAIL_URI, ContactsContract.Data.PHOTO_FILE_ID, ContactsContract.Data.PHOTO_URI, ContactsContract.Data.DATA2};
                // One query returns both email and phone rows; rows of the same contact are merged
                // through contactsIds.
                final String selection = ContactsContract.Data.MIMETYPE + " in (?, ?)";
                final String[] selectionArg = new String[] {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
                final String order = "sort_key";
                ContentResolver contentResolver = OncamApplication.getInstance().getContentResolver();
                Cursor dataCursor = null;
                try
                {
                        dataCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArg, order);

                        final int mimeTypeIndex = dataCursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
                        final int contactIdIndex = dataCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                        final int firstNameIndex = dataCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                        final int dataIndex = dataCursor.getColumnIndex(ContactsContract.Data.DATA1);
                        final int photoIndex = dataCursor.getColumnIndex(ContactsContract.Data.PHOTO_URI);
                        final int dataTypeIndex = dataCursor.getColumnIndex(ContactsContract.Data.DATA2);

                        ContactInfo contact = null;

                        if(dataCursor.moveToFirst())
                        {
                                do
                                {
                                        final long contactId = dataCursor.getLong(contactIdIndex);
                                        // A later row for the same id adds to the existing entry,
                                        // so name and photo come only from that contact's first
                                        // row.
                                        contact = contactsIds.get(contactId);

                                        if(contact == null)
                                        {
                                                contact = new ContactInfo();

                                                String firstName = dataCursor.getString(firstNameIndex);
                                                String photo = dataCursor.getString(photoIndex);

                                                contact.firstname = (firstName != null) ? firstName : "";
                                                contact.lastname = "";
                                                contact.photoUri = (photo != null) ? photo : "";
                                                contact.id = contactId;
                                                contact.email = "";
                                                contact.email1 = "";
                                                contact.email2 = "";
                                                contact.homePhone1 = "";
                                                contact.homePhone2 = "";
                                                contact.mobilePhone1 = "";
                                                contact.mobilePhone2 = "";

                                                contactsIds.put(contactId, contact);
                                                result.add(contact);
                                        }

                                        final String dataValue = dataCursor.getString(dataIndex);
                                        final String mimeType = dataCursor.getString(mimeTypeIndex);
                                        // DATA2 holds the phone type; it is read for email rows
                                        // too but ignored there.
                                        final int type = dataCursor.getInt(dataTypeIndex);

                                        if(mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
                                        {
                                                contact.addEmail(dataValue);
                                        }
                                        else
                                        {
                                                // Only TYPE_MOBILE counts as mobile; every other
                                                // phone type, work included, is stored as home.
                                                if(type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                                                {
                                                        //mobile
                                                        contact.addMobilePhone(dataValue);
                                                }
                                                else //home
                                                {
                                                        contact.addHomePhone(dataValue);
                                                }
                                        }
                                }
                                while(dataCursor.moveToNext());
                        }

                        Log.DEBUG(TAG, "Number of contacts imported: " + result.size());
                }
                catch(Exception ex)
                {
                        // Any failure, including a null cursor, is only logged. The contacts
                        // collected before it are still returned, possibly none.
                        Log.ERROR(TAG, "Exception retrieving phone contacts");
                        ex.printStackTrace();
                }
                finally
                {
                        // Closed on every path, including after an exception.
                        if(dataCursor != null)
                        {
                                dataCursor.close();
                        }
                }
                return result;
        }

        /**
         * Runs synchronously on the calling thread and leaves the cached list alone. A toJSON
         * failure propagates as JSONException before anything is sent.
         */
        public static void syncPhoneContacts(Context context) throws JSONException
        {
                Log.TRACE(TAG, "");
                List<ContactInfo> contacts = queryPhoneContacts();

                JSONArray recipients = new JSONArray();
                for(ContactInfo ci : contacts)
                {
                        recipients.put(ci.toJSON());
                }

                Log.DEBUG(TAG, "Phone contacts retrieved successfully (total contacts: " + contacts.size() + "). Calling webservice to sync contacts.");
                CommonUtils.getTokenInMainProcessSync(true);
                OncamApplication.getInstance().getSession().getWebService().sendContacts(
                        OncamApplication.getInstance().getSession().getUserId(), null,
                        OncamApplication.getInstance().getSession().getAuthToken(), recipients.toString());
                // Reached only if sendContacts returns without throwing, so the flag and the
                // broadcast always follow the upload.
                markContactsSynced();
                context.sendBroadcast(new Intent("contacts_retrieved"));
                Log.DEBUG(TAG, "Successfully synced phone contacts.");
        }

        public void showInviteDialog(Fragment fragment, ContactInfo ci)
        {
                showInviteDialogForResult(fragment, ci, ContactsManager.INVITE_CONTACT_REQUEST_CODE);
        }

        /**
         * The dialog reports to the target fragment under requestCode. When the contact has no
         * invite option, a toast is shown instead and no dialog opens.
         */
        public void showInviteDialogForResult(Fragment fragment, ContactInfo ci, int requestCode)
        {
                Log.TRACE(TAG, "");
                InviteContactDialog inviteDialog = new InviteContactDialog();
                inviteDialog.setTargetFragment(fragment, requestCode);

                boolean hasOptions = inviteDialog.collectContactOptions(ci);
                if(!hasOptions)
                {
                        if(fragment != null && fragment.getActivity() != null)
                        {
                                Toast.makeText(fragment.getActivity(), R.string.invalid_contact_alert, Toast.LENGTH_LONG).show();
                        }
                        return;
                }

                inviteDialog.show(fragment.getFragmentManager(), "mute_dropin_popup");
        }

        /**
         * Results go to the listener rather than a target fragment. Both dialogs use the same
         * fragment tag.
         */
        public void showInviteDialogWithListener(FragmentManager fragManager, InviteContactDialog.OptionSelectedListener listener, ContactInfo ci)
        {
                Log.TRACE(TAG, "");
                InviteContactDialog inviteDialog = new InviteContactDialog();
                inviteDialog.setResultListener(listener);

                boolean hasOptions = inviteDialog.collectContactOptions(ci);

                inviteDialog.show(fragManager, "mute_dropin_popup");
        }

        /**
         * Results with code 10024 or without data are ignored. Any other result needs data carrying
         * "InviteUserData". Only that one recipient is passed on, so the single-contact paths
         * below always run.
         */
        public void handleInviteResult(final Context cxt, final IOncamHTTPResponse.Stub response, int requestCode, Intent data)
        {
                Log.TRACE(TAG, "");
                // Invite Contact Dialog Result found
                if (requestCode != InviteContactDialog.REQUEST_CODE_CANCEL && data != null)
                {
                        String selectedContact = data.getStringExtra("InviteUserData");
                        String[] recipients = { selectedContact };
                        // 10023 selects the e-mail invite, any other result the SMS invite
                        if (requestCode == InviteContactDialog.REQUEST_CODE_EMAIL)
                        {
                                inviteByEmail(cxt, recipients, response);
                        }
                        else
                        {
                                inviteBySms(cxt, recipients, response);
                        }
                }
        }

        /**
         * Exactly one number opens the SMS app with the message prefilled. Any other count, zero
         * included, goes to inviteByContacts on the service with the numbers as a JSON array
         * string.
         */
        public void inviteBySms(Context cxt, String[] phones, IOncamHTTPResponse.Stub response)
        {
                try
                {
                        JSONArray recipients = new JSONArray();
                        for(int i=0; i<phones.length; ++i)
                        {
                                recipients.put(i, phones[i]);
                        }

                        if(recipients.length() == 1)
                        {
                                // Composing sms message for single contact
                                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                                smsIntent.setType("vnd.android-dir/mms-sms");
                                smsIntent.putExtra("address",recipients.getString(0));
                                // The single-contact path uses a different message string from the
                                // service path.
                                smsIntent.putExtra("sms_body",
                                        cxt.getString(R.string.invitation_sms_message_new));
                                cxt.startActivity(smsIntent);
                                // Success is reported once the composer starts, not when a message
                                // is sent.
                                response.onResult(true, null, null);
                        }
                        else
                        {
                                // Inviting more than one contact
                                OncamApplication.getInstance().getService().inviteByContacts(
                                        OncamApplication.getInstance().getSession(),
                                        recipients.toString(),
                                        cxt.getString(R.string.invitation_sms_message),
                                        response);
                        }
                }
                catch(Exception ex)
                {
                        // An exception is only printed; response is not called from here in that
                        // case.
                        ex.printStackTrace();
                }

        }

        /**
         * Mirrors inviteBySms: one address opens a chooser for a mail app, and any other count
         * goes to inviteByEmail on the service.
         */
        public void inviteByEmail(Context cxt, String[] emails, IOncamHTTPResponse.Stub response)
        {
                try
                {
                        JSONArray recipients = new JSONArray();
                        for(int i=0; i<emails.length; ++i)
                        {
                                recipients.put(i, emails[i]);
                        }

                        if(recipients.length() == 1)
                        {
                                // Composing email for single contact
                                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                emailIntent.setType("plain/text");
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                        new String[]{ recipients.get(0).toString() });
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                        cxt.getString(R.string.invitation_subject));
                                emailIntent.putExtra(Intent.EXTRA_TEXT,
                                        cxt.getString(R.string.invitation_email_message));
                                cxt.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                                response.onResult(true, null, null);
                        }
                        else
                        {
                                // Inviting more than one contact
                                OncamApplication.getInstance().getService().inviteByEmail(
                                        OncamApplication.getInstance().getSession(),
                                        recipients.toString(),
                                        cxt.getString(R.string.invitation_email_message),
                                        response);
                        }
                }
                catch(Exception ex)
                {
                        ex.printStackTrace();
                }
        }

        /**
         * cxt must be an Activity; otherwise the cast fails and the exception is only printed. An
         * empty array does nothing, and the result returns under SMS_REQUEST_CODE.
         */
        public void openSmsComposer(Context cxt, String[] phones, IOncamHTTPResponse.Stub response)
        {
                try
                {
                        JSONArray recipients = new JSONArray();
                        for(int i=0; i<phones.length; ++i)
                        {
                                recipients.put(i, phones[i]);
                        }

                        if(recipients.length() > 0)
                        {
                                Uri uri = Uri.parse("smsto:" + recipients.toString());
                                Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                                i.putExtra("sms_body", cxt.getString(R.string.invitation_sms_message_new));
                                ((Activity)cxt).startActivityForResult(i, ContactsManager.SMS_REQUEST_CODE);
                        }
                }
                catch(Exception ex)
                {
                        ex.printStackTrace();
                }
        }

        /**
         * Has the same Activity requirement as openSmsComposer. The result returns under
         * EMAIL_REQUEST_CODE, and an empty array does nothing.
         */
        public void openEmailComposer(Context cxt, String[] emails)
        {
                try
                {
                        JSONArray recipients = new JSONArray();
                        for(int i=0; i<emails.length; ++i)
                        {
                                recipients.put(i, emails[i]);
                        }

                        if(recipients.length() > 0)
                        {
                                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                emailIntent.setType("plain/text");
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                        new String[]{ recipients.get(0).toString() });
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                        cxt.getString(R.string.invitation_subject));
                                emailIntent.putExtra(Intent.EXTRA_TEXT,
                                        cxt.getString(R.string.invitation_email_message));

                                ((Activity)cxt).startActivityForResult(emailIntent, ContactsManager.EMAIL_REQUEST_CODE);
                        }
                }
                catch(Exception ex)
                {
                        ex.printStackTrace();
                }
        }

        public static boolean hasSyncedContacts()
        {
                // False until markContactsSynced stores the flag; both methods use the
                // "hasSyncedContacts" key.
                return new AppPreferences().getBoolean("hasSyncedContacts", false);
        }

        public static void markContactsSynced()
        {
                Log.DEBUG(TAG, "");
                new AppPreferences().edit()
                        .putBoolean("hasSyncedContacts", true)
                        .commit();
        }

}
