/*
 * A list adapter for ShoppingActivity that shows one row per element of a JSONArray of products,
 * taking each row's label from "product_name". Every row is shown with its checkbox ticked and has
 * a delete button. Unticking a row calls updateProduct with the row's "_id", its name and 0, and
 * the delete button calls deleteProduct with the "_id". setDatas only swaps the array, so the list
 * redraws once the adapter is notified of the change.
 */
package com.dortabex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dortabex.R;
import com.dortabex.activity.ShoppingActivity;
import com.dortabex.service.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;

public class CheckedListAdapter extends BaseAdapter {

    private ShoppingActivity context;

    private JSONArray datas;
    /**
     * This field is overwritten on every getView call. Rows store no holder tag, so a recycled
     * row's views are looked up again each time.
     */
    Holder holder;

    public CheckedListAdapter(ShoppingActivity context, JSONArray productsData) {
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
            // If no value exists at the position, JSONArray.get throws, and null is returned
            // instead.
            product = datas.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return product;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    public void setDatas(JSONArray data){
        this.datas = data;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        holder = new Holder();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.checked_item_list, parent, false);
        }
        holder.name = (TextView) convertView.findViewById(R.id.name);
        holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
        holder.deleteIcon = (Button) convertView.findViewById(R.id.deletebtn);
        // The listener is set before setChecked(true) below. When a recycled row was unticked, the
        // re-check fires this new listener with true, which does nothing.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only unticking acts. Ticking a row again never calls back into the activity.
                if(!isChecked){
                    try {
                        // The listener reads datas when it fires rather than when it was bound. If
                        // setDatas has replaced the array in the meantime, the position indexes
                        // the new array.
                        context.updateProduct(datas.getJSONObject(position).getInt("_id"),datas.getJSONObject(position).getString("product_name"),0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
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
        // False from getThemeStyle() selects white text for the dark theme.
        if(!SessionManager.currentSession().getThemeStyle()){
            holder.name.setTextColor(convertView.getResources().getColor(R.color.white));

        }
        try {

            holder.name.setText(datas.getJSONObject(position).getString("product_name"));
            // Each row is drawn ticked whatever its data, so an untick is the only change the row
            // reports.
            holder.checkBox.setChecked(true);

        } catch (JSONException e) {
            e.printStackTrace();

        }
        return convertView;
    }
    public class Holder{
        TextView name;
        CheckBox checkBox;
        Button deleteIcon;
    }
}
