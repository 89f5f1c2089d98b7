/*
 * Tests the home screen and the Wait screen. Main loads the wallet, orders, categories and jobs
 * from the server, filters jobs by search text or category, and opens AddCredit, SelectTime or
 * Wait. Data is seeded through server.users and order_POST before Main starts, so Main's first
 * load sees it. Other tests cover a server that never answers and a 401 answer, which clears the
 * login flag and returns to Login from whichever screen got it.
 */
package com.solvitix.karayab;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvitix.karayab.activities.AddCredit;
import com.solvitix.karayab.activities.History;
import com.solvitix.karayab.activities.Login;
import com.solvitix.karayab.activities.Main;
import com.solvitix.karayab.activities.SelectTime;
import com.solvitix.karayab.activities.Wait;
import com.solvitix.karayab.services.order_POST;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.net.ServerSocket;

public class HomeTest extends AppTestBase {

    static RecyclerView list(Main main, int id) {
        return main.findViewById(id);
    }

    /**
     * findViewHolderForAdapterPosition finds only rows that the RecyclerView has laid out; the
     * second test lays the job list out by hand for this reason.
     */
    static View item(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void homeShowsWalletOrdersCategoriesAndJobs() throws Exception {
        signIn("09121112233");
        // A wallet of 1250000 shows as 125,000, so the screen divides the amount by ten and groups
        // the digits with commas.
        server.users.get("09121112233").wallet = 1250000;
        // get blocks until the background call finishes, so the order exists before Main loads.
        new order_POST(201, "1405/9/22", 2, "Tehran", "", 35.7, 51.3, "").execute().get();
        Main main = start(Main.class);

        assertEquals("125,000", text(main, R.id.amount_textView));
        assertTrue(shown(main, R.id.order_rec));
        assertEquals(1, list(main, R.id.order_rec).getAdapter().getItemCount());
        // The server seeds 3 categories and 6 jobs; with no category chosen, all jobs are listed.
        assertEquals(3, list(main, R.id.cat_rec).getAdapter().getItemCount());
        assertEquals(6, list(main, R.id.job_rec).getAdapter().getItemCount());
        ImageView icon = item(list(main, R.id.job_rec), 0).findViewById(R.id.icon_img);
        waitFor(() -> svgShown(icon));
        assertTrue(svgShown(icon));

        click(main, R.id.menu_icon);
        // The drawer animates only while frames are drawn, so drawerOpens draws frames until the
        // drawer is open.
        assertTrue(drawerOpens(main));
        click(main, R.id.credit_lay);
        next(AddCredit.class);

        // The third job row is job 201, and its extras carry the icon path that SelectTime's
        // header loads.
        item(list(main, R.id.job_rec), 2).performClick();
        Intent job = next(SelectTime.class);
        assertEquals("201", job.getStringExtra("job_id"));
        assertEquals("job/201.svg", job.getStringExtra("job_icon"));
    }

    @Test
    public void searchFiltersJobsByTitleAndACategoryShowsItsOwn() throws Exception {
        signIn("09121112233");
        Main main = start(Main.class);
        RecyclerView jobs = list(main, R.id.job_rec);
        // The filter's worker step leaves the list that the UI reads until its result is published.
        Filter filter = ((Filterable) jobs.getAdapter()).getFilter();
        // Running the worker step directly on the test thread shows that the count stays 6 until
        // results are published. Typing then runs the real filter, which answers on the main
        // looper.
        Method performFiltering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        performFiltering.setAccessible(true);
        performFiltering.invoke(filter, "تعمیر");
        assertEquals(6, jobs.getAdapter().getItemCount());
        type(main, R.id.search_job, "تعمیر");
        waitFor(() -> jobs.getAdapter().getItemCount() == 2);
        assertEquals(2, jobs.getAdapter().getItemCount());
        type(main, R.id.search_job, "");
        // Empty search text brings back all 6 jobs.
        waitFor(() -> jobs.getAdapter().getItemCount() == 6);
        assertEquals(6, jobs.getAdapter().getItemCount());

        // Category 1 holds 2 jobs; idling the looper runs the click, and measure and layout create
        // the row that item reads.
        item(list(main, R.id.cat_rec), 1).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, jobs.getAdapter().getItemCount());
        jobs.measure(0, 0);
        jobs.layout(0, 0, 320, 400);
        item(jobs, 0).performClick();
        assertEquals("201", next(SelectTime.class).getStringExtra("job_id"));
    }

