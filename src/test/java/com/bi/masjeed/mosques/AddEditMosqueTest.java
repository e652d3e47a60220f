/*
 * Covers adding and editing a mosque through TapMasjidLocation, a map picker, and
 * EditMosqueActivity, the form it opens. In add mode the picker starts with no intent and first
 * marks 'Your Location'. Its Next item then yields a form intent listing the names of nearby
 * mosques, which the form uses to refuse a duplicate name. In edit mode the flow starts from a
 * mosque profile, moves the point and sends the changes for admin approval. Each screen is built
 * from the intent the previous one started, and results are checked on the server with
 * mosque(token, id).
 */
package com.bi.masjeed.mosques;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.bi.masjeed.R;
import com.bi.masjeed.editMosque.EditMosqueActivity;
import com.bi.masjeed.editMosque.TapMasjidLocation;
import com.bi.masjeed.login.LoginActivity;
import com.bi.masjeed.models.Mosque;
import com.bi.masjeed.models.User;
import com.bi.masjeed.mosqueProfile.MosqueProfileActivity;
import com.bi.masjeed.nearbyMosque.NearbyMosqueActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddEditMosqueTest extends MosqueTestSupport {

    /**
     * Edit fields in the order fill() assigns values: name, about, info, service, program, event.
     */
    private static final int[] FIELDS = {R.id.nameEditText, R.id.aboutEditText, R.id.infoEditText,
            R.id.serviceEditText, R.id.programEditText, R.id.eventEditText};

    /** The add-mode picker at the device's first fix, once the mosques around it are known. */
    private Intent addForm(TapMasjidLocation picker) {
        // The info window reads 'Your Location' once the device's first fix is placed on the map.
        waitFor(() -> "Your Location".equals(infoWindowOf(mapOf(picker)).getText().toString()));
        Intent[] form = new Intent[1];
        // Next is pressed again on each check until the started intent carries a non-empty name
        // list. Until the surrounding mosques are known, the list is empty. The one-element array
        // carries the latest intent out of the lambda.
        waitFor(() -> {
            shadowOf(picker).clickMenuItem(R.id.action_nextForm);
            form[0] = next(picker);
            return !form[0].getStringArrayListExtra("mosqueNameListKey").isEmpty();
        });
        return form[0];
    }

    /** The add form of a user signed in near the city, with its name filled in. */
    private EditMosqueActivity filledAddForm(String name) {
        signInNearCity();
        TapMasjidLocation picker = start(TapMasjidLocation.class, null);
        EditMosqueActivity form = start(EditMosqueActivity.class, addForm(picker));
        fill(form, name);
        return form;
    }

    private static View mapOf(TapMasjidLocation picker) {
        return picker.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    /** A finger tapping the map dx pixels right of its centre. */
    private void tapMap(TapMasjidLocation picker, float dx) {
        View map = mapOf(picker);
        // Down and up share one down time and position, 50 ms apart, forming a single tap;
        // settle() then lets the picker handle it.
        long time = SystemClock.uptimeMillis();
        // For example, on a 400-pixel-wide map, dx = 100 gives x = 300, right of the centre.
        float x = map.getWidth() / 2f + dx, y = map.getHeight() / 2f;
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private void fill(Activity form, String... values) {
        // The i-th value goes into FIELDS[i]; fewer values leave the later fields untouched, and
        // more than six would run past FIELDS.
        for (int i = 0; i < values.length; i++) ((EditText) form.findViewById(FIELDS[i])).setText(values[i]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addMosqueAtATappedPointUploadsTheFormWithPictureAndOpensNearby() throws IOException {
        signInNearCity();
        TapMasjidLocation picker = start(TapMasjidLocation.class, null);
        // The returned intent is ignored here; the call only makes sure the surrounding mosques
        // are loaded before the tap moves the point.
        addForm(picker);
        tapMap(picker, 100);
        shadowOf(picker).clickMenuItem(R.id.action_nextForm);
        Intent formIntent = next(picker);
        // isAddMosqueBundleKey marks the form as add mode, which is titled 'Add Masjid'.
        assertTrue(formIntent.getBooleanExtra("isAddMosqueBundleKey", false));
        EditMosqueActivity form = start(EditMosqueActivity.class, formIntent);
        assertEquals("Add Masjid", form.getSupportActionBar().getTitle());
        fill(form, "Masjid Baru", "A new mosque", "Open all day", "Prayers", "Study", "Eid");

        form.findViewById(R.id.changePictureButton).performClick();
        Intent chooser = next(form);
        // The picture comes back as the data URI of the chooser's result.
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(pictureFile()));

        shadowOf(form).clickMenuItem(R.id.action_submit);
        waitFor(form::isFinishing);
        assertEquals(NearbyMosqueActivity.class.getName(), next(form).getComponent().getClassName());
        Mosque added = mosque(user.token, "13");
        assertEquals("Masjid Baru", added.name);
        assertEquals("A new mosque", added.about);
        assertEquals("Eid", added.event);
        assertFalse(added.image.isEmpty());
        // The uploaded longitude equals the point carried in the form intent, which the rightward
        // tap placed east of LNG.
        Mosque chosen = formIntent.getParcelableExtra("mosqueBundleKey");
        assertEquals(chosen.longitude, added.longitude);
        assertTrue(Double.parseDouble(added.longitude) > LNG);
        // Forwarding the form's result code to the picker makes the picker finish too.
        shadowOf(picker).receiveResult(formIntent, shadowOf(form).getResultCode(), null);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void aNameTakenWithin100MetresIsRefused() {
        signInNearCity();
        TapMasjidLocation picker = start(TapMasjidLocation.class, null);
        Intent formIntent = addForm(picker);
        // Only Masjid Al-Ikhlas is within 100 metres of the fix, so it is the one name listed.
        assertEquals("[Masjid Al-Ikhlas]", formIntent.getStringArrayListExtra("mosqueNameListKey").toString());
        EditMosqueActivity form = start(EditMosqueActivity.class, formIntent);
        // The match ignores case: the lower-case name is still refused.
        fill(form, "masjid al-ikhlas");
        shadowOf(form).clickMenuItem(R.id.action_submit);
        assertEquals("masjid al-ikhlas sudah ada", ShadowToast.getTextOfLatestToast());
        // After pending work has run, the form is still open and mosque 13 does not exist, so
        // nothing was sent.
        settle();
        assertFalse(form.isFinishing());
        assertTrue(api("POST", "/api2/json/masjid/get/13", user.token).contains("no such masjid"));
    }

    @Test
    public void editFromProfileMovesThePointAndSendsTheChangesForApproval() {
        user = signIn("ana@example.com", "Ana");
        MosqueProfileActivity profile = start(MosqueProfileActivity.class,
                new Intent(context(), MosqueProfileActivity.class).putExtra("mosqueBundleKey", mosque(user.token, "2")));
        waitFor(() -> text(profile.getWindow().getDecorView(), R.id.mosqueName).equals("Masjid Nurul Huda"));
        shadowOf(profile).clickMenuItem(R.id.action_edit);
        Intent pickerIntent = next(profile);
        TapMasjidLocation picker = start(TapMasjidLocation.class, pickerIntent);
        assertEquals("Masjid Nurul Huda", infoWindowOf(mapOf(picker)).getText().toString());
        // A negative offset taps left of centre, moving the point west, as the longitude check
        // below shows.
        tapMap(picker, -80);
        shadowOf(picker).clickMenuItem(R.id.action_nextForm);
        Intent formIntent = next(picker);

        EditMosqueActivity form = start(EditMosqueActivity.class, formIntent);
        // The form loads the mosque itself, so its fields are awaited rather than read at once.
        waitFor(() -> text(form.getWindow().getDecorView(), R.id.nameEditText).equals("Masjid Nurul Huda"));
        assertEquals("Quran study after Maghrib", text(form.getWindow().getDecorView(), R.id.programEditText));
        ((EditText) form.findViewById(R.id.aboutEditText)).setText("Renovated in 2015");
        shadowOf(form).clickMenuItem(R.id.action_submit);
        // An edit does not finish the form at once: a dialog announces admin approval, and
        // pressing OK finishes the form.
        waitFor(() -> dialog().findViewById(R.id.contentTextView) != null);
        assertEquals("Your request to update mosque data has been sent, please wait for admin approval",
                text(dialog().getWindow().getDecorView(), R.id.contentTextView));
        press(dialog(), R.id.okButton);
        assertTrue(form.isFinishing());
        Mosque edited = mosque(user.token, "2");
        assertEquals("Renovated in 2015", edited.about);
        assertEquals("Masjid Nurul Huda", edited.name);
        assertTrue(Double.parseDouble(edited.longitude) < 106.8235);
        // Here the picker gets both the result code and the result intent, and finishes as in add
        // mode.
        shadowOf(picker).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void nextWithNoPointYetStaysOnTheMap() {
        user = signIn("ana@example.com", "Ana");
        TapMasjidLocation picker = start(TapMasjidLocation.class, null);
        // With no fix or tap there is no point yet, so Next starts nothing.
        shadowOf(picker).clickMenuItem(R.id.action_nextForm);
        assertNull(next(picker));
    }

    @Test
    public void submitWithAMosqueThatFailedToLoadSendsNothing() {
        user = signIn("ana@example.com", "Ana");
        EditMosqueActivity form = start(EditMosqueActivity.class,
                new Intent(context(), EditMosqueActivity.class).putExtra("mosqueIDBundleKey", "99"));
        waitFor(() -> "0: Failed to connect to server".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(form).clickMenuItem(R.id.action_submit);
        assertFalse(form.isFinishing());
    }

    @Test
    public void anUploadRefusedForItsKeySignsOut() {
        EditMosqueActivity form = filledAddForm("Masjid Baru");
        User stale = User.getSharedUser(context());
        // With an invalid token saved, the upload is refused with 401. The user is then signed
        // out: a toast shows, LoginActivity starts and the saved token becomes empty.
        stale.token = "expired";
        stale.saveUserInformationWithContext(context());
        shadowOf(form).clickMenuItem(R.id.action_submit);
        waitFor(form::isFinishing);
        assertEquals("401: Authentication failure, new authentication process will be performed", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), next(form).getComponent().getClassName());
        assertEquals("", User.getSharedUser(context()).token);
    }

    @Test
    public void arabicFormTextReachesTheServerIntact() {
        // Arabic text must reach the server unchanged through the upload.
        EditMosqueActivity form = filledAddForm("مسجد النور");
        shadowOf(form).clickMenuItem(R.id.action_submit);
        waitFor(form::isFinishing);
        assertEquals("مسجد النور", mosque(user.token, "13").name);
    }

    @Test
    public void anUploadThatReachesNoServerSaysSoAndKeepsTheForm() {
        EditMosqueActivity form = filledAddForm("Masjid Baru");
        // Stopping the server after the form is filled makes only the submit fail, and the form
        // stays open.
        server.stop();
        shadowOf(form).clickMenuItem(R.id.action_submit);
        waitFor(() -> "0: Failed to connect to server".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
    }
}
