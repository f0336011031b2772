/*
 * Shows recipes for items in the user's fridge and the user's saved favourites in one list. Each
 * resume rebuilds state: init installs a fresh adapter and empty arrays, then initViews wires the
 * header and spinner and starts a fetch chain in which fridge products fill the spinner and then
 * favourites are loaded. Picking a spinner entry fetches recipes for that name into products. The
 * isfavorite flag, switched by the two header buttons, decides which array showRecipes hands the
 * adapter and which array a tapped row is read from, so the two choices stay in step.
 */
package com.dortabex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brabefen.editspinner.EditSpinner;
import com.dortabex.R;
import com.dortabex.adapter.RecipeAdapter;
import com.dortabex.service.SessionManager;
import com.dortabex.service.webService.WebService;
import com.dortabex.service.webService.WebServiceResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipeActivity extends AppCompatActivity implements View.OnClickListener{

    private View headerBackground;
    private Button backBtn,recipeBtn,favoriteBtn;
    private ImageView downarrow;
    EditSpinner productSpinner;
    ListView recipeList;
    View background;
    private TextView title;
    /**
     * False shows fetched recipes and true shows favourites; it starts false and is set only in
     * onClick, so it keeps its value across resumes.
     */
    private boolean isfavorite;
    /**
     * products holds the current recipe hits and favourites the saved recipes; both are replaced
     * by new arrays on each resume and on each fetch, never edited in place.
     */
    JSONArray products,favourites;
    RecipeAdapter recipeListAdapter;
    /**
     * Fridge product names in the spinner's order, so a spinner position indexes straight into
     * this list.
     */
    ArrayList productNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe);

        recipeList = (ListView) findViewById(R.id.recipelist);


    }

    @Override
    public void onResume() {
        super.onResume();
        // init must run first because it creates the adapter that the fetches started from
        // initViews feed through showRecipes.
        init();
        initViews();

    }
    private void init() {

        // The row position indexes the same array showRecipes last gave the adapter, chosen by
        // isfavorite; that entry goes to the detail screen as a JSON string under food, with the
        // favorite flag beside it.
        recipeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    Intent intent = new Intent(RecipeActivity.this, DetailRecipeActivity.class);
                    if(isfavorite){
                        intent.putExtra("favorite", true);
                        intent.putExtra("food",favourites.getJSONObject(position).toString());
                    }else{
                        intent.putExtra("favorite", false);
                        intent.putExtra("food",products.getJSONObject(position).toString());
                    }
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });

        products = new JSONArray();
        favourites = new JSONArray();
        // The adapter starts on the empty products array in recipe mode; showRecipes later swaps
        // its data and mode.
        recipeListAdapter = new RecipeAdapter(this,products,false);
        recipeList.setAdapter(recipeListAdapter);

    }

    private void initViews() {

        background = findViewById(R.id.activity_recipe);
        title = (TextView) findViewById(R.id.title);

        backBtn = (Button) findViewById(R.id.backbtn);
        backBtn.setOnClickListener(this);
        headerBackground = findViewById(R.id.headerBackground);
        recipeBtn = (Button) findViewById(R.id.recipeBtn);
        recipeBtn.setOnClickListener(this);
        favoriteBtn = (Button) findViewById(R.id.favouriteBtn);
        favoriteBtn.setOnClickListener(this);
        downarrow = (ImageView) findViewById(R.id.downarrow);


        productSpinner = (EditSpinner) findViewById(R.id.selectBalance);
        productSpinner.setEditable(false);

        // A new list on each resume, filled again by getFridgeProducts before the spinner gets a
        // new adapter built on it.
        productNames = new ArrayList();

        productSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                products = new JSONArray();
                // The name at the picked position is the query sent to getRecipes.
                getRecipes((String) productNames.get(position));
            }

        });

        // A false theme style selects the dark look: white text and the dark drawables.
        if(!SessionManager.currentSession().getThemeStyle()){

            title.setTextColor(ContextCompat.getColor(this, R.color.white));
            background.setBackgroundResource( R.drawable.background_dark);
            downarrow.setImageResource( R.drawable.downarrow_dark);
            backBtn.setBackgroundResource( R.drawable.backbtn_dark);
            headerBackground.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            recipeBtn.setTextColor(ContextCompat.getColor(this,R.color.white));
            favoriteBtn.setTextColor(ContextCompat.getColor(this,R.color.white));
        }

        getFridgeProducts();
    }
    private void getFridgeProducts(){

        WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject result = new JSONObject(response);
                    // This local array shadows the products field, so the field is left untouched
                    // by the fridge fetch.
                    JSONArray products  = result.getJSONArray("product");

                    for (int i =0; i<products.length(); i++)
                    {
                        JSONObject jsonobject = products.getJSONObject(i);
                        // Only products whose type matches REFRIGERATOR, ignoring case, become
                        // spinner choices; of three entries typed refrigerator, FREEZER and
                        // Refrigerator, two names are added.
                        if(jsonobject.getString("productType").equalsIgnoreCase("REFRIGERATOR"))
                        {
                            productNames.add(jsonobject.getString("product_name"));
                        }
                    }

                    ArrayAdapter productNamesAdapter = new ArrayAdapter(RecipeActivity.this, android.R.layout.simple_spinner_dropdown_item, productNames);
                    productSpinner.setAdapter(productNamesAdapter);
                    // Favourites are requested only after the spinner is set, so a failed or
                    // malformed fridge reply also means favourites are not loaded.
                    getFavourites();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // onFailure is empty here, so a malformed reply just ends the chain with the
                    // spinner unchanged.
                    onFailure(null);
                }

            }

            @Override
            public void onFailure(String errorMsg) {
            }
        }, getResources().getString(R.string.wait));

        webService.getProduct(SessionManager.currentSession().getUserEmail());
    }


    private void getRecipes(String query){

        WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject result = new JSONObject(response);
                    // The hits array replaces products wholesale; showRecipes displays it only
                    // while isfavorite is false.
                    products  = result.getJSONArray("hits");
                    showRecipes();


                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(null);
                }

            }

            @Override
            public void onFailure(String errorMsg) {
            }
        }, getResources().getString(R.string.wait));
        webService.getRecipes(query);
    }

    private void getFavourites(){

        WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject result = new JSONObject(response);
                    // isNull is true for a missing key or a JSON null, in which case favourites
                    // stays empty and showRecipes is skipped.
                    if(!result.isNull("favorite"))
                    {
                        favourites = result.getJSONArray("favorite");
                        showRecipes();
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
        webService.getFavorite(SessionManager.currentSession().getUserEmail());
    }

    private void showRecipes(){

        recipeListAdapter.setFavorite(isfavorite);

        // The title is shown once any favourite exists, whatever the mode; with none it keeps the
        // visibility the layout or onClick gave it.
        if(favourites.length()!=0)
            title.setVisibility(View.VISIBLE);

        if(!isfavorite) {
            recipeListAdapter.setDatas(products);
            recipeListAdapter.notifyDataSetChanged();
        }else {
            recipeListAdapter.setDatas(favourites);
            recipeListAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the background drawable so the destroyed activity's root view no longer holds it.
        background.setBackground(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backbtn:
                onBackPressed();
                break;
            case R.id.recipeBtn:
                title.setText(getResources().getString(R.string.recipes_header_text));
                // Recipe mode shows the title and spinner and dims the favourites button to half
                // opacity; favourite mode below does the reverse and hides the spinner.
                title.setVisibility(View.VISIBLE);
                productSpinner.setVisibility(View.VISIBLE);
                recipeBtn.setAlpha(1);
                favoriteBtn.setAlpha(0.5f);
                isfavorite = false;
                showRecipes();
                break;
            case R.id.favouriteBtn:
                title.setText(getResources().getString(R.string.favorites_header_text));
                productSpinner.setVisibility(View.GONE);
                favoriteBtn.setAlpha(1);
                recipeBtn.setAlpha(0.5f);
                isfavorite = true;
                showRecipes();
                break;
        }
    }
    
}