    @Test
    public void orderTapOpensWaitWithItsStatus() throws Exception {
        signIn("09121112233");
        // Places an order for job 101 with slot 3. Wait shows the time3 label for that slot, and
        // the job name comes from the category data.
        new order_POST(101, "1405/9/22", 3, "Tehran", "", 35.7, 51.3, "").execute().get();
        Main main = start(Main.class);
        assertEquals(app.getString(R.string.situation_ordered), ((android.widget.TextView) item(list(main, R.id.order_rec), 0)
                .findViewById(R.id.status_tv)).getText().toString());
        item(list(main, R.id.order_rec), 0).performClick();

        Wait wait = start(Wait.class, next(Wait.class));
        assertEquals(app.getString(R.string.wait_for_service_man), text(wait, R.id.order_status_tv));
        assertEquals("1405/9/22", text(wait, R.id.required_date_tv));
        assertEquals(app.getString(R.string.time3), text(wait, R.id.required_time_tv));
        assertEquals("نظافت منزل", text(wait, R.id.wait_job_name_tv));
        // Retry stays disabled while the order is still ordered.
        assertFalse(wait.findViewById(R.id.retry_order_btn).isEnabled());
        click(wait, R.id.cancel_order_btn);
        assertTrue(wait.isFinishing());
        assertEquals(app.getString(R.string.order_canceled), toast());
    }

    @Test
    public void waitAllowsRetryOnlyForEndedOrders() {
        // Each situation that Constant.getSituation labels is covered. Canceled, revoked and
        // expire count as ended: they enable retry and show no_service_man.
        String[] situations = {"none", "ordered", "canceled", "revoked", "expire"};
        for (String situation : situations) {
            Wait wait = start(Wait.class, new Intent(app, Wait.class).putExtra("job", "x")
                    .putExtra("required_date", "1405/9/22").putExtra("required_time", "1").putExtra("situation", situation));
            boolean ended = !situation.equals("none") && !situation.equals("ordered");
            assertEquals(situation, ended, wait.findViewById(R.id.retry_order_btn).isEnabled());
            assertEquals(situation, app.getString(ended ? R.string.no_service_man : R.string.wait_for_service_man),
                    text(wait, R.id.order_status_tv));
            // Ended orders leave through retry, the others through back, and both finish Wait.
            click(wait, ended ? R.id.retry_order_btn : R.id.back_btn);
            assertTrue(wait.isFinishing());
        }
    }

    @Test
    public void aStalledServerLeavesHomeLoadingWithoutFreezing() throws Exception {
        signIn("09121112233");
        try (ServerSocket stalled = stall()) {
            // Main is built without settle, so its call to the stalled socket is still pending;
            // the progress dialog stays up and no error toast appears.
            Robolectric.buildActivity(Main.class).setup();
            assertTrue(progressLoading.dialog.isShowing());
            assertEquals(null, toast());
        }
    }

    @Test
    public void unauthorisedAnswerEndsTheSession() throws Exception {
        signIn("09121112233");
        // The server doesn't know this token and answers 401.
        Constant.token = "expired";
        Main main = start(Main.class);
        assertEquals(app.getString(R.string.e401), toast());
        assertFalse(app.getSharedPreferences("kara_y_Settings", 0).contains("login"));
        next(Login.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void unauthorisedAnswerOnAnotherScreenEndsTheSessionToo() throws Exception {
        signIn("09121112233");
        start(Main.class);
        // This token is set only after Main has loaded, so the 401 comes from History's own call.
        Constant.token = "expired";
        History history = start(History.class);
        assertEquals(app.getString(R.string.e401), toast());
        assertFalse(app.getSharedPreferences("kara_y_Settings", 0).contains("login"));
        next(Login.class);
    }
}
