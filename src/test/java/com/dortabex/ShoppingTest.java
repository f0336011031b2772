/*
 * Checks the shopping screen against the test server: the unchecked list (productlist), the
 * checked list (checkedList) and the checked counter. All three are read through their adapters,
 * with rows inflated fresh for each interaction. The shop field holds the activity each test
 * starts, and every helper reads it, so they can only be called after start. names joins each
 * item's product_name followed by a semicolon, which gives both order and contents as one
 * comparable string.
 */
package com.dortabex;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortabex.activity.ShoppingActivity;
import com.dortabex.service.SessionManager;

import org.json.JSONObject;
import org.junit.Test;

/** The shopping list: own and partners' items, adding, naming, checking, unchecking, deleting. */
public class ShoppingTest extends AppTestBase {
    private ShoppingActivity shop;

    private ListAdapter unchecked() {
        return ((ListView) shop.findViewById(R.id.productlist)).getAdapter();
    }

    private ListAdapter checked() {
        return ((ListView) shop.findViewById(R.id.checkedList)).getAdapter();
    }

    private String checkedCount() {
        return ((TextView) shop.findViewById(R.id.checkednum)).getText().toString();
    }

    /**
     * Example: Apples and Bread give "Apples;Bread;", and an item with no name adds just ";",
     * which is how the blank row from addNew shows up.
     */
    private static String names(ListAdapter adapter) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(((JSONObject) adapter.getItem(i)).optString("product_name")).append(';');
        }
        return names.toString();
    }

    private static View row(ListAdapter adapter, int position) {
        return adapter.getView(position, null, null);
    }

    @Test
    public void listsItemsAndAddsNamesChecksUnchecksAndDeletes() {
        logIn();
        server.addShoppingItem(EMAIL, "Bread", 0);
        server.addShoppingItem(EMAIL, "Eggs", 1);
        // A partner item with checked -1 behind a pair flagged true is expected among the
        // unchecked items, while another account's Ham behind a pair flagged false must stay
        // hidden.
        server.addShoppingItem("bob@mail.example", "Apples", -1);
        server.addSyncPair(EMAIL, "bob@mail.example", true);
        server.addShoppingItem("eve@mail.example", "Ham", 0);
        server.addSyncPair("eve@mail.example", EMAIL, false);
        shop = start(ShoppingActivity.class);
        // Apples (-1) and Bread (0) are unchecked, listed in that order, and Eggs (1) is the only
        // checked item.
        await(() -> "1".equals(checkedCount()) && "Apples;Bread;".equals(names(unchecked())));
        assertEquals("Eggs;", names(checked()));

        click(shop, R.id.addNew);
        // addNew appends a nameless item at the end of the unchecked list; typing a name and
        // pressing done renames it in place.
        await(() -> "Apples;Bread;;".equals(names(unchecked())));
        EditText name = (EditText) row(unchecked(), 2).findViewById(R.id.name);
        name.setText("Butter");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> "Apples;Bread;Butter;".equals(names(unchecked())));

        // Checking the new item moves it after Eggs and raises the counter to 2; unchecking it
        // from there puts it back after Bread.
        row(unchecked(), 2).findViewById(R.id.checkbox).performClick();
        await(() -> "2".equals(checkedCount()) && "Eggs;Butter;".equals(names(checked())));

        row(checked(), 1).findViewById(R.id.checkbox).performClick();
        await(() -> "1".equals(checkedCount()) && "Apples;Bread;Butter;".equals(names(unchecked())));

        row(unchecked(), 2).findViewById(R.id.deletebtn).performClick();
        await(() -> "Apples;Bread;".equals(names(unchecked())));
        // After the delete, the server holds only the account's own Bread and Eggs.
        assertEquals(2, server.shoppingItems(EMAIL).size());
    }

    @Test
    public void ownItemsLoadWhenTheSyncListFails() {
        logIn();
        server.addShoppingItem(EMAIL, "Eggs", 1);
        // Fails the getSyncEmail call, so the screen must still show the account's own items
        // without any partner items.
        server.failAction("getSyncEmail");
        shop = start(ShoppingActivity.class);
        await(() -> "1".equals(checkedCount()) && "Eggs;".equals(names(checked())));
    }

    @Test
    public void addNewWorksInTheLightTheme() {
        logIn();
        // The light theme is set before start, and addNew is expected to create a server item
        // there too.
        SessionManager.currentSession().setLightTheme(true);
        shop = start(ShoppingActivity.class);
        click(shop, R.id.addNew);
        await(() -> server.shoppingItems(EMAIL).size() == 1);
    }
}
