/*
 * Wraps the app's HTTP calls. Each request method builds its own client with a 30-second timeout,
 * puts its arguments into parameters, and sends a GET or POST. The target is either the backend
 * URL plus an action name, or an outside recipe or barcode lookup URL. Results come back
 * asynchronously through the one WebServiceResponse given to the constructor, so every request an
 * instance starts reports to that same listener. Backend replies go through WebServiceHandler,
 * which maps a JSON status field to success or failure, while the two outside lookups use inline
 * handlers that forward the raw body. A non-null constructor message shows a progress dialog from
 * request start until the result is delivered.
 */
package com.dortabex.service.webService;

import android.app.Dialog;
import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortabex.Utils.Constant;
import com.dortabex.Utils.ProgressHUD;
import com.dortabex.service.SessionManager;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {
	// URL
	public static final String SERVER_URL = System.getProperty("dortabex.server.url", "http://backend.example:8082/api/");

	/**
	 * Prefix for recipe searches, also overridable by system property. getRecipes appends the
	 * search text directly after the query key, then the app id, key and range.
	 */
	public static final String RECIPE_SERVER_URL = System.getProperty("dortabex.recipe.url", "https://api.edamam.com/search?q=");

	private static final String TAG = "WebService";

	/**
	 * Timeout in milliseconds applied to every client built by getHttpInstance, i.e. 30 seconds.
	 */
	public static final int CONNECTION_TIME = 30000;

	/**
	 * Passed to every request call and to ProgressHUD when a dialog is shown.
	 */
	private Context mContext;

	/**
	 * Progress text. Null means no dialog for any request from this instance. It is copied into
	 * each WebServiceHandler when the request is built, while the inline handlers read this field
	 * when their request starts.
	 */
	private String message = null;

	/**
	 * Sole receiver of all results. Requests running at the same time all report here, with
	 * nothing telling which request finished.
	 */
	private WebServiceResponse mResponse;

	/**
	 * Key of the status field in backend JSON replies. Only a value equal to RESULT_SUCCESS
	 * (case-sensitive equals) counts as success.
	 */
	public static final String JSON_STATUS = "result";

	public static final String RESULT_SUCCESS = "OK";

	/**
	 * Key whose text, when present, is handed to onFailure for a non-success status.
	 */
	public static final String JSON_MESSAGE = "message";

	/**
	 * Each action name is appended to SERVER_URL to form its endpoint, e.g. ACTION_LOGIN gives
	 * SERVER_URL followed by login.
	 */
	public static final String ACTION_LOGIN = "login";

	public static final String ACTION_REGISTER = "register";

	public static final String ACTION_PROFILE = "profile";

	public static final String ACTION_GETNAME = "getUserName";

	public static final String ACTION_GETPROFILEWITHEMAIL = "getProfileWithEmail";

	public static final String ACTION_GETPROFILE = "getProfile";

	public static final String ACTION_SETPRODUCT = "product";

	public static final String ACTION_GETPRODUCT = "getProduct";

	public static final String ACTION_SAVESHOPPINGPRODUCT = "shoppingProduct";

	public static final String ACTION_GETSHOPPINGPRODUCT = "getShoppingProduct";

	public static final String ACTION_REMOVESHOPPINGPRODUCT = "removeShoppingProduct";

	public static final String ACTION_REMOVEPRODUCT = "removeProduct";

	public static final String ACTION_SEARCHPRODUCT = "searchProduct";

	public static final String ACTION_SEARCHSHOPPINGPRODUCT = "searchShoppingProduct";

	public static final String ACTION_SAVESYNCEMAIL = "saveSyncEmail";

	public static final String ACTION_SAVEFAVORITE = "saveFavourite";

	public static final String ACTION_GETFAVORITE = "getFavourite";

	public static final String ACTION_REMOVEFAVORITE = "removeFavourite";

	public static final String ACTION_GETSYNCEMAIL = "getSyncEmail";

	public static final String ACTION_REMOVESYNC = "removeSync";

	public static final String ACTION_SETSYNCENABLE = "Enable";

	public static final String ACTION_SENDNOTIFICATION = "sendNotification";

	public static final String ACTION_SENDEMAIL = "sendEmail";


	public WebService(Context c, WebServiceResponse response, String message) {
		this.mContext = c;
		this.mResponse = response;
		this.message = message;
	}

	/**
	 * Get instance of {@link AsyncHttpClient}
	 *
	 * @return {@link AsyncHttpClient}
	 */
	private AsyncHttpClient getHttpInstance() {
		// Each call gets its own client configured with the timeout; no client or settings are
		// shared between requests.
		AsyncHttpClient asyClient = new AsyncHttpClient();
		asyClient.setTimeout(CONNECTION_TIME);
		return asyClient;
	}


	public void requestLogin(String email, String password) {
		AsyncHttpClient client = getHttpInstance();
		RequestParams params = new RequestParams();
		// The email is posted under the key userId, not email.
		params.put("userId",email);
		params.put("password",password);
		String url = SERVER_URL + ACTION_LOGIN;
		client.post(mContext, url, params, new WebServiceHandler(message));
	}

	/**
	 * This method does not compare the two passwords; both are posted as given.
	 */
	public void requestRegistration(String name, String email, String password, String confirmPassword) {
		AsyncHttpClient client = getHttpInstance();
		RequestParams params = new RequestParams();
		params.put("name", name);
		params.put("email", email);
		params.put("password", password);
		params.put("confirmPassword",confirmPassword);
		String url = SERVER_URL + ACTION_REGISTER;
		client.post(mContext,url, params,new WebServiceHandler(message));
	}

	public void saveProfile(String profileId, String email, String name, String gender, String location, String imge) {
		AsyncHttpClient asyClient = getHttpInstance();
		RequestParams params = new RequestParams();
		// The owner id comes from the current session, not from an argument, so a session must
		// exist before calling. profileId is sent separately under Id.
		params.put("userId",SessionManager.currentSession().getUserId());
		params.put("Id",profileId);
		params.put("email",email);
		params.put("userName", name);
		params.put("gender",gender);
		params.put("location",location);
		params.put("avatar",imge);

		String url = SERVER_URL + ACTION_PROFILE;

		asyClient.post(mContext,url,params ,new WebServiceHandler(message));
	}

	public void getUserName(String email) {
		AsyncHttpClient asyClient = getHttpInstance();

		RequestParams params = new RequestParams();
		params.put("userEmail",email);

		String url = SERVER_URL + ACTION_GETNAME;

		// GET, so the parameters travel in the query string rather than a form body.
		asyClient.get(mContext,url,params ,new WebServiceHandler(message));
	}


	public void getProfile(String userId)  {
		AsyncHttpClient asyClient = getHttpInstance();

		RequestParams params = new RequestParams();
		params.put("userId",userId);

		String url = SERVER_URL + ACTION_GETPROFILE;

		asyClient.get(mContext,url,params ,new WebServiceHandler(message));
	}

	public void getProfileWithEmail(String email) {
		AsyncHttpClient asyClient = getHttpInstance();

		RequestParams params = new RequestParams();
		params.put("email",email);

		String url = SERVER_URL + ACTION_GETPROFILEWITHEMAIL;

		asyClient.get(mContext,url,params ,new WebServiceHandler(message));
	}

	public void saveProduct(String profileId, String product, long date,String type, int id) {
		AsyncHttpClient asyClient = getHttpInstance();
		RequestParams params = new RequestParams();
		params.put("userId",profileId);
		params.put("id",id);
		params.put("product_name",product);
		// date goes as a number. email and player_Ids are read from the current session, so one
		// must be active.
		params.put("date",date);
		params.put("productType", type);
		params.put("email",SessionManager.currentSession().getUserEmail());
		params.put("player_Ids",SessionManager.currentSession().getOs_id());
		String url = SERVER_URL + ACTION_SETPRODUCT;
		asyClient.post(mContext,url,params ,new WebServiceHandler(message));
	}

	public void getProduct(String email) {
		AsyncHttpClient asyClient = getHttpInstance();

		RequestParams params = new RequestParams();
		params.put("email", email);

		String url = SERVER_URL + ACTION_GETPRODUCT;

		asyClient.get(mContext,url,params ,new WebServiceHandler(message));
	}

	public void getShoppingProduct(String email) {
		AsyncHttpClient asyClient = getHttpInstance();

		RequestParams params = new RequestParams();
		params.put("email", email);

		String url = SERVER_URL + ACTION_GETSHOPPINGPRODUCT;

		asyClient.get(mContext,url,params ,new WebServiceHandler(message));
	}

	public void saveShoppingProduct(String profileId, String product, String email, int checked, int id) {
		AsyncHttpClient asyClient = getHttpInstance();
		RequestParams params = new RequestParams();
		params.put("userId",profileId);
		params.put("id", id);
		params.put("product_name",product);
		// checked is an int flag posted as is. Unlike saveProduct, email here comes from the
		// argument.
		params.put("checked",checked);
		params.put("email",email);

		String url = SERVER_URL + ACTION_SAVESHOPPINGPRODUCT;

		asyClient.post(mContext,url,params,new WebServiceHandler(message));
	}

	public void removeShoppingProduct(int id) {
		AsyncHttpClient asyClient = getHttpInstance();
		RequestParams params = new RequestParams();
		// Deletion is keyed on the numeric id alone; no user or email field is sent.
		params.put("id",id);
		String url = SERVER_URL + ACTION_REMOVESHOPPINGPRODUCT;

		asyClient.post(mContext,url,params,new WebServiceHandler(message));
	}

	public void removeProduct(int id) {
		AsyncHttpClient asyClient = getHttpInstance();
		RequestParams params = new RequestParams();
		params.put("id",id);
		String url = SERVER_URL + ACTION_REMOVEPRODUCT;

		asyClient.post(mContext,url,params,new WebServiceHandler(message));
	}

	public void searchProduct(String product_name, String email) {
		AsyncHttpClient asyClient = getHttpInstance();
		RequestParams params = new RequestParams();
		// Search is sent as a POST, while the other lookups use GET.
		params.put("product_name",product_name);
		params.put("email",email);
		String url = SERVER_URL + ACTION_SEARCHPRODUCT;

		asyClient.post(mContext,url,params,new WebServiceHandler(message));
	}

	public void searchShoppingProduct(String product_name, String email){
		AsyncHttpClient asyClient = getHttpInstance();
		RequestParams params = new RequestParams();
		params.put("product_name",product_name);
		params.put("email",email);
		String url = SERVER_URL + ACTION_SEARCHSHOPPINGPRODUCT;

		asyClient.post(mContext,url,params,new WebServiceHandler(message));
	}
	public void saveSyncEmail(String email) {
		AsyncHttpClient asyClient = getHttpInstance();
		RequestParams params = new RequestParams();
		// The session's email identifies the owner, and the argument is the address being added
		// for sync.
		params.put("userEmail",SessionManager.currentSession().getUserEmail());
		params.put("syncEmail",email);
		String url = SERVER_URL + ACTION_SAVESYNCEMAIL;

		asyClient.post(mContext,url,params,new WebServiceHandler(message));
	}

	public void saveFavorite(String userId, String email, String recipeName, String recipeImage, String recipeYeild, String recipeDiet, String recipeUrl, JSONArray array) {
		AsyncHttpClient asyClient = getHttpInstance();
		RequestParams params = new RequestParams();
		params.put("userId",userId);
		params.put("recipeName",recipeName);
		params.put("email",email);
		params.put("recipeImage",recipeImage);
		params.put("recipeYield",recipeYeild);
		params.put("recipeDiet",recipeDiet);
		params.put("recipeUrl",recipeUrl);
		// The whole ingredients array is given as one parameter value under a single key.
		params.put("ingredients", array);
		String url = SERVER_URL + ACTION_SAVEFAVORITE;

		asyClient.post(mContext,url,params,new WebServiceHandler(message));
	}

	public void getFavorite(String email) {
		AsyncHttpClient asyClient = getHttpInstance();
		RequestParams params = new RequestParams();
		params.put("email",email);
		String url = SERVER_URL + ACTION_GETFAVORITE;
		asyClient.get(mContext,url,params,new WebServiceHandler(message));
	}

	public void removeFavourite(String recipe_name) {
		AsyncHttpClient asyClient = getHttpInstance();
		RequestParams params = new RequestParams();
		// Keyed on the recipe name only; no user id or email accompanies it.
		params.put("recipeName",recipe_name);
		String url = SERVER_URL + ACTION_REMOVEFAVORITE;
		asyClient.post(mContext,url,params,new WebServiceHandler(message));
	}

	public void getSynEmail() {
		AsyncHttpClient asyClient = getHttpInstance();
		String url = SERVER_URL + ACTION_GETSYNCEMAIL;
		// Null params, so the request carries nothing beyond the URL itself.
		asyClient.get(mContext,url,null,new WebServiceHandler(message));
	}

	public void getProductName(String barcode) {
		AsyncHttpClient asyClient = getHttpInstance();
		RequestParams params = new RequestParams();
		params.put("upc",barcode);
		// Barcode lookups go to an outside service, overridable by system property, not to
		// SERVER_URL.
		String url = System.getProperty("dortabex.upc.url", "https://api.upcitemdb.com/prod/trial/lookup");
		// Inline handler rather than WebServiceHandler: the raw body is forwarded with no JSON
		// status check, since this reply is not in the backend's result format.
		asyClient.get(mContext,url,params,new AsyncHttpResponseHandler() {
			private Dialog mProgressDialog;

			@Override
			public void onStart() {
				// Reads the enclosing WebService's message field at the moment the request starts.
				if (message != null) {
					showProgressBar(message);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] arrayOfByte) {
				try
				{
					// Decodes the whole body as UTF-8 and passes the text straight to the
					// listener.
					String response = new String(arrayOfByte, "UTF-8");
					if (response == null) {
						mResponse.onFailure(null);
					} else {
						mResponse.onSuccess(response);
					}

					// Closed after the callback, so the dialog stays up while the listener handles
					// the text.
					dismissProgressBar();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] response, Throwable e) {
				// Any HTTP error or timeout reports a null message; status code and body are
				// dropped.
				mResponse.onFailure(null);
				dismissProgressBar();
			}

			private void showProgressBar(String message) {
				// Kept in the handler so dismissProgressBar closes this request's own dialog.
				mProgressDialog = ProgressHUD
						.show(mContext,
								message,
								true, false,
								null);
			}

			private void dismissProgressBar() {
				// Does nothing if no dialog was shown (null message) or it already closed. Dismiss
				// errors are swallowed and the reference is cleared either way, so a repeat call
				// is harmless.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					try {
						mProgressDialog.dismiss();
					} catch (Exception e) {
					} finally {
						mProgressDialog = null;
					}
				}
			}
		});

	}

	public void setSyncEnable(int id) {
		AsyncHttpClient asyClient = getHttpInstance();
		RequestParams params = new RequestParams();
		params.put("id",id);
		// Posts only the id to the Enable action.
		String url = SERVER_URL + ACTION_SETSYNCENABLE;
		asyClient.post(mContext,url,params,new WebServiceHandler(message));
	}

	public void removeSync(int id) {
		AsyncHttpClient asyClient = getHttpInstance();
		RequestParams params = new RequestParams();
		params.put("id",id);
		String url = SERVER_URL + ACTION_REMOVESYNC;
		asyClient.post(mContext,url,params,new WebServiceHandler(message));
	}

	public void sendNotification(String msg) {
		AsyncHttpClient asyClient = getHttpInstance();
		RequestParams params = new RequestParams();
		params.put("notiText",msg);
		// The player id sent with the text is read from the current session.
		params.put("playerId",SessionManager.currentSession().getOs_id());
		String url = SERVER_URL + ACTION_SENDNOTIFICATION;
		asyClient.post(mContext,url,params,new WebServiceHandler(message));
	}

	public void sendEmail(String email, String msg) {
		AsyncHttpClient asyClient = getHttpInstance();
		RequestParams params = new RequestParams();
		params.put("email",email);
		// The message text is posted under the key name.
		params.put("name",msg);
		String url = SERVER_URL + ACTION_SENDEMAIL;
		asyClient.post(mContext,url,params,new WebServiceHandler(message));
	}

	public void getRecipes(String search) {
		AsyncHttpClient asyClient = getHttpInstance();
		// Full query built by concatenation: search text, app id and key from Constant, then
		// from=0&to=10 bounding the result range. For example, a search of soup gives the prefix,
		// then soup&app_id= followed by the id, and so on.
		String url = RECIPE_SERVER_URL + search + "&app_id=" + Constant.RECIPE_APPID + "&app_key=" + Constant.RECIPE_APPKEY + "&from=0&to=10";
		// Same inline pattern as getProductName: the raw body goes to onSuccess without any status
		// check.
		asyClient.get(mContext,url,null,new AsyncHttpResponseHandler() {
			private Dialog mProgressDialog;

			@Override
			public void onStart() {
				if (message != null) {
					showProgressBar(message);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] arrayOfByte) {
				try
				{
					String response = new String(arrayOfByte, "UTF-8");
					if (response == null) {
						mResponse.onFailure(null);
					} else {
						mResponse.onSuccess(response);
					}

					dismissProgressBar();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] response, Throwable e) {
				mResponse.onFailure(null);
				dismissProgressBar();
			}

			private void showProgressBar(String message) {
				mProgressDialog = ProgressHUD
						.show(mContext,
								message,
								true, false,
								null);
			}

			private void dismissProgressBar() {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					try {
						mProgressDialog.dismiss();
					} catch (Exception e) {
					} finally {
						mProgressDialog = null;
					}
				}
			}
		});

	}

	// ////////////////////////////////////////////////////////////////////
	// Private Class to handle Response
	// ////////////////////////////////////////////////////////////////////

	private class WebServiceHandler extends AsyncHttpResponseHandler {
		/**
		 * Copy of the message given at construction; it shadows the outer field of the same name.
		 */
		private String message = null;
		/**
		 * Dialog belonging to this one request only.
		 */
		private Dialog mProgressDialog;

		public WebServiceHandler(String message) {
			this.message = message;
		}

		@Override
		public void onStart() {
			if (message != null) {
				showProgressBar(message);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] arrayOfByte) {
			try {
				String response = new String(arrayOfByte, "UTF-8");
				if (response == null) {
					mResponse.onFailure(null);
				} else {
					try {
						// Body parsed as a JSON object. result equal to OK gives onSuccess with
						// the full raw text. Any other result gives onFailure with the message
						// text if present, else null. A body that is not a JSON object gives
						// onFailure(null). An object with no result key triggers no callback.
						// Example: {"result":"FAIL","message":"x"} yields onFailure("x").
						JSONObject obj = new JSONObject(response);
						if (obj.has(JSON_STATUS)) {
							if (obj.getString(JSON_STATUS).equals(RESULT_SUCCESS)) {
								mResponse.onSuccess(response);
							} else {
								if (obj.has(JSON_MESSAGE)) {
									mResponse.onFailure(obj.getString(JSON_MESSAGE));
								} else {
									mResponse.onFailure(null);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mResponse.onFailure(null);
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Outside the try, so the dialog closes on every path through onSuccess, parse
			// failures included.
			dismissProgressBar();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] response, Throwable e) {
			// Network errors, timeouts and non-2xx replies arrive here with null; the server's
			// body is not inspected.
			mResponse.onFailure(null);
			dismissProgressBar();
		}

		private void showProgressBar(String message) {
			mProgressDialog = ProgressHUD
					.show(mContext,
							message,
							true, false,
							null);
		}

		private void dismissProgressBar() {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
				} finally {
					mProgressDialog = null;
				}
			}
		}
	}

}
