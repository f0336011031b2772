/*
 * Acts as the home screen gate. onCreate sends users without a logged-in session to LoginActivity
 * and finishes. Otherwise it applies the dark background when the theme flag is false, wires the
 * six buttons, and sets up the slide menu and a Facebook login callback. A successful Facebook
 * login fetches the Graph profile and posts it through WebService, then marks the session linked
 * and refreshes the menu. onActivityResult passes every result to the Facebook callback manager,
 * then lets the menu reset whichever mail form came back.
 */
package com.dortabex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dortabex.R;
import com.dortabex.Utils.Constant;
import com.dortabex.Utils.ProgressHUD;
import com.dortabex.service.SessionManager;
import com.dortabex.service.webService.WebService;
import com.dortabex.service.webService.WebServiceResponse;
import com.dortabex.widget.SlideMenuView;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

/**
 * Launcher. Without a logged-in session it hands over to the login screen; otherwise it opens the
 * storage lists, the shopping list and the recipes, and hosts the slide menu and its results.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Created in onCreate. The click handlers and result callbacks use it, and it exists only when
     * onCreate did not hand over to login.
     */
    private SlideMenuView slideMenu;
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning right after finish stops the rest of setup from running, so slideMenu and
        // callbackManager stay null for this instance.
        if (!SessionManager.currentSession().isLogedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        // The dark background is applied when getThemeStyle is false. When it is true, the layout
        // keeps its own background.
        if (!SessionManager.currentSession().getThemeStyle()) {
            findViewById(R.id.activity_main).setBackgroundResource(R.drawable.background_dark);
        }
        // All six ids share this activity as their listener and are told apart by id in onClick.
        int[] buttons = {R.id.refrigerator, R.id.pantry, R.id.freezer, R.id.shopping, R.id.recipes, R.id.menubtn};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        slideMenu = (SlideMenuView) findViewById(R.id.slidemenu);
        slideMenu.initView(this);

        // The callback manager must exist before any Facebook login result arrives, since
        // onActivityResult hands it every result.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                requestProfile(loginResult.getAccessToken());
            }

            // Cancelling the Facebook login changes nothing.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                // With indeterminate false, the error shows without a spinner and a touch closes
                // it. With cancelable false, the back key does not close it.
                ProgressHUD.show(MainActivity.this, error.getMessage(), false, false, null);
            }
        });
    }

    /**
     * Asks the Graph API for the user's own profile asynchronously, and its callback passes the
     * JSON on to saveProfile.
     */
    private void requestProfile(AccessToken token) {
        GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                saveProfile(object);
            }
        }).executeAsync();
    }

    /**
     * optString gives a default instead of throwing for absent fields, so a partial profile is
     * still sent.
     */
    private void saveProfile(JSONObject account) {
        WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {
                // The session is marked linked and the menu refreshed only after the server
                // accepts the profile.
                SessionManager.currentSession().setFblinked(true);
                slideMenu.getInfos();
            }

            @Override
            public void onFailure(String errorMsg) {
                ProgressHUD.show(MainActivity.this, errorMsg, false, false, null);
            }
        }, getResources().getString(R.string.wait));
        webService.saveProfile(account.optString("id"), account.optString("email"), account.optString("name"),
                account.optString("gender"), account.optString("location"), account.optString("picture"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refrigerator:
                openList(Constant.PRODUCT_FIRST);
                break;
            case R.id.pantry:
                openList(Constant.PRODUCT_SECOND);
                break;
            case R.id.freezer:
                openList(Constant.PRODUCT_THIRD);
                break;
            case R.id.shopping:
                startActivity(new Intent(this, ShoppingActivity.class));
                break;
            case R.id.recipes:
                startActivity(new Intent(this, RecipeActivity.class));
                break;
            case R.id.menubtn:
                // The menu button toggles the slide menu between visible and gone.
                slideMenu.setVisibility(slideMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
        }
    }

    /**
     * Each storage button opens the same ListActivity, and the buttons differ only in the product
     * extra.
     */
    private void openList(String product) {
        Intent intent = new Intent(this, ListActivity.class);
        intent.putExtra(Constant.PRODUCT, product);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes through the Facebook callback manager first, so Facebook login results
        // reach the callback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // Only the three mail request codes reset a menu form. resultCode is not checked, so any
        // return from the mail app resets the matching form.
        switch (requestCode) {
            case Constant.SYNC_EMAIL_REQUEST_CODE:
                slideMenu.initSyncEmail();
                break;
            case Constant.INVITE_EMAIL_REQUEST_CODE:
                slideMenu.initInviteEmail();
                break;
            case Constant.HELP_EMAIL_REQUEST_CODE:
                slideMenu.initHelpEmail();
                break;
        }
    }
}
