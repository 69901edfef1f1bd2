/*
 * Each test loads records into the SQLite-backed providers that TopContactsHost installs, starts
 * and binds TopContactsService, sends GET_COMMUNICATION_LIST and checks the reply Bundle's
 * parallel arrays of numbers, names, URIs, photos and scores. setUp must run first.
 * TopContactsHost.load turns "hours ago" into dates from System.currentTimeMillis, and the service
 * must see that same instant. Later tests move time with the main looper's shadow and give start
 * commands through the ServiceController, to check when the service reloads and when it stops
 * itself.
 */
package com.velnenor.advancedwidget.topcontacts.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.CallLog.Calls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Tests the jobs of TopContactsService through the service as TopContactsHost hosts it, on data
 * put in through the stand-in providers. The service's package is instrumented so that it reads
 * Robolectric's clock, which stands still unless a test moves it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velnenor.advancedwidget.topcontacts.service")
public class TopContactsServiceTest {

    /**
     * idle runs the messages already due; idleFor moves Robolectric's clock forward and runs
     * whatever falls due, which is how the tests reach the service's delayed work.
     */
    private final ShadowLooper mLooper = shadowOf(Looper.getMainLooper());

    @Before
    public void setUp() {
        // The input's "hours ago" count from the wall clock, so the service's clock starts there.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
        // Must precede every load or insertCall, since both insert through the application's
        // ContentResolver into these providers.
        TopContactsHost.installProviders();
    }

    /**
     * Starts a fresh service over the given lines and returns its first reply; with no lines it
     * ranks only rows a test inserted directly.
     */
    private static Bundle list(String... lines) throws Exception {
        TopContactsHost.load(Arrays.asList(lines));
        return TopContactsHost.request(TopContactsHost.bind(TopContactsHost.start()));
    }

    /**
     * Pairs indices of the two arrays, so it relies on them having equal length; a repeated number
     * keeps only its later score.
     */
    private static HashMap<String, Integer> scoresByNumber(Bundle list) {
        HashMap<String, Integer> result = new HashMap<String, Integer>();
        String[] numbers = list.getStringArray(TopContactsService.CONTACTS_NUMBERS);
        for (int i = 0; i < numbers.length; i++) {
            result.put(numbers[i], list.getIntArray(TopContactsService.SCORES)[i]);
        }
        return result;
    }

