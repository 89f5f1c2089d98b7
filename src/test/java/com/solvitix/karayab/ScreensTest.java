/*
 * Checks the screens reached after sign-in: order history, adding credit, gift, about and the side
 * menu. Each test prepares data by signing in, by posting orders through the app's own order_POST
 * task, or by editing the server's records directly. It then opens a screen and reads its views by
 * id. The shared menu array lists the menu item ids in the same index order that assertMarked
 * compares with the Constant.menu* values and that the navigation test pairs with its screen
 * classes.
 */
package com.solvitix.karayab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvitix.karayab.activities.About;
import com.solvitix.karayab.activities.AddCredit;
import com.solvitix.karayab.activities.Finance;
import com.solvitix.karayab.activities.Gift;
import com.solvitix.karayab.activities.History;
import com.solvitix.karayab.activities.Main;
import com.solvitix.karayab.services.order_POST;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;

public class ScreensTest extends AppTestBase {
    /**
     * The index of each id is its menu position. For example, index 3 is the gift item, which must
     * match Constant.menuGift and Gift.class below.
     */
    static final int[] menu = {R.id.menu_home, R.id.menu_history, R.id.menu_finance, R.id.menu_gift, R.id.menu_about};

    /**
     * Throws if the id is missing or is not a TextView.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Exactly one item may be selected, the one at current. With current = 2, only menu_finance
     * may report isSelected.
     */
    static void assertMarked(Activity screen, int current) {
        for (int i = 0; i < menu.length; i++) {
            assertEquals(i == current, screen.findViewById(menu[i]).isSelected());
        }
    }

    @Test
    public void historyListsEveryOrderWithItsStatusAndDates() throws Exception {
        signIn("09121112233");
        // get() blocks until each task is done, so both orders exist on the server before History
        // asks for the list.
        new order_POST(101, "1405/9/22", 1, "Tehran", "", 35.7, 51.3, "").execute().get();
        new order_POST(302, "1405/9/25", 6, "Tehran", "", 35.7, 51.3, "").execute().get();
        // The item checked at list position 1 below is read against this same server entry, so it
        // must show the expired status set here.
        server.orders.get(1).situation = "expire";
        History history = start(History.class);
        RecyclerView list = history.findViewById(R.id.his_rec);
        assertEquals(2, list.getAdapter().getItemCount());
        View item = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("تعمیر کولر", text(item, R.id.job_name));
        assertEquals(app.getString(R.string.situation_expire), text(item, R.id.situation_text));
        assertEquals(server.orders.get(1).date, text(item, R.id.reg_date_text));
        // The service text is the second order's date and its number, joined by one space.
        assertEquals("1405/9/25 6", text(item, R.id.ser_date_text));
        ImageView icon = item.findViewById(R.id.job_icon);
        // The assertion after waitFor fails the test if the icon has still not been drawn when the
        // wait ends.
        waitFor(() -> svgShown(icon));
        assertTrue(svgShown(icon));

        click(history, R.id.back_home_btn);
        next(Main.class);
        assertTrue(history.isFinishing());
    }

    @Test
    public void aStalledServerLeavesHistoryAndWalletWaitingWithoutFreezing() throws Exception {
        signIn("09121112233");
        // The stalled socket stays open for the whole block. Building History, building AddCredit
        // and clicking for a charge must all return without a reply, and no toast may appear while
        // the request is pending.
        try (ServerSocket stalled = stall()) {
            Robolectric.buildActivity(History.class).setup();
            AddCredit credit = Robolectric.buildActivity(AddCredit.class).setup().get();
            type(credit, R.id.editTextNumber, "20000");
            credit.findViewById(R.id.add_credit_btn).performClick();
            assertEquals(null, toast());
        }
    }

    @Test
    public void addCreditGroupsDigitsAndOpensThePaymentPage() throws Exception {
        signIn("09121112233");
        server.users.get("09121112233").wallet = 250000;
        AddCredit credit = start(AddCredit.class);
        // A wallet of 250000 is shown with digits grouped in threes, then a space and the currency
        // symbol.
        assertEquals("250,000 " + app.getString(R.string.currency_symbol), text(credit, R.id.welcome_textView1));
        type(credit, R.id.editTextNumber, "1200000");
        // The field reformats the typed amount as it is entered: 1200000 becomes 1,200,000.
        assertEquals("1,200,000", text(credit, R.id.editTextNumber));
        click(credit, R.id.radioButton_saman);
        click(credit, R.id.add_credit_btn);

        Intent payment = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, payment.getAction());
        String url = payment.getDataString();
        assertTrue(url, url.startsWith(Constant.baseUrl + "pay?RefId="));
        // The text after the first '=' is the RefId, which is the key into server.charges. That
        // charge must carry the ungrouped 1200000 rials, user id 1 and the saman gateway, so the
        // commas shown in the field are not sent.
        assertTrue(server.charges.get(url.substring(url.indexOf('=') + 1)).contains("1200000 rials to user 1 through saman"));
    }

    @Test
    public void addCreditRefusesEmptyAndSmallAmounts() throws Exception {
        signIn("09121112233");
        AddCredit credit = start(AddCredit.class);
        click(credit, R.id.add_credit_btn);
        // An empty amount gives add_credit_text, and minAmount - 1 gives add_credit_less. Neither
        // refused amount starts an activity.
        assertEquals(app.getString(R.string.add_credit_text), toast());
        type(credit, R.id.editTextNumber, String.valueOf(Constant.minAmount - 1));
        click(credit, R.id.add_credit_btn);
        assertEquals(app.getString(R.string.add_credit_less), toast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void giftShowsItsHeaderAndMenu() {
        Gift gift = start(Gift.class);
        assertEquals(app.getString(R.string.gift_text), text(gift, R.id.header_title));
        assertNotNull(((ImageView) gift.findViewById(R.id.header_icon)).getDrawable());
        assertMarked(gift, Constant.menuGift);
    }

    @Test
    public void aboutShowsTheVersionAndOpensDialerAndWebsite() {
        About about = start(About.class);
        // The label is followed by the version name and code of the test build, 1.0 and 1.
        assertEquals(app.getString(R.string.version_txt) + " 1.0(1)", text(about, R.id.version_tv));
        click(about, R.id.call_support_btn);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02100000000", dial.getDataString());
        click(about, R.id.company_web_tv);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        click(about, R.id.back_home_btn);
        next(Main.class);
    }

    @Test
    public void menuMarksTheCurrentScreenAndOpensTheChosenOne() {
        Finance finance = start(Finance.class);
        assertEquals(app.getString(R.string.menu_finance), text(finance, R.id.header_title));
        assertMarked(finance, Constant.menuFinance);
        click(finance, R.id.header_menu);
        assertTrue(drawerOpens(finance));

        // Index i of screens is the class that menu[i] opens. Each round starts a fresh Gift so
        // that isFinishing checks that instance. This includes i = 3, where picking Gift's own
        // item opens a new Gift and closes the old one.
        Class<?>[] screens = {Main.class, History.class, Finance.class, Gift.class, About.class};
        for (int i = 0; i < menu.length; i++) {
            Activity screen = start(Gift.class);
            click(screen, menu[i]);
            next(screens[i]);
            assertTrue(screen.isFinishing());
        }
        // Unlike the menu items, the add-credit button opens AddCredit while Finance stays open.
        click(finance, R.id.add_credit_btn);
        next(AddCredit.class);
        assertFalse(finance.isFinishing());
    }
}
