/*
 * Drives the recipe screens against the test server. Each test first stocks the logged-in
 * account's refrigerator with three products. It then works the RecipeActivity product dropdown,
 * the recipe list that dropdown fills, and a DetailRecipeActivity built from a recipe's JSON.
 * Lists are read only through their adapters, building rows with getView, so assertions do not
 * depend on what a ListView has laid out. The second test carries state across activities through
 * the server: an ingredient added on the detail screen shows up in the shopping items, and the
 * favourite added there is what the favourites button lists and later removes.
 */
package com.dortabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.dortabex.Utils.Constant;
import com.dortabex.activity.DetailRecipeActivity;
import com.dortabex.activity.RecipeActivity;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowListPopupWindow;

/** Recipes found for the refrigerator's products, their detail, the shopping list and favourites. */
public class RecipeTest extends AppTestBase {
    /**
     * Placed in the detail JSON's url field and expected back unchanged as the url extra of the
     * page the view button opens.
     */
    private static final String URL = "http://127.0.0.1:18082/page/chicken-alfredo";

    /**
     * The cast throws ClassCastException if the id names a view that is not a ListView.
     */
    private static ListAdapter list(android.app.Activity activity, int id) {
        return ((ListView) activity.findViewById(id)).getAdapter();
    }

    /**
     * Inflates a fresh row (no view to reuse, no parent) and reads its title1 text, so the result
     * reflects the adapter's data and not a row already on screen.
     */
    private static String title(ListAdapter adapter, int position) {
        return ((TextView) adapter.getView(position, null, null).findViewById(R.id.title1)).getText().toString();
    }

    /**
     * Products expire five days ahead and are added in the order Chicken, Milk, Butter, which the
     * first test expects the dropdown to keep at positions 0 and 2.
     */
    private void stock() {
        logIn();
        long later = System.currentTimeMillis() + 5 * DAY;
        server.addProduct(EMAIL, "Chicken", later, "REFRIGERATOR");
        server.addProduct(EMAIL, "Milk", later, "REFRIGERATOR");
        server.addProduct(EMAIL, "Butter", later, "REFRIGERATOR");
    }

    @Test
    public void dropdownOfFridgeProductsFindsRecipesThatOpenTheirDetail() {
        stock();
        RecipeActivity recipes = start(RecipeActivity.class);
        View dropdown = recipes.findViewById(R.id.selectBalance);
        // The click is repeated until a popup exists, because an early click may come before the
        // dropdown has anything to list.
        await(() -> dropdown.performClick() && ShadowListPopupWindow.getLatestListPopupWindow() != null);
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        ListAdapter products = popup.getListView().getAdapter();
        assertEquals(3, products.getCount());
        assertEquals("Chicken", products.getItem(0));
        assertEquals("Butter", products.getItem(2));

        // Position 0 is Chicken, and its search is expected to fill recipelist with two recipes in
        // the order asserted next.
        popup.performItemClick(0);
        await(() -> list(recipes, R.id.recipelist).getCount() == 2);
        assertEquals("Creamy Chicken Alfredo", title(list(recipes, R.id.recipelist), 0));
        assertEquals("Chicken and Tomato Salad", title(list(recipes, R.id.recipelist), 1));

        ListView found = (ListView) recipes.findViewById(R.id.recipelist);
        // A row click must start DetailRecipeActivity with the recipe serialized into the food
        // extra; only its label is checked inside that string.
        shadowOf(found).performItemClick(0);
        Intent detail = shadowOf(recipes).getNextStartedActivity();
        assertEquals(DetailRecipeActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("food").contains("Creamy Chicken Alfredo"));

        // Keeps a row built for the Chicken results so it can be passed back later as convertView.
        View reused = list(recipes, R.id.recipelist).getView(0, null, null);
        dropdown.performClick();
        // Position 2 is Butter, whose search is expected to return five recipes.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(2);
        await(() -> list(recipes, R.id.recipelist).getCount() == 5);
        // Rebinding the old row to the last Butter recipe must overwrite title1 and clear title3
        // to an empty string, so no text carries over from the Chicken recipe.
        list(recipes, R.id.recipelist).getView(4, reused, null);
        assertEquals("Banana Bread", ((TextView) reused.findViewById(R.id.title1)).getText().toString());
        assertEquals("", ((TextView) reused.findViewById(R.id.title3)).getText().toString());
    }

