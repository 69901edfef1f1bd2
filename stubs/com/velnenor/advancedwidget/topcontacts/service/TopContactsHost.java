/*
 * The start: hosts TopContactsService under Robolectric the way Android does, on the contacts,
 * calls and messages of an input file, asks it for the list as a client would and prints the
 * reply. Run it with
 *     mvn -q test -Dtest=TopContactsHost -Dinput=stubs/sample.txt
 * The plain test run leaves it out, as its name is not a test's.
 */
package com.velnenor.advancedwidget.topcontacts.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads an input file into the stand-in providers, starts and binds the service, sends
 * GET_COMMUNICATION_LIST and prints the ranked list. Input, one record a line, '#' for comments,
 * times in hours before now:
 * <pre>
 * contact LOOKUP STARRED NUMBER[,NUMBER...] NAME...
 * call NUMBER HOURS_AGO TYPE
 * sms inbox|sent ADDRESS HOURS_AGO
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class TopContactsHost {

    private static final Uri INBOX_URI = Uri.parse("content://sms/inbox");
    private static final Uri SENT_URI = Uri.parse("content://sms/sent");

    private static final long ONE_HOUR = 60 * 60 * 1000;

    /**
     * How many times the main looper is run, 10 ms apart, while a reply is awaited.
     */
    private static final int WAIT_ROUNDS = 1000;

    @Test
    public void run() throws Exception {
        StubTelephonyProvider provider = installProviders();
        load(Files.readAllLines(Paths.get(System.getProperty("input", "stubs/sample.txt"))));
        ServiceController<TopContactsService> controller = start();
        Bundle reply = request(bind(controller));
        String[] numbers = reply.getStringArray(TopContactsService.CONTACTS_NUMBERS);
        String[] names = reply.getStringArray(TopContactsService.CONTACTS_NAMES);
        String[] uris = reply.getStringArray(TopContactsService.CONTACTS_URI);
        int[] scores = reply.getIntArray(TopContactsService.SCORES);
        for (int i = 0; i < numbers.length; i++) {
            System.out.println((i + 1) + ". " + scores[i] + "  " + numbers[i] + "  " + names[i]
                    + "  " + uris[i]);
        }
        System.out.println("last update: " + reply.getLong(TopContactsService.LAST_UPDATE));
        provider.shutdown();
    }

    /**
     * Registers the stand-in under the call-log, SMS and contacts authorities.
     */
    static StubTelephonyProvider installProviders() {
        return Robolectric.buildContentProvider(StubTelephonyProvider.class)
                .create(StubTelephonyProvider.AUTHORITIES).get();
    }

    /**
     * Inserts the records of the input lines; a line it can't read stops the load.
     */
    static void load(List<String> lines) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long now = System.currentTimeMillis();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\s+");
            ContentValues values = new ContentValues();
            String unreadable = "line " + (i + 1) + ": cannot read: " + line;
            try {
                if (fields[0].equals("contact") && fields.length >= 5
                        && fields[2].matches("[01]")) {
                    values.put(Contacts.LOOKUP_KEY, fields[1]);
                    values.put(Contacts.STARRED, Integer.parseInt(fields[2]));
                    values.put(Contacts.DISPLAY_NAME,
                            String.join(" ", Arrays.copyOfRange(fields, 4, fields.length)));
                    long id = ContentUris.parseId(resolver.insert(Contacts.CONTENT_URI, values));
                    for (String number : fields[3].split(",")) {
                        ContentValues phone = new ContentValues();
                        phone.put(Phone.CONTACT_ID, id);
                        phone.put(Phone.NUMBER, number);
                        resolver.insert(Phone.CONTENT_URI, phone);
                    }
                } else if (fields[0].equals("call") && fields.length == 4) {
                    values.put(Calls.NUMBER, fields[1]);
                    values.put(Calls.DATE, now - (long) (Double.parseDouble(fields[2]) * ONE_HOUR));
                    values.put(Calls.TYPE, Integer.parseInt(fields[3]));
                    resolver.insert(Calls.CONTENT_URI, values);
                } else if (fields[0].equals("sms") && fields.length == 4
                        && fields[1].matches("inbox|sent")) {
                    values.put("address", fields[2]);
                    values.put("date", now - (long) (Double.parseDouble(fields[3]) * ONE_HOUR));
                    resolver.insert(fields[1].equals("inbox") ? INBOX_URI : SENT_URI, values);
                } else {
                    throw new IllegalArgumentException(unreadable);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(unreadable, e);
            }
        }
    }

    /**
     * Creates the service and gives it a start command, as Android does.
     */
    static ServiceController<TopContactsService> start() {
        return Robolectric.buildService(TopContactsService.class).create().startCommand(0, 1);
    }

    /**
     * Binds the service and returns the Messenger a client talks to.
     */
    static Messenger bind(ServiceController<TopContactsService> controller) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopContactsService.class);
        return new Messenger(controller.get().onBind(intent));
    }

    /**
     * Sends GET_COMMUNICATION_LIST from a new client, whose replies are added to the list.
     */
    static void send(Messenger service, final List<Bundle> replies) throws RemoteException {
        Message message = Message.obtain(null, TopContactsService.GET_COMMUNICATION_LIST);
        message.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == TopContactsService.RESULT_COMMUNICATION_LIST) {
                    replies.add(msg.getData());
                }
            }
        });
        service.send(message);
    }

    /**
     * Runs the main looper until the list holds count replies, and fails after about ten seconds.
     */
    static void await(List<Bundle> replies, int count) throws InterruptedException {
        for (int i = 0; replies.size() < count; i++) {
            if (i == WAIT_ROUNDS) {
                throw new AssertionError("TopContactsService sent " + replies.size() + " of "
                        + count + " replies in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Asks for the list and returns the reply.
     */
    static Bundle request(Messenger service) throws Exception {
        List<Bundle> replies = new ArrayList<Bundle>();
        send(service, replies);
        await(replies, 1);
        return replies.get(0);
    }
}
