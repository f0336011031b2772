/*
 * Login screen that applies a light or dark look from the session's theme setting and sends the
 * typed user name and password to the server. On success it stores the returned id and email in
 * the shared session, marks the session logged in and opens the main screen. A separate link
 * starts the sign-up screen, and errors are shown through ProgressHUD.
 */
package com.dortabex.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortabex.R;
import com.dortabex.Utils.ProgressHUD;
import com.dortabex.service.SessionManager;
import com.dortabex.service.webService.WebService;
import com.dortabex.service.webService.WebServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private View backgroud;
    private ImageView logo;
    private TextView title3;
    private TextView nameText;
    private TextView passwordText;
    private EditText userName;
    private EditText password;
    private Button loginBtn;
    private TextView signIn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loginBtn = (Button)findViewById(R.id.login);
        // Each tap sends a new login request with the current contents of both fields.
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        signIn = (TextView)findViewById(R.id.signin);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, SignUpActivity.class));
            }
        });
        initViews();
    }

    private void initViews()
    {
        backgroud = findViewById(R.id.activity_login);
        logo = (ImageView)findViewById(R.id.logo);
        title3 = (TextView)findViewById(R.id.signuptitle3);
        nameText = (TextView)findViewById(R.id.name_tx);
        passwordText = (TextView)findViewById(R.id.password_tx);
        userName = (EditText)findViewById(R.id.username);
        password = (EditText)findViewById(R.id.password);
        // For a false theme style, every visible element gets white text or a dark background, and
        // the two field icons are recoloured below.
        if (!SessionManager.currentSession().getThemeStyle())
        {
            backgroud.setBackgroundResource(R.drawable.signupbackground_dark);
            logo.setColorFilter(getResources().getColor(R.color.white));
            title3.setTextColor(getResources().getColor(R.color.white));
            nameText.setTextColor(getResources().getColor(R.color.white));
            passwordText.setTextColor(getResources().getColor(R.color.white));
            userName.setBackgroundResource(R.drawable.profilebtnbk_dark);
            password.setBackgroundResource(R.drawable.profilebtnbk_dark);
            userName.setTextColor(getResources().getColor(R.color.white));
            password.setTextColor(getResources().getColor(R.color.white));
            loginBtn.setBackgroundResource(R.drawable.signbk_dark);
            signIn.setTextColor(getResources().getColor(R.color.white));

            Drawable userNamedrawable = getResources().getDrawable( R.drawable.usericon );
            // Wrapping lets DrawableCompat apply the tint on older platform versions too. SRC_IN
            // keeps the icon's shape and replaces its colour with white, and the password icon
            // gets the same treatment.
            userNamedrawable = DrawableCompat.wrap(userNamedrawable);
            DrawableCompat.setTint(userNamedrawable, getResources().getColor(R.color.white));
            DrawableCompat.setTintMode(userNamedrawable, PorterDuff.Mode.SRC_IN);
            userName.setCompoundDrawablesRelativeWithIntrinsicBounds(userNamedrawable, null, null, null);

            Drawable passwordDrawable = getResources().getDrawable( R.drawable.passwordicon );
            passwordDrawable = DrawableCompat.wrap(passwordDrawable);
            DrawableCompat.setTint(passwordDrawable, getResources().getColor(R.color.white));
            DrawableCompat.setTintMode(passwordDrawable, PorterDuff.Mode.SRC_IN);
            password.setCompoundDrawablesRelativeWithIntrinsicBounds(passwordDrawable, null, null, null);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        backgroud = null;
    }

    /**
     * The session is updated only while the response parses. A response without id or userEmail
     * ends in onFailure with a null message.
     */
    private void signIn()
    {
        final WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // setLogedIn runs after both values are stored, so a missing userEmail leaves
                    // the id set while the session is still not marked logged in.
                    SessionManager.currentSession().setUserId(jsonObject.getString("id"));
                    SessionManager.currentSession().setUserEmail(jsonObject.getString("userEmail"));
                    SessionManager.currentSession().setLogedIn(true);
                    gotoMain();
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(null);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                // A null message, which the parse-error path passes, falls back to the generic
                // "Login failed!" text.
                if (errorMsg != null)
                    ProgressHUD.show(LoginActivity.this, errorMsg, false, false, null);
                else {
                    ProgressHUD.show(LoginActivity.this, "Login failed!", false, false, null);
                }
            }
        }, getResources().getString(R.string.wait));

        // Both fields are sent as typed, with no local check for empty input.
        webService.requestLogin(userName.getText().toString(), password.getText().toString());

    }
    /**
     * Starts the main screen without finishing this one, so going back from there returns to the
     * login form.
     */
    private void gotoMain()
    {
        startActivity(new Intent(this, MainActivity.class));
    }
}
