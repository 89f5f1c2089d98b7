/*
 * Drives the booking path through the UI. SelectTime collects a date, a time slot and a
 * description and passes them as extras to SelectPlace. SelectPlace looks up the address of the
 * map centre, requires a house number and a unit, and then posts the order. Each test builds its
 * intents with job, chooseTime and place, and then reads what the server recorded.
 */
package com.solvitix.karayab;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import com.solvitix.karayab.activities.SelectPlace;
import com.solvitix.karayab.activities.SelectTime;

import org.junit.Test;
import org.neshan.mapsdk.MapView;

import java.net.ServerSocket;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

public class BookingTest extends AppTestBase {

    /**
     * SelectTime reads these extras. The job id is a string here, while the posted order carries
     * it as the int 201.
     */
    Intent job() {
        return new Intent(app, SelectTime.class).putExtra("job_id", "201").putExtra("job_title", "لوله‌کشی").putExtra("job_icon", "job/201.svg");
    }

    /** SelectTime's Next with slot 5 and a description, as the user leaves it for SelectPlace. */
    Intent chooseTime(SelectTime time) {
        ((RadioButton) time.findViewById(R.id.time5)).setChecked(true);
        // click settles the looper before returning, so the intent that Next started is recorded
        // before next reads it.
        type(time, R.id.editTextTextMultiLine, "kitchen sink");
        click(time, R.id.next_level_btn);
        return next(SelectPlace.class);
    }

