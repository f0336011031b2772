/*
 * Adapts a JSONArray of product objects to list rows for ShoppingActivity, which swaps the array
 * through setDatas and makes the server calls. getView attaches new listeners on each bind so that
 * they capture that row's position. Row actions read "_id", "product_name" and "checked" from the
 * array at the moment they fire.
 */
package com.dortabex.adapter;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dortabex.R;
import com.dortabex.activity.ShoppingActivity;
import com.dortabex.service.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the unchecked products held in a JSONArray, each with an editable name. Checking a row
 * calls updateProduct with 1, finishing a name edit saves the new name, and the delete button
 * calls deleteProduct, all identified by the row's "_id".
 */
public class ShoppingCheckListAdapter extends BaseAdapter {

    /**
     * Typed as ShoppingActivity rather than Context because the row listeners call its
     * updateProduct and deleteProduct.
     */
    private ShoppingActivity context;

    /**
     * Listeners read this field when they fire, so after setDatas they look up their positions in
     * the new array.
     */
    private JSONArray datas;
    /**
     * Reassigned on every getView call, so it holds only the last row bound and is not stored on
     * the row view.
     */
    Holder holder;

    public ShoppingCheckListAdapter(ShoppingActivity context, JSONArray productsData) {
        this.context = context;
        this.datas = productsData;
    }

    @Override
    public int getCount() {
        return datas.length();
    }

    @Override
    public Object getItem(int position) {
        Object product = null;
        try {
            // An out-of-range position makes get throw JSONException, which is logged and turns
            // into a null item.
            product = datas.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return product;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so a row's id shifts when earlier items are removed.
        return position;
    }

    /**
     * Replacing the array does not notify the list, so the caller must call notifyDataSetChanged
     * to redraw.
     */
    public void setDatas(JSONArray data) {
        this.datas = data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        holder = new Holder();
        // Recycled views are reused, but their child views are looked up again on each bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.shopping_list_item, parent, false);
        }
        holder.name = (EditText) convertView.findViewById(R.id.name);
        holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
        holder.deleteIcon = (Button) convertView.findViewById(R.id.deletebtn);
        // Binding sets the box to unchecked, which this listener ignores.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a change to checked acts. The row is saved with its stored name and checked
                // set to 1.
                if (isChecked) {
                    try {
                        context.updateProduct(datas.getJSONObject(position).getInt("_id"), datas.getJSONObject(position).getString("product_name"), 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        holder.name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action saves, sending the edited text with the row's current
                // checked value. Returning false lets the default Done handling still run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        context.updateProduct(datas.getJSONObject(position).getInt("_id"), v.getText().toString(), datas.getJSONObject(position).getInt("checked"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    context.deleteProduct(datas.getJSONObject(position).getInt("_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // In the dark theme, where getThemeStyle is false, names are drawn in white.
        if (!SessionManager.currentSession().getThemeStyle()) {
            holder.name.setTextColor(convertView.getResources().getColor(R.color.white));
        }
        try {
            // If the row lacks product_name, the exception also skips setChecked, and a recycled
            // row's box keeps its old state.
            holder.name.setText(datas.getJSONObject(position).getString("product_name"));
            holder.checkBox.setChecked(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    public class Holder {
        EditText name;
        CheckBox checkBox;
        Button deleteIcon;
    }
}