    /**
     * Takes raw strings and skips load's parsing, so a test can store dates and types the service
     * cannot read; SQLite keeps a non-numeric value such as "x" as text even in an INTEGER column.
     */
    private static void insertCall(String number, String date, String type) {
        ContentValues values = new ContentValues();
        values.put(Calls.NUMBER, number);
        values.put(Calls.DATE, date);
        values.put(Calls.TYPE, type);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Calls.CONTENT_URI, values);
    }

    @Test
    public void ranksContactsFromCallsAndMessages() throws Exception {
        // 666, at 800 hours, and the inbox message from "Operator", which is no phone number, must
        // be absent from the four entries.
        Bundle list = list(
                "contact alice 1 111 Alice Andersson",
                "contact bob 0 222,333 Bob",
                "call 111 12 1",
                "call 222 30 2",
                "sms inbox 333 12",
                "sms sent 333 36",
                "call 444 1 3",
                "call 555 1 1",
                "call 666 800 1",
                "sms inbox Operator 2");
        // Bob 95 + 80 + 75 over two numbers; Alice 100 x 1.2; a fresh missed call over another.
        assertArrayEquals(new int[] { 250, 120, 118, 100 }, list.getIntArray(TopContactsService.SCORES));
        // Entries for numbers without a contact carry a null name; 444 outranks 555 at 118 against
        // 100.
        assertArrayEquals(new String[] { "Bob", "Alice Andersson", null, null },
                list.getStringArray(TopContactsService.CONTACTS_NAMES));
        String[] numbers = list.getStringArray(TopContactsService.CONTACTS_NUMBERS);
        // Bob's merged entry may report either of his numbers, so both are accepted.
        assertTrue(numbers[0].equals("222") || numbers[0].equals("333"));
        assertArrayEquals(new String[] { "111", "444", "555" }, Arrays.copyOfRange(numbers, 1, 4));
        // Alice is the first contact inserted, so her row id is 1, and the URI joins her lookup
        // key with that id.
        assertEquals("content://com.android.contacts/contacts/lookup/alice/1",
                list.getStringArray(TopContactsService.CONTACTS_URI)[1]);
        // Only the length is checked; it must match the four entries of the other arrays.
        assertEquals(4, list.getStringArray(TopContactsService.CONTACTS_PHOTOS).length);
    }

    @Test
    public void keepsTheEighteenBest() throws Exception {
        String[] lines = new String[20];
        for (int i = 0; i < lines.length; i++) {
            // Ages run 12, 36, 60 … 468 hours, e.g. i = 19 gives 24 × 19 + 12 = 468 for number
            // 119; older scores lower, so 100 to 117 fill the eighteen places and 118 and 119 drop
            // out.
            lines[i] = "call " + (100 + i) + " " + (24 * i + 12) + " 1";
        }
        String[] numbers = list(lines).getStringArray(TopContactsService.CONTACTS_NUMBERS);
        assertEquals(18, numbers.length);
        assertEquals("117", numbers[17]);
    }

    @Test
    public void scoresFallWithAgeAndUnreadableRowsScoreZero() throws Exception {
        // 901 has an unreadable date and 902 an unreadable type; both must still be listed, with
        // score 0.
        insertCall("901", "x", "1");
        insertCall("902", String.valueOf(System.currentTimeMillis()), "x");
        // Each record pairs with one expected score below, e.g. a missed call (type 3) 25 hours
        // old expects 63 and one 390 hours old expects 5; 107 lies 300 hours in the future and
        // expects 0.
        HashMap<String, Integer> scores = scoresByNumber(list(
                "call 101 25 3",
                "call 102 390 3",
                "call 103 84 1",
                "call 104 490 2",
                "sms inbox 105 50",
                "sms sent 106 490",
                "call 107 -300 1"));
        // Unboxing a missing number throws NullPointerException, so each assertion also checks
        // that the number is listed.
        assertEquals(63, (int) scores.get("101"));
        assertEquals(5, (int) scores.get("102"));
        assertEquals(85, (int) scores.get("103"));
        assertEquals(25, (int) scores.get("104"));
        assertEquals(70, (int) scores.get("105"));
        assertEquals(15, (int) scores.get("106"));
        assertEquals(0, (int) scores.get("107"));
        assertEquals(0, (int) scores.get("901"));
        assertEquals(0, (int) scores.get("902"));
    }

    @Test
    public void takesOnlyPhoneNumbers() throws Exception {
        String now = String.valueOf(System.currentTimeMillis());
        // Only the first is expected: "12a" holds a letter, "+" holds no digit and "-123" begins
        // with a minus.
        for (String number : new String[] { "+46 70-123", "12a", "+", "-123" }) {
            insertCall(number, now, "1");
        }
        assertEquals(Arrays.asList("+46 70-123"), Arrays.asList(
                list().getStringArray(TopContactsService.CONTACTS_NUMBERS)));
    }

    @Test
    public void fallsBackToStarredContacts() throws Exception {
        // With no calls or messages only starred contacts are returned, so Bob, who is not
        // starred, is left out.
        Bundle list = list("contact alice 1 111 Alice", "contact bob 0 222 Bob");
        assertArrayEquals(new String[] { "Alice" }, list.getStringArray(TopContactsService.CONTACTS_NAMES));
        assertArrayEquals(new String[] { null }, list.getStringArray(TopContactsService.CONTACTS_NUMBERS));
        assertArrayEquals(new int[] { 0 }, list.getIntArray(TopContactsService.SCORES));
    }

    @Test
    public void reloadsWhenStaleOrOlderThanHalfAnHour() throws Exception {
        TopContactsHost.load(Arrays.asList("call 111 12 1"));
        ServiceController<TopContactsService> controller = TopContactsHost.start();
        Messenger service = TopContactsHost.bind(controller);
        // The time of the first load, against which the later stamps are compared.
        long stamp = TopContactsHost.request(service).getLong(TopContactsService.LAST_UPDATE);

        TopContactsHost.load(Arrays.asList("call 222 1 1"));
        List<Bundle> replies = new ArrayList<Bundle>();
        TopContactsHost.send(service, replies);
        mLooper.idle();
        assertTrue(replies.isEmpty());
        // The inserted call made the data stale, so the request stays unanswered until this start
        // command reloads; the reply then holds both 111 and 222.
        controller.startCommand(0, 2);
        TopContactsHost.await(replies, 1);
        assertEquals(2, replies.get(0).getStringArray(TopContactsService.CONTACTS_NUMBERS).length);

        // A start 20 minutes after the load keeps the old stamp; one at 31 minutes reloads. The
        // new stamp is exactly 31 minutes later, since the clock moves only through idleFor.
        mLooper.idleFor(Duration.ofMinutes(20));
        controller.startCommand(0, 3);
        assertEquals(stamp, TopContactsHost.request(service).getLong(TopContactsService.LAST_UPDATE));
        mLooper.idleFor(Duration.ofMinutes(11));
        controller.startCommand(0, 4);
        assertEquals(stamp + Duration.ofMinutes(31).toMillis(),
                TopContactsHost.request(service).getLong(TopContactsService.LAST_UPDATE));
    }

    @Test
    public void answersEveryClientThatWaitedForTheLoad() throws Exception {
        TopContactsHost.load(Arrays.asList("call 111 12 1"));
        // No start command is given yet, so the requests below wait for the load that the start
        // command further down triggers.
        ServiceController<TopContactsService> controller =
                Robolectric.buildService(TopContactsService.class).create();
        Messenger service = TopContactsHost.bind(controller);
        // A client that has died before the load finishes must not keep the others waiting.
        Message fromDeadClient = Message.obtain(null, TopContactsService.GET_COMMUNICATION_LIST);
        // Every transaction to this client throws DeadObjectException, so the reply meant for it
        // fails.
        fromDeadClient.replyTo = new Messenger(new Binder() {

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                throw new DeadObjectException();
            }
        });
        service.send(fromDeadClient);
        List<Bundle> replies = new ArrayList<Bundle>();
        TopContactsHost.send(service, replies);
        TopContactsHost.send(service, replies);
        controller.startCommand(0, 1);
        // Both live clients must be answered even though the dead client's request was queued
        // ahead of theirs.
        TopContactsHost.await(replies, 2);
        for (Bundle reply : replies) {
            assertArrayEquals(new String[] { "111" },
                    reply.getStringArray(TopContactsService.CONTACTS_NUMBERS));
        }
    }

    @Test
    public void stopsFiveMinutesAfterTheLastStart() throws Exception {
        // Starts at 0 and 4 minutes: at 8 minutes the service still runs, 4 minutes after the last
        // start; at 9 it has stopped itself, 5 minutes after.
        ServiceController<TopContactsService> controller = TopContactsHost.start();
        mLooper.idleFor(Duration.ofMinutes(4));
        controller.startCommand(0, 2);
        mLooper.idleFor(Duration.ofMinutes(4));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        mLooper.idleFor(Duration.ofMinutes(1));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