    /**
     * Collects pickers depth-first in view order; pickDate relies on this order giving day, month
     * and year at indexes 0, 1 and 2.
     */
    static void pickers(View view, List<NumberPicker> found) {
        if (view instanceof NumberPicker) found.add((NumberPicker) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) pickers(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** Picks a date in SelectTime's date picker: year, 0-based month, day. */
    static void pickDate(SelectTime time, int year, int month, int day) {
        click(time, R.id.change_date_tv);
        // SelectTime shows the date picker through the platform FragmentManager under this tag,
        // not through the support one.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) time.getFragmentManager().findFragmentByTag("Datepickerdialog")).getDialog();
        List<NumberPicker> found = new ArrayList<>();
        pickers(dialog.getWindow().getDecorView(), found);
        found.get(2).setValue(year);
        found.get(1).setValue(month);
        found.get(0).setValue(day);
        // The looper is idled after the positive click so that the date callback runs before the
        // dialog is dismissed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        dialog.dismiss();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Makes one down, move and up gesture from (100, 100), 50 ms apart. The gesture pans the map,
     * and SelectPlace then looks up the address of the new centre.
     */
    static void drag(MapView map, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    SelectPlace place(Intent intent) {
        // Granting the permission before start lets the screen skip the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return start(SelectPlace.class, intent);
    }

    @Test
    public void selectTimeShowsTodayAndHandsDateSlotAndDescriptionOn() throws Exception {
        // Pins the clock to a fixed instant in the Tehran zone, so the expected today label and
        // selected_date are known.
        SystemClock.setCurrentTimeMillis(ZonedDateTime.parse("2026-12-12T10:00:00+03:30[Asia/Tehran]").toInstant().toEpochMilli());
        SelectTime time = start(SelectTime.class, job());
        ImageView icon = time.findViewById(R.id.header_icon);
        // waitFor gives up silently after 100 rounds, so the assert is the actual check.
        waitFor(() -> svgShown(icon));
        assertTrue(svgShown(icon));
        assertEquals("لوله‌کشی", text(time, R.id.header_title));

        Intent place = chooseTime(time);
        assertEquals("شنبه 21 آذر 1405", text(time, R.id.today_tv));
        // selected_date is year/month/day with no zero padding.
        assertEquals("1405/9/21", place.getStringExtra("selected_date"));
        assertEquals(5, place.getIntExtra("selected_time", 0));
        assertEquals("kitchen sink", place.getStringExtra("job_desc"));
        assertEquals("201", place.getStringExtra("job_id"));
    }

    @Test
    public void nextWithoutASlotIsRefused() {
        SelectTime time = start(SelectTime.class, job());
        click(time, R.id.next_level_btn);
        assertEquals(app.getString(R.string.select_time_notice), toast());
        // Without a checked slot, the toast is shown and no screen is started.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void datePickerTakesALaterDateAndRefusesAnEarlierOne() {
        SelectTime time = start(SelectTime.class, job());
        String today = text(time, R.id.today_tv);
        // The label splits on spaces into four words, the fourth being the year.
        int year = Integer.parseInt(today.split(" ")[3]);
        // Month 0 is the first month, so this date lies before today and is refused, leaving the
        // label unchanged.
        pickDate(time, year, 0, 1);
        assertEquals(today, text(time, R.id.today_tv));

        pickDate(time, year + 1, 6, 30);
        // The picker's month 6 is shown and passed on as 7, so the date becomes (year + 1)/7/30.
        assertTrue(text(time, R.id.today_tv).endsWith(" 30 مهر " + (year + 1)));
        assertEquals((year + 1) + "/7/30", chooseTime(time).getStringExtra("selected_date"));
    }

    @Test
    public void placeIsGeocodedAndTheOrderPosted() throws Exception {
        // A signed-in session is needed because the order call sends the Bearer token.
        signIn("09121112233");
        SelectPlace place = place(chooseTime(start(SelectTime.class, job())));
        MapView map = place.findViewById(R.id.map);
        drag(map, -50, 30);
        waitFor(() -> text(place, R.id.address_tv).contains("تهران"));
        assertTrue(text(place, R.id.address_tv).startsWith(app.getString(R.string.address_label) + " تهران"));

        type(place, R.id.no_et, "12");
        type(place, R.id.unit_et, "3");
        type(place, R.id.desc_et, "second floor");
        // While baseUrl points at a socket that never answers, the tap must return within 5 s.
        // Each network timeout is 15 s, so this holds only if the call runs off the main thread.
        // Closing the socket ends the hung call.
        try (ServerSocket stalled = stall()) {
            long tapped = System.nanoTime();
            place.findViewById(R.id.next_level_btn).performClick();
            assertTrue(System.nanoTime() - tapped < 5_000_000_000L);
        }
        // settle drains that failed call before pointAt restores the real server's address.
        settle();
        pointAt(server);
        click(place, R.id.next_level_btn);
        assertEquals(app.getString(R.string.order_posted), toast());
        assertTrue(place.isFinishing());
        // Only the second tap reached the server, so its order is the first one recorded.
        BackendServer.Order order = server.orders.get(0);
        assertEquals(201, order.job);
        assertEquals(5, order.requiredTime);
        assertEquals("kitchen sink", order.description);
        assertEquals("second floor", order.addressDescription);
        // The latitude is compared as the text that the form sent for the map's camera target.
        assertEquals(String.valueOf(map.getCameraTargetPosition().getLatitude()), order.lat);
        // The address is the looked-up text plus the house number, the unit label and the unit.
        assertTrue(order.address.contains("تهران") && order.address.endsWith(" 12 " + app.getString(R.string.address_unit) + " 3"));
    }

    @Test
    public void placeNeedsAnAddressAHouseNumberAndAUnit() throws Exception {
        signIn("09121112233");
        SelectPlace place = place(chooseTime(start(SelectTime.class, job())));
        type(place, R.id.no_et, "12");
        type(place, R.id.unit_et, "3");
        // No drag has happened yet, so no address has been looked up, and the address check is the
        // first to fail.
        click(place, R.id.next_level_btn);
        assertEquals(app.getString(R.string.address_notice_get), toast());

        drag(place.findViewById(R.id.map), 20, 20);
        waitFor(() -> text(place, R.id.address_tv).contains("تهران"));
        type(place, R.id.no_et, "");
        click(place, R.id.next_level_btn);
        assertEquals(app.getString(R.string.no_notice), toast());
        type(place, R.id.no_et, "12");
        type(place, R.id.unit_et, "");
        click(place, R.id.next_level_btn);
        assertEquals(app.getString(R.string.unit_notice), toast());
        // None of the three refused taps posted anything.
        assertTrue(server.orders.isEmpty());
    }

    @Test
    public void backRestoresSelectTimesDateSlotAndDescription() {
        SelectTime first = start(SelectTime.class, job());
        String today = text(first, R.id.today_tv);
        SelectPlace place = place(chooseTime(first));
        // Back starts a fresh SelectTime whose extras carry the earlier choices; the test starts
        // that screen from the recorded intent.
        click(place, R.id.back_btn);

        SelectTime time = start(SelectTime.class, next(SelectTime.class));
        assertTrue(((RadioButton) time.findViewById(R.id.time5)).isChecked());
        assertEquals("kitchen sink", text(time, R.id.editTextTextMultiLine));
        assertEquals(today, text(time, R.id.today_tv));
        assertEquals(5, chooseTime(time).getIntExtra("selected_time", 0));
    }
}
