/*
 * Tests ListActivity for a single storage place against the test server. open starts it with the
 * place as the product extra and waits until the group count matches and the back button is
 * enabled. Each product is a group whose child 0 row holds its date, its time left and its
 * actions. Rows are built straight from the adapter with no view to reuse. today rounds the clock
 * down to a day boundary, so expiry times can be set at fixed offsets from it.
 */
package com.dortabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dortabex.activity.ListActivity;
import com.dortabex.service.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

/** A storage place's list: whose products it shows, their rows and the row actions. */
public class StorageListTest extends AppTestBase {
    private ListActivity list;

    /**
     * Integer division drops the partial day: a time 2.7 DAY past the epoch becomes exactly 2 DAY.
     */
    private static long today() {
        return System.currentTimeMillis() / DAY * DAY;
    }

    private ExpandableListView view() {
        return (ExpandableListView) list.findViewById(R.id.productlist);
    }

    private ExpandableListAdapter adapter() {
        return view().getExpandableListAdapter();
    }

    private void open(String place, int products) {
        list = start(ListActivity.class, new Intent().putExtra("product", place));
        // The enabled back button is also required, so a matching count alone does not end the
        // wait.
        await(() -> adapter().getGroupCount() == products && list.findViewById(R.id.backbtn).isEnabled());
    }

    private View group(int position) {
        return adapter().getGroupView(position, false, null, view());
    }

    private View child(int position) {
        return adapter().getChildView(position, 0, true, null, view());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsOwnAndEnabledPartnersProductsOfThatPlaceOnly() {
        logIn();
        SessionManager.currentSession().setdisabledNotification(true);
        SessionManager.currentSession().setDateFormat("dd-MM-yy");
        // Expiry sits half a day past the boundary three days after today().
        long inThreeDays = today() + 3 * DAY + DAY / 2;
        server.addProduct(EMAIL, "Milk", inThreeDays, "REFRIGERATOR");
        server.addProduct(EMAIL, "Rice", today() + 9 * DAY, "PANTRY");
        // The partner's Cheese behind a pair flagged true should appear, while Ham behind a pair
        // flagged false and the pantry Rice should not, leaving two groups.
        server.addProduct("bob@mail.example", "Cheese", today() + DAY / 2, "REFRIGERATOR");
        server.addSyncPair("bob@mail.example", EMAIL, true);
        server.addProduct("eve@mail.example", "Ham", today() + 5 * DAY, "REFRIGERATOR");
        server.addSyncPair(EMAIL, "eve@mail.example", false);
        open("REFRIGERATOR", 2);

        // Groups are numbered from 1: Cheese, due today, comes first and shows its info marker,
        // while Milk keeps the marker invisible.
        assertEquals("1", text(group(0), R.id.number));
        assertEquals("Cheese", text(group(0), R.id.name));
        assertEquals(View.VISIBLE, group(0).findViewById(R.id.info).getVisibility());
        assertEquals("2", text(group(1), R.id.number));
        assertEquals("Milk", text(group(1), R.id.name));
        assertEquals(View.INVISIBLE, group(1).findViewById(R.id.info).getVisibility());
        // The date column follows the session's dd-MM-yy pattern, formatted here in the same
        // default time zone.
        assertEquals(new SimpleDateFormat("dd-MM-yy").format(new Date(inThreeDays)), text(child(1), R.id.date));
        assertEquals("3 Days LEFT", text(child(1), R.id.leftdate));
    }

    @Test
    public void ownProductsLoadWhenTheSyncListFails() {
        logIn();
        server.addProduct(EMAIL, "Milk", today() + 3 * DAY, "REFRIGERATOR");
        // Without the sync list, the account's own Milk must still load.
        server.failAction("getSyncEmail");
        open("REFRIGERATOR", 1);
        assertEquals("Milk", text(group(0), R.id.name));
    }

    @Test
    public void rowAddsProductToShoppingAndDeletesIt() throws Exception {
        logIn();
        server.addProduct(EMAIL, "Rice", today() + 4 * DAY, "PANTRY");
        open("PANTRY", 1);
        View row = child(0);
        // The shopping item is stored with checked -1, and deleting the product removes both the
        // server record and its group.
        row.findViewById(R.id.addtoshopping).performClick();
        await(() -> server.shoppingItems(EMAIL).size() == 1);
        JSONObject item = server.shoppingItems(EMAIL).get(0);
        assertEquals("Rice", item.getString("product_name"));
        assertEquals(-1, item.getInt("checked"));

        row.findViewById(R.id.del).performClick();
        await(() -> server.products(EMAIL).isEmpty() && adapter().getGroupCount() == 0);
    }

    @Test
    public void productDueTodayAsksForPushOnlyWithNotificationsOn() {
        logIn();
        server.addProduct(EMAIL, "Yogurt", today() + DAY / 2, "REFRIGERATOR");
        SessionManager.currentSession().setdisabledNotification(true);
        open("REFRIGERATOR", 1);
        // With notifications disabled, building the child row of a product due today sends no
        // push; settle lets any request run first.
        child(0);
        settle();
        assertTrue(server.sentNotifications().isEmpty());

        SessionManager.currentSession().setdisabledNotification(false);
        // After re-enabling notifications, building the row again must send the push naming the
        // product.
        child(0);
        await(() -> server.sentNotifications().contains("Yogurt expires in 24 hours."));
    }
}
