/*
 * Runs the sign-in screen. It offers password login and, once the typed username is a valid email,
 * the sign-in methods the server reports for that address, shown as extra buttons. A password
 * login goes through DataManager.login. A button login either opens an in-app web view, whose OK
 * result starts a cookie-based user check, or hands the sign-in URL to an installed browser and
 * closes this screen. On success, either path stores the user in SessionManager, registers for
 * push messages when Play Services are present, opens MainActivity and finishes. The async
 * callbacks share the form's visibility, loginEmail and two counters; domainChecks lets only the
 * newest domain check change the buttons.
 */
package com.peldato.app.login;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.VersionedPackage;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.peldato.app.ConfirmDialogFragment;
import com.peldato.app.MainActivity;
import com.peldato.app.R;
import com.peldato.app.firebase.FirebaseTokenUploader;
import com.peldato.app.model.Authentication;
import com.peldato.app.model.AuthenticationType;
import com.peldato.app.model.DomainCheck;
import com.peldato.app.model.User;
import com.peldato.app.network.DataManager;
import com.peldato.app.network.ServerCallback;
import com.peldato.app.network.MatrixServerError;
import com.peldato.app.util.AppUtils;
import com.peldato.app.widget.DoubleTapImageView;

import de.greenrobot.event.EventBus;

import timber.log.Timber;

import java.util.List;

public class LoginActivity extends Activity {

    /**
     * Request code passed to startActivityForResult for the in-app web-view sign-in;
     * onActivityResult reacts only to this code.
     */
    private final int SSO_WEBVIEW_ACTIVITY = 1;

    private EditText usernameField;
    private EditText passwordField;

    private TextView loginButton;
    private TextView forgotPasswordButton;
    private TextView signUpButton;
    private DoubleTapImageView changeServerButton;

    private TextView showPasswordButton;
    private TextView passwordLabel;

    private TextView aboutButton;
    private TextView helpButton;
    private TextView privacyButton;
    private LinearLayout linksContainer;

    private FrameLayout progressOverlay;
    private LinearLayout loginLayout;
    private LinearLayout oauthButtonLayout;

    /**
     * The last username-field text that passed isValidEmail, or the session user name loaded in
     * onResume. The SSO URLs and the token login use it, so it can lag behind the field while the
     * field holds an invalid address.
     */
    private String loginEmail;

