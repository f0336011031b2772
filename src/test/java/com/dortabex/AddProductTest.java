/*
 * Drives AddProductActivity under Robolectric against the local backend server, checking what
 * reaches the server and how ListActivity shows it. Helpers open the screen for a storage place
 * and pick a date and time through the real picker dialogs. The tests cover: the saved name, place
 * and UTC timestamp; a zone west of UTC; the name and date checks; filling the name from a scanned
 * code; a denied camera permission; and editing a product, then adding a new one from the same
 * screen.
 */
package com.dortabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dortabex.activity.AddProductActivity;
import com.dortabex.activity.ListActivity;
import com.dortabex.activity.ScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding, scanning and editing a product. */
public class AddProductTest extends AppTestBase {
    /**
     * Set by open, or in the edit test from the intent that ListActivity starts, and read by the
     * helpers.
     */
    private AddProductActivity add;

    /**
     * The place goes in the "product" extra, the same key the list screen receives.
     */
    private void open(String place) {
        add = start(AddProductActivity.class, new Intent().putExtra("product", place));
    }

    private EditText name() {
        return (EditText) add.findViewById(R.id.productName);
    }

    /**
     * Idling the main looper after confirming the date lets the time dialog appear and become the
     * latest dialog. The second idle lets the screen take the picked time.
     */
    private void pickMay20th2031At(int hour, int minute) {
        click(add, R.id.setdate);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, so Calendar.MAY is 4 and this picks 20 May 2031.
        date.updateDate(2031, Calendar.MAY, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsProductWithPickedDateAndListsIt() throws Exception {
        logIn();
        open("FREEZER");
        name().setText("Peas");
        pickMay20th2031At(10, 30);
        // The label shows month-day-year with a two-digit year.
        assertEquals("05-20-31", ((TextView) add.findViewById(R.id.datetx)).getText().toString());

        click(add, R.id.savebtn);
        // Saving is asynchronous, so the test polls the server until the product arrives.
        await(() -> server.products(EMAIL).size() == 1);
        JSONObject product = server.products(EMAIL).get(0);
        assertEquals("Peas", product.getString("product_name"));
        assertEquals("FREEZER", product.getString("productType"));
        // The base class sets the default zone to UTC, so 10:30 local is expected as 10:30 UTC.
        // clear zeroes the seconds and milliseconds so the millis compare exactly.
        Calendar picked = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        picked.clear();
        picked.set(2031, Calendar.MAY, 20, 10, 30);
        assertEquals(picked.getTimeInMillis(), product.getLong("date"));

        ListActivity list = start(ListActivity.class, new Intent().putExtra("product", "FREEZER"));
        ExpandableListView view = (ExpandableListView) list.findViewById(R.id.productlist);
        // One group means the product appears in the freezer list loaded from the server.
        await(() -> view.getExpandableListAdapter().getGroupCount() == 1);
    }

    @Test
    public void westOfUtcTheSavedDateComesBackAsPicked() throws Exception {
        logIn();
        // Etc/GMT+5 uses the POSIX sign convention and is five hours behind UTC. The base class
        // restores the previous zone after the test.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+5"));
        open("FREEZER");
        name().setText("Peas");
        pickMay20th2031At(21, 30);
        click(add, R.id.savebtn);
        await(() -> server.products(EMAIL).size() == 1);
        // 21:30 at UTC-5 is 02:30 UTC on the 21st; as east of UTC, the zone's offset is taken away
        Calendar stored = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        stored.clear();
        stored.set(2031, Calendar.MAY, 21, 7, 30);
        assertEquals(stored.getTimeInMillis(), server.products(EMAIL).get(0).getLong("date"));

        ListActivity list = start(ListActivity.class, new Intent().putExtra("product", "FREEZER"));
        ExpandableListView view = (ExpandableListView) list.findViewById(R.id.productlist);
        await(() -> view.getExpandableListAdapter().getGroupCount() == 1);
        // Builds the first child row directly from the adapter to read its date label, which shows
        // the picked day, 05-20-31.
        View row = view.getExpandableListAdapter().getChildView(0, 0, true, null, view);
        assertEquals("05-20-31", ((TextView) row.findViewById(R.id.date)).getText().toString());
    }

    @Test
    public void savingNeedsNameAndDate() {
        logIn();
        open("REFRIGERATOR");
        click(add, R.id.savebtn);
        // The name check comes first, so an empty form reports the missing name and a named form
        // without a date reports the missing date.
        assertEquals("ProductName is Empty!", ShadowToast.getTextOfLatestToast());
        name().setText("Milk");
        click(add, R.id.savebtn);
        assertEquals("Set ExpireDate!", ShadowToast.getTextOfLatestToast());
        // settle waits long enough for any request to land, so an empty product list shows that
        // nothing was sent.
        settle();
        assertTrue(server.products(EMAIL).isEmpty());
    }

    @Test
    public void scannedCodeFillsNameFromUpcLookup() {
        logIn();
        open("REFRIGERATOR");
        click(add, R.id.scanpanel);
        // Tapping the scan panel starts ScanActivity for a result. The test takes that intent,
        // both to start the scanner and to route its result back.
        Intent scanIntent = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scanIntent.getComponent().getClassName());
        // the camera can't run here: the scanner's callback gets the decoded barcode as the camera would hand it
        ScanActivity scan = start(ScanActivity.class, scanIntent);
        scan.barcodeResult(new BarcodeResult(new Result("041303001936", null, null, BarcodeFormat.UPC_A), null));
        // The scanner finishes itself after one result.
        assertTrue(scan.isFinishing());
        // Feeding back the scanner's own result code and intent makes AddProductActivity look up
        // the code and fill the name once the lookup answers.
        shadowOf(add).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        await(() -> "Whole Milk 1 Gallon".equals(name().getText().toString()));

        shadowOf(add).receiveResult(scanIntent, shadowOf(scan).getResultCode(), new Intent().putExtra("code", "000000000000"));
        // A code the lookup has no item for brings up the not-found toast instead.
        await(() -> "Item Not Found, Enter It Manually".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deniedCameraPermissionIsReported() {
        // With a camera reported present, the screen requests CAMERA when it opens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        logIn();
        open("REFRIGERATOR");
        ShadowActivity.PermissionsRequest request = shadowOf(add).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Answering the request with a denial should show the permission-denied toast.
        add.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(add.getString(R.string.camera_permission_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editingOnlyTheNameKeepsIdAndDateThenNextEntryIsNew() throws Exception {
        logIn();
        // Rounds now down to a UTC midnight and adds six days, so the date carries no time of day
        // and lies less than a week ahead.
        long date = System.currentTimeMillis() / DAY * DAY + 6 * DAY;
        int id = server.addProduct(EMAIL, "Mlik", date, "REFRIGERATOR");
        ListActivity list = start(ListActivity.class, new Intent().putExtra("product", "REFRIGERATOR"));
        ExpandableListView view = (ExpandableListView) list.findViewById(R.id.productlist);
        await(() -> view.getExpandableListAdapter().getGroupCount() == 1);
        // The edit button on the first child row starts AddProductActivity, and the test starts
        // that same intent itself.
        view.getExpandableListAdapter().getChildView(0, 0, true, null, view).findViewById(R.id.edit).performClick();
        add = start(AddProductActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals("Mlik", name().getText().toString());

        name().setText("Milk");
        click(add, R.id.savebtn);
        // Waits for the rename to reach the server, then checks that it updated the existing
        // record, keeping its id and date, rather than adding a new one.
        await(() -> "Milk".equals(server.products(EMAIL).get(0).optString("product_name")));
        JSONObject product = server.products(EMAIL).get(0);
        assertEquals(1, server.products(EMAIL).size());
        assertEquals(id, product.getInt("_id"));
        assertEquals(date, product.getLong("date"));

        // After the save the form clears, and the next save adds a second product instead of
        // updating the first.
        await(() -> name().getText().length() == 0);
        name().setText("Kiwi");
        pickMay20th2031At(10, 30);
        click(add, R.id.savebtn);
        await(() -> server.products(EMAIL).size() == 2);
        assertEquals("Milk", server.products(EMAIL).get(0).getString("product_name"));
        assertEquals("Kiwi", server.products(EMAIL).get(1).getString("product_name"));
    }
}
