/*
 * Renders every screen and the main list rows twice: once with the session's theme left as it is,
 * and once after turning the light theme on. Each render is saved as a PNG named after the theme
 * and the screen. openEveryScreen fills the test server with products, shopping items and a recipe
 * search, then starts each activity in turn. Before each render it waits on adapter counts so the
 * picture shows loaded data. shot settles the activity and draws the window's decor view into a
 * bitmap, and the few assertions check that rows were actually created.
 */
package com.dortabex;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dortabex.activity.AddProductActivity;
import com.dortabex.activity.DetailRecipeActivity;
import com.dortabex.activity.ListActivity;
import com.dortabex.activity.LoginActivity;
import com.dortabex.activity.MainActivity;
import com.dortabex.activity.RecipeActivity;
import com.dortabex.activity.ShoppingActivity;
import com.dortabex.activity.SignUpActivity;
import com.dortabex.service.SessionManager;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowListPopupWindow;

/** Every screen and list row opens in both themes; screenshots go to target/screens. */
public class ScreensTest extends AppTestBase {

    @Test
    public void darkTheme() throws Exception {
        openEveryScreen("dark");
    }

    @Test
    public void lightTheme() throws Exception {
        // The flag is set on the session before any activity starts, so every screen opened below
        // is created with it.
        SessionManager.currentSession().setLightTheme(true);
        openEveryScreen("light");
    }

    private void openEveryScreen(String theme) throws Exception {
        shot(start(LoginActivity.class), theme + "-login");
        shot(start(SignUpActivity.class), theme + "-signup");
        // Login and sign-up are captured before logging in, and the remaining screens use the
        // logged-in account.
        logIn();
        long later = System.currentTimeMillis() + 3 * DAY;
        server.addProduct(EMAIL, "Milk", later, "REFRIGERATOR");
        // One product expires now and one three days ahead, so the refrigerator list gets two
        // groups. The shopping items use checked values 0 and 1 to fill both the unchecked and the
        // checked list.
        server.addProduct(EMAIL, "Banana", System.currentTimeMillis(), "REFRIGERATOR");
        server.addShoppingItem(EMAIL, "Bread", 0);
        server.addShoppingItem(EMAIL, "Eggs", 1);

        MainActivity main = start(MainActivity.class);
        shot(main, theme + "-main");
        click(main, R.id.menubtn);
        shot(main, theme + "-menu");

        ListActivity list = start(ListActivity.class, new Intent().putExtra("product", "REFRIGERATOR"));
        ExpandableListView products = (ExpandableListView) list.findViewById(R.id.productlist);
        await(() -> products.getExpandableListAdapter().getGroupCount() == 2);
        // Group 0 is expanded only after both groups load. That is what adds a child row: two
        // group rows plus one child give the three laid-out views asserted below.
        products.expandGroup(0);
        shot(list, theme + "-list");
        assertTrue(products.getChildCount() >= 3);

        // PANTRY only gives the add screen a place; nothing is stocked there.
        shot(start(AddProductActivity.class, new Intent().putExtra("product", "PANTRY")), theme + "-add");

        ShoppingActivity shop = start(ShoppingActivity.class);
        // Eggs is the one checked item, and Bread, the one unchecked item, is expected as the
        // single row laid out in productlist.
        await(() -> ((ListView) shop.findViewById(R.id.checkedList)).getAdapter().getCount() == 1);
        shot(shop, theme + "-shopping");
        assertTrue(((ListView) shop.findViewById(R.id.productlist)).getChildCount() == 1);

        RecipeActivity recipes = start(RecipeActivity.class);
        View dropdown = recipes.findViewById(R.id.selectBalance);
        await(() -> dropdown.performClick() && ShadowListPopupWindow.getLatestListPopupWindow() != null);
        // Position 1 picks the second refrigerator product, and the render waits until its search
        // returns one recipe.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
        await(() -> ((ListView) recipes.findViewById(R.id.recipelist)).getAdapter().getCount() == 1);
        shot(recipes, theme + "-recipes");

        JSONObject recipe = new JSONObject().put("label", "Tomato Soup").put("image", "http://127.0.0.1:18082/img/soup.png").put("yield", 4)
                .put("dietLabels", new JSONArray().put("Low-Fat")).put("url", "http://127.0.0.1:18082/page/soup")
                .put("ingredientLines", new JSONArray().put("6 tomatoes").put("1 onion"));
        // The recipe has two ingredient lines and no favorite extra, and the render waits for both
        // lines to be listed.
        DetailRecipeActivity detail = start(DetailRecipeActivity.class, new Intent()
                .putExtra("food", new JSONObject().put("recipe", recipe).toString()));
        await(() -> ((ListView) detail.findViewById(R.id.list)).getAdapter().getCount() == 2);
        shot(detail, theme + "-recipedetail");
    }

    /** Lays the screen out and saves what it shows. */
    private static void shot(Activity activity, String name) throws Exception {
        // settle lets pending work finish so the decor view has its final size; a zero width or
        // height would make createBitmap throw.
        settle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs creates the folder if needed, and a file with the same name is overwritten; the
        // quality of 100 has no effect on lossless PNG.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
