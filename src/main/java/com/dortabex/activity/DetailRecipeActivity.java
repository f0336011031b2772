/*
 * Shows one recipe, either from a search result or from a saved favorite, and lists its
 * ingredients that are not in the user's pantry. Each time the activity resumes, it queries the
 * pantry for each ingredient line in turn. Each request is started from the previous one's success
 * callback, using the shared index and productName fields. The lines that are not found are then
 * queried one by one against the shopping list, and each becomes a row flagged as added or not
 * before the adapter is refreshed. The favorite button switches between saving and removing
 * according to its current label.
 */
package com.dortabex.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.thefinestartist.finestwebview.FinestWebView;
import com.dortabex.R;
import com.dortabex.Utils.Constant;
import com.dortabex.adapter.NotInPantryListAdapter;
import com.dortabex.service.SessionManager;
import com.dortabex.service.webService.WebService;
import com.dortabex.service.webService.WebServiceResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailRecipeActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView title, itemsCount, dietType;
    View background;
    /**
     * productName holds the ingredient or name being queried at that moment. It is set just before
     * each request and read back in that request's callback.
     */
    String imageStr, productName, recipeUrl;
    boolean isfavourite;
    private Button backBtn, addtoFavBtn, viewRecipeBtn;
    private TextView foodName;
    private ImageView foodImage;
    private View headerBackground;
    private ImageView downarrow;
    ListView notInPantryList;
    NotInPantryListAdapter adapter;
    /**
     * Collects the ingredient lines the pantry search did not find. These are the input for the
     * shopping list chain.
     */
    ArrayList productNameList;
    /**
     * Rows for the adapter, each shaped as {"added": boolean, "name": String}.
     */
    JSONArray products;
    JSONObject recipeData;
    JSONArray ingredients;
    /**
     * A cursor shared by both request chains. It is reset to 0 before the second chain starts.
     */
    int index;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipedetail);

        // The food extra comes in two shapes. A search result nests a "recipe" object holding
        // ingredientLines and url, while a favorite has flat fields with the ingredients stored as
        // a JSON string.
        try {
            recipeData = new JSONObject(getIntent().getStringExtra("food"));
            isfavourite = getIntent().getBooleanExtra("favorite", false);

            if (!isfavourite) {
                ingredients = recipeData.getJSONObject("recipe").getJSONArray("ingredientLines");
                recipeUrl = recipeData.getJSONObject("recipe").getString("url");
            } else {
                ingredients = new JSONArray(recipeData.getString("ingredients"));
                recipeUrl = recipeData.getString("recipeUrl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        notInPantryList = (ListView) findViewById(R.id.list);

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt on every resume, so returning to this screen runs all the queries
        // again.
        init();
    }

    private void init() {
        // Each rebuild starts from fresh collections and a new adapter, so rows from an earlier
        // run are not appended to.
        productNameList = new ArrayList();
        products = new JSONArray();

        adapter = new NotInPantryListAdapter(this, products);
        notInPantryList.setAdapter(adapter);

        index = 0;

        initListView();
    }

    private void initViews() {
        background = findViewById(R.id.activity_recipedetail);
        title = (TextView) findViewById(R.id.listtitle);
        backBtn = (Button) findViewById(R.id.backbtn);
        backBtn.setOnClickListener(this);

        headerBackground = findViewById(R.id.recipeSection);
        foodImage = (ImageView) findViewById(R.id.recipeImage);
        addtoFavBtn = (Button) findViewById(R.id.addtofavorite);
        addtoFavBtn.setOnClickListener(this);
        viewRecipeBtn = (Button) findViewById(R.id.viewBtn);
        viewRecipeBtn.setOnClickListener(this);
        foodName = (TextView) findViewById(R.id.foodname);
        itemsCount = (TextView) findViewById(R.id.itemscount);
        dietType = (TextView) findViewById(R.id.dietType);
        downarrow = (ImageView) findViewById(R.id.downarrow);

        // A theme style of false selects the dark look.
        if (!SessionManager.currentSession().getThemeStyle()) {
            title.setTextColor(ContextCompat.getColor(this, R.color.white));
            background.setBackgroundResource(R.drawable.background_dark);
            downarrow.setImageResource(R.drawable.downarrow_dark);
            backBtn.setBackgroundResource(R.drawable.backbtn_dark);
            headerBackground.setBackgroundResource(R.drawable.recipe_item_back);
            addtoFavBtn.setTextColor(ContextCompat.getColor(this, R.color.red));
            viewRecipeBtn.setBackgroundResource(R.drawable.recipeview_bk);
            foodName.setTextColor(ContextCompat.getColor(this, R.color.white));
            TextView useText = (TextView) findViewById(R.id.usesText);
            useText.setTextColor(ContextCompat.getColor(this, R.color.white));
            itemsCount.setTextColor(ContextCompat.getColor(this, R.color.red));
            TextView readyText = (TextView) findViewById(R.id.readyText);
            readyText.setTextColor(ContextCompat.getColor(this, R.color.white));
            dietType.setTextColor(ContextCompat.getColor(this, R.color.red));
        }

        try {
            if (!isfavourite) {
                imageStr = recipeData.getJSONObject("recipe").getString("image");
                Picasso.with(this).load(imageStr).placeholder(R.drawable.sample_foodimage).error(R.drawable.sample_foodimage).into(foodImage);
                foodName.setText(recipeData.getJSONObject("recipe").getString("label"));
                itemsCount.setText(recipeData.getJSONObject("recipe").getString("yield"));
                // Only the first diet label is shown. An empty array throws, and the catch leaves
                // the name and yield already set.
                dietType.setText(recipeData.getJSONObject("recipe").getJSONArray("dietLabels").getString(0));
            } else {
                imageStr = recipeData.getString("recipeImage");
                // Unlike the search branch, the favorite image is loaded without a placeholder or
                // an error image.
                Picasso.with(this).load(imageStr).into(foodImage);
                foodName.setText(recipeData.getString("recipeName"));
                itemsCount.setText(recipeData.getString("recipeYield"));
                dietType.setText(recipeData.getString("recipeDiet"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Setting the label here matters, because onClick chooses between add and remove by
        // reading this text.
        if (isfavourite) {
            addtoFavBtn.setText(Constant.REMOVEFROMFAV_TEXT);
        }
    }

    /**
     * Searches the pantry for one ingredient per call. For three lines the calls run with index 0,
     * 1 and 2, and after the third success index goes back to 0 and checkInShoppingList starts.
     */
    private void initListView() {
        WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // A null "product" means the line is not in the pantry. A line that equals the
                    // recipe's own name, ignoring case, is left out.
                    if (jsonObject.isNull("product")) {
                        if (!productName.equalsIgnoreCase(foodName.getText().toString())) {
                            productNameList.add(productName);
                        }
                    }

                    if (index < ingredients.length() - 1) {
                        index++;
                        initListView();
                    } else {
                        index = 0;
                        checkInShoppingList();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // onFailure does nothing, so a parse error or a request failure ends the chain
                    // and the list is never shown.
                    onFailure(null);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
            }
        }, getResources().getString(R.string.wait));

        try {
            // Stored before the request so the callback can add this same line to productNameList.
            productName = ingredients.getString(index);
            webService.searchProduct(productName, SessionManager.currentSession().getUserEmail());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void checkInShoppingList() {
        // nothing missing from the pantry: show the (empty) list without querying
        if (productNameList.isEmpty()) {
            adapter.setDatas(products);
            adapter.notifyDataSetChanged();
            return;
        }

        // For each missing line, the shopping list is searched. A non-null product marks the row
        // as added. Rows are appended in the same order as productNameList.
        WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    JSONObject temp = new JSONObject();
                    if (jsonObject.isNull("product")) {
                        temp.put("added", false);
                    } else {
                        temp.put("added", true);
                    }
                    temp.put("name", productName);
                    products.put(temp);

                    // Only after the last missing line is handled does the adapter receive the
                    // rows and redraw.
                    if (index < productNameList.size() - 1) {
                        index++;
                        checkInShoppingList();
                    } else {
                        adapter.setDatas(products);
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(null);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
            }
        }, getResources().getString(R.string.wait));

        // The list is a raw ArrayList, so the element is turned back into a String with toString.
        productName = productNameList.get(index).toString();
        webService.searchShoppingProduct(productName, SessionManager.currentSession().getUserEmail());
    }

    /**
     * Saves the name to the shopping list with checked set to -1 and id set to -1. On success,
     * init reruns both chains from the first ingredient, so the row's added flag is refreshed.
     */
    public void addProductToShopping(String name) {
        WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {
                init();
            }

            @Override
            public void onFailure(String errorMsg) {
            }
        }, getResources().getString(R.string.wait));

        int checked = -1;
        webService.saveShoppingProduct(SessionManager.currentSession().getUserId(), name, SessionManager.currentSession().getUserEmail(), checked, -1);
    }

    /**
     * Sends the fields as they are shown on screen, together with the URL and ingredients taken
     * from the intent data. The label changes only on success.
     */
    private void saveToFavorite() {
        WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {
                addtoFavBtn.setText(Constant.REMOVEFROMFAV_TEXT);
            }

            @Override
            public void onFailure(String errorMsg) {
            }
        }, getResources().getString(R.string.wait));

        webService.saveFavorite(SessionManager.currentSession().getUserId(), SessionManager.currentSession().getUserEmail(), foodName.getText().toString(), imageStr, itemsCount.getText().toString(), dietType.getText().toString(), recipeUrl, ingredients);
    }

    /**
     * The favorite to remove is identified only by the shown recipe name.
     */
    private void removeFromFavorite() {
        WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {
                addtoFavBtn.setText(Constant.SAVETOFAV_TEXT);
            }

            @Override
            public void onFailure(String errorMsg) {
            }
        }, getResources().getString(R.string.wait));

        webService.removeFavourite(foodName.getText().toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backbtn:
                onBackPressed();
                break;
            case R.id.addtofavorite:
                // The current label decides the action, so the button acts as a toggle that stays
                // in step with the last successful request.
                if (addtoFavBtn.getText().toString().equalsIgnoreCase(Constant.REMOVEFROMFAV_TEXT)) {
                    removeFromFavorite();
                } else {
                    saveToFavorite();
                }
                break;
            case R.id.viewBtn:
                // Opens the recipe's URL in an in-app web view.
                new FinestWebView.Builder(this).show(recipeUrl);
                break;
        }
    }
}
