/*
 * Shows a shopping list split into unchecked and checked items, merging the user's own items with
 * those of each enabled sync partner. Loading is a strictly sequential chain: getSyncAccount
 * clears the arrays and fetches the sync entries, getSyncProduct walks them one at a time by
 * emailIndex, appending each partner's items, and getProduct appends the user's own items last and
 * sets the checked count. Adding, updating or deleting an item goes through the web service and,
 * on success, resets emailIndex and reruns the whole chain. The four JSONArray fields and
 * emailIndex are shared by every step, and each fetch callback pushes the arrays into the two
 * adapters.
 */
package com.dortabex.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortabex.R;
import com.dortabex.Utils.ProgressHUD;
import com.dortabex.adapter.CheckedListAdapter;
import com.dortabex.adapter.ShoppingCheckListAdapter;
import com.dortabex.service.SessionManager;
import com.dortabex.service.webService.WebService;
import com.dortabex.service.webService.WebServiceResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingActivity extends AppCompatActivity {
    private Button backBtn;
    View background;
    private ListView productList, checkedProductsList;
    ShoppingCheckListAdapter mAdapter;
    CheckedListAdapter checkedListAdapter;

    private ImageView uparrow, downarrow, divider, headerDropdown;
    private TextView addNewBtn, checkedNum, title, headerText;


       /**
        * products collects every fetched item and the other two split it by the checked value; all
        * are appended to across one chain and replaced only by getSyncAccount.
        */
       JSONArray products,unCheckedProducts,checkedProducts,syncEmails;

       /**
        * Position in syncEmails of the entry getSyncProduct handles next; it starts at 0 and
        * getSyncAccount does not reset it, so the write callbacks reset it before reloading.
        */
       int emailIndex;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping);

        productList = (ListView) findViewById(R.id.productlist);
        checkedProductsList = (ListView) findViewById(R.id.checkedList);

        backBtn = (Button) findViewById(R.id.backbtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // initViews runs after backBtn is assigned because the dark theme restyles it; called
        // earlier, backBtn would still be null.
        initViews();

        products = new JSONArray();
        checkedProducts = new JSONArray();
        unCheckedProducts = new JSONArray();

        // The adapters start on these empty arrays; getSyncAccount replaces the arrays, so each
        // fetch callback hands the new ones over with setDatas.
        mAdapter = new ShoppingCheckListAdapter(this,unCheckedProducts);
        checkedListAdapter = new CheckedListAdapter(this,checkedProducts);
        productList.setAdapter(mAdapter);
        checkedProductsList.setAdapter(checkedListAdapter);

        getSyncAccount();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        background.setBackground(null);
    }

    private void initViews() {
        background = findViewById(R.id.activity_shopping);

        title = (TextView) findViewById(R.id.listtitle);
        uparrow = (ImageView) findViewById(R.id.uparrow);
        downarrow = (ImageView) findViewById(R.id.downarrow);
        addNewBtn = (TextView) findViewById(R.id.addNew);
        divider = (ImageView) findViewById(R.id.divider);
        headerDropdown = (ImageView) findViewById(R.id.headerdropdown);
        checkedNum = (TextView) findViewById(R.id.checkednum);
        headerText = (TextView) findViewById(R.id.headertext);
        addNewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewProduct();
            }
        });


        // A false theme style selects the dark look.
        if (!SessionManager.currentSession().getThemeStyle()) {

            background.setBackgroundResource(R.drawable.background_dark);
            backBtn.setBackgroundResource(R.drawable.backbtn_dark);
            title.setTextColor(getResources().getColor(R.color.white));
            uparrow.setImageResource(R.drawable.uparrow_dark);
            downarrow.setImageResource(R.drawable.downarrow_dark);
            addNewBtn.setTextColor(getResources().getColor(R.color.white));
            Drawable addNewBtndrawable = getResources().getDrawable(R.drawable.plusinfo);
            // The plus icon is wrapped so DrawableCompat tinting works on older platforms, and
            // SRC_IN recolours it while keeping its shape.
            addNewBtndrawable = DrawableCompat.wrap(addNewBtndrawable);
            DrawableCompat.setTint(addNewBtndrawable, getResources().getColor(R.color.white));
            DrawableCompat.setTintMode(addNewBtndrawable, PorterDuff.Mode.SRC_IN);
            addNewBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(addNewBtndrawable, null, null, null);
            divider.setBackgroundResource(R.drawable.shopping_divider_dark);
            headerDropdown.setImageResource(R.drawable.downarrow_dark);
            checkedNum.setTextColor(getResources().getColor(android.R.color.darker_gray));
            headerText.setTextColor(getResources().getColor(android.R.color.darker_gray));

        } else {

            Drawable addNewBtndrawable = getResources().getDrawable(R.drawable.plusinfo);
            addNewBtndrawable = DrawableCompat.wrap(addNewBtndrawable);
            DrawableCompat.setTint(addNewBtndrawable, getResources().getColor(R.color.light_login_titlecolor));
            DrawableCompat.setTintMode(addNewBtndrawable, PorterDuff.Mode.SRC_IN);
            addNewBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(addNewBtndrawable, null, null, null);
        }

    }

    private void getSyncAccount() {
        // Fresh arrays drop everything from the last load; the adapters keep showing the old
        // arrays until a fetch callback calls setDatas.
        products = new JSONArray();
        unCheckedProducts = new JSONArray();
        checkedProducts = new JSONArray();
        syncEmails = new JSONArray();

        WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject result = new JSONObject(response);
                    syncEmails = result.getJSONArray("syncEmail");

                    // With no sync entries the chain goes straight to the user's own list.
                    if (syncEmails.length() != 0) {
                        getSyncProduct();
                    } else {
                        getProduct();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(null);
                }

            }

            @Override
            public void onFailure(String errorMsg) {
                // A failed lookup, or a malformed one routed here from the catch above, still
                // loads the user's own items.
                getProduct();
            }
        }, getResources().getString(R.string.wait));
        webService.getSynEmail();

    }

    private void getSyncProduct() {

        WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject result = new JSONObject(response);
                    JSONArray tempArray = result.getJSONArray("product");

                    for (int i = 0; i < tempArray.length(); i++) {

                        JSONObject jsonobject = tempArray.getJSONObject(i);
                        products.put(jsonobject);

                        // A checked value of 1 puts the item in the checked list; any other value
                        // puts it in the unchecked list.
                        if (jsonobject.getInt("checked") == 1) {
                            checkedProducts.put(jsonobject);
                        } else {
                            unCheckedProducts.put(jsonobject);
                        }
                    }

                    // The adapters are refreshed after each partner, so items appear as the chain
                    // progresses.
                    mAdapter.setDatas(unCheckedProducts);
                    mAdapter.notifyDataSetChanged();

                    checkedListAdapter.setDatas(checkedProducts);
                    checkedListAdapter.notifyDataSetChanged();


                    // After the last entry the user's own list follows; otherwise the next entry
                    // is fetched. With three entries, indices 0, 1 and 2 are fetched in order and
                    // getProduct runs after index 2.
                    if (emailIndex == syncEmails.length() - 1) {
                        getProduct();
                    } else if (emailIndex < syncEmails.length() - 1) {
                        emailIndex++;
                        getSyncProduct();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(null);
                }

            }

            // A partner whose items can't be fetched is left out; the user's own still load.
            @Override
            public void onFailure(String errorMsg) {
                getProduct();
            }
        }, getResources().getString(R.string.wait));

        try {

            JSONObject jsonObject = syncEmails.getJSONObject(emailIndex);
            String syncEmail;

            // Each entry pairs userEmail with syncEmail; when enabled is Y the partner is
            // whichever side isn't the current user, compared ignoring case. Signed in as A, an
            // entry with userEmail B, syncEmail A and enabled Y fetches B's items.
            if (SessionManager.currentSession().getUserEmail().equalsIgnoreCase(jsonObject.getString("userEmail")) &&
                    jsonObject.getString("enabled").equalsIgnoreCase("Y")) {
                syncEmail = jsonObject.getString("syncEmail");
            } else if (SessionManager.currentSession().getUserEmail().equalsIgnoreCase(jsonObject.getString("syncEmail")) &&
                    jsonObject.getString("enabled").equalsIgnoreCase("Y")) {
                syncEmail = jsonObject.getString("userEmail");
            } else {
                // Disabled entries, and entries not naming the current user, are skipped without a
                // request; if the skipped entry is the last one, getProduct takes over.
                if (emailIndex < syncEmails.length() - 1) {
                    emailIndex++;
                    getSyncProduct();
                    return;
                }
                getProduct();
                return;
            }

            webService.getShoppingProduct(syncEmail);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void getProduct() {

        WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject result = new JSONObject(response);
                    JSONArray tempArray = result.getJSONArray("product");

                    for (int i = 0; i < tempArray.length(); i++) {

                        JSONObject jsonobject = tempArray.getJSONObject(i);
                        products.put(jsonobject);

                        if (jsonobject.getInt("checked") == 1) {
                            checkedProducts.put(jsonobject);
                        } else {
                            unCheckedProducts.put(jsonobject);
                        }
                    }


                    mAdapter.setDatas(unCheckedProducts);
                    mAdapter.notifyDataSetChanged();

                    checkedListAdapter.setDatas(checkedProducts);
                    checkedListAdapter.notifyDataSetChanged();

                    // The count includes partners' checked items too, since getProduct runs last,
                    // on arrays that already hold them.
                    checkedNum.setText(String.valueOf(checkedProducts.length()));

                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(null);
                }

            }

            // Empty, so a failed own-list fetch leaves the partners' items already shown as they
            // are.
            @Override
            public void onFailure(String errorMsg) {
            }
        }, getResources().getString(R.string.wait));

        webService.getShoppingProduct(SessionManager.currentSession().getUserEmail());
    }

    private void addNewProduct() {

        WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {
                // Resetting the index makes the reload start at the first sync entry, since the
                // previous chain left it at a later position.
                emailIndex = 0;
                getSyncAccount();
            }

            @Override
            public void onFailure(String errorMsg) {
            }
        }, getResources().getString(R.string.wait));

        String productName = "";
        int checked = -1;

        // Sends an empty name with -1 for both the checked value and the product id, through the
        // same save call updateProduct makes with real values.
        webService.saveShoppingProduct(SessionManager.currentSession().getUserId(),
                productName,
                SessionManager.currentSession().getUserEmail(), checked, -1);
    }

    /**
     * Saves the name and checked value for productId under the current user and reloads everything
     * on success; a failure does nothing.
     */
    public void updateProduct(final int productId, String name, int checked) {

        WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {
                emailIndex = 0;
                getSyncAccount();
            }

            @Override
            public void onFailure(String errorMsg) {
            }
        }, getResources().getString(R.string.wait));

        webService.saveShoppingProduct(SessionManager.currentSession().getUserId(),
                name, SessionManager.currentSession().getUserEmail(), checked, productId);

    }

    /**
     * Removes productId and reloads on success; unlike the save calls, a failure shows the error
     * message through ProgressHUD.
     */
    public void deleteProduct(final int productId) {
        WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {

                emailIndex = 0;
                getSyncAccount();

            }

            @Override
            public void onFailure(String errorMsg) {
                ProgressHUD.show(ShoppingActivity.this, errorMsg, false, false, null);
            }
        }, getResources().getString(R.string.wait));
        webService.removeShoppingProduct(productId);

    }
}
