/*
 * Shows the products of one category, taken from the "product" intent extra, in an expandable
 * list, and builds that list from a chain of server calls. Each resume resets the shared state and
 * starts the chain. getSyncAccount fetches the sync links. getSyncProduct walks those links one at
 * a time through emailIndex and appends each partner's matching products. getProduct then appends
 * the user's own. All three steps append to the same products array, which is handed to the
 * adapter after each step. Public methods send an expiry notification, add a name to the shopping
 * list, delete a product and reload, or open the editor for a product.
 */
package com.dortabex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortabex.R;
import com.dortabex.adapter.ProductListAdapter;
import com.dortabex.service.SessionManager;
import com.dortabex.service.webService.WebService;
import com.dortabex.service.webService.WebServiceResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListActivity extends AppCompatActivity implements View.OnClickListener{
    private TextView title;
    private Button addNewBtn;
    private Button backBtn;
    private ImageView uparrow;
    private ImageView downarrow;
    ProductListAdapter productListAdapter;
    /**
     * Category name from the intent. It is used as the title, to pick the add button colour, and
     * to filter products by their productType field, ignoring case.
     */
    private String productStr;
    ExpandableListView productList;
    View background;
    /**
     * Sync link records from the server, each read for userEmail, syncEmail and enabled fields;
     * emailIndex points at the link currently being fetched.
     */
    JSONArray syncEmails;
    /**
     * Collects the matching products from every fetch in one loading pass and is emptied only by
     * init.
     */
    JSONArray products;
    int emailIndex;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        productList = (ExpandableListView)findViewById(R.id.productlist);
        // Must be non-null, because initViews and the response filters call equalsIgnoreCase on
        // it.
        productStr = getIntent().getStringExtra("product");
    }

    /**
     * Runs on every onResume, so the list is rebuilt from empty state instead of appending to
     * products left from an earlier pass.
     */
    private void init()
    {
        initViews();
        emailIndex = 0;
        syncEmails = new JSONArray();
        products = new JSONArray();
        // A fresh adapter on the fresh empty array; the fetch callbacks later pass that same array
        // back through setDatas.
        productListAdapter = new ProductListAdapter(this, products, productStr);
        productList.setAdapter(productListAdapter);
        getSyncAccount();

    }

    private void initViews()
    {
        background = findViewById(R.id.activity_list);
        title = (TextView)findViewById(R.id.listtitle);
        addNewBtn = (Button)findViewById(R.id.addbtn);
        addNewBtn.setOnClickListener(this);
        backBtn = (Button)findViewById(R.id.backbtn);
        backBtn.setOnClickListener(this);
        uparrow = (ImageView)findViewById(R.id.uparrow);
        downarrow = (ImageView)findViewById(R.id.downarrow);
        title.setText(productStr);
        // Only PANTRY and FREEZER get a coloured add button; any other category keeps the layout's
        // default.
        if (productStr.equalsIgnoreCase("PANTRY"))
        {
            addNewBtn.setBackgroundResource(R.drawable.green_bk);
        }
        if (productStr.equalsIgnoreCase("FREEZER"))
        {
            addNewBtn.setBackgroundResource(R.drawable.orange_bk);
        }
        // A false theme style switches the title, background, arrows and back button to their dark
        // resources.
        if (!SessionManager.currentSession().getThemeStyle())
        {
            title.setTextColor(getResources().getColor(R.color.white));
            background.setBackgroundResource(R.drawable.background_dark);
            uparrow.setImageResource(R.drawable.uparrow_dark);
            downarrow.setImageResource(R.drawable.downarrow_dark);
            backBtn.setBackgroundResource(R.drawable.backbtn_dark);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the background drawable from the root view when the activity is destroyed.
        background.setBackground(null);
    }

    /**
     * First step of the chain: fetch the sync links and branch on whether any exist. A parse error
     * or a failed request falls through to loading only the user's own products.
     */
    private void getSyncAccount()
    {
        final WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing syncEmail key throws JSONException, which is routed to onFailure
                    // and so still reaches getProduct.
                    syncEmails = jsonObject.getJSONArray("syncEmail");
                    if (syncEmails.length() != 0)
                    {
                        getSyncProduct();
                    }else {
                        getProduct();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(null);
                }
            }

            // Without the sync list the user's own products are still loaded.
            @Override
            public void onFailure(String errorMsg) {
                getProduct();
            }
        }, getResources().getString(R.string.wait));
        webService.getSynEmail();
        // The back button stays disabled while the chain runs. It is re-enabled only when a
        // getProduct call finishes or a getSyncProduct request fails.
        backBtn.setEnabled(false);

    }

    /**
     * Fetches the products of the partner in the sync link at emailIndex, then moves on to the
     * next link or to the user's own products.
     */
    private void getSyncProduct()
    {
        final WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray syncproducts = jsonObject.getJSONArray("product");
                    // Keeps only items whose productType matches the category and appends them
                    // after those already collected.
                    for (int i = 0; i < syncproducts.length(); i++)
                    {
                        JSONObject jsonObject1 = syncproducts.getJSONObject(i);
                        if (productStr.equalsIgnoreCase(jsonObject1.getString("productType")))
                            products.put(jsonObject1);
                    }
                    productListAdapter.setDatas(products);
                    productListAdapter.notifyDataSetChanged();
                    // Example with two links: index 0 finishes, and 0 is not 1, so the index
                    // becomes 1 and getSyncAccount reloads the links and calls back here. Index 1
                    // then equals 1, so getProduct loads the user's own products. If the index is
                    // ever past the last position, neither branch runs and no further request is
                    // made.
                    if (emailIndex == syncEmails.length() - 1)
                    {
                        getProduct();
                    }else if (emailIndex < syncEmails.length() - 1){
                        emailIndex ++;
                        getSyncAccount();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(null);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                backBtn.setEnabled(true);
                getProduct();
            }
        }, getResources().getString(R.string.wait));
        try {
            JSONObject jsonObject = syncEmails.getJSONObject(emailIndex);
            String productEmail;
            // The current user may appear on either side of a link, and the product owner is taken
            // from the other side. A link counts only if enabled is Y, ignoring case.
            if (SessionManager.currentSession().getUserEmail().equalsIgnoreCase(jsonObject.getString("userEmail")) && jsonObject.getString("enabled").equalsIgnoreCase("Y"))
            {
                productEmail = jsonObject.getString("syncEmail");

            }else if (SessionManager.currentSession().getUserEmail().equalsIgnoreCase(jsonObject.getString("syncEmail")) && jsonObject.getString("enabled").equalsIgnoreCase("Y")){
                productEmail = jsonObject.getString("userEmail");
            }else {
                // A link that is disabled or does not involve the user is skipped without a
                // request; after the last link, the user's own products are loaded.
                if (emailIndex < syncEmails.length() - 1)
                {
                    emailIndex++;
                    getSyncProduct();
                }else {
                    getProduct();
                }
                return;
            }
            webService.getProduct(productEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Last step of the chain: appends the user's own products of this category and re-enables the
     * back button whether the request succeeds or fails.
     */
    private void getProduct()
    {
        final WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray myproducts = jsonObject.getJSONArray("product");
                    for (int i = 0; i < myproducts.length(); i++)
                    {
                        JSONObject jsonObject1 = myproducts.getJSONObject(i);

                        if (productStr.equalsIgnoreCase(jsonObject1.getString("productType")))
                            products.put(jsonObject1);
                    }
                    productListAdapter.setDatas(products);
                    productListAdapter.notifyDataSetChanged();

                    backBtn.setEnabled(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(null);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                backBtn.setEnabled(true);
            }
        }, getResources().getString(R.string.wait));
        webService.getProduct(SessionManager.currentSession().getUserEmail());
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Loading starts here rather than in onCreate, so the list is refreshed each time the
        // activity returns to the foreground.
        init();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.addbtn:
                Intent intent = new Intent(this, AddProductActivity.class);
                intent.putExtra("product", productStr);
                startActivity(intent);
                break;
            case R.id.backbtn:
                onBackPressed();
                break;
        }
    }

    /**
     * Sends an expiry message built from the given product name; the response and any failure are
     * ignored.
     */
    public void sendNoti(String productname)
    {
        final WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onFailure(String errorMsg) {

            }
        }, getResources().getString(R.string.wait));
        String message = productname + " expires in 24 hours." ;
        webService.sendNotification(message);
    }
    //Add to ShopList
    public void addProductToShopping(String name)
    {
        // Both callbacks are empty, so saving to the shopping list reports nothing back either
        // way.
        final WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onFailure(String errorMsg) {

            }
        }, getResources().getString(R.string.wait));
        int checked = -1;
        webService.saveShoppingProduct(SessionManager.currentSession().getUserId(), name, SessionManager.currentSession().getUserEmail(), checked, -1);
    }

    public void removeProduct(int id)
    {
        final WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {
                // After a successful delete, the whole list is reloaded through init; a failure
                // leaves the shown list as it is.
                init();
            }

            @Override
            public void onFailure(String errorMsg) {

            }
        }, getResources().getString(R.string.wait));
        webService.removeProduct(id);
    }

    /**
     * Opens the same screen as the add button, but passes the product's name, date and id along
     * with the category.
     */
    public void editProduct(String productName, String productDate, int id)
    {
        Intent intent = new Intent(this, AddProductActivity.class);
        intent.putExtra("productName", productName);
        intent.putExtra("productDate", productDate);
        intent.putExtra("product", productStr);
        intent.putExtra("productID", id);
        startActivity(intent);
    }
}
