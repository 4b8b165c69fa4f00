/*
 * Serves contact and call-log rows from in-memory collections in answer to content queries,
 * choosing the answer by the URI's authority and path. A query can get the call log, the starred
 * contacts' ids, phone rows filtered by contact or by number, or one contact's photo bytes. Tests
 * fill the collections through addContact and addCall or directly, and serve() creates the
 * provider under both authorities. The lists are copy-on-write and the map is concurrent, so rows
 * can be added while another thread reads them.
 */
package com.renralia.companion.host;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's contacts and call log, as its providers serve them to the app (authorities
 * com.android.contacts and call_log): phone rows of contacts, starred contacts, lookup by number,
 * photos (as their thumbnail rows) and calls newest first. Phone rows come in the projection's
 * column order, as a provider gives them.
 */
public class ContactsHost extends ReadOnlyProvider {
    /** Phone rows: contact id, name, number, starred. */
    public final List<Object[]> phones = new CopyOnWriteArrayList<>();
    /** Calls: number, date. */
    public final List<Object[]> calls = new CopyOnWriteArrayList<>();
    /** Photos by contact id: encoded image bytes. */
    public final Map<Long, byte[]> photos = new ConcurrentHashMap<>();

    public static ContactsHost serve() {
        ProviderInfo info = new ProviderInfo();
        // A semicolon separates authorities in ProviderInfo, so this one provider answers both
        // contacts and call_log URIs.
        info.authority = "com.android.contacts;call_log";
        return Robolectric.buildContentProvider(ContactsHost.class).create(info).get();
    }

    public void addContact(long id, String name, String number, boolean starred) {
        phones.add(new Object[] {id, name, number, starred});
    }

    public void addCall(String number, long date) {
        calls.add(new Object[] {number, date});
        // Sorting after each add keeps the list newest first by date; List.sort is stable, so
        // calls with equal dates keep the order in which they were added.
        calls.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // Every call-log query gets the same five columns, whatever its projection or selection:
        // each call is a row with type 1, no name and a duration of 30.
        if ("call_log".equals(uri.getAuthority())) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"number", "type", "date", "name", "duration"});
            for (Object[] call : calls) {
                cursor.addRow(new Object[] {call[0], 1, call[1], null, 30});
            }
            return cursor;
        }
        // The path contacts alone lists only the ids of starred contacts, and ignores the
        // projection and selection.
        if (path.size() == 1 && path.get(0).equals("contacts")) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            for (Object[] phone : phones) {
                if ((Boolean) phone[3]) {
                    cursor.addRow(new Object[] {phone[0]});
                }
            }
            return cursor;
        }
        if (path.size() >= 2 && path.get(0).equals("data") && path.get(1).equals("phones")) {
            // A fourth path segment is the number to look up, with its spaces removed and compared
            // exactly with the stored numbers; for example, a path data/phones/x/555 1234 matches
            // only a row stored as 5551234.
            String number = path.size() == 4 ? path.get(3).replace(" ", "") : null;
            List<String> columns = Arrays.asList("contact_id", "data2", "display_name", "data1", "sort_key", "photo_id");
            String[] wanted = projection == null ? columns.toArray(new String[0]) : projection;
            MatrixCursor cursor = new MatrixCursor(wanted);
            for (Object[] phone : phones) {
                // A selection matches only as the exact text contact_id=<id>; any other non-null
                // selection matches no row.
                boolean ofContact = selection == null || selection.equals("contact_id=" + phone[0]);
                if (ofContact && (number == null || number.equals(phone[2]))) {
                    // The values line up with the columns list: data2 is always 2, the name serves
                    // as both display name and sort key, and photo_id is 0.
                    Object[] values = {phone[0], 2, phone[1], phone[2], phone[1], 0L};
                    Object[] row = new Object[wanted.length];
                    for (int i = 0; i < wanted.length; i++) {
                        // Each projected column must be one of the six names, in any order; its
                        // value is chosen by that name's position in the columns list.
                        row[i] = values[columns.indexOf(wanted[i])];
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }
        // Any other path falls through to a one-column data15 cursor, which has a row only for
        // contacts/<id>/photo when a photo is stored under that id, and is otherwise empty.
        MatrixCursor cursor = new MatrixCursor(new String[] {"data15"});
        if (path.size() == 3 && path.get(0).equals("contacts") && path.get(2).equals("photo")
                && photos.containsKey(Long.valueOf(path.get(1)))) {
            cursor.addRow(new Object[] {photos.get(Long.valueOf(path.get(1)))});
        }
        return cursor;
    }

}
