/*
 * Shared constants for the app: placeholder credentials for the recipe search API, the two
 * favorite button labels, intent extra keys and the storage category names, and the request codes
 * used with startActivityForResult.
 */
package com.dortabex.Utils;

public class Constant {
    public static final String RECIPE_APPID = "YOUR_RECIPE_APP_ID"; //app id of  Recipe search api access
    public static final String RECIPE_APPKEY = "YOUR_RECIPE_APP_KEY";  //app key of  Recipe search api access

    /**
     * DetailRecipeActivity compares the button's current text against these two labels to decide
     * whether a click adds or removes a favorite.
     */
    public static final String SAVETOFAV_TEXT = "+ add to favorite";
    public static final String REMOVEFROMFAV_TEXT = "remove from favorites";

    public static final String PRODUCT = "product";
    public static final String PRODUCT_FIRST = "REFRIGERATOR";
    public static final String PRODUCT_SECOND = "PANTRY";
    public static final String PRODUCT_THIRD = "FREEZER";
    public static final String PRODUCT_NAME = "productName";
    public static final String PRODUCT_DATE = "productDate";
    public static final String PRODUCT_ID = "productID";

    /**
     * AddProductActivity starts the scan screen with this code and also compares the returned
     * result code against it.
     */
    public static final int SCAN_PRODUCT_REQUEST_CODE = 10;
    public static final int SYNC_EMAIL_REQUEST_CODE = 100;
    public static final int INVITE_EMAIL_REQUEST_CODE = 101;
    public static final int HELP_EMAIL_REQUEST_CODE = 102;

}
