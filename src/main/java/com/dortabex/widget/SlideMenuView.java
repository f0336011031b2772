/*
 * Builds a slide-out settings menu from an inflated layout. onFinishInflate looks up each child
 * view, attaches click handlers, paints the stored theme and starts the requests that fill in the
 * user's name, avatar and Facebook state. The settings rows read and write the shared
 * SessionManager session directly, so their labels mirror session values such as the notification
 * flag, the date format and the theme. Two sub-flows reuse the menu area: sync and invite swap the
 * account rows for an email entry panel, and help swaps the settings rows for a subject and
 * message panel. Mail goes out through the system chooser started on the Activity given to
 * initView, and the public init*Email methods clear the matching fields and confirm with a toast.
 */
package com.dortabex.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.brabefen.editspinner.EditSpinner;
import com.squareup.picasso.Picasso;
import com.dortabex.R;
import com.dortabex.Utils.CircleImageView;
import com.dortabex.Utils.Constant;
import com.dortabex.Utils.ProgressHUD;
import com.dortabex.Utils.ToastHelper;
import com.dortabex.service.SessionManager;
import com.dortabex.service.webService.WebService;
import com.dortabex.service.webService.WebServiceResponse;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View references are filled in once by initViews, and the handlers and both theme painters read
 * them without null checks, so the layout must contain every id looked up there.
 */
public class SlideMenuView extends LinearLayout
{
    /**
     * Host used to start the mail chooser and the Facebook login; it stays null until initView
     * runs, so those actions need initView first.
     */
    Activity activity;
    View settingView;
    View profileView;

    View menuBackground;
    CircleImageView userAvatar;
    CircleImageView profileAvatar;
    TextView userName;
    TextView userEmail;
    TextView profile;
    TextView notification;
    TextView dateFormat;
    TextView themeStyle;
    TextView help;

    TextView fbLinked;
    TextView syncAccount;
    TextView invite;
    TextView rate;

    Button backBtn;
    TextView label;
    EditText sendemail;
    EditText sendName;
    Button cancelBtn;
    Button submitBtn;
    View submitPanel;
    EditSpinner subject;
    EditText message;
    Button cancelSendBtn;
    Button sendBtn;
    View helpPanel;

    /**
     * These flags choose which submit flow runs. Both start false, so a submit with an email typed
     * but before sync or invite was tapped does nothing beyond the empty-email check.
     */
    private boolean isSyncSelected = false;
    private boolean isInviteSelected = false;
    private boolean ishelpSelected = false;

    /**
     * All three constructors only defer to LinearLayout; children are wired later in
     * onFinishInflate, so the view works only when inflated from XML with its children.
     */
    public SlideMenuView(Context context) {
        super(context);
    }

    public SlideMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the settings panel and stores the host Activity. Call it before the user can tap
     * Facebook or any send button, since those paths call methods on activity.
     */
    public void initView(Activity activity){
        settingView.setVisibility(VISIBLE);
        this.activity = activity;
    }

    /**
     * Picks the palette from the session: a false getThemeStyle paints dark, anything else light.
     * Both painters touch nearly every field, so this must only run after initViews has assigned
     * them.
     */
    private void initViewTheme(){
        if(SessionManager.currentSession().getThemeStyle() == false){
            initDarkView();
        } else {
            initLightView();
        }
    }

    /**
     * Runs once the XML children exist, which is the earliest point at which findViewById can find
     * them.
     */
    @Override
    protected void onFinishInflate(){
        initViews();
    }

