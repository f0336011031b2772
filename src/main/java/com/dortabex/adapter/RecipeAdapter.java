/*
 * Binds a JSONArray of recipes to list rows, inflating recipe_list_item only when no recycled view
 * is passed in and filling one image and three text fields per row. The isFavorite flag decides
 * how each element is read. API results nest their fields under a "recipe" object, while favorites
 * use flat recipeImage, recipeName, recipeYield and recipeDiet keys. Text color comes from
 * SessionManager's theme flag.
 */
package com.dortabex.adapter;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dortabex.R;
import com.dortabex.activity.RecipeActivity;
import com.dortabex.service.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;

public class RecipeAdapter extends BaseAdapter {

    /**
     * Replaced by a new Holder on every getView call, so it only ever refers to the views of the
     * row bound most recently.
     */
    Holder holder;
    private RecipeActivity context;
    private JSONArray datas;
    /**
     * Must match the shape of datas: getView reads favorite keys when true and the nested API keys
     * when false.
     */
    private boolean isFavorite;

    public RecipeAdapter(RecipeActivity context, JSONArray datas, boolean isFavorite) {
        this.context = context;
        this.datas = datas;
        this.isFavorite = isFavorite;
    }

    public int getCount() {
        return this.datas.length();
    }

    /**
     * Returns null when JSONArray.get throws, for example for a position outside the array.
     */
    public Object getItem(int position) {
        Object item = null;
        try {
            item = this.datas.get(position);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return item;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Neither this nor setFavorite notifies observers, so call notifyDataSetChanged afterwards.
     * Change both together when switching between API results and favorites.
     */
    public void setDatas(JSONArray datas) {
        this.datas = datas;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        holder = new Holder();
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.recipe_list_item, parent, false);
        }

        holder.background = (ImageView) convertView.findViewById(R.id.background);
        holder.title1 = (TextView) convertView.findViewById(R.id.title1);
        holder.title2 = (TextView) convertView.findViewById(R.id.title2);
        holder.title3 = (TextView) convertView.findViewById(R.id.title3);

        // getThemeStyle returning false means the dark theme, which turns all three titles red. In
        // the light theme the text colors are not touched here.
        if (!SessionManager.currentSession().getThemeStyle()) {
            holder.title1.setTextColor(ContextCompat.getColor(this.context, R.color.red));
            holder.title2.setTextColor(ContextCompat.getColor(this.context, R.color.red));
            holder.title3.setTextColor(ContextCompat.getColor(this.context, R.color.red));
        }

        try {
            if (!this.isFavorite) {// Search with API Data
                String url = this.datas.getJSONObject(position).getJSONObject("recipe").getString("image");
                // Picasso loads the image asynchronously, so the row is returned before the
                // picture appears.
                Picasso.with(this.context)
                        .load(url)
                        .into(holder.background);
                holder.title1.setText(datas.getJSONObject(position).getJSONObject("recipe").getString("label"));
                holder.title2.setText(datas.getJSONObject(position).getJSONObject("recipe").getString("yield"));
                // An empty dietLabels array shows no diet.
                holder.title3.setText(datas.getJSONObject(position).getJSONObject("recipe").getJSONArray("dietLabels").optString(0));

            } else { // Favorite search
                String url = this.datas.getJSONObject(position).getString("recipeImage");
                Picasso.with(this.context)
                        .load(url)
                        .into(holder.background);
                holder.title1.setText(this.datas.getJSONObject(position).getString("recipeName"));
                holder.title2.setText(this.datas.getJSONObject(position).getString("recipeYield"));
                holder.title3.setText(this.datas.getJSONObject(position).getString("recipeDiet"));
            }
        } catch (JSONException e) {
            // A missing key stops binding at that field. Fields set before it keep their new
            // values, and the row is still returned.
            e.printStackTrace();
        }
        return convertView;
    }

    public class Holder {
        ImageView background;
        TextView title1;
        TextView title2;
        TextView title3;
    }
}
