/*
 * Adds a product to a storage category, or edits one, through a single form. It checks the camera
 * permission, builds the form for the category and theme, and prefills it from intent extras when
 * editing. A barcode scan returns a code, which a web lookup turns into a product name. The date
 * picker sets both the shown text and the stored date. Saving validates the two fields, shifts the
 * chosen date by the zone's raw offset and sends it with the user id, category and product id.
 */
package com.dortabex.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.dortabex.R;
import com.dortabex.Utils.ToastHelper;
import com.dortabex.service.SessionManager;
import com.dortabex.service.webService.WebService;
import com.dortabex.service.webService.WebServiceResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.dortabex.Utils.Constant.PRODUCT;
import static com.dortabex.Utils.Constant.PRODUCT_DATE;
import static com.dortabex.Utils.Constant.PRODUCT_ID;
import static com.dortabex.Utils.Constant.PRODUCT_NAME;
import static com.dortabex.Utils.Constant.PRODUCT_SECOND;
import static com.dortabex.Utils.Constant.PRODUCT_THIRD;
import static com.dortabex.Utils.Constant.SCAN_PRODUCT_REQUEST_CODE;

public class AddProductActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * onRequestPermissionsResult switches on this code to handle the camera request made in
     * checkPermission.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;
    private TextView title, dateTx;
    View background;
    private Button backBtn, setDateBtn, cancelBtn, saveBtn;
    private ImageView scanSection;
    private EditText productName;
    private String productStr; //to save product as clicked item title
    private String productname;
    private String productDate;
    private TextView scanText;
    FrameLayout scanPanel;
    /**
     * Taken from the intent, or -1 when the extra is absent. It is sent unchanged with each save
     * and set back to -1 after a successful save.
     */
    private int productID;

    /**
     * Set by the picker listener, or from the prefilled date text of an edited product. getUtcdate
     * reads it.
     */
    private Date expriationDate;
    private SimpleDateFormat sdf;

    /**
     * A picked date is both stored and shown through sdf. Cancel clears only the text and keeps
     * the last stored date, but saveProduct refuses an empty date text, so the save is still
     * blocked.
     */
    private SlideDateTimeListener listener = new SlideDateTimeListener() {
        @Override
        public void onDateTimeSet(Date dt) {
            expriationDate = dt;
            dateTx.setText(sdf.format(dt));
        }
        @Override
        public void onDateTimeCancel() {
            dateTx.setText("");
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addproduct);

        // productStr must be present, because initViews sets it as the title and calls
        // equalsIgnoreCase on it.
        productStr = getIntent().getStringExtra(PRODUCT);
        productname = getIntent().getStringExtra(PRODUCT_NAME);
        productDate = getIntent().getStringExtra(PRODUCT_DATE);
        productID = getIntent().getIntExtra(PRODUCT_ID, -1);

        checkPermissions();
        initViews();

        // create a new date formatter using our date format
        String format = SessionManager.currentSession().getDateFormatStr();
        // The picker listener and the prefilled date below read sdf; the listener fires after a
        // click, so creating it after initViews is early enough.
        sdf = new SimpleDateFormat(format);
        // When editing, the prefilled text is parsed with the session format. On a ParseException
        // the stored date stays unset and only the stack trace is printed.
        if (productDate != null) {
            try {
                expriationDate = sdf.parse(productDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void checkPermissions(){
        // On a device without a camera only a toast appears and no permission is requested. The
        // scan panel stays clickable.
        if (isCameraAvailable()){
            checkPermission();
        }else {
            showToast(getString(R.string.camera_not_available));
        }
    }

    private void showToast(String msg){
        Toast error = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        error.show();
    }

    private boolean isCameraAvailable() {
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    // check camera permission
    private void checkPermission(){
        // Runtime permission checks exist only from API 23 (M). On older versions the manifest
        // grant applies and nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
            }
        }
    }

    private void initViews(){
        background = findViewById(R.id.activity_add);
        scanPanel = (FrameLayout)findViewById(R.id.scanpanel);
        scanPanel.setOnClickListener(this);
        title = (TextView)findViewById(R.id.listtitle);
        scanSection = (ImageView)findViewById(R.id.scansection);
        scanText = (TextView)findViewById(R.id.scan);
        productName = (EditText)findViewById(R.id.productName);

        setDateBtn = (Button)findViewById(R.id.setdate);
        setDateBtn.setOnClickListener(this);
        dateTx = (TextView)findViewById(R.id.datetx);

        saveBtn = (Button)findViewById(R.id.savebtn);
        saveBtn.setOnClickListener(this);
        cancelBtn = (Button)findViewById(R.id.cancelbtn);
        cancelBtn.setOnClickListener(this);
        backBtn = (Button)findViewById(R.id.backbtn);
        backBtn.setOnClickListener(this);

        title.setText(productStr);
        // The match ignores case, so "pantry" gets green and "freezer" gets orange. Any other
        // category, such as REFRIGERATOR, keeps the layout's default backgrounds.
        if (productStr.equalsIgnoreCase(PRODUCT_SECOND)){
            setDateBtn.setBackgroundResource(R.drawable.green_bk);
            saveBtn.setBackgroundResource(R.drawable.green_bk);
        }else if (productStr.equalsIgnoreCase(PRODUCT_THIRD)){
            setDateBtn.setBackgroundResource(R.drawable.orange_bk);
            saveBtn.setBackgroundResource(R.drawable.orange_bk);
        }

        // A theme style of false selects the dark look. A value of true leaves the layout's own
        // colors.
        if (SessionManager.currentSession().getThemeStyle() == false){
            background.setBackgroundResource(R.drawable.background_dark);
            title.setTextColor(getResources().getColor(R.color.white));
            scanSection.setBackgroundResource(R.drawable.scansection_dark);
            productName.setTextColor(getResources().getColor(R.color.white));
            productName.setBackgroundResource(R.drawable.profilebtnbk_dark);
            scanText.setTextColor(getResources().getColor(R.color.white));
            dateTx.setTextColor(getResources().getColor(R.color.white));
            dateTx.setBackgroundResource(R.drawable.profilebtnbk_dark);
            // The date icon is wrapped so the tint also works through the compat library on older
            // APIs. SRC_IN keeps the icon's shape and replaces its color with white.
            Drawable dateTxdrawable = getResources().getDrawable(R.drawable.dateicon);
            dateTxdrawable = DrawableCompat.wrap(dateTxdrawable);
            DrawableCompat.setTint(dateTxdrawable, getResources().getColor(R.color.white));
            DrawableCompat.setTintMode(dateTxdrawable, PorterDuff.Mode.SRC_IN);
            dateTx.setCompoundDrawablesRelativeWithIntrinsicBounds(dateTxdrawable, null, null, null);
            backBtn.setBackgroundResource(R.drawable.backbtn_dark);

            cancelBtn.setTextColor(getResources().getColor(R.color.white));
            cancelBtn.setBackgroundResource(R.drawable.profilebtnbk_dark);
        }

        // These fields are set only when editing. The text matches the format that onCreate later
        // parses into the stored date.
        if (productname != null)
            productName.setText(productname);
        if (productDate != null)
            dateTx.setText(productDate);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code, not the request code, is compared with 10, so the scan screen must
        // finish with result code 10 and put the barcode in the "code" extra.
        if(resultCode == SCAN_PRODUCT_REQUEST_CODE) {
            String barcode = data.getStringExtra("code");

            getProductName(barcode);
        }
    }

    /**
     * The name is read from items[0].offers[0].title. If any level is missing, a JSONException is
     * thrown and the user sees the same toast as on a request failure, so the name is left to be
     * typed by hand.
     */
    private void getProductName(String barcode){
        WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    JSONArray items = obj.getJSONArray("items");
                    JSONArray offers = items.getJSONObject(0).getJSONArray("offers");
                    JSONObject itemObj = offers.getJSONObject(0);
                    String result = itemObj.getString("title");

                    productName.setText(result);
                } catch (JSONException e) {
                    ToastHelper.showToastShort(AddProductActivity.this, "Item Not Found, Enter It Manually");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                ToastHelper.showToastShort(AddProductActivity.this, "Item Not Found, Enter It Manually");
            }
        }, getResources().getString(R.string.wait));
        webService.getProductName(barcode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.backbtn:
                onBackPressed();
                break;
            case R.id.scanpanel:
                scanProduct();
                break;
            case R.id.setdate:
                setExpireDate();
                break;
            // Cancel clears only the two text fields. The stored date and productID keep their
            // values.
            case R.id.cancelbtn:
                dateTx.setText("");
                productName.setText("");
                break;
            case R.id.savebtn:
                saveProduct();
                break;
        }
    }

    private void saveProduct(){
        // The name is checked before the date, and both checks compare against the empty string. A
        // name of spaces only passes.
        if (productName.getText().toString().equalsIgnoreCase("")){
            ToastHelper.showToastShort(this, "ProductName is Empty!");
        }else if (dateTx.getText().toString().equalsIgnoreCase("")){
            ToastHelper.showToastShort(this, "Set ExpireDate!");
        }else {
            // On success the fields are cleared for the next entry. A failure leaves them
            // untouched and says so.
            WebService webService = new WebService(this, new WebServiceResponse() {
                @Override
                public void onSuccess(String response) {
                    try {
                        // The response is only checked to be a JSON object. If it is not, the
                        // fields stay filled and only the stack trace is printed.
                        JSONObject jsonObject = new JSONObject(response);
                        dateTx.setText("");
                        productName.setText("");
                        productID = -1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String errorMsg) {
                    ToastHelper.showToastShort(AddProductActivity.this, errorMsg != null ? errorMsg : "Not Saved, Try Again");
                }
            }, getResources().getString(R.string.wait));

            // The timestamp is computed from the stored date, not from the shown text, before the
            // request is sent.
            long date = getUtcdate();

            webService.saveProduct(SessionManager.currentSession().getUserId(), productName.getText().toString(), date, productStr, productID);
        }
    }

    /**
     * Subtracts the raw offset. For +2h (7,200,000 ms) the result is the stamp minus 7,200,000.
     * For -5h it is the stamp minus (-18,000,000), which adds 18,000,000. Raw offset ignores
     * daylight saving.
     */
    private long getUtcdate(){
        int gmtoffset = TimeZone.getDefault().getRawOffset();
        long expirationTimeStamp = expriationDate.getTime();
        return expirationTimeStamp - gmtoffset;
    }
    /**
     * The request code 10 passed here is the same value that onActivityResult expects back as the
     * result code.
     */
    private void scanProduct(){
        Intent scanIntent = new Intent(this, ScanActivity.class);
        startActivityForResult(scanIntent, SCAN_PRODUCT_REQUEST_CODE);
    }

    /**
     * The picker always opens at the current date, even when the form holds an existing expiry
     * date.
     */
    private void setExpireDate(){
        new SlideDateTimePicker.Builder(getSupportFragmentManager())
                .setListener(listener)
                .setInitialDate(new Date())
                .build()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case CAMERA_PERMISSION_REQUEST_CODE:
                // On a grant, checkPermission runs again, finds the permission granted and does
                // nothing more. An empty result array, as when the dialog is cancelled, counts as
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    checkPermission();
                }else {
                    Toast.makeText(this, getString(R.string.camera_permission_denied), Toast.LENGTH_LONG).show();
                }
                break;
            // Other request codes go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