    /**
     * Order matters here. Listeners may refer to fields assigned further down because they read
     * them only on click, but initViewTheme and the Facebook label branch at the end read fields
     * directly and must come after every lookup.
     */
    private void initViews(){
        settingView = findViewById(R.id.setting_rl);
        profileView = findViewById(R.id.profile_rl);

        // Tapping the profile row hides the settings panel; the back button handler below shows it
        // again.
        findViewById(R.id.profile).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                settingView.setVisibility(GONE);

            }
        });

        findViewById(R.id.backbtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                settingView.setVisibility(VISIBLE);
            }
        });

        // Root of the menu, whose background resource the two theme painters swap.
        menuBackground = findViewById(R.id.slidemenu);

        userAvatar = (CircleImageView) findViewById(R.id.avatar);
        profileAvatar = (CircleImageView) findViewById(R.id.profile_avatar);

        userName = (TextView) findViewById(R.id.username);
        userEmail = (TextView) findViewById(R.id.useremail);
        // The email comes straight from the session, while the name is filled in later by a server
        // reply.
        userEmail.setText(SessionManager.currentSession().getUserEmail());

        profile = (TextView) findViewById(R.id.profile);

        notification = (TextView) findViewById(R.id.notification);
        // The session flag means disabled, so true reads as Off.
        if(SessionManager.currentSession().getdisabledNotification())
            notification.setText("Notifications: Off");
        else
            notification.setText("Notifications: On");
        notification.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag first, then rereads it so the label follows the saved
                // value; for example On becomes flag true, which shows "Notifications: Off".
                SessionManager.currentSession().setdisabledNotification(!SessionManager.currentSession().getdisabledNotification());
                if(SessionManager.currentSession().getdisabledNotification())
                    notification.setText("Notifications: Off");
                else
                    notification.setText("Notifications: On");
            }
        });

        dateFormat = (TextView) findViewById(R.id.dateformat);
        // Only the exact pattern MM-dd-yy, compared without case, shows MM-DD; any other stored
        // pattern, including dd-MM-yy, shows DD-MM.
        if(SessionManager.currentSession().getDateFormatStr().equalsIgnoreCase("MM-dd-yy")){
            dateFormat.setText("Date Format: MM-DD");
        }else {
            dateFormat.setText("Date Format: DD-MM");
        }
        dateFormat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the two patterns: a stored MM-dd-yy becomes dd-MM-yy and
                // anything else becomes MM-dd-yy. The label is set to match without rereading the
                // session.
                if(SessionManager.currentSession().getDateFormatStr().equalsIgnoreCase("MM-dd-yy")){
                    SessionManager.currentSession().setDateFormat("dd-MM-yy");
                    dateFormat.setText("Date Format: DD-MM");
                }else {
                    SessionManager.currentSession().setDateFormat("MM-dd-yy");
                    dateFormat.setText("Date Format: MM-DD");
                }
            }
        });

        themeStyle = (TextView) findViewById(R.id.theme);
        themeStyle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When getThemeStyle reports false this stores setLightTheme(true), otherwise
                // false, then repaints every view through initViewTheme so the change shows at
                // once.
                if (SessionManager.currentSession().getThemeStyle() == false)
                    SessionManager.currentSession().setLightTheme(true);
                else
                    SessionManager.currentSession().setLightTheme(false);
                initViewTheme();
            }
        });

        help = (TextView) findViewById(R.id.help);
        help.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the four settings rows for the help panel; cancelSendBtn undoes exactly
                // these five visibility changes.
                helpPanel.setVisibility(VISIBLE);
                profile.setVisibility(GONE);
                notification.setVisibility(GONE);
                dateFormat.setVisibility(GONE);
                themeStyle.setVisibility(GONE);
            }
        });

        fbLinked = (TextView) findViewById(R.id.fb);
        fbLinked.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is the only link state this handler reads: "Link Facebook" starts a
                // login on activity with four read permissions, and any other text unlinks locally
                // through unlinkFb.
                if (fbLinked.getText().toString().equalsIgnoreCase("Link Facebook"))
                    LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "user_friends", "email", "user_location"));
                else
                    unlinkFb();
            }
        });

        syncAccount = (TextView) findViewById(R.id.sync);
        syncAccount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the sync flow and shows the name field, which sync requires and invite
                // does not.
                isSyncSelected = true;
                isInviteSelected = false;

                fbLinked.setVisibility(GONE);
                invite.setVisibility(GONE);
                rate.setVisibility(GONE);

                submitPanel.setVisibility(VISIBLE);
                sendName.setVisibility(VISIBLE);
                label.setText("ENTER EMAILS TO SYNC");
            }
        });

        invite = (TextView) findViewById(R.id.invite);
        invite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isSyncSelected = false;
                isInviteSelected = true;

                fbLinked.setVisibility(GONE);
                syncAccount.setVisibility(GONE);
                // INVISIBLE hides the name field but keeps its space in the panel; cancel later
                // sets it GONE.
                sendName.setVisibility(INVISIBLE);
                rate.setVisibility(GONE);

                submitPanel.setVisibility(VISIBLE);
                label.setText("ENTER EMAILS TO INVITE");
            }
        });

        // Rate only gets hidden, shown and themed in the code shown here.
        rate = (TextView) findViewById(R.id.Rate);
        label = (TextView) findViewById(R.id.label);
        sendemail = (EditText) findViewById(R.id.sendemail);
        sendName = (EditText) findViewById(R.id.sendname);
        cancelBtn = (Button) findViewById(R.id.cancelbtn);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the four account rows, hides the panel and clears both inputs so the
                // next flow starts empty. The mode flags keep their values until sync or invite is
                // tapped again.
                syncAccount.setVisibility(VISIBLE);
                fbLinked.setVisibility(VISIBLE);
                invite.setVisibility(VISIBLE);
                rate.setVisibility(VISIBLE);

                submitPanel.setVisibility(INVISIBLE);

                sendemail.setText("");
                sendName.setText("");
                sendName.setVisibility(GONE);
            }
        });

        submitBtn = (Button) findViewById(R.id.submitbtn);
        submitBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty email first, then the selected flow. Sync also needs
                // a name and goes through sendSync, while invite mails at once. Only a truly empty
                // string counts as empty, so spaces pass.
                if(sendemail.getText().toString().equalsIgnoreCase(""))
                    ToastHelper.showToastShort(getContext(), "Enter email!");
                else if(isSyncSelected){
                    if(sendName.getText().toString().equalsIgnoreCase(""))
                        ToastHelper.showToastShort(getContext(), "Enter name!");
                    else
                        sendSync();
                }else if(isInviteSelected){
                    sendInvite();
                }
            }
        });

        // Starts hidden until sync or invite is tapped.
        submitPanel = findViewById(R.id.submitpanel);
        submitPanel.setVisibility(INVISIBLE);

        // Same id as the back listener above, looked up again so the theme painters can set its
        // background.
        backBtn = (Button) findViewById(R.id.backbtn);

        subject = (EditSpinner) findViewById(R.id.subject);
        // The subject can only be chosen from the string-array entries, not typed.
        subject.setEditable(false);
        String[] subjects = getResources().getStringArray(R.array.subject);
        ListAdapter subjectAdapter = new ArrayAdapter<String>
                (getContext(), android.R.layout.simple_spinner_dropdown_item, subjects);
        subject.setAdapter(subjectAdapter);
        subject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Closes the keyboard whenever the dropdown list opens.
        subject.setOnShowListener(new EditSpinner.OnShowListener() {
            @Override
            public void onShow() {
                hideSoftInputPanel(subject);
            }
        });

        // Message text for the help mail; the session email is appended to it when sending.
        message = (EditText) findViewById(R.id.message);
        cancelSendBtn = (Button) findViewById(R.id.cancelSend);
        cancelSendBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                profile.setVisibility(VISIBLE);
                notification.setVisibility(VISIBLE);
                dateFormat.setVisibility(VISIBLE);
                themeStyle.setVisibility(VISIBLE);

                helpPanel.setVisibility(GONE);

                message.setText("");
                subject.setText("");
            }
        });

        sendBtn = (Button) findViewById(R.id.sendBtn);
        // Send leaves the help panel open; its fields are reset only by initHelpEmail or cancel.
        sendBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendHelpEmail();
            }
        });
        helpPanel = findViewById(R.id.helppanel);

        // Must follow every findViewById above, because the painters set colors on all of these
        // fields.
        initViewTheme();

        // Requests the display name by email. If Facebook is linked, getInfos also writes
        // userName, so whichever callback runs later sets the shown name.
        getUserName();

        // A linked session fetches the profile, which sets both avatars and the Facebook label;
        // otherwise only the label is set here.
        if(SessionManager.currentSession().getFblinked())
            getInfos();
        else
            fbLinked.setText("Link Facebook");
    }

    /**
     * Dark palette: white icon tints and white text on the *_dark backgrounds, with dark avatar
     * borders.
     */
    private void initDarkView(){
        menuBackground.setBackgroundResource(R.drawable.leftmenu_background);
        userAvatar.setBorderColor(getResources().getColor(R.color.darkcolor));
        profileAvatar.setBorderColor(getResources().getColor(R.color.darkcolor));

        // wrap lets DrawableCompat tint on older platform levels, and SRC_IN keeps the icon's
        // shape while filling it with the tint color. The icon then goes at the start edge at its
        // own size.
        Drawable userNamedrawable = getResources().getDrawable(R.drawable.usericon);
        userNamedrawable = DrawableCompat.wrap(userNamedrawable);
        DrawableCompat.setTint(userNamedrawable, getResources().getColor(R.color.white));
        DrawableCompat.setTintMode(userNamedrawable, PorterDuff.Mode.SRC_IN);
        profile.setCompoundDrawablesRelativeWithIntrinsicBounds(userNamedrawable,null,null,null);
        profile.setBackgroundResource(R.drawable.profilebtnbk_dark);

        Drawable notificationdrawable = getResources().getDrawable(R.drawable.notificationicon);
        notificationdrawable = DrawableCompat.wrap(notificationdrawable);
        DrawableCompat.setTint(notificationdrawable, getResources().getColor(R.color.white));
        DrawableCompat.setTintMode(notificationdrawable, PorterDuff.Mode.SRC_IN);
        notification.setCompoundDrawablesRelativeWithIntrinsicBounds(notificationdrawable,null,null,null);
        notification.setBackgroundResource(R.drawable.profilebtnbk_dark);

        Drawable dateFormatdrawable = getResources().getDrawable(R.drawable.datetimeicon);
        dateFormatdrawable = DrawableCompat.wrap(dateFormatdrawable);
        DrawableCompat.setTint(dateFormatdrawable, getResources().getColor(R.color.white));
        DrawableCompat.setTintMode(dateFormatdrawable, PorterDuff.Mode.SRC_IN);
        dateFormat.setCompoundDrawablesRelativeWithIntrinsicBounds(dateFormatdrawable,null,null,null);
        dateFormat.setBackgroundResource(R.drawable.profilebtnbk_dark);

        Drawable themeStyledrawable = getResources().getDrawable(R.drawable.changthemicon);
        themeStyledrawable = DrawableCompat.wrap(themeStyledrawable);
        DrawableCompat.setTint(themeStyledrawable, getResources().getColor(R.color.white));
        DrawableCompat.setTintMode(themeStyledrawable, PorterDuff.Mode.SRC_IN);
        themeStyle.setCompoundDrawablesRelativeWithIntrinsicBounds(themeStyledrawable,null,null,null);
        themeStyle.setBackgroundResource(R.drawable.profilebtnbk_dark);

        Drawable helpdrawable = getResources().getDrawable(R.drawable.helpicon);
        helpdrawable = DrawableCompat.wrap(helpdrawable);
        DrawableCompat.setTint(helpdrawable, getResources().getColor(R.color.white));
        DrawableCompat.setTintMode(helpdrawable, PorterDuff.Mode.SRC_IN);
        help.setCompoundDrawablesRelativeWithIntrinsicBounds(helpdrawable,null,null,null);
        help.setBackgroundResource(R.drawable.profilebtnbk_dark);

        // The four account rows carry no icon, so only their backgrounds change.
        fbLinked.setBackgroundResource(R.drawable.profilebtnbk_dark);
        syncAccount.setBackgroundResource(R.drawable.profilebtnbk_dark);
        invite.setBackgroundResource(R.drawable.profilebtnbk_dark);
        rate.setBackgroundResource(R.drawable.profilebtnbk_dark);

        backBtn.setBackgroundResource(R.drawable.backbtn_dark);

        // Label, inputs and buttons all take the same text color as the icons, here white.
        label.setTextColor(getResources().getColor(R.color.white));

        sendemail.setBackgroundResource(R.drawable.profilebtnbk_dark);
        sendemail.setTextColor(getResources().getColor(R.color.white));
        sendName.setBackgroundResource(R.drawable.profilebtnbk_dark);
        sendName.setTextColor(getResources().getColor(R.color.white));

        cancelBtn.setBackgroundResource(R.drawable.profilebtnbk_dark);
        submitBtn.setBackgroundResource(R.drawable.profilebtnbk_dark);
        cancelBtn.setTextColor(getResources().getColor(R.color.white));
        submitBtn.setTextColor(getResources().getColor(R.color.white));

        subject.setBackgroundResource(R.drawable.profilebtnbk_dark);
        subject.setTextColor(getResources().getColor(R.color.white));
        subject.setHintTextColor(getResources().getColor(R.color.white));

        message.setBackgroundResource(R.drawable.profilebtnbk_dark);
        message.setTextColor(getResources().getColor(R.color.white));
        message.setHintTextColor(getResources().getColor(R.color.white));

        cancelSendBtn.setBackgroundResource(R.drawable.profilebtnbk_dark);
        cancelSendBtn.setTextColor(getResources().getColor(R.color.white));

        sendBtn.setBackgroundResource(R.drawable.profilebtnbk_dark);
        sendBtn.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Same views and steps as initDarkView, with the light backgrounds, light_login_titlecolor
     * icons and darker_gray text, so a view added to one painter also needs adding to the other.
     */
    private void initLightView(){
        menuBackground.setBackgroundResource(R.drawable.background);
        userAvatar.setBorderColor(getResources().getColor(R.color.white));
        profileAvatar.setBorderColor(getResources().getColor(R.color.white));

        Drawable userNamedrawable = getResources().getDrawable(R.drawable.usericon);
        userNamedrawable = DrawableCompat.wrap(userNamedrawable);
        DrawableCompat.setTint(userNamedrawable, getResources().getColor(R.color.light_login_titlecolor));
        DrawableCompat.setTintMode(userNamedrawable, PorterDuff.Mode.SRC_IN);
        profile.setCompoundDrawablesRelativeWithIntrinsicBounds(userNamedrawable,null,null,null);
        profile.setBackgroundResource(R.drawable.profilebtnbk);

        Drawable notificationdrawable = getResources().getDrawable(R.drawable.notificationicon);
        notificationdrawable = DrawableCompat.wrap(notificationdrawable);
        DrawableCompat.setTint(notificationdrawable, getResources().getColor(R.color.light_login_titlecolor));
        DrawableCompat.setTintMode(notificationdrawable, PorterDuff.Mode.SRC_IN);
        notification.setCompoundDrawablesRelativeWithIntrinsicBounds(notificationdrawable,null,null,null);
        notification.setBackgroundResource(R.drawable.profilebtnbk);

        Drawable dateFormatdrawable = getResources().getDrawable(R.drawable.datetimeicon);
        dateFormatdrawable = DrawableCompat.wrap(dateFormatdrawable);
        DrawableCompat.setTint(dateFormatdrawable, getResources().getColor(R.color.light_login_titlecolor));
        DrawableCompat.setTintMode(dateFormatdrawable, PorterDuff.Mode.SRC_IN);
        dateFormat.setCompoundDrawablesRelativeWithIntrinsicBounds(dateFormatdrawable,null,null,null);
        dateFormat.setBackgroundResource(R.drawable.profilebtnbk);

        Drawable themeStyledrawable = getResources().getDrawable(R.drawable.changthemicon);
        themeStyledrawable = DrawableCompat.wrap(themeStyledrawable);
        DrawableCompat.setTint(themeStyledrawable, getResources().getColor(R.color.light_login_titlecolor));
        DrawableCompat.setTintMode(themeStyledrawable, PorterDuff.Mode.SRC_IN);
        themeStyle.setCompoundDrawablesRelativeWithIntrinsicBounds(themeStyledrawable,null,null,null);
        themeStyle.setBackgroundResource(R.drawable.profilebtnbk);

        Drawable helpdrawable = getResources().getDrawable(R.drawable.helpicon);
        helpdrawable = DrawableCompat.wrap(helpdrawable);
        DrawableCompat.setTint(helpdrawable, getResources().getColor(R.color.light_login_titlecolor));
        DrawableCompat.setTintMode(helpdrawable, PorterDuff.Mode.SRC_IN);
        help.setCompoundDrawablesRelativeWithIntrinsicBounds(helpdrawable,null,null,null);
        help.setBackgroundResource(R.drawable.profilebtnbk);

        fbLinked.setBackgroundResource(R.drawable.profilebtnbk);
        syncAccount.setBackgroundResource(R.drawable.profilebtnbk);
        invite.setBackgroundResource(R.drawable.profilebtnbk);
        rate.setBackgroundResource(R.drawable.profilebtnbk);

        backBtn.setBackgroundResource(R.drawable.backbtn);

        // In the light palette, text uses the platform darker_gray rather than the icon tint
        // color.
        label.setTextColor(getResources().getColor(android.R.color.darker_gray));

        sendemail.setBackgroundResource(R.drawable.profilebtnbk);
        sendemail.setTextColor(getResources().getColor(android.R.color.darker_gray));
        sendName.setBackgroundResource(R.drawable.profilebtnbk);
        sendName.setTextColor(getResources().getColor(android.R.color.darker_gray));

        cancelBtn.setBackgroundResource(R.drawable.profilebtnbk);
        submitBtn.setBackgroundResource(R.drawable.profilebtnbk);
        cancelBtn.setTextColor(getResources().getColor(android.R.color.darker_gray));
        submitBtn.setTextColor(getResources().getColor(android.R.color.darker_gray));

        subject.setBackgroundResource(R.drawable.profilebtnbk);
        subject.setTextColor(getResources().getColor(android.R.color.darker_gray));
        subject.setHintTextColor(getResources().getColor(android.R.color.darker_gray));

        message.setBackgroundResource(R.drawable.profilebtnbk);
        message.setTextColor(getResources().getColor(android.R.color.darker_gray));
        message.setHintTextColor(getResources().getColor(android.R.color.darker_gray));

        cancelSendBtn.setBackgroundResource(R.drawable.profilebtnbk);
        cancelSendBtn.setTextColor(getResources().getColor(android.R.color.darker_gray));

        sendBtn.setBackgroundResource(R.drawable.profilebtnbk);
        sendBtn.setTextColor(getResources().getColor(android.R.color.darker_gray));
    }

    /**
     * Unlinks only in the session and on screen: it clears the flag, resets the label the click
     * handler checks, and puts the default avatar back on both images.
     */
    private void unlinkFb(){
        SessionManager.currentSession().setFblinked(false);
        fbLinked.setText("Link Facebook");

        userAvatar.setImageResource(R.drawable.avataricon);
        profileAvatar.setImageResource(R.drawable.avataricon);
    }

    /**
     * Saves the typed address on the server first and opens the mail chooser only in onSuccess; a
     * failure shows the error through ProgressHUD and sends no mail.
     */
    private void sendSync(){
        WebService webService = new WebService(getContext(), new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {
                sendSyncEmail();
            }

            @Override
            public void onFailure(String error) {
                ProgressHUD.show(getContext(), error, false, false, null);
            }

        }, getResources().getString(R.string.wait));
        // Only the email goes to the server; the typed name is used only in the mail body.
        webService.saveSyncEmail(sendemail.getText().toString());
    }
    /**
     * Reads user.name from the JSON reply, so {"user":{"name":"Ann"}} shows Ann. A reply without
     * those keys is only logged and leaves the name as it was.
     */
    private void getUserName(){
        WebService webService = new WebService(getContext(), new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject jsonObject1 = new JSONObject(response);
                    JSONObject res = jsonObject1.getJSONObject("user");
                    userName.setText(res.getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                // A null error is not shown here, unlike the other two requests, which pass it on
                // as is.
                if (error != null) {
                    ProgressHUD.show(getContext(), error, false, false, null);
                }
            }

        }, getResources().getString(R.string.wait));
        webService.getUserName(SessionManager.currentSession().getUserEmail());
    }

    /**
     * Loads the profile by session user id and fills both avatars, the name and the Facebook label
     * from its profile object.
     */
    public void getInfos(){
        WebService webService = new WebService(getContext(), new WebServiceResponse() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject1 = new JSONObject(response);
                    // An empty avatar string becomes null, so Picasso shows the placeholder
                    // instead of rejecting an empty path; the error image covers downloads that
                    // fail.
                    String photoStr = jsonObject1.getJSONObject("profile").getString("avatar");
                    if(photoStr.equalsIgnoreCase(""))
                        photoStr = null;
                    // Both avatars load the same source with the same placeholder and error image,
                    // so they always show the same picture.
                    Picasso.with(getContext()).load(photoStr).placeholder(R.drawable.avataricon).error(R.drawable.avataricon).into(userAvatar);
                    Picasso.with(getContext()).load(photoStr).placeholder(R.drawable.avataricon).error(R.drawable.avataricon).into(profileAvatar);
                    userName.setText(jsonObject1.getJSONObject("profile").getString("userName"));
                    // A non-empty Id marks the account as linked; for example, Id "" gives "Link
                    // Facebook".
                    if(!jsonObject1.getJSONObject("profile").getString("Id").equalsIgnoreCase("")){
                        fbLinked.setText("Facebook Linked");
                    } else
                        fbLinked.setText("Link Facebook");
                } catch (JSONException e) {
                    // Any missing key falls back to the unlinked label and keeps the row tappable,
                    // so a tap starts a login.
                    fbLinked.setText("Link Facebook");
                    fbLinked.setClickable(true);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                ProgressHUD.show(getContext(), error, false, false, null);
            }

        }, getResources().getString(R.string.wait));
        webService.getProfile(SessionManager.currentSession().getUserId());
    }

    /**
     * Builds a mail to the typed address with a clickable link in the body. start and end are the
     * builder lengths around the appended URL, so the span covers exactly the URL; for example, a
     * 90-character greeting and a 25-character URL give a span from 90 to 115.
     */
    private void sendSyncEmail(){
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL , new String[]{sendemail.getText().toString()});
        // The subject and greeting use whatever userName and sendName show right now, which may be
        // empty if the name request has not answered.
        i.putExtra(Intent.EXTRA_SUBJECT, userName.getText().toString() + " invited you to sync your account on FreshFridge\n" );
        String url = "https://links.example/sync";
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("Hi " + sendName.getText().toString() + ", your friend " + userName.getText().toString() + ", wants to sync your FreshFridge accounts.\n\n Please click this link to complete this task.\n");
        int start = builder.length();
        builder.append(url);
        int end = builder.length();
        builder.setSpan(new URLSpan(url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append("\n\nSincerely,\nFreshFridge\nwww.app.example");
        // The builder is passed as a CharSequence, so the URLSpan goes with the text to mail apps
        // that read it.
        i.putExtra(Intent.EXTRA_TEXT, builder);
        try {
            // The sync, invite and help request codes keep the three mail flows apart in the
            // activity's result callback, so they must stay distinct.
            activity.startActivityForResult(Intent.createChooser(i, "Sync"), Constant.SYNC_EMAIL_REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
            // If starting the chooser throws ActivityNotFoundException, the user gets this toast
            // instead of a crash.
            ToastHelper.showToastShort(getContext(), "There are no email clients installed");
        }
    }

    /**
     * Uses the same link-span layout as sendSyncEmail, but with no subject, no name and no server
     * call beforehand.
     */
    private void sendInvite(){
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL , new String[]{sendemail.getText().toString()});
        String url = "https://links.example/invite";
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("Your friend invited you to try FreshFridge.\nScan.Track.Get Alerts.\nTo take back your refrigerator by downloading FreshFridge from the app store or play store.\nClick here:");
        int start = builder.length();
        builder.append(url);
        int end = builder.length();
        builder.setSpan(new URLSpan(url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append("\nSincerely,\nThe FreshFridge Team");
        i.putExtra(Intent.EXTRA_TEXT, builder);
        try {
            activity.startActivityForResult(Intent.createChooser(i, "Send Invite..."), Constant.INVITE_EMAIL_REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
            ToastHelper.showToastShort(getContext(), "There are no email clients installed");
        }
    }

    /**
     * Mails the fixed support address, using the chosen subject as is and adding the session email
     * on its own line below the message.
     */
    private void sendHelpEmail(){
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL , new String[]{"support@mail.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, subject.getText().toString());
        i.putExtra(Intent.EXTRA_TEXT , message.getText().toString() + "\n" + SessionManager.currentSession().getUserEmail());
        try {
            activity.startActivityForResult(Intent.createChooser(i, "Help"), Constant.HELP_EMAIL_REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
            ToastHelper.showToastShort(getContext(), "There are no email clients installed");
        }
    }

    /**
     * Clears both sync fields and confirms with a toast; the submit panel stays open.
     */
    public void initSyncEmail(){
        sendemail.setText("");
        sendName.setText("");
        ToastHelper.showToastShort(getContext(), "message sent");
    }

    /**
     * Clears only the email field, since invite has no name.
     */
    public void initInviteEmail(){
        sendemail.setText("");
        ToastHelper.showToastShort(getContext(), "message sent");
    }

    /**
     * Resets the subject text to "Subject" and clears the message; the help panel stays open.
     */
    public void initHelpEmail(){
        subject.setText("Subject");
        message.setText("");
        ToastHelper.showToastShort(getContext(), "message sent");
    }

    /**
     * Hides the keyboard for the window holding v, with flags 0 for a plain hide; if the input
     * service is missing, it does nothing.
     */
    private void hideSoftInputPanel(View v){
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm!=null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
