/*
 * Builds a ranked list of the people the device owner contacts most, from the last 30 days of
 * calls and SMS, and hands it to clients through a Messenger. Each start command may begin a load
 * on the Worker: ServiceTask reads call, inbox and sent logs into a map keyed by number, scores
 * each entry, merges entries that share a contact, sorts them and copies the top 18 into parallel
 * arrays. Requests that arrive before a load finishes are queued in mPendingRequests and answered
 * when onFinish sets mDataReady. A content observer only marks the data stale; the next start
 * command reloads, and the service stops itself five minutes after the last start.
 */
package com.velnenor.advancedwidget.topcontacts.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

import com.velnenor.flix.util.Worker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * A service that calculates the top contacts from calls and messages in the telephony provider.
 */
public class TopContactsService extends Service {

    /**
     * Handler of incoming messages from clients.
     */
    private static class IncomingHandler extends Handler {

        /**
         * Holds the service weakly, so a GET_COMMUNICATION_LIST message that arrives after the
         * service is gone is dropped instead of dispatched.
         */
        private WeakReference<TopContactsService> mService;

        public IncomingHandler(TopContactsService service) {
            mService = new WeakReference<TopContactsService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any other message code is ignored and only passed on to the base Handler.
            switch (msg.what) {
                case GET_COMMUNICATION_LIST:
                    TopContactsService service = mService.get();
                    if (service != null) {
                        service.getCommunicationList(msg);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Command to the service to get the list, contains a reply to with the
     * reply sent with the same message.
     */
    public static final int GET_COMMUNICATION_LIST = 1;

    /**
     * Command to a client to receive the calculated list of top contacts.
     */
    public static final int RESULT_COMMUNICATION_LIST = 2;

    /**
     * The observer watches this root URI with descendants, so changes to inbox and sent rows also
     * mark the data stale.
     */
    private static final Uri MESSAGING_URI = Uri.parse("content://sms");
    private static final Uri MESSAGING_INBOX_URI = Uri.parse("content://sms/inbox");
    private static final Uri MESSAGING_SENT_URI = Uri.parse("content://sms/sent");

    private static final String MESSAGE_NUMBER = "address";
    private static final String MESSAGE_DATE = "date";

    /**
     * ONE_MONTH is a fixed 30 days and sets the look-back window of every log query; HALF_HOUR is
     * the age after which cached results are reloaded on start.
     */
    private static final long ONE_HOUR = 60 * 60 * 1000;
    private static final long HALF_HOUR = ONE_HOUR / 2;
    private static final long ONE_DAY = ONE_HOUR * 24;
    private static final long ONE_MONTH = ONE_DAY * 30;
    /**
     * Stays in mTimeStamp until the first load finishes, so a client can read it from LAST_UPDATE
     * as "never loaded".
     */
    private static final int INVALID_TIME = -1;

    /**
     * Prefix for the id of a number with no contact; adding the number keeps such ids unique per
     * number in combineDuplicates.
     */
    private static final String NONE_CONTACT_ITEM = "NO_ID";

    /**
     * 5 Minutes
     */
    private static final int FIVE_MINUTES = 300000;

    /**
     * Max number of contacts to return from the service.
     */
    private static final int RESULT_LIMIT = 18;

    /**
     * The key for getting the last update in the returned bundle.
     */
    public static final String LAST_UPDATE = "last update";

    /**
     * The key for getting the numbers in the returned bundle.
     */
    public static final String CONTACTS_NUMBERS = "numbers";

    /**
     * The key for getting the names in the returned bundle.
     */
    public static final String CONTACTS_NAMES = "names";

    /**
     * The key for getting the thumbnails in the returned bundle.
     */
    public static final String CONTACTS_THUMBS = "thumbs";

    /**
     * The key for getting the photos in the returned bundle.
     */
    public static final String CONTACTS_PHOTOS = "photos";

    /**
     * The key for getting the contact uris in the returned bundle.
     */
    public static final String CONTACTS_URI = "uri";

    /**
     * The key for getting the scores in the returned bundle.
     */
    public static final String SCORES = "scores";

    /**
     * Copies of requests received while mDataReady is false; they are answered and cleared
     * together by getCommunicationList(null) once a load finishes.
     */
    private ArrayList<Message> mPendingRequests = new ArrayList<Message>();

    private long mTimeStamp = INVALID_TIME;

    /**
     * mNumbers, mNames, mContactUris, mThumbUris, mPhotoUris and mScores are parallel: index i in
     * each describes the same ranked entry, with index 0 scoring highest.
     */
    private String[] mNumbers;

    private String[] mNames;

    private String[] mContactUris;

    private String[] mThumbUris;

    private String[] mPhotoUris;

    private int[] mScores;

    private Worker mWorker = new Worker();

    /**
     * False from readLogData or a content change until ServiceTask.onFinish publishes new arrays;
     * while false, requests are queued instead of answered.
     */
    private boolean mDataReady;

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    /**
     * Time handler used to ultimately kill off the service.
     */
    private Handler mHandler = new Handler();

    /**
     * Registered in onCreate and unregistered in onDestroy; its onChange runs through mHandler.
     */
    private ChangeObserver mChangeObserver = new ChangeObserver(mHandler);

    private Runnable mSelfKillRunnable = new Runnable() {

        @Override
        public void run() {
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        getContentResolver().registerContentObserver(Calls.CONTENT_URI, true, mChangeObserver);
        getContentResolver().registerContentObserver(MESSAGING_URI, true, mChangeObserver);
        getContentResolver().registerContentObserver(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, true, mChangeObserver);
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(mChangeObserver);
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start cancels the pending stop and reposts it below, so the service stops five
        // minutes after the most recent start command.
        mHandler.removeCallbacks(mSelfKillRunnable);
        long now = System.currentTimeMillis();
        // Because && binds tighter than ||, a load starts when data is not ready, or when a
        // finished load is older than half an hour or stamped in the future. Example: stamped at
        // 10:00, a start at 10:20 reuses the arrays and one at 10:31 reloads.
        if (!mDataReady || mTimeStamp != INVALID_TIME && (now < mTimeStamp || now > (mTimeStamp + HALF_HOUR))) {
            readLogData();
        }
        mHandler.postDelayed(mSelfKillRunnable, FIVE_MINUTES);
        // START_NOT_STICKY means the system does not restart the service on its own after killing
        // it; only a new start command does.
        return START_NOT_STICKY;
    }

    /**
     * Clearing mDataReady first makes requests arriving during the load queue up instead of
     * receiving the old arrays.
     */
    private void readLogData() {
        mDataReady = false;
        // Cancelling earlier tasks makes only the newest load able to publish results, since
        // onFinish does nothing for a cancelled task.
        mWorker.cancelAll();
        mWorker.post(new ServiceTask());
    }

    /**
     * A non-null msg is a client request; null is the call from onFinish that flushes the queue.
     */
    private void getCommunicationList(Message msg) {
        if (!mDataReady) {
            // The incoming message is recycled by the Looper after handleMessage returns, so a
            // copy with its replyTo is kept instead of the original.
            Message message = Message.obtain();
            message.copyFrom(msg);
            mPendingRequests.add(message);
        } else {
            try {
                Message message = Message.obtain(null, RESULT_COMMUNICATION_LIST);
                Bundle bundle = new Bundle();
                bundle.putStringArray(CONTACTS_NUMBERS, mNumbers);
                bundle.putStringArray(CONTACTS_NAMES, mNames);
                bundle.putStringArray(CONTACTS_THUMBS, mThumbUris);
                bundle.putStringArray(CONTACTS_PHOTOS, mPhotoUris);
                bundle.putStringArray(CONTACTS_URI, mContactUris);
                bundle.putIntArray(SCORES, mScores);
                bundle.putLong(LAST_UPDATE, mTimeStamp);
                message.setData(bundle);
                // A direct request is answered only to its own sender; entries still queued are
                // flushed later by onFinish.
                if (msg != null) {
                    msg.replyTo.send(message);
                } else if (mPendingRequests.size() > 0) {
                    // Every queued client receives its own copy of the reply, since a Message can
                    // be queued only once; a client that can no longer be reached is skipped.
                    for (Message mess : mPendingRequests) {
                        try {
                            mess.replyTo.send(Message.obtain(message));
                        } catch (RemoteException e) {
                            Log.w(TopContactsService.class.getPackage().getName(), "Could not send message");
                        }
                    }
                    mPendingRequests.clear();
                }
            } catch (RemoteException e) {
                Log.w(TopContactsService.class.getPackage().getName(), "Could not send message");
            }
        }
    }

    /**
     * Adds a score for every call in the last 30 days to the entry for its number, newest call
     * first.
     */
    private static void readCallLogItems(HashMap<String, LogItem> items, ContentResolver resolver) {
        Cursor callLogCursor = null;
        try {
            callLogCursor = resolver.query(Calls.CONTENT_URI, new String[] {
                    Calls.DATE, Calls.NUMBER, Calls.TYPE }, Calls.DATE + " >= " + (System.currentTimeMillis() - ONE_MONTH), null, Calls.DATE + " DESC");
            if (callLogCursor != null && callLogCursor.moveToFirst()) {
                while (!callLogCursor.isAfterLast()) {
                    String number = callLogCursor.getString(callLogCursor.getColumnIndexOrThrow(Calls.NUMBER));
                    if (isValidNumber(number)) {
                        // The contact lookup runs once per distinct number; later rows for that
                        // number only add score.
                        if (!items.containsKey(number)) {
                            items.put(number, createLogItem(number, resolver));
                        }
                        // The item was created, and its starred flag set, before the first
                        // addToScore, so the starred bonus applies to every row.
                        items.get(number).addToScore(getCallScore(callLogCursor.getString(callLogCursor.getColumnIndexOrThrow(Calls.DATE)), callLogCursor.getString(callLogCursor.getColumnIndexOrThrow(Calls.TYPE))));
                    }
                    callLogCursor.moveToNext();
                }
            }
        } finally {
            if (callLogCursor != null) {
                callLogCursor.close();
            }
        }
    }

    /**
     * Same pattern as the call log, using inbox rows and the message score curve;
     * readOutgoingMessageLogItems does the same for sent rows, so one map collects all three
     * sources.
     */
    private static void readIncomingMessageLogItems(
            HashMap<String, LogItem> items, ContentResolver resolver) {
        Cursor messagingCursor = null;
        try {
            messagingCursor = resolver
                    .query(MESSAGING_INBOX_URI, new String[] {
                            MESSAGE_DATE, MESSAGE_NUMBER
                    }, MESSAGE_DATE + " >= " + (System.currentTimeMillis() - ONE_MONTH), null,
                            null);
            if (messagingCursor != null && messagingCursor.moveToFirst()) {
                while (!messagingCursor.isAfterLast()) {
                    String number = messagingCursor.getString(messagingCursor
                            .getColumnIndexOrThrow(MESSAGE_NUMBER));
                    if (isValidNumber(number)) {
                        if (!items.containsKey(number)) {
                            items.put(number, createLogItem(number, resolver));
                        }
                        items.get(number).addToScore(
                                getMessageScore(messagingCursor.getString(messagingCursor
                                        .getColumnIndexOrThrow(MESSAGE_DATE))));
                    }
                    messagingCursor.moveToNext();
                }
            }
        } finally {
            if (messagingCursor != null) {
                messagingCursor.close();
            }
        }
    }

    private static void readOutgoingMessageLogItems(HashMap<String, LogItem> items,ContentResolver resolver) {
        Cursor messagingCursor = null;
        try {
            messagingCursor = resolver
                    .query(MESSAGING_SENT_URI, new String[] {
                            MESSAGE_DATE, MESSAGE_NUMBER
                    }, MESSAGE_DATE + " >= " + (System.currentTimeMillis() - ONE_MONTH), null,
                            null);
            if (messagingCursor != null && messagingCursor.moveToFirst()) {
                while (!messagingCursor.isAfterLast()) {
                    String number = messagingCursor.getString(messagingCursor
                            .getColumnIndexOrThrow(MESSAGE_NUMBER));
                    if (isValidNumber(number)) {
                        if (!items.containsKey(number)) {
                            items.put(number, createLogItem(number, resolver));
                        }
                        items.get(number).addToScore(
                                getMessageScore(messagingCursor.getString(messagingCursor
                                        .getColumnIndexOrThrow(MESSAGE_DATE))));
                    }
                    messagingCursor.moveToNext();
                }
            }
        } finally {
            if (messagingCursor != null) {
                messagingCursor.close();
            }
        }
    }

    /**
     * Accepts a leading digit or '+', then only digits, spaces or hyphens. Example: "+46 70-123"
     * passes, while "12a", "" and a lone "+" fail, so addresses such as names or emails get no
     * entry.
     */
    private static boolean isValidNumber(String number) {
        if (number == null || number.equals("") || number.equals("+")) {
            return false;
        }
        if (number.length() > 0) {
            char[] array = number.toCharArray();
            if (!Character.isDigit(array[0]) && array[0] != '+') {
                return false;
            }
            for (int i = 1; i < number.length(); i++) {
                if (!Character.isDigit(array[i]) && array[i] != ' ' && array[i] != '-') {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the entry for one number and fills in contact details from a PhoneLookup match, if
     * any.
     */
    private static LogItem createLogItem(String number, ContentResolver resolver) {
        LogItem result = new LogItem(number);
        Cursor contactsCursor = null;
        try {
            // The number is encoded before being appended, so characters such as '+' and spaces
            // survive as one path segment.
            Uri filterUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            contactsCursor = resolver.query(filterUri, new String[] {
                    PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_THUMBNAIL_URI, PhoneLookup.PHOTO_URI, PhoneLookup.LOOKUP_KEY, PhoneLookup.STARRED, PhoneLookup._ID}, null, null, null);

            if (contactsCursor != null && contactsCursor.moveToFirst()) {
                if (contactsCursor.getCount() > 0) {
                    result.setDisplayName(contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME)));
                    result.setThumbUri(contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(PhoneLookup.PHOTO_THUMBNAIL_URI)));
                    result.setPhotoUri(contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(PhoneLookup.PHOTO_URI)));
                    // The contact's lookup key becomes the contact id, so different numbers of one
                    // contact share an id and are merged in combineDuplicates.
                    result.setContactId(contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(PhoneLookup.LOOKUP_KEY)));
                    long id = contactsCursor.getLong(contactsCursor.getColumnIndexOrThrow(PhoneLookup._ID));
                    // The contact URI combines the row id with the lookup key.
                    Uri lookupUri = Contacts.getLookupUri(id, result.getContactId());
                    result.setContactUri(lookupUri.toString());
                    // The starred flag is set here, before any score is added, because addToScore
                    // reads it when adding.
                    result.setStarred(contactsCursor.getInt(contactsCursor.getColumnIndexOrThrow(PhoneLookup.STARRED)) == 1);
                }
            } else {
                // Number is not in the contacts, so it gets an id built from the number itself.
                result.setContactId(null);
            }
        } finally {
            if (contactsCursor != null) {
                contactsCursor.close();
            }
        }
        return result;
    }

    /**
     * Maps one call's date and type to a score that falls with age, with missed calls capped at
     * 120 and other calls at 100; unparseable date or type scores 0.
     */
    private static int getCallScore(String date, String type) {
        long time;
        boolean isMissedCall = false;
        int score = 0;
        try {
            time = Long.valueOf(date);
            if (Integer.parseInt(type) == Calls.MISSED_TYPE) {
                isMissedCall = true;
            }
        } catch(NumberFormatException e) {
            return score;
        }
        // From here, time is the call's age in milliseconds; a date in the future gives a negative
        // age.
        time = System.currentTimeMillis() - time;
        if (isMissedCall) {
            if (time <= (ONE_HOUR * 48)) {
                // Linear fall over 48 hours. Example: a missed call 24 hours old scores 120 - 55 =
                // 65, and one 48 hours old scores 10.
                score = 120 - (int)(110 * (time * (1 / (ONE_HOUR * 48f))));
            } else {
                // After two days the missed-call score loses 5 points every 14 whole days.
                // Example: 16 days scores 10 - 5 = 5, and 30 days about 0.
                score = 10 - (int)(5 * (1 / 14f) * (time / ONE_DAY - 2));
            }
        } else {
            if (time <= (ONE_DAY * 10)) {
                // Whole days only, since time / ONE_DAY is integer division. Example: 3.5 days
                // scores 100 - 15 = 85, and exactly 10 days scores 50.
                score = (int)(100 - 5 * (time / ONE_DAY));
            } else {
                // Loses 2.5 points per day after day 10. Example: 20 days scores 25, and 30 days
                // scores 0.
                score = 50 - (int)(2.5f * ((time / ONE_DAY) - 10));
            }
        }
        // Scores outside the range for the call kind become 0, for example a call dated far enough
        // in the future.
        if (score < 0 || (score > 100 && !isMissedCall) || (score > 120 && isMissedCall)) {
            score = 0;
        }

        return score;
    }

    /**
     * Same shape as the non-missed call curve but capped at 80. Example: 2 days scores 70, 10 days
     * scores 30, 20 days scores 15, and 30 days scores 0.
     */
    private static int getMessageScore(String date) {
        long time;
        int score = 0;
        try {
            time = Long.valueOf(date);
        } catch(NumberFormatException e) {
            return score;
        }
        time = System.currentTimeMillis() - time;
        if (time <= (ONE_DAY * 10)) {
            score = (int)(80 - 5 * (time / ONE_DAY));
        } else {
            score = 30 - (int)(1.5f * ((time / ONE_DAY) - 10));
        }
        // Out-of-range values, such as from a date far enough in the future, become 0 instead of
        // being clamped.
        if (score < 0 || score > 80) {
            score = 0;
        }
        return score;
    }

    /**
     * Merges per-number entries into per-contact entries by summing scores, which already hold
     * the starred bonus, into the first entry seen for each contact id.
     */
    private static ArrayList<LogItem> combineDuplicates(HashMap<String, LogItem> logItems) {

        HashMap<String, LogItem> result = new HashMap<String, LogItem>();
        for (LogItem item : logItems.values()) {
            //Discard invalid numbers
            if (item.getNumber().length() == 0 || item.getNumber().charAt(0) == '-') {
                continue;
            }

            // Keyed by the prefix plus number, so unmatched numbers never merge with each other.
            if (item.getContactId() == null) {
                    result.put(NONE_CONTACT_ITEM + item.getNumber(), item);
                    continue;
            }
            // The surviving entry keeps its own number, name and photos; with HashMap iteration
            // order, which number represents a contact is not fixed.
            if (result.containsKey(item.getContactId())) {
                result.get(item.getContactId()).mScore += item.getScore();
            } else {
                result.put(item.getContactId(), item);
            }
        }
        // Output order is arbitrary; the caller sorts it.
        return new ArrayList<LogItem>(result.values());
    }

    /**
     * Fallback list used only when no entry was scored: all starred contacts, with no number and a
     * score of 0.
     */
    private static ArrayList<LogItem> getStarredContacts(final ContentResolver resolver) {
        ArrayList<LogItem> result = new ArrayList<LogItem>();
        Cursor starredCursor = null;
        try {
            // Selection uses a bound "1" argument against STARRED instead of building the value
            // into the string.
            starredCursor = resolver.query(Contacts.CONTENT_URI, new String[] {
                    PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_THUMBNAIL_URI, PhoneLookup.PHOTO_URI, Contacts.LOOKUP_KEY, Contacts._ID}, PhoneLookup.STARRED
                    + " = ?", new String[] {
                "1"
                    }, null);
            if (starredCursor != null && starredCursor.moveToFirst()) {
                while (!starredCursor.isAfterLast()) {
                    // Uses the no-number constructor, so getNumber returns null and the published
                    // number for these entries is null.
                    LogItem item = new LogItem();
                    item.setDisplayName(starredCursor.getString(starredCursor
                            .getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME)));
                    item.setThumbUri(starredCursor.getString(starredCursor
                            .getColumnIndexOrThrow(PhoneLookup.PHOTO_THUMBNAIL_URI)));
                    item.setPhotoUri(starredCursor.getString(starredCursor
                            .getColumnIndexOrThrow(PhoneLookup.PHOTO_URI)));
                    item.setContactId(starredCursor.getString(starredCursor
                            .getColumnIndexOrThrow(Contacts.LOOKUP_KEY)));
                    long id = starredCursor.getLong(starredCursor
                            .getColumnIndexOrThrow(PhoneLookup._ID));
                    Uri lookupUri = Contacts.getLookupUri(id, item.getContactId());
                    item.setContactUri(lookupUri.toString());
                    result.add(item);
                    starredCursor.moveToNext();
                }
            }
        } finally {
            if (starredCursor != null) {
                starredCursor.close();
            }
        }

        return result;
    }

    /**
     * One ranked entry: a phone number, its contact details if matched, and a running score summed
     * from calls and messages.
     */
    public static class LogItem {
        private boolean mStarred;

        private String mNumber;

        private String mDisplayName;

        private String mThumbUri;

        private String mPhotoUri;

        private String mContactUri;

        private String mContactId;

        private int mScore;

        public LogItem() {
        }

        public LogItem(String number) {
            mNumber = number;
        }

        public void setDisplayName(String displayName) {
            mDisplayName = displayName;
        }

        public void setThumbUri(String thumbUri) {
            mThumbUri = thumbUri;
        }

        public void setPhotoUri(String photoUri) {
            mPhotoUri = photoUri;
        }

        public void setContactUri(String contactUri) {
            mContactUri = contactUri;
        }

        /**
         * A null id becomes the prefix plus mNumber, so the number must already be set when this
         * runs.
         */
        public void setContactId(String contactId) {
            if (contactId != null) {
                mContactId = contactId;
            } else {
                mContactId = NONE_CONTACT_ITEM + mNumber;
            }
        }

        public void setStarred(boolean starred) {
            mStarred = starred;
        }

        /**
         * Starred entries get 1.2 times each score, truncated to int by the compound assignment.
         * Example: mScore 10 plus a score of 85 gives (int)(10 + 102.0) = 112.
         */
        public void addToScore(int score) {
            if (mStarred) {
                mScore += 1.2f * score;
            } else {
                mScore += score;
            }
        }

        public String getNumber() {
            return mNumber;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public String getThumbUri() {
            return mThumbUri;
        }

        public String getPhotoUri() {
            return mPhotoUri;
        }

        public String getContactUri() {
            return mContactUri;
        }

        public String getContactId() {
            return mContactId;
        }

        public int getScore() {
            return mScore;
        }
    }

    /**
     * Any change to the call log, SMS or phone lookup marks data stale but starts no load;
     * requests then queue until the next onStartCommand calls readLogData.
     */
    private class ChangeObserver extends ContentObserver {
        public ChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            mDataReady = false;
        }

    }

    /**
     * One load run: onExecute gathers and ranks entries into mLogItems, then onFinish publishes
     * them into the service's arrays unless the task was cancelled.
     */
    protected class ServiceTask extends Worker.Task {
        private ArrayList<LogItem> mLogItems;

        @Override
        public void onExecute() {
            HashMap<String, LogItem> items = new HashMap<String, LogItem>();
            final ContentResolver resolver = getContentResolver();
            // Cancellation is checked between stages, so a superseded load stops early without
            // querying further providers.
            if (isCanceled()) {
                return;
            }
            try {
                readCallLogItems(items, resolver);
                if (isCanceled()) {
                    return;
                }
                readIncomingMessageLogItems(items, resolver);
                readOutgoingMessageLogItems(items, resolver);
                // Scores from calls, inbox and sent messages are all in the map before merging, so
                // a contact's total spans every source.
                mLogItems = combineDuplicates(items);
                Collections.sort(mLogItems, new Comparator<LogItem>() {

                    @Override
                    public int compare(LogItem lhs, LogItem rhs) {
                        // Descending by score; subtraction does not overflow for scores in this
                        // range.
                        return rhs.getScore() - lhs.getScore();
                    }
                });
                if (isCanceled()) {
                    return;
                }
                // Only an empty ranking falls back to starred contacts; a short, non-empty ranking
                // is not padded.
                if (mLogItems.size() == 0) {
                    mLogItems = getStarredContacts(resolver);
                }
            } catch (RuntimeException e) {
                Log.e(TopContactsService.class.getPackage().getName(), "Could not read from database: ", e);
                // A failed query leaves mLogItems null, which onFinish publishes as empty arrays
                // with mDataReady still set to true.
                mLogItems = null;
            }
        }

        /**
         * Publishes up to RESULT_LIMIT entries; a cancelled task leaves the old arrays and
         * mDataReady false untouched.
         */
        @Override
        public void onFinish() {
            if (!isCanceled()) {
                // limit is the smaller of RESULT_LIMIT and the list size, or 0 when the load
                // failed. Example: 25 entries give 18, and 7 entries give 7.
                int limit = 0;
                if (mLogItems != null) {
                    if (RESULT_LIMIT > mLogItems.size()) {
                        limit = mLogItems.size();
                    } else {
                        limit = RESULT_LIMIT;
                    }
                }
                mNumbers = new String[limit];
                mNames = new String[limit];
                mThumbUris = new String[limit];
                mPhotoUris = new String[limit];
                mContactUris = new String[limit];
                mScores = new int[limit];
                for (int i = 0; i < limit; i++) {
                    LogItem item = mLogItems.get(i);
                    mNumbers[i] = item.getNumber();
                    mNames[i] = item.getDisplayName();
                    mThumbUris[i] = item.getThumbUri();
                    mPhotoUris[i] = item.getPhotoUri();
                    mContactUris[i] = item.getContactUri();
                    mScores[i] = item.getScore();
                }
                // The timestamp is taken at publish time, so the half-hour reuse window in
                // onStartCommand counts from here.
                mTimeStamp = System.currentTimeMillis();
                mDataReady = true;
                // Requests that arrived while loading are answered now with the new arrays.
                if (mPendingRequests.size() > 0) {
                    getCommunicationList(null);
                }
            }

        }
    }
}
