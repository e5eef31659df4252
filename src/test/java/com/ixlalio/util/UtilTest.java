/*
 * Robolectric tests for four utilities in this package. The first test covers PermissionManager,
 * which queues permission requests behind a single PermissionsActivity dialog. The second covers
 * Secret, which signs a URI by appending a secret query parameter. The third covers HWUtils'
 * reading of query parameter names, and the last covers IxlalioStorage's URL queue and status
 * list. Each test builds its own objects on the shared Robolectric application. The storage test
 * also writes into the same preferences file the storage reads, to feed it malformed JSON.
 */
package com.ixlalio.util;

import static android.Manifest.permission.CAMERA;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.ixlalio.sdk.IxlalioTest;
import com.ixlalio.sdk.offerwall.OfferWallItemStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * The Robolectric application; started activities, permission grants and shared preferences in
     * the tests below all go through it.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Test public void permissionRequestsShareOneDialogAndGrantedOnesAnswerAtOnce() {
        Activity game = Robolectric.setupActivity(Activity.class);
        PermissionManager manager = new PermissionManager(game);
        List<Boolean> granted = new ArrayList<>();
        // Two requests for the same permission before any dialog exists; the two started-activity
        // checks below show that only one PermissionsActivity intent is started for both.
        manager.request(new String[]{CAMERA}, r -> granted.add(r.Granted()));
        manager.request(new String[]{CAMERA}, r -> granted.add(r.Granted()));
        // Kept so the dialog activity can be built by hand later, since Robolectric only records
        // started activities and does not run them.
        Intent ask = shadowOf(game).getNextStartedActivity();
        assertNull(shadowOf(game).getNextStartedActivity());
        // a request that needs no dialog is answered alone, and the others wait on
        manager.request(null, r -> granted.add(r.Granted()));
        assertEquals(asList(true), granted);
        // closed without an answer: every waiting request hears the permission is not granted
        Robolectric.buildActivity(PermissionsActivity.class, ask).setup().pause().stop().destroy();
        // Drains the main looper so callbacks posted to it have run before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(true, false, false), granted);
        // an interrupted dialog answers with empty arrays, which is no grant either
        new PermissionManager(app).request(new String[]{CAMERA}, r -> granted.add(r.Granted()));
        Robolectric.buildActivity(PermissionsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get()
                .onRequestPermissionsResult(1, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(true, false, false, false), granted);
        // Drops leftover intents on the game activity so the final assertNull sees only what the
        // granted-path requests start.
        shadowOf(game).clearNextStartedActivities();
        shadowOf(app).grantPermissions(CAMERA);
        manager.request(new String[]{CAMERA}, r -> granted.add(r.Granted()));
        manager.request(null, r -> granted.add(r.Granted()));
        // Six answers in all: the dialog-free one, two from the closed dialog, one from the
        // interrupted dialog, then two immediate grants.
        assertEquals(asList(true, false, false, false, true, true), granted);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test public void signHashesSecretWithSortedPairs() {
        // The query lists b before a, and the signed URI keeps that order and appends the secret
        // parameter at the end.
        Uri signed = new Secret("s").sign(Uri.parse("https://h/p?b=2&a=1").buildUpon());
        assertEquals("https://h/p?b=2&a=1&secret=107f49af72b532e959c5e0e6284dad7f1ad57a21", signed.toString());
        // The same pairs in the other order give the same secret, so the digest does not depend on
        // the order of the pairs in the URI.
        assertEquals(signed.getQueryParameter("secret"),
                new Secret("s").sign(Uri.parse("https://h/p?a=1&b=2").buildUpon()).getQueryParameter("secret"));
    }

    @Test public void queryParameterNamesAreDecodedDistinctAndInOrder() {
        // a%20b appears twice and c has no value; names come out decoded, once each, in first-seen
        // order.
        assertEquals(asList("a b", "c"), new ArrayList<>(HWUtils.getQueryParameterNames(Uri.parse("x://h?a%20b=1&c&a%20b=2"))));
        // A URI with no query yields an empty collection, not null.
        assertTrue(HWUtils.getQueryParameterNames(Uri.parse("x://h")).isEmpty());
        // mailto:a@b is an opaque URI, and the test expects the same exception Android's Uri
        // raises for query access on one.
        assertThrows(UnsupportedOperationException.class, () -> HWUtils.getQueryParameterNames(Uri.parse("mailto:a@b")));
    }

    @Test public void storageKeepsUrlsUntilTakenAndOneStatusPerStoreId() throws Exception {
        IxlalioStorage storage = new IxlalioStorage(app);
        // Taking from an empty store returns null rather than an empty array.
        assertNull(storage.take());
        storage.save("u1");
        storage.save("u2");
        storage.save("u1");
        storage.remove("u1");
        storage.remove("never-saved");
        // Trace: saves u1, u2, u1, then one remove of u1 leaves u2, u1, so duplicates are kept as
        // separate entries and remove drops the earlier copy. Removing a URL never saved changes
        // nothing.
        assertArrayEquals(new String[]{"u2", "u1"}, storage.take());
        // take empties the store, so a second take finds nothing.
        assertNull(storage.take());
        storage.save("u3");
        storage.remove("u3");
        assertNull(storage.take());

        assertTrue(storage.getStatuses().isEmpty());
        OfferWallItemStatus first = IxlalioTest.status("t1", "com.a");
        storage.saveStatus(first);
        storage.saveStatus(IxlalioTest.status("t2", "com.b"));
        // t3 has the same second argument as t1, so it replaces t1 and lands after t2, giving t2,
        // t3.
        storage.saveStatus(IxlalioTest.status("t3", "com.a"));
        List<String> kept = new ArrayList<>();
        for (OfferWallItemStatus s : storage.getStatuses()) kept.add(s.getTransactionId());
        assertEquals(asList("t2", "t3"), kept);
        SharedPreferences prefs = app.getSharedPreferences("com.ixlalio", Context.MODE_PRIVATE);
        // An empty JSON object ahead of a valid status is skipped, so t1 becomes the first entry.
        prefs.edit().putString("statuses", "[{}," + first.toJSON() + "]").commit();
        assertEquals("t1", storage.getStatuses().get(0).getTransactionId());
        prefs.edit().putString("statuses", "oops").commit();
        // Text that is not a JSON array makes getStatuses return null instead of an empty list.
        assertNull(storage.getStatuses());
    }
}
