/*
 * An expandable list for ListActivity in which each product in a JSONArray is one group row with
 * exactly one detail child. Group rows show a 1-based number, "product_name", an arrow for the
 * expand state and an info icon for products whose "date" has passed or falls today. Child rows
 * show the formatted date and the days left, and their buttons call back into ListActivity to add
 * to shopping, edit or remove the product by its "_id". The storage label in productStr and the
 * SessionManager theme flag together choose the backgrounds. getTimeAgo measures each date against
 * the start of the current period in the session's date pattern.
 */
package com.dortabex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortabex.R;
import com.dortabex.activity.ListActivity;
import com.dortabex.service.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductListAdapter extends BaseExpandableListAdapter {
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms in one day.
     */
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    ListActivity context;
    JSONArray products;
    /**
     * Each holder field holds the holder of the view bound most recently. The holder for each view
     * lives in that view's tag.
     */
    GroupHolder groupHolder;
    ChildHolder childHolder;
    /**
     * Compared without regard to case against "PANTRY", "FREEZER" and "REFRIGERATOR".
     * "REFRIGERATOR" changes a background only in the dark theme, and any other value keeps the
     * layout defaults.
     */
    String productStr;

    public ProductListAdapter(ListActivity context, JSONArray products,String pStr) {
        this.context = context;
        this.products = products;
        this.productStr = pStr;
    }
    public void setDatas(JSONArray data){
        this.products = data;
    }
    @Override
    public int getGroupCount() {
        return products.length();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has exactly one child, the detail row for that product.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Data is read straight from products by position, so no group or child objects are handed
        // out.
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        return  null;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they change when products is replaced or reordered.
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.product_list_group, parent, false);
            // The holder is built only when a row is inflated and is stored as the view's tag, so
            // reused rows skip the findViewById calls.
            groupHolder = new GroupHolder();
            groupHolder.background = convertView.findViewById(R.id.background);
            groupHolder.number = (TextView) convertView.findViewById(R.id.number);
            groupHolder.name = (EditText) convertView.findViewById(R.id.name);
            groupHolder.infoIcon = (ImageView) convertView.findViewById(R.id.info);
            groupHolder.arrowIcon = (ImageView) convertView.findViewById(R.id.arrow);


            convertView.setTag(groupHolder);
        }
        groupHolder = (GroupHolder) convertView.getTag();
        if(isExpanded){
            groupHolder.arrowIcon.setImageResource(R.drawable.dropdown_whiteicon);
        }else{
            groupHolder.arrowIcon.setImageResource(R.drawable.righarrow_whiteicon);
        }
        // The EditText is used only to display text, so it is kept from taking focus or clicks
        // from the row.
        groupHolder.name.setFocusable(false);
        groupHolder.name.setClickable(false);
        if(productStr.equalsIgnoreCase("PANTRY")){
            groupHolder.background.setBackgroundResource(R.drawable.pantry_listitem);
        }else if(productStr.equalsIgnoreCase("FREEZER")){
            groupHolder.background.setBackgroundResource(R.drawable.freezer_listitem);
        }
        // The dark branch runs after the light one and overrides its background. The light
        // backgrounds stay only while the theme flag is true.
        if(!SessionManager.currentSession().getThemeStyle()) {
            if(productStr.equalsIgnoreCase("PANTRY")){
                groupHolder.background.setBackgroundResource(R.drawable.pantry_listitem_dark);
            }else if(productStr.equalsIgnoreCase("REFRIGERATOR")){
                groupHolder.background.setBackgroundResource(R.drawable.refrigerator_listitem_dark);
            }else if(productStr.equalsIgnoreCase("FREEZER")){
                groupHolder.background.setBackgroundResource(R.drawable.freezer_listitem_dark);
            }
            groupHolder.name.setTextColor(convertView.getResources().getColor(R.color.white));
        }
        // Numbering is 1-based, so group 0 shows "1".
        groupHolder.number.setText(String.valueOf(groupPosition + 1));
        try {

            groupHolder.name.setText(products.getJSONObject(groupPosition).getString("product_name"));
            long date = products.getJSONObject(groupPosition).getLong("date");
            String leftStr = getTimeAgo(date, context);
            // The icon shows when getTimeAgo returns null or "TODAY", which happens when the date
            // is already past, is not positive, or is less than a day ahead. Dates a full day or
            // more ahead hide it.
            if(leftStr==null){
                groupHolder.infoIcon.setVisibility(View.VISIBLE);
            }else{
                if(leftStr.equalsIgnoreCase("TODAY")){
                    groupHolder.infoIcon.setVisibility(View.VISIBLE);
                }else{
                    groupHolder.infoIcon.setVisibility(View.INVISIBLE);

                }
            }




        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.product_list_item, parent, false);
            childHolder = new ChildHolder();
            childHolder.backgroud = (ImageView) convertView.findViewById(R.id.background);
            childHolder.title1 = (TextView) convertView.findViewById(R.id.title1);
            childHolder.date = (TextView) convertView.findViewById(R.id.date);
            childHolder.leftDay = (TextView) convertView.findViewById(R.id.leftdate);
            childHolder.addToshopping = (Button) convertView.findViewById(R.id.addtoshopping);
            childHolder.delete = (Button) convertView.findViewById(R.id.del);
            childHolder.edit = (Button) convertView.findViewById(R.id.edit);
            convertView.setTag(childHolder);
        }
        childHolder = (ChildHolder) convertView.getTag();
        // Only the dark theme sets these colors, and the light look comes from the layout.
        if(!SessionManager.currentSession().getThemeStyle()) {
            childHolder.backgroud.setBackgroundResource(R.drawable.detailsection_dark);
            childHolder.title1.setTextColor(convertView.getResources().getColor(R.color.white));
            childHolder.date.setTextColor(convertView.getResources().getColor(R.color.white));
            childHolder.leftDay.setTextColor(convertView.getResources().getColor(R.color.white));
        }
        // The button color follows the storage label, and labels other than PANTRY and FREEZER
        // keep the layout's buttons.
        if(productStr.equalsIgnoreCase("PANTRY")){
            childHolder.delete.setBackgroundResource(R.drawable.green_bk);
            childHolder.addToshopping.setBackgroundResource(R.drawable.green_bk);
            childHolder.edit.setBackgroundResource(R.drawable.green_bk);
        }else if(productStr.equalsIgnoreCase("FREEZER")){
            childHolder.delete.setBackgroundResource(R.drawable.orange_bk);
            childHolder.addToshopping.setBackgroundResource(R.drawable.orange_bk);
            childHolder.edit.setBackgroundResource(R.drawable.orange_bk);
        }
        childHolder.addToshopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    context.addProductToShopping(products.getJSONObject(groupPosition).getString("product_name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        // this row's own date view, not the one of the last bound row
        final TextView dateView = childHolder.date;
        childHolder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The date passed is the displayed text in the session pattern, not the raw
                    // "date" value.
                    context.editProduct(products.getJSONObject(groupPosition).getString("product_name"),dateView.getText().toString(),products.getJSONObject(groupPosition).getInt("_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        childHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The product is removed by its "_id", not by its position.
                    context.removeProduct(products.getJSONObject(groupPosition).getInt("_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        try {
            long date = products.getJSONObject(groupPosition).getLong("date");
            // getDate can throw ParseException, and together with JSONException it is caught by
            // the broad handler below.
            childHolder.date.setText(getDate(date));
            String leftStr = getTimeAgo(date, context);
            if(leftStr==null){

                childHolder.leftDay.setVisibility(View.INVISIBLE);
            }else{
                if(leftStr.equalsIgnoreCase("TODAY")){
                    // sendNoti runs during binding, so it is called again each time a today-dated
                    // product's child is rebound, such as on re-expanding, unless notifications
                    // are disabled in the session.
                    if( !SessionManager.currentSession().getdisabledNotification()){
                        context.sendNoti(products.getJSONObject(groupPosition).getString("product_name"));
                    }
                    // The days-left text is shown only for dates a day or more ahead. Past and
                    // same-day dates hide it.
                    childHolder.leftDay.setVisibility(View.INVISIBLE);
                }else{
                    childHolder.leftDay.setText(leftStr);
                    childHolder.leftDay.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
    private void showSoftInputPanel(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Group row views cached per inflated view through its tag.
     */
    public class GroupHolder {
        View background;
        TextView number;
        EditText name;
        ImageView infoIcon;
        ImageView arrowIcon;

    }

    /**
     * Child row views cached per inflated view through its tag.
     */
    public class ChildHolder {
        ImageView backgroud;
        TextView title1,date,leftDay;
        Button addToshopping,edit,delete;
    }
    /**
     * Shifts the timestamp by the zone's raw offset, which excludes daylight saving, and formats it
     * with the session's pattern. The offset is added. For example, +2h adds 7,200,000 ms, and -5h
     * (-18,000,000) takes 18,000,000 ms away, undoing AddProductActivity.getUtcdate.
     */
    public String getDate(long milliSeconds)
            throws ParseException {
         SimpleDateFormat sdf = new SimpleDateFormat(SessionManager.currentSession().getDateFormatStr());
        int gmtoffset = TimeZone.getDefault().getRawOffset();
        long realmill = milliSeconds + gmtoffset;
        Calendar calendar = Calendar.getInstance();
        // Both the Calendar and the formatter use the device zone, so the shifted instant is also
        // rendered in local time.
        calendar.setTimeInMillis(realmill);
        String utcdate = sdf.format(calendar.getTime());
        return utcdate;
    }
    /**
     * Returns null for a past or non-positive time, "TODAY" for less than a day ahead, or whole
     * days as "N Days LEFT".
     */
    public String getTimeAgo(long time, Context ctx) {
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(SessionManager.currentSession().getDateFormatStr());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now=0;
        try {
             // Formatting the current time in UTC and parsing it back cuts it to the pattern's
             // precision. With a day-only pattern, 15:00 UTC becomes 00:00 UTC of the same day. If
             // parsing fails, now stays 0 and every positive time counts as ahead.
             now = sdf.parse(sdf.format(new Date())).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String result = null;
        // A time equal to now is not past. It gives a difference of 0 and counts as "TODAY".
        if (time < now || time <= 0) {
            result = null;
        } else {

            final long diff = time - now;
            if (diff < DAY_MILLIS) {
                result =  "TODAY";
            } else {
                // Integer division drops partial days. For example, 200,000,000 ms / 86,400,000
                // gives "2 Days LEFT", and a time 1.5 days ahead gives "1 Days LEFT".
                result =  diff / DAY_MILLIS + " Days LEFT";
            }
        }
        return result;
    }

}