    /**
     * Shared by every sign-in button built in fetchAuthenticationMethods, each of which carries
     * its Authentication as the view tag. Process version 1 opens the in-app web view; any other
     * value goes to the external-browser path.
     */
    View.OnClickListener ssoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Authentication authentication = (Authentication) v.getTag();
                Timber.d("ssoProcessVersion = %d", authentication.getSsoProcessVersion() );
                if (authentication.getSsoProcessVersion() == 1) {
                    openSsoWebView(authentication);
                } else {
                    startSsoLogin(authentication);
                }
            } catch (Exception e) {
                Timber.e( e, "Error opening SSO WebView" );
            }

        }
    };

    /**
     * Counts the delayed re-checks in performTokenLogin. It is reset to 0 each time an OK result
     * comes back from the web view.
     */
    private int loginAttempts = 0;
    /**
     * Generation counter for domain checks. Each fetch takes the next value and clearing the
     * username field also bumps it, so an answer carrying an older number is ignored.
     */
    private int domainChecks = 0;
    /**
     * Whether the password is currently shown as plain text; only the show/hide button flips it.
     */
    boolean passwordVisible = false;

    /**
     * Uploads the push token together with the stored device id, but only when the token task
     * succeeded; a failed task is dropped without any message.
     */
    private void registerDeviceToken(String deviceId, Task<String> task) {
        //get the token from the task
        if (task.isSuccessful()) {
            String pushToken = task.getResult();
            FirebaseTokenUploader.registerDevice(getApplicationContext(), pushToken, deviceId);
        }
    }

    /**
     * Validates the two fields, checks connectivity, then hides the form behind the progress
     * overlay while DataManager.login runs. Every callback path either shows the form again or
     * leaves the screen.
     */
    private void attemptLogin() {

        String userNameValue = usernameField.getText().toString();
        String passwordValue = passwordField.getText().toString();

        // Both fields must be non-empty; otherwise only a validation dialog is shown and no
        // request is sent.
        if (!TextUtils.isEmpty(userNameValue)
                && !TextUtils.isEmpty(passwordValue)) {

            // When offline, the dialog appears and the method returns before the form is hidden,
            // so the user can simply retry.
            if (!AppUtils.isNetworkConnected(this)) {
                Bundle args = new Bundle();
                args.putString("Title", "Connection Error");
                args.putString("Message", "No network connection");
                DialogFragment newFragment = new ConfirmDialogFragment();
                newFragment.setArguments(args);
                showDialog(newFragment, "NoNetwork");
                return;
            }

            progressOverlay.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            linksContainer.setVisibility(View.GONE);
            AppUtils.hideKeyboard(this, usernameField);
            DataManager.getInstance().login(userNameValue,passwordValue,
                    new ServerCallback() {

                        @Override
                        public void onSuccess(Object result) {
                            if (progressOverlay != null) {
                                progressOverlay.setVisibility(View.INVISIBLE);
                            }

                            // A null result counts as a failed login, but unlike onError it shows
                            // no dialog; the form just reappears.
                            if (result != null) {
                                // save username and user in the session
                                SessionManager manager = SessionManager.getInstance();
                                // Stores the text exactly as typed in the field, not loginEmail,
                                // as the session user name.
                                manager.setUserName(userNameValue);
                                manager.setUser((User) result);

                                //Check that we have google play support before registering
                                if (isPlayServicesAvailable(LoginActivity.this)) {
                                    registerForPushNotifications();
                                } else {
                                    Timber.d("Google Play Services not installed");
                                }

                                Intent dashboard = new Intent(LoginActivity.this, com.peldato.app.MainActivity.class);
                                LoginActivity.this.startActivity(dashboard);
                                // Finishing keeps the login screen out of the back stack once the
                                // dashboard is open.
                                LoginActivity.this.finish();
                            } else {
                                if (loginLayout != null) {
                                    loginLayout.setVisibility(View.VISIBLE);
                                    linksContainer.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        @Override
                        public void onError(MatrixServerError serverError) {

                            progressOverlay.setVisibility(View.INVISIBLE);

                            int errorCode = serverError.getStatus();

                            Bundle args = new Bundle();

                            // Status 1 gets a fixed credentials message; any other status shows
                            // the server's own message text.
                            if (errorCode == 1) {
                                args.putString("Title", "Authentication Error");
                                args.putString("Message", "Couldn't login. Incorrect username and password.");
                            } else  {
                                args.putString("Title", "Server Error");
                                args.putString("Message", serverError.getMessage());
                            }

                            DialogFragment newFragment = new ConfirmDialogFragment();
                            newFragment.setArguments(args);
                            showDialog(newFragment, "AuthFailureErrorDialog");
                            // The form comes back after every error so the user can edit the
                            // fields and try again.
                            loginLayout.setVisibility(View.VISIBLE);
                            linksContainer.setVisibility(View.VISIBLE);

                        }
                    });

        } else {
            Bundle args = new Bundle();
            args.putString("Title", "Validation Error");
            args.putString("Message", "Both work email and password are required");
            DialogFragment newFragment = new ConfirmDialogFragment();
            newFragment.setArguments(args);
            showDialog(newFragment, "NoCredentials");
        }
    }

    /**
     * Adds the dialog with commitAllowingStateLoss so that async callbacks can still show one
     * after the activity state is saved, where a plain commit would throw. Any other failure is
     * logged and the dialog is skipped.
     */
    private void showDialog(DialogFragment dialog, String tag) {
        if (getFragmentManager() != null) {
            try {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(dialog, tag);
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                Timber.w(e, "Error opening a dialog/fragment.");
            }
        }
    }

    /**
     * The device id is read from the private "firebase" preferences and is an empty string when
     * none was saved. The token is fetched asynchronously, and registerDeviceToken runs when that
     * task completes.
     */
    private void registerForPushNotifications() {

        String deviceId = getApplicationContext().getSharedPreferences("firebase", Context.MODE_PRIVATE)
                .getString("deviceId", "");
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> registerDeviceToken(deviceId,task));

    }

    private void showPasswordFields() {
        passwordField.setVisibility(View.VISIBLE);
        showPasswordButton.setVisibility(View.VISIBLE);
        passwordLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Runs before a server switch. It clears the session, the server state and the stored
     * preferences, then returns the form to its plain password state with no sign-in buttons.
     */
    private void resetLoginForm() {
        // clear login details
        SessionManager.getInstance().clearSession();
        // clear server details
        DataManager.getInstance().clear();
        // clear shared prefs
        AppUtils.clearPreferences(this);

        loginLayout.setVisibility(View.VISIBLE);
        linksContainer.setVisibility(View.VISIBLE);
        showPasswordFields();
        forgotPasswordButton.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
        oauthButtonLayout.setVisibility(View.GONE);
        // Removing the buttons also discards their Authentication tags, so no method from the
        // previous server stays clickable.
        oauthButtonLayout.removeAllViews();
    }

    private void hidePasswordFields() {
        passwordField.setVisibility(View.GONE);
        showPasswordButton.setVisibility(View.GONE);
        passwordLabel.setVisibility(View.GONE);
    }

    /**
     * Wires the show/hide toggle and the three info links; each link opens its page in whatever
     * app handles ACTION_VIEW.
     */
    private void setupLinkListeners() {
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A PasswordTransformationMethod masks the text; setting null shows it plainly.
                if (passwordVisible) {
                    passwordField.setTransformationMethod(new PasswordTransformationMethod());
                    showPasswordButton.setText(R.string.login_show_password_btn_txt);
                    passwordVisible = false;
                } else {
                    passwordField.setTransformationMethod(null);
                    showPasswordButton.setText(R.string.login_hide_password_btn_txt);
                    passwordVisible = true;
                }
                // Puts the cursor back at the end of the text after the display mode switches.
                passwordField.setSelection(passwordField.getText().length());
            }
        });

        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.deskly.example/"));
                startActivity(intent);
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.deskly.example/using-deskly/"));
                startActivity(intent);
            }
        });

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.deskly.example/application-privacy-policy/"));
                startActivity(intent);
            }
        });

    }

    /**
     * Pre-fills the dialog only when the username field has text; with an empty field the dialog
     * gets no arguments at all.
     */
    private void onForgotPasswordClicked(View view) {
        DialogFragment dialog = new ForgotPasswordDialogFragment();

        // set the work email value from the text view
        // on the login screen
        String username = usernameField.getText().toString();
        if (!TextUtils.isEmpty(username)) {
            Bundle args = new Bundle();
            args.putString("email", username);
            dialog.setArguments(args);
        }

        showDialog(dialog, "ForgotPassword");
    }

    /**
     * External-browser sign-in. The redirect URL is built from the base URL, the method id and the
     * URL-encoded loginEmail, plus a RelayState parameter naming an app scheme.
     */
    public void startSsoLogin( Authentication authentication) {
        String username = usernameField.getText().toString();
        // Saves the raw field text as the session user name before leaving the screen.
        SessionManager.getInstance().setUserName(username);
        if (authentication != null) {
            try {
                String ssoUrl = DataManager.getInstance().getBaseUrl() + "/authenticationMethod/" + authentication.getId() + "/redirect?username=" +
                        Uri.encode(loginEmail) + "&RelayState=peldato://sso";
                Timber.d( "SSO url -> %s", ssoUrl );
                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setData(Uri.parse(ssoUrl));
                // Two browser packages are tried in a fixed order. The screen finishes right after
                // a successful launch, so it does not wait for any result.
                if (isPackageInstalled("com.microsoft.emmx")) {
                    Timber.d( "Edge browser found, trying to open" );
                    try {
                        launchIntent.setPackage("com.microsoft.emmx");

                        this.startActivity(launchIntent);
                        finish();
                    } catch (ActivityNotFoundException ex) {
                        Timber.e(ex);
                        showBrowserError( "Unable to open Microsoft Edge browser" );
                    }
                } else if (isPackageInstalled("com.android.chrome")) {
                    Timber.d( "Edge browser NOT found, using Chrome instead" );
                    try {
                        launchIntent.setPackage("com.android.chrome");
                        this.startActivity(launchIntent);
                        finish();
                    } catch (ActivityNotFoundException ex) {
                        Timber.e(ex);
                        openSsoWebView( authentication );
                    }
                } else {
                    Timber.d( "Neither Edge nor Chrome found" );
                    openSsoWebView( authentication );
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        } else {
            Timber.w("Authentication object is null");
        }

    }

    /**
     * In-app sign-in. It builds the same redirect URL as startSsoLogin but without RelayState and
     * opens it in WebViewActivity with the method title; the outcome returns through
     * onActivityResult.
     */
    public void openSsoWebView( Authentication authentication ) {

        if (authentication != null) {
            Intent intent = new Intent( LoginActivity.this, WebViewActivity.class );
            String ssoUrl = DataManager.getInstance().getBaseUrl() + "/authenticationMethod/" + authentication.getId() + "/redirect?username=" + Uri.encode(loginEmail);
            Timber.d( "SSO url -> %s", ssoUrl );
            intent.putExtra("url", ssoUrl);
            intent.putExtra("title", authentication.getTitle() );
            startActivityForResult( intent, SSO_WEBVIEW_ACTIVITY );
        } else {
            Timber.w("Authentication object is null");
        }

    }

    void showBrowserError( String message ) {
        Bundle args = new Bundle();
        args.putString("Title", "Browser error");
        args.putString("Message", message );
        DialogFragment newFragment = new ConfirmDialogFragment();
        newFragment.setArguments(args);
        showDialog(newFragment, "BrowserErrorMessage");
    }

    /**
     * Only an OK result from the web view starts the cookie check; a cancelled result leaves the
     * form as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == SSO_WEBVIEW_ACTIVITY) {
            if( resultCode == Activity.RESULT_OK ) {
                progressOverlay.setVisibility(View.VISIBLE);
                loginLayout.setVisibility(View.GONE);
                linksContainer.setVisibility(View.GONE);
                // Resetting the counter gives each return from the web view its full set of
                // retries.
                loginAttempts = 0;
                performTokenLogin();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays registered until onDestroy, so onEvent can show a dialog even while this screen is
        // not in front.
        EventBus.getDefault().register(this);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        setContentView(R.layout.activity_login_new);

        this.usernameField = (EditText) findViewById(R.id.user_name);
        this.passwordField = (EditText) findViewById(R.id.password);
        this.progressOverlay = (FrameLayout) findViewById(R.id.attendee_progress);

        this.loginButton = (TextView) findViewById(R.id.btn_login);
        this.forgotPasswordButton = (TextView) findViewById(R.id.btn_forgot);
        this.signUpButton = (TextView) findViewById(R.id.btn_signup);

        this.loginLayout = (LinearLayout) findViewById(R.id.login_layout);
        this.oauthButtonLayout = (LinearLayout) findViewById(R.id.oauth_button_layout);

        this.changeServerButton = (DoubleTapImageView) findViewById(R.id.btn_changeserver);

        this.showPasswordButton = (TextView) findViewById(R.id.password_show);
        this.passwordLabel = (TextView) findViewById(R.id.password_label);

        this.aboutButton = (TextView) findViewById(R.id.login_about_btn);
        this.helpButton = (TextView) findViewById(R.id.login_help_btn);
        this.privacyButton = (TextView) findViewById(R.id.login_privacy_btn);
        this.linksContainer = (LinearLayout) findViewById(R.id.login_links_container);

        setupLinkListeners();

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // Runs on every edit. Each change that forms a valid email starts a fresh domain check, so
        // typing one more letter after an already valid address starts a second check, and only
        // the second answer builds buttons. Clearing the field resets the form.
        usernameField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if( isValidEmail( s.toString() ) ) {
                    loginEmail = s.toString();
                    fetchAuthenticationMethods();
                }
                if( s.toString().length() == 0) {
                    loginLayout.setVisibility(View.VISIBLE);
                    linksContainer.setVisibility(View.VISIBLE);
                    showPasswordFields();
                    forgotPasswordButton.setVisibility(View.VISIBLE);
                    loginButton.setVisibility(View.VISIBLE);
                    oauthButtonLayout.setVisibility(View.GONE);
                    // remove old SSO buttons, and drop the answer to any check still running
                    oauthButtonLayout.removeAllViews();
                    domainChecks++;
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        forgotPasswordButton.setOnClickListener( view -> onForgotPasswordClicked(view));

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.deskly.example/ui/#/signup"));
                startActivity(intent);
            }
        });

        // a double tap on the logo toggles between the Production and Beta servers
        if( "production".matches("beta|production")) {
            changeServerButton.setOnDoubleTapEventListener(new DoubleTapImageView.OnDoubleTapListener() {
                @Override
                public void onDoubleTap() {
                    // go back to a clean login state
                    resetLoginForm();
                    //check existing connection and swap it over
                    String currentConn = DataManager.getInstance().getBaseUrl();
                    String prevMsg = null;
                    String newConn = currentConn;
                    if (DataManager.getInstance().getBaseUrl().equals("https://beta.deskly.example/api/v1")) {
                        prevMsg = "Connecting to Production / Live";
                        newConn = "https://app.deskly.example/api/v1";
                    } else if (DataManager.getInstance().getBaseUrl().equals("https://app.deskly.example/api/v1")) {
                        prevMsg = "Connecting to Beta";
                        newConn = "https://beta.deskly.example/api/v1";
                    }
                    // update the base url
                    DataManager.getInstance().setBaseUrl(newConn);

                    if (prevMsg != null) {
                        Toast.makeText(LoginActivity.this, prevMsg, Toast.LENGTH_SHORT).show();
                    }

                    // Asks the newly selected server for the remembered email's sign-in methods,
                    // because resetLoginForm removed the old buttons.
                    if(!AppUtils.isEmptyOrNull(loginEmail)) {
                        fetchAuthenticationMethods();
                    }

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate so the bus stops delivering to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Found by EventBus through its onEvent naming. It shows a fixed dialog whenever a
     * LoginFailedEvent is posted while this activity is registered.
     */
    public void onEvent(LoginFailedEvent event) {
        Bundle args = new Bundle();
        args.putString("Title", "Unable to log in");
        args.putString("Message", "Your account has either been deactivated or doesn't exist with Deskly.");
        DialogFragment newFragment = new ConfirmDialogFragment();
        newFragment.setArguments(args);
        showDialog(newFragment, "SSOLoginErrorMessage");
    }

    /**
     * On every return to the screen, shows the form, refills the username from loginEmail (or from
     * the session if loginEmail is still null) and empties the password.
     */
    @Override
    public void onResume() {
        super.onResume();
        loginLayout.setVisibility(View.VISIBLE);
        linksContainer.setVisibility(View.VISIBLE);

        // load from session if not set
        if (loginEmail == null) {
            loginEmail = SessionManager.getInstance().getUserName();
        }

        //repopulate email address field
        usernameField.setText(loginEmail);

        //force the password field to clear out
        passwordField.setText(null);

    }

    /**
     * Cookie-based check used after the web-view sign-in. It copies the session cookie into
     * DataManager and asks checkUser for the user. With no cookie yet it polls: at attempts 0 and
     * 1 it schedules a re-run after 500 ms, and at 2 it gives up, so it looks at most three times
     * over about one second before showing the error dialog.
     */
    public void performTokenLogin() {
        // check for an access token
        if (SessionManager.getInstance().getCookie() != null) {
            //set access token
            DataManager.getInstance().setCookie(SessionManager.getInstance().getCookie());

            DataManager.getInstance().checkUser( new ServerCallback() {

                @Override
                public void onSuccess(Object result) {

                    if (progressOverlay != null) {
                        progressOverlay.setVisibility(View.INVISIBLE);
                    }

                    if (result != null) {
                        // save username and user in the session
                        SessionManager manager = SessionManager.getInstance();
                        // Uses loginEmail, the address the sign-in URL was built from, as the
                        // session user name.
                        manager.setUserName(loginEmail);
                        manager.setUser((User) result);

                        //Check that we have google play support before registering
                        if (isPlayServicesAvailable(LoginActivity.this)) {
                            registerForPushNotifications();
                        } else {
                            Timber.d("Google Play Services not installed");
                        }

                        Intent dashboard = new Intent( LoginActivity.this, com.peldato.app.MainActivity.class);
                        LoginActivity.this.startActivity(dashboard);
                        LoginActivity.this.finish();
                    }

                    // show login screen again
                    if (loginLayout != null) {
                        loginLayout.setVisibility(View.VISIBLE);
                        linksContainer.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError(MatrixServerError serverError) {

                    //hide progress view
                    progressOverlay.setVisibility(View.GONE);

                    //show login view
                    loginLayout.setVisibility(View.VISIBLE);
                    linksContainer.setVisibility(View.VISIBLE);

                    //clear token
                    DataManager.getInstance().clear();
                    SessionManager.getInstance().clearSession();

                    //clear shared pref
                    AppUtils.clearPreferences(getApplicationContext());

                    int errorCode = serverError.getStatus();

                    Bundle args = new Bundle();

                    // Here statuses 1 and 9 both get the fixed credentials message; any other
                    // status shows the server's message.
                    if (errorCode == 1 ||
                            errorCode == 9) {
                        args.putString("Title", "Authentication Error");
                        args.putString("Message", "Couldn't login. Incorrect credentials.");
                    } else  {
                        args.putString("Title", "Server Error");
                        args.putString("Message", serverError.getMessage());
                    }

                    DialogFragment newFragment = new ConfirmDialogFragment();
                    newFragment.setArguments(args);
                    showDialog(newFragment, "LoginFailed");
                }
            });

       } else {

            // retry a couple of times before showing a login error
            if (loginAttempts < 2) {
                loginAttempts++;

                // wait half a second and try again
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performTokenLogin();
                    }
                }, 500);

            } else {

                //stop progress bar
                progressOverlay.setVisibility(View.GONE);
                //show login view
                loginLayout.setVisibility(View.VISIBLE);
                linksContainer.setVisibility(View.VISIBLE);

                Bundle args = new Bundle();
                args.putString("Title", "Authentication Error");
                args.putString("Message", "Couldn't login. Incorrect credentials.");

                DialogFragment newFragment = new ConfirmDialogFragment();
                newFragment.setArguments(args);
                showDialog(newFragment, "LoginFailed");
            }
        }
    }

    /**
     * Resets the form to the password state, then asks checkDomain about loginEmail. For the
     * newest check only, it adds one button per OAUTH2 or SAML method.
     */
    public void fetchAuthenticationMethods() {

        loginLayout.setVisibility(View.VISIBLE);
        linksContainer.setVisibility(View.VISIBLE);
        showPasswordFields();
        forgotPasswordButton.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
        oauthButtonLayout.setVisibility(View.GONE);
        oauthButtonLayout.removeAllViews();

        // Only the answer to the latest check builds buttons; earlier answers are dropped.
        final int domainCheck = ++domainChecks;
        DataManager.getInstance().checkDomain(loginEmail, new ServerCallback() {
            @Override
            public void onSuccess(Object result) {

                // The result must also be a DomainCheck; any other result leaves the plain
                // password form.
                if (domainCheck == domainChecks && result != null && result instanceof DomainCheck) {

                    List<Authentication> authenticationMethods = ((DomainCheck) result).getAuthentications();

                    // A null or empty list leaves the password form, with the button area still
                    // hidden.
                    if( authenticationMethods != null && authenticationMethods.size() > 0 ) {

                        oauthButtonLayout.setVisibility(View.VISIBLE);

                        boolean hasSSO = false;
                        boolean hasMatrix = false;

                        for( Authentication authentication : authenticationMethods ) {
                            AuthenticationType type = authentication.getType();
                            if (type == AuthenticationType.OAUTH2 || type == AuthenticationType.SAML) {
                                // Inflated with the layout as parent but not attached, so the
                                // layout params apply and addView below attaches it once.
                                TextView oauthButton = (TextView) getLayoutInflater().inflate(R.layout.view_oauth_button_new, oauthButtonLayout, false);
                                oauthButton.setText("Log in with " + authentication.getTitle());
                                oauthButton.setTag(authentication);

                                oauthButtonLayout.addView(oauthButton);

                                // add event handler
                                oauthButton.setOnClickListener(ssoClickListener);

                                hasSSO = true;

                            } else if (type == AuthenticationType.MATRIX || type == AuthenticationType.LDAP) {
                                hasMatrix = true;
                            }
                        }


                        // Password fields are hidden only when there is at least one SSO method
                        // and no MATRIX or LDAP method. For example, [SAML] hides them, while
                        // [SAML, LDAP] shows the button and keeps the password form.
                        if (hasSSO && !hasMatrix) {
                            hidePasswordFields();
                            forgotPasswordButton.setVisibility(View.GONE);
                            loginButton.setVisibility(View.GONE);
                        } else {
                            showPasswordFields();
                            forgotPasswordButton.setVisibility(View.VISIBLE);
                            loginButton.setVisibility(View.VISIBLE);
                        }

                    }
                }
            }

            @Override
            public void onError(MatrixServerError serverError) {

            }
        });
    }

    /**
     * Sends a reset request for a non-empty address and reports the outcome in a dialog; an empty
     * address does nothing and shows nothing.
     */
    public void requestPasswordReset( String workEmail) {
        if (!TextUtils.isEmpty(workEmail)) {

             DataManager.getInstance().resetPassword(workEmail, new ServerCallback() {

                @Override
                public void onSuccess(Object result) {

                    Bundle args = new Bundle();
                    args.putString("Title", "Password Reset");
                    args.putString("Message", "Check your email. We have sent you a link that allows you to reset your password");
                    DialogFragment newFragment = new ConfirmDialogFragment();
                    newFragment.setArguments(args);
                    showDialog(newFragment, "PasswordReset");

                }

                @Override
                public void onError(MatrixServerError serverError) {

                    Bundle args = new Bundle();
                    args.putString("Title", "Password Reset Error");
                    args.putString("Message", serverError.getMessage());
                    DialogFragment newFragment = new ConfirmDialogFragment();
                    newFragment.setArguments(args);
                    showDialog(newFragment, "PasswordResetError");
                }
            });

        }
    }

    /**
     * True only when GoogleApiAvailability reports SUCCESS; any other status, such as a missing or
     * outdated install, gives false.
     */
    public boolean isPlayServicesAvailable(Activity activity) {
        boolean flag = false;
        int resultCode = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if ( resultCode == ConnectionResult.SUCCESS ) {
            flag = true;
        }
        return flag;
    }

    /**
     * Probes by asking PackageManager for the package info. On Android 13 and later it uses the
     * VersionedPackage overload with the highest version code, and on earlier versions the plain
     * name overload. Only NameNotFoundException is read as "not installed".
     */
    boolean isPackageInstalled( String packageName ) {
        try {

            PackageManager packageManager = getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(new VersionedPackage(packageName, PackageManager.VERSION_CODE_HIGHEST), 0);
            } else {
                packageManager.getPackageInfo(packageName, 0);
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Null or empty text is rejected before matching, so the matcher never receives null. The
     * whole string must match the platform email pattern, not just part of it.
     */
    public boolean isValidEmail(String target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