    @Test
    public void detailListsMissingIngredientsAddsToShoppingFavouritesAndOpensPage() throws Exception {
        stock();
        // Two of the five ingredient lines, parmesan and fettuccine, name none of the stocked
        // products, and the missing-ingredient list is expected to hold just those two.
        JSONObject recipe = new JSONObject().put("label", "Creamy Chicken Alfredo").put("image", "http://127.0.0.1:18082/img/a.png")
                .put("yield", 4).put("dietLabels", new JSONArray().put("High-Protein")).put("url", URL)
                .put("ingredientLines", new JSONArray().put("2 chicken breasts").put("1 cup milk")
                        .put("2 tablespoons butter").put("1 cup parmesan cheese").put("8 oz fettuccine"));
        // The recipe is wrapped under a recipe key in the food extra, with favorite false.
        Intent intent = new Intent().putExtra("favorite", false).putExtra("food", new JSONObject().put("recipe", recipe).toString());
        DetailRecipeActivity detail = start(DetailRecipeActivity.class, intent);
        await(() -> list(detail, R.id.list).getCount() == 2);
        View row = list(detail, R.id.list).getView(0, null, null);
        assertEquals("1 cup parmesan cheese", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.findViewById(R.id.addbtn).performClick();
        // The count check shows the added ingredient stays in the list, now with a disabled
        // button, rather than being removed.
        await(() -> list(detail, R.id.list).getCount() == 2
                && !list(detail, R.id.list).getView(0, null, null).findViewById(R.id.addbtn).isEnabled());
        Button added = (Button) list(detail, R.id.list).getView(0, null, null).findViewById(R.id.addbtn);
        assertEquals("in shopping cart", added.getText().toString());
        // Rebinding that view for position 1, which was never added, must restore the enabled add
        // label.
        list(detail, R.id.list).getView(1, added.getRootView(), null);
        assertEquals("+ add to list", added.getText().toString());
        assertTrue(added.isEnabled());
        // The ingredient line is stored verbatim as product_name.
        assertEquals("1 cup parmesan cheese", server.shoppingItems(EMAIL).get(0).getString("product_name"));

        click(detail, R.id.addtofavorite);
        await(() -> server.favourites(EMAIL).size() == 1);
        RecipeActivity recipes = start(RecipeActivity.class);
        click(recipes, R.id.favouriteBtn);
        await(() -> list(recipes, R.id.recipelist).getCount() == 1);
        assertEquals("Creamy Chicken Alfredo", title(list(recipes, R.id.recipelist), 0));
        shadowOf((ListView) recipes.findViewById(R.id.recipelist)).performItemClick(0);
        // Starts the detail activity from the exact intent the favourite row produced, so its
        // button must show the remove text.
        DetailRecipeActivity favourite = start(DetailRecipeActivity.class, shadowOf(recipes).getNextStartedActivity());
        assertEquals(Constant.REMOVEFROMFAV_TEXT, ((Button) favourite.findViewById(R.id.addtofavorite)).getText().toString());
        click(favourite, R.id.addtofavorite);
        // A fresh RecipeActivity then lists no favourites; settle is used because there is no
        // count change to wait for.
        await(() -> server.favourites(EMAIL).isEmpty());
        RecipeActivity after = start(RecipeActivity.class);
        click(after, R.id.favouriteBtn);
        settle();
        assertEquals(0, list(after, R.id.recipelist).getCount());

        // The first detail activity is still usable after the others started, and its view button
        // opens the web page activity with the recipe url.
        click(detail, R.id.viewBtn);
        Intent page = shadowOf(detail).getNextStartedActivity();
        assertEquals(FinestWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(URL, page.getStringExtra("url"));
    }
}
