/*
 * A sign-up screen that collects a user name, email and password and registers them through
 * WebService. onCreate wires the sign-up button and the sign-in link to the single onClick
 * handler, then initViews switches the views to dark styling when the session's theme flag is
 * false. On a successful registration the response's id and email are stored in the SessionManager
 * session and the user is marked logged in. A second request then asks the server to send an
 * email, and MainActivity is started. Either request's failure shows its server message in a
 * ProgressHUD, or fixed text when there is none.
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

/**
 * One listener serves both clickable views, and onClick tells them apart by view id.
 */
public class SignUpActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText  userName,email,password;
    private Button  signUpBtn;
    private TextView signIn,title3;
    private View backgroud;
    private TextView nameText,emailText,passwordText;
    private ImageView logo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);
        signUpBtn = (Button) findViewById(R.id.signupBtn );
        signUpBtn.setOnClickListener(this);

        signIn = (TextView) findViewById(R.id.signin );
        signIn.setOnClickListener(this);
        // initViews must run after both fields above are assigned, because its dark-theme branch
        // restyles signUpBtn and signIn.
        initViews();
    }
    /**
     * Finds the remaining views, then applies the dark variant only when getThemeStyle() returns
     * false. When it returns true, the layout's own styling stays.
     */
    private void initViews(){
        backgroud = findViewById(R.id.activity_signup);
        title3 = (TextView) findViewById(R.id.signuptitle3);
        logo = (ImageView) findViewById(R.id.logo);
        nameText = (TextView) findViewById(R.id.name_tx);
        emailText= (TextView) findViewById(R.id.email_tx);
        passwordText = (TextView) findViewById(R.id.password_tx);
        userName = (EditText) findViewById(R.id.username);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        if(!SessionManager.currentSession().getThemeStyle()){
            backgroud.setBackgroundResource(R.drawable.signupbackground_dark);
            title3.setTextColor(getResources().getColor(R.color.white));
            logo.setColorFilter(getResources().getColor(R.color.white));
            nameText.setTextColor(getResources().getColor(R.color.white));
            emailText.setTextColor(getResources().getColor(R.color.white));
            passwordText.setTextColor(getResources().getColor(R.color.white));
            userName.setBackgroundResource(R.drawable.profilebtnbk_dark);
            email.setBackgroundResource(R.drawable.profilebtnbk_dark);
            password.setBackgroundResource(R.drawable.profilebtnbk_dark);
            userName.setTextColor(getResources().getColor(R.color.white));
            email.setTextColor(getResources().getColor(R.color.white));
            password.setTextColor(getResources().getColor(R.color.white));
            signUpBtn.setBackgroundResource(R.drawable.signbk_dark);
            signIn.setTextColor(getResources().getColor(R.color.white));
            Drawable userNamedrawable = getResources().getDrawable(R.drawable.usericon);
            // The icon is wrapped before tinting so DrawableCompat's tint applies on older API
            // levels. SRC_IN keeps the icon's shape but paints it white.
            userNamedrawable = DrawableCompat.wrap(userNamedrawable);
            DrawableCompat.setTint(userNamedrawable, getResources().getColor(R.color.white));
            DrawableCompat.setTintMode(userNamedrawable, PorterDuff.Mode.SRC_IN);
            // The relative variant puts the icon on the start side, which is left in left-to-right
            // layouts and right in right-to-left ones.
            userName.setCompoundDrawablesRelativeWithIntrinsicBounds(userNamedrawable, null, null, null);
            Drawable emaildrawable = getResources().getDrawable(R.drawable.emailicon);
            emaildrawable = DrawableCompat.wrap(emaildrawable);
            DrawableCompat.setTint(emaildrawable, getResources().getColor(R.color.white));
            DrawableCompat.setTintMode(emaildrawable, PorterDuff.Mode.SRC_IN);
            email.setCompoundDrawablesRelativeWithIntrinsicBounds(emaildrawable, null, null,null);
            Drawable passwordDrawable = getResources().getDrawable(R.drawable.passwordicon);
            passwordDrawable = DrawableCompat.wrap(passwordDrawable);
            DrawableCompat.setTint(passwordDrawable, getResources().getColor(R.color.white));
            DrawableCompat.setTintMode(passwordDrawable, PorterDuff.Mode.SRC_IN);
            password.setCompoundDrawablesRelativeWithIntrinsicBounds(passwordDrawable, null, null, null);
        }
    }
    @Override
    protected void onStop(){
        super.onStop();
        // Only initViews assigns this field, and onCreate does not run again on restart, so the
        // field stays null from here on.
        backgroud = null;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
        case R.id.signin:
                // This activity is not finished, so pressing back from the login screen returns
                // here.
                startActivity(new Intent(this,LoginActivity.class));
            break;
            case R.id.signupBtn:
                signUp();
                break;
        }
    }

    /**
     * The field text is read at the moment of the tap, and no check is made before the request is
     * sent.
     */
    private void signUp(){
        WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The response must be a JSON object with "id" and "userEmail". If it is not
                    // JSON or a key is missing, a JSONException sends control to the generic
                    // failure message.
                    JSONObject jsonObject = new JSONObject(response);
                    SessionManager.currentSession().setUserId(jsonObject.getString("id"));
                    SessionManager.currentSession().setUserEmail(jsonObject.getString("userEmail"));
                    // The session is set up step by step. If "id" parses but "userEmail" is
                    // missing, the user id is already stored, the logged-in flag is never set, and
                    // navigation does not happen.
                    SessionManager.currentSession().setLogedIn(true);
                    // The email request is started and gotoMain runs right after without waiting
                    // for it, so its failure message appears over whatever screen is showing.
                    sendEmailToSendIn();
                    gotoMain();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Passing null selects the fixed "Sign up failed!" text below.
                    onFailure(null);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                if (errorMsg != null){
                    ProgressHUD.show(SignUpActivity.this , errorMsg,false,false,null);
                }else {
                    ProgressHUD.show(SignUpActivity.this ,"Sign up failed!",false,false,null);
                }
            }
        },getResources().getString(R.string.wait));
        // The password text is passed as both the third and the fourth argument.
        webService.requestRegistration(userName.getText().toString(),email.getText().toString(),password.getText().toString(),password.getText().toString());
    }
    /**
     * Sends an email for the current email and user name fields. Success needs no action, and
     * failure shows the server message or "Mail not sent!".
     */
    private void sendEmailToSendIn(){
        WebService webService = new WebService(this, new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {


            }
            @Override
            public void onFailure(String errorMsg) {
                if (errorMsg != null) {
                    ProgressHUD.show(SignUpActivity.this , errorMsg,false,false,null);

                } else {
                    ProgressHUD.show(SignUpActivity.this ,"Mail not sent!",false,false,null);
                }
            }
        },getResources().getString(R.string.wait));

        webService.sendEmail(email.getText().toString(),userName.getText().toString());
    }
    /**
     * Starts the main screen on top of this one without finishing it.
     */
    private  void gotoMain(){
        startActivity(new Intent(this,MainActivity.class));
    }
}
