/*
 * A list adapter for DetailRecipeActivity that shows one row per JSON object in an array, labelled
 * with its "name". Each row's button reflects the object's "added" flag and, when enabled, calls
 * addProductToShopping with that name. A false theme flag in SessionManager switches rows to the
 * dark background and colors. setDatas replaces the array in place, so a redraw waits for the
 * adapter to be notified.
 */
package com.dortabex.adapter;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dortabex.R;
import com.dortabex.activity.DetailRecipeActivity;
import com.dortabex.service.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;

public class NotInPantryListAdapter extends BaseAdapter {

    private DetailRecipeActivity context;

    private JSONArray datas;
    /**
     * A new holder is created on each getView call and no tag is kept, so views are found again
     * even in recycled rows.
     */
    Holder holder;

    public NotInPantryListAdapter(DetailRecipeActivity context, JSONArray productsData) {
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
            // If no value exists at the position, JSONArray.get throws, and the method returns
            // null.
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
            convertView = LayoutInflater.from(context).inflate(R.layout.notinpantyrlist_item, parent, false);
        }
        holder.background = convertView.findViewById(R.id.background);
        holder.title1 = (TextView) convertView.findViewById(R.id.name);
        holder.addBtn = (Button) convertView.findViewById(R.id.addbtn);
        // Only the dark theme changes colors here, so the light look comes from the layout itself.
        if (!SessionManager.currentSession().getThemeStyle()) {
            holder.background.setBackgroundResource(R.drawable.recipe_item_back);
            holder.title1.setTextColor(ContextCompat.getColor(context,R.color.white));
            holder.addBtn.setTextColor(ContextCompat.getColor(context,R.color.red));
        }
        holder.addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The name is read from datas when the tap happens, so a replaced array is
                    // indexed by the same position.
                    context.addProductToShopping(datas.getJSONObject(position).getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        try {
            holder.title1.setText(datas.getJSONObject(position).getString("name"));
            // Both branches set the text and the enabled state, so a recycled row never keeps
            // another item's button state. If "added" is missing, the exception is thrown after
            // the name is set, and the button keeps whatever state it had.
            if(datas.getJSONObject(position).getBoolean("added")){
                holder.addBtn.setText("in shopping cart");
                holder.addBtn.setEnabled(false);
            } else {
                holder.addBtn.setText("+ add to list");
                holder.addBtn.setEnabled(true);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }
    public class Holder{
        View background;
        TextView title1;
        Button addBtn;
    }
}
