/*
 * Stand-in for Android's call-log, SMS and contacts providers, which Robolectric does not have.
 * One in-memory SQLite database holds a table for each path the service reads: call_log/calls,
 * sms/inbox, sms/sent, com.android.contacts/contacts and com.android.contacts/data/phones, the
 * last holding each contact's numbers. com.android.contacts/phone_lookup/NUMBER answers the
 * contact rows that hold NUMBER. Test code only; nothing of it ships with the service.
 */
package com.velnenor.advancedwidget.topcontacts.service;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

/**
 * A ContentProvider backed by SQLite that answers the queries of TopContactsService and takes the
 * inserts of the start and the tests.
 */
public class StubTelephonyProvider extends ContentProvider {

    /**
     * The three authorities this provider stands in for, as a provider entry lists them.
     */
    public static final String AUTHORITIES = "call_log;sms;" + ContactsContract.AUTHORITY;

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE calls (" + Calls.DATE + " INTEGER, " + Calls.NUMBER
                + " TEXT, " + Calls.TYPE + " INTEGER)");
        mDatabase.execSQL("CREATE TABLE inbox (address TEXT, date INTEGER)");
        mDatabase.execSQL("CREATE TABLE sent (address TEXT, date INTEGER)");
        mDatabase.execSQL("CREATE TABLE contacts (" + Contacts._ID + " INTEGER PRIMARY KEY, "
                + Contacts.LOOKUP_KEY + " TEXT, " + Contacts.DISPLAY_NAME + " TEXT, "
                + Contacts.PHOTO_THUMBNAIL_URI + " TEXT, " + Contacts.PHOTO_URI + " TEXT, "
                + Contacts.STARRED + " INTEGER DEFAULT 0)");
        mDatabase.execSQL("CREATE TABLE phones (" + Phone.CONTACT_ID + " INTEGER, " + Phone.NUMBER
                + " TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (uri.getPathSegments().get(0).equals(PhoneLookup.CONTENT_FILTER_URI.getLastPathSegment())) {
            return mDatabase.query("contacts", projection, Contacts._ID + " IN (SELECT "
                    + Phone.CONTACT_ID + " FROM phones WHERE " + Phone.NUMBER + " = ?)",
                    new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
        }
        return mDatabase.query(uri.getLastPathSegment(), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    /**
     * Adds the row to the table named by the URI's last segment. A contacts change is notified on
     * phone_lookup, the contacts URI the service watches.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDatabase.insert(uri.getLastPathSegment(), null, values);
        Uri changed = ContactsContract.AUTHORITY.equals(uri.getAuthority())
                ? PhoneLookup.CONTENT_FILTER_URI : uri;
        getContext().getContentResolver().notifyChange(changed, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public void shutdown() {
        mDatabase.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
