/*
 * Runs an OAuth sign-in against a server and returns tokens and identity claims through
 * Utilities.onOauthLoginComplete. onCreate reads the launch extras and takes one of two paths:
 * AppAuth, which discovers the server's OpenID configuration, launches an authorization request
 * and exchanges the returned code in onActivityResult; or an embedded WebView, whose client
 * inspects each page start for a callback URL carrying tokens, with a direct-registration (DRP)
 * mode keyed by a code. Both paths end in onAccessTokenReturned, whose decoded fields
 * returnToCaller packs into an Intent. Every exit destroys the WebView, finishes, then reports a
 * result code.
 */
package io.telvetix.androidlib.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.auth0.android.jwt.JWT;

import io.telvetix.androidlib.R;
import io.telvetix.androidlib.internal.Utilities;
import io.telvetix.androidlib.TelvetixAndroidLibrary;
import io.telvetix.androidlib.misc.NamespaceObject;
import io.telvetix.androidlib.internal.VLog;
import io.telvetix.androidlib.tasks.RevokeTask;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.EndSessionResponse;
import net.openid.appauth.TokenResponse;

public class OauthLoginActivity extends AppCompatActivity {
    private static final String TAG = "OauthLoginActivity";

    // ==============================================================================================
    // Constants
    // ==============================================================================================
    private final static int APPAUTHCOMPLETE = 2;
    /**
     * Request code for the end-session flow; onActivityResult matches it to report the deferred
     * return data.
     */
    private static final int RESULT_END_SESSION = 3;

    // Constants for the intent request parameters
    public static String OAUTH_URL = "oauthURL";
    /**
     * Intent extra keys read in onCreate; the DEADEND branch also reuses OAUTH_URL, SERVERURL,
     * DRPCODE and USEAPPAUTH as keys when it echoes the launch values back.
     */
    public static String AUTHTYPE = "authType";
    public static String SERVERURL = "serverURL";
    public static String DRPCODE = "drpCode";
    public static String CREATEFROMLOGIN = "createFromLogin";
    public static String USEAPPAUTH = "useAppAuth";
    public static String CLIENTID = "clientId";
    public static String REDIRECTURL = "redirectUrl";

    // ==============================================================================================
    // Activity state variables
    // ==============================================================================================
    public String oauthURL;
    private String server;
    // The username returned from authentication, this is the subject claim
    private String username;
    // The preferred username on the authserver
    private String HRusername;
    private String accessToken;
    private String refreshToken;
    private String idToken;
    /**
     * JSON form of the AppAuth token response; it and refreshToken are filled only when
     * onAccessTokenReturned gets a non-null TokenResponse, so the WebView path returns them as
     * null.
     */
    private String tokenResponseString;
    private String homeNamespace;
    private String currentNamespace;
    private String currentNamespaceDisplayName;
    /**
     * Expiry of the ID token in epoch milliseconds, or 0 when the token has no exp claim.
     */
    private long expiresAt;
    private String authType;
    private ArrayList<String> namespaces;
    private ArrayList<NamespaceObject> namespaceDisplayNameList;

    // Revoke mode variables
    private RevokeTask revoketask = null;

    private View loginFormView;
    private View progressFormView;
    private TextView progressStatusView;
    private String clientId;
    private String redirectUrl;

    // Normally we want the user to be able to select the namespace after login
    private boolean offerNamespaceSelection;

    // ==============================================================================================
    // WebView state variables
    // ==============================================================================================
    public WebView webView;
    private String currentNamespaceOnServer;

    // ==============================================================================================
    // Direct Registration state variables.
    //
    // This is the code to look for in the URL
    private String codeSignal;
    /**
     * Tokens captured from the DRP callback URL, held until the DRP redirect page starts; a
     * non-null drpAccessToken also gates the DRP error branch.
     */
    private String drpAccessToken;
    private String drpIdToken;
    /**
     * True only on the WebView path with a drpCode, set in onCreate.
     */
    private boolean isRunningDRP;

    /**
     * Substrings matched against page URLs during DRP: the success redirect, the error redirect
     * whose query holds errorCode and errorMessage, and a page that stops at email verification.
     */
    public static String REDIRECTFROMDRP = "ide/index.html#/modelo";
    public static String REDIRECTFROMDRPERRORS = "ide/index.html?errorCode";
    public static String DEADEND = "execution=VERIFY_EMAIL";

    private boolean isCreatingFromLogin;
    private boolean useAppAuth;
    private String drpCode;

    /**
     * Set only inside the discovery callback on the AppAuth path; onActivityResult and
     * onRestartLoginPage use them and assume that callback has run.
     */
    private AuthorizationService authService;
    private AuthorizationServiceConfiguration authorizationServiceConfiguration;
    private AuthorizationRequest authorizationRequest;
    private Intent deferredReturnData;

    // ==============================================================================================
    // Creation and startup
    // ==============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_login);

        Bundle b = this.getIntent().getExtras();
        // getString with a default never yields null, so server and oauthURL are at least empty
        // strings for the startsWith and loadUrl calls below.
        oauthURL = b.getString(OAUTH_URL, "");
        server = b.getString(SERVERURL, "");
        useAppAuth = b.getBoolean(USEAPPAUTH, false);

        isCreatingFromLogin = b.getBoolean(CREATEFROMLOGIN,false);
        clientId = b.getString(CLIENTID, "BADCLIENTID");
        redirectUrl = b.getString(REDIRECTURL, "BADREDIRECTURL");
        drpCode = b.getString(DRPCODE,null);
        // A DRP code forces the WebView path, because the DRP handling lives in the WebView
        // client.
        if(drpCode != null) useAppAuth = false;

        offerNamespaceSelection =  true;

        loginFormView = findViewById(R.id.ol_login_form);
        progressFormView = findViewById(R.id.ol_progress_form);

        progressStatusView = findViewById(R.id.olText);
        webView = findViewById(R.id.loginWebView);

        // Prepare the UI
        progressStatusView.setText(R.string.ol_get_ns);
        progressFormView.setVisibility(View.GONE);
        if (useAppAuth) {
            loginFormView.setVisibility(View.GONE);
        } else {
            loginFormView.setVisibility(View.VISIBLE);
        }
        String effServerUrl = server;
        if(effServerUrl.startsWith("https://")) effServerUrl = effServerUrl.substring(8);
        setTitle(String.format(getString(R.string.bl_login_to),effServerUrl));

        // Clear DRP state
        codeSignal = null;
        drpAccessToken = null;
        drpIdToken = null;
        isRunningDRP = false;

        final Button okBtn = findViewById(R.id.okBtn);
        // Both buttons cancel; this one reports null data while the cancel button below passes an
        // empty Intent.
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The same order is kept on every exit: destroy the WebView, finish, then report
                // the result.
                webView.destroy();
                finish();
                Utilities.onOauthLoginComplete(Activity.RESULT_CANCELED, null);
            }
        });

        final Button mCancelButton = findViewById(R.id.ol_cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent returnData = new Intent();
                webView.destroy();
                finish();
                Utilities.onOauthLoginComplete(Activity.RESULT_CANCELED, returnData);
            }
        });

        if (useAppAuth) {
            Uri discoveryUri = getDiscoverURL(effServerUrl);
            VLog.i(TAG,"fetchFromIssuer");
            // Discovery runs asynchronously; on failure the activity ends with
            // RESULT_SERVER_ERROR, and on success it builds a code-flow request and launches it.
            AuthorizationServiceConfiguration.fetchFromIssuer(discoveryUri,
                    new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
                        @Override
                        public void onFetchConfigurationCompleted(final AuthorizationServiceConfiguration serviceConfiguration, final AuthorizationException ex) {
                            if (ex != null) {
                                VLog.i(TAG, "onFetchConfigurationComplete Exception=");
                                webView.destroy();
                                finish();
                                Utilities.onOauthLoginComplete(Utilities.RESULT_SERVER_ERROR, null);
                                return;
                            }
                            VLog.i(TAG, "onFetchConfigurationCompleted");
                            authorizationServiceConfiguration = serviceConfiguration;
                            // redirectUrl serves as a URI scheme, e.g. "myapp" gives
                            // "myapp:/callback"; it must match what the client is registered with
                            // on the server.
                            Uri redirectUri = Uri.parse(redirectUrl+":/callback");
                            AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                                    authorizationServiceConfiguration,
                                    clientId,
                                    "code",
                                    redirectUri
                            );
                            authorizationRequest=authRequestBuilder.setScope("openid profile").build();

                            VLog.e(TAG,"Launch AppAuth Login");
                            authService = new AuthorizationService(OauthLoginActivity.this);
                            Intent authIntent = authService.getAuthorizationRequestIntent(authorizationRequest);
                            VLog.i(TAG, "onFetchConfigurationCompleted: start Activity");
                            // The outcome returns to onActivityResult under APPAUTHCOMPLETE.
                            OauthLoginActivity.this.startActivityForResult(authIntent, APPAUTHCOMPLETE);
                        }
                    });
        } else {

            WebSettings ws = webView.getSettings();
            // Creating an account from login starts from an empty cookie store so earlier sessions
            // are not reused; DRP clears session cookies as well.
            if (isCreatingFromLogin) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else if (drpCode != null) {
                isRunningDRP = true;
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().removeSessionCookies(null);
                CookieManager.getInstance().flush();
                offerNamespaceSelection = false;

                // Setup for DRP
                codeSignal = "code="+drpCode;

                ws.setBuiltInZoomControls(true);
                ws.setDisplayZoomControls(false);
                ws.setAllowFileAccessFromFileURLs(false);
                ws.setAllowUniversalAccessFromFileURLs(false);

                ws.setDomStorageEnabled(true);
                ws.setUseWideViewPort(false);
                ws.setLoadWithOverviewMode(false);
                ws.setMediaPlaybackRequiresUserGesture(false);
                ws.setCacheMode(WebSettings.LOAD_DEFAULT);

                webView.setWebChromeClient(new myWebChromeClient());
                // Remote debugging of the page is enabled only when the app is built debuggable.
                WebView.setWebContentsDebuggingEnabled(
                        (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            }

            // Cache and web storage are wiped before each login load, so sign-in state left by an
            // earlier page is not picked up.
            webView.clearCache(true);
            // Use a custom user agent string for the login pages
            String myUA = "Bozo";
            webView.setWebViewClient(new myWebClient());
            ws.setUserAgentString(myUA);
            ws.setJavaScriptEnabled(true);

            WebStorage.getInstance().deleteAllData();

            VLog.i(TAG,"Loading oauthURL: "+ oauthURL);
            webView.loadUrl(oauthURL);
        }
    }

    public class myWebClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Don't do anything
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            VLog.e(TAG,"onReceivedError: " + error.toString());
        }
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            VLog.e(TAG, "onReceivedHttpError: " + request.getUrl() + " -- " + errorResponse.getStatusCode());
        }

        /**
         * Any TLS certificate problem only logs details and cancels the load; the page is never
         * shown over that connection.
         */
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError sslError) {
            int primaryError = sslError.getPrimaryError();
            SslCertificate cert = sslError.getCertificate();
            String url = sslError.getUrl();
            VLog.e(TAG, "onReceivedSslError: url="+url);
            VLog.e(TAG, "onReceivedSslError: error="+primaryError);
            VLog.e(TAG, "onReceivedSslError: cert="+cert.toString());

            handler.cancel();
        }

        /**
         * Runs at each page start and decides the outcome from the URL alone; the DRP checks run
         * first, then the callback check that extracts tokens.
         */
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
            VLog.e(TAG, "onPageStarted: " + url);

            boolean parseAccessToken = false;

            if(isRunningDRP) {
                // Second DRP step: the tokens were stored by the callback branch below on an
                // earlier page start, and this redirect page is where the login is completed with
                // them. Every indexOf test here requires the match past the first character, so a
                // URL that starts with the marker does not count.
                if(url.indexOf(REDIRECTFROMDRP) > 0 && drpAccessToken != null) {
                    VLog.e(TAG, "onPageStarted: access token received");

                    // At this point we have received the access token.  Nuke the webpage and process
                    // the login.
                    webView.loadUrl("about:blank");
                    onAccessTokenReturned(drpAccessToken,drpIdToken,null);
                    return;
                }
                // Registration ended at email verification; the launch extras are echoed back with
                // RESULT_RESTART_DRP so the same login can be started again.
                if(url.indexOf(DEADEND) > 0) {
                    VLog.e(TAG, "onPageStarted: Deadend waiting for email validation");
                    webView.loadUrl("about:blank");
                    Intent returnData = new Intent();
                    returnData.putExtra(OAUTH_URL, oauthURL);
                    returnData.putExtra(SERVERURL, server);
                    returnData.putExtra(DRPCODE,drpCode);
                    returnData.putExtra(USEAPPAUTH, useAppAuth);
                    webView.destroy();
                    finish();
                    Utilities.onOauthLoginComplete(Utilities.RESULT_RESTART_DRP, returnData);
                    return;
                }
                // Acceptable failure modes
                if(url.indexOf(REDIRECTFROMDRPERRORS) > 0 && drpAccessToken != null) {
                    Uri uri = Uri.parse(url);
                    String errorCode = uri.getQueryParameter("errorCode");
                    String errorMessage = uri.getQueryParameter("errorMessage");
                    VLog.e(TAG, "onPageStarted: DRP failed errorCode=" +errorCode+ " errorMessage="+ errorMessage);

                    // The conflict code means the account exists and ends with
                    // RESULT_ALREADY_REGISTERED; any other code shows errorMessage in the dialog
                    // and ends with RESULT_DRP_FAILURE. The dialogs are not cancelable, so the OK
                    // button is the only way out.
                    if(errorCode != null && errorCode.equals("io.telvetix.security.authorization.conflict")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(OauthLoginActivity.this);
                                builder.setMessage(R.string.already_reg);
                                builder.setCancelable(false);
                                builder.setPositiveButton(
                                        getString(R.string.button_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                webView.destroy();
                                                finish();
                                                Utilities.onOauthLoginComplete(Utilities.RESULT_ALREADY_REGISTERED, null);
                                            }
                                        });
                                builder.show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(OauthLoginActivity.this);
                                builder.setMessage(String.format(getString(R.string.error_in_reg), errorMessage));
                                builder.setCancelable(false);
                                builder.setPositiveButton(
                                        getString(R.string.button_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                webView.destroy();
                                                finish();
                                                Utilities.onOauthLoginComplete(Utilities.RESULT_DRP_FAILURE, null);
                                            }
                                        });
                                builder.show();
                            }
                        });
                    }
                    // The blank page is loaded while the dialog waits, leaving the error page off
                    // screen.
                    webView.loadUrl("about:blank");
                    return;
                }
            }

            // In DRP mode a plain callback URL is not enough; the URL must also carry the DRP code
            // and an access token.
            if(OauthLoginActivity.this.codeSignal != null) {
                // Running DRP
                if(url.indexOf(OauthLoginActivity.this.codeSignal) > 0 && url.indexOf("access_token=") > 0) {
                    parseAccessToken = true;
                }
            } else {
                if (url.indexOf(Utilities.CALLBACKURI) > 0) {
                    parseAccessToken = true;
                }
            }

            if (parseAccessToken) {
                progressFormView.setVisibility(View.GONE);
                loginFormView.setVisibility(View.GONE);

                // The url as a string looks like:
                // https://<server>/callback#token_type=Bearer&access_token=<token>&expires_in=<seconds>&id_token=<token>&session_state=<state>
                String access_token = null;
                String id_token = null;

                String[] url_parts = url.split("#|&|=");
                // Find access_token and id_token from the name/value pairs that follow.
                for (int i = 1; i < url_parts.length-1; i++) {
                    // The loop index advances twice per pair, here and in the for header, so i
                    // always points at a name; the bound length-1 keeps the value index in range.
                    String parameterName = url_parts[i++];
                    String parameterValue = url_parts[i];
                    if(parameterName.equals("access_token")) {
                        access_token = parameterValue;
                    } else if (parameterName.equals("id_token")) {
                        id_token = parameterValue;
                    }
                    if(access_token != null && id_token != null) {
                        VLog.e(TAG,"onPageStarted: got access_token and id_token");
                        if (isRunningDRP) {
                            // DRP tokens are URL-decoded before storing, while the non-DRP branch
                            // passes them on as they appear in the URL.
                            drpAccessToken = URLDecoder.decode(access_token);
                            drpIdToken = URLDecoder.decode(id_token);

                            VLog.e(TAG,"onPageStarted: drpAccessToken and drpIdToken received");
                        } else {
                            onAccessTokenReturned(access_token,id_token,null);
                        }
                        return;
                    }
                }
                // Reached when a callback URL matched but lacked either token; ends with
                // RESULT_TOKEN_ERROR.
                webView.destroy();
                finish();
                Utilities.onOauthLoginComplete(Utilities.RESULT_TOKEN_ERROR, null);
            }
        }
    }

    public class myWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            VLog.d("OAUTHCONSOLE", String.format("%s @%s:%d", cm.message(), cm.sourceId(), cm.lineNumber()));
            // Returning true marks the message handled after it is sent to the log under the
            // OAUTHCONSOLE tag.
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The AppAuth path runs in another activity, so only the WebView path pauses. When
        // finishing, loading a blank page stops the login page instead of pausing it; pauseTimers
        // acts on every WebView in the process, which resumeTimers below undoes.
        if(!useAppAuth && webView != null) {
            if (this.isFinishing()) {
                webView.loadUrl("about:blank");
            } else {
                this.webView.onPause();
                this.webView.pauseTimers();
            }
        }
    }

    @Override public void onResume() {
        super.onResume();

        if(!useAppAuth && webView != null) {
            this.webView.resumeTimers();
            this.webView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the AppAuth service's custom-tab service binding.
        if (authService != null) authService.dispose();
    }

    /**
     * Marshall the return data from this activity
     */
    private void returnToCaller() {
        // Gathers every field into one Intent; fields no path assigned go out as null, and
        // expiresAt as 0.
        VLog.e(TAG, "onReadyToReturn server="+server);
        VLog.e(TAG, "onReadyToReturn username="+HRusername);
        VLog.e(TAG, "onReadyToReturn subjectId="+username);
        Intent returnData = new Intent();
        returnData.putExtra(Utilities.SERVERURL,server);
        returnData.putExtra(Utilities.USERNAME,username);
        returnData.putExtra(Utilities.HRUSERNAME,HRusername);
        returnData.putExtra(Utilities.ACCESSTOKEN,accessToken);
        returnData.putExtra(Utilities.IDTOKEN, idToken);
        returnData.putExtra(Utilities.CURRENTNAMESPACE,currentNamespace);
        returnData.putExtra(Utilities.CURRENTNAMESPACEDISPLAYNAME,currentNamespaceDisplayName);
        returnData.putExtra(Utilities.HOMENAMESPACE,homeNamespace);
        returnData.putExtra(Utilities.TOKENRESPONSESTRING,tokenResponseString);
        returnData.putExtra(Utilities.AUTHTYPE,authType);
        returnData.putExtra(Utilities.EXPIRESAT,expiresAt);
        returnData.putStringArrayListExtra(Utilities.NAMESPACES,namespaces);
        returnData.putExtra(Utilities.CLIENTID,clientId);
        returnData.putExtra(Utilities.REDIRECTURL,redirectUrl);
        returnData.putExtra(Utilities.REFRESHTOKEN,refreshToken);
        returnData.putExtra(DRPCODE,drpCode);

        webView.destroy();
        finish();
        Utilities.onOauthLoginComplete(Activity.RESULT_OK, returnData);
    }

    /**
     * Protected so a subclass can run steps before the data is returned; the default returns at
     * once.
     */
    protected void onReadyToReturn() {
        returnToCaller();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        VLog.e(TAG,"onActivityResult: requestCode="+ requestCode +" resultCode="+ resultCode);

        switch(requestCode) {
            // RESULT_CANCELED means the user left the browser flow; other unknown result codes are
            // passed to the caller as they are.
            case APPAUTHCOMPLETE:
                if(resultCode==Activity.RESULT_CANCELED) {
                    VLog.e(TAG,"AppAuth Login Complete: CANCELED");
                    webView.destroy();
                    finish();
                    Utilities.onOauthLoginComplete(Activity.RESULT_CANCELED, null);
                } else if (resultCode==Activity.RESULT_OK) {
                    VLog.e(TAG,"AppAuth Login Complete: Successful");
                    AuthorizationResponse resp = AuthorizationResponse.fromIntent(data);
                    // An error from the authorization server also arrives as RESULT_OK, with no response.
                    if (resp == null) {
                        webView.destroy();
                        finish();
                        Utilities.onOauthLoginComplete(Utilities.RESULT_TOKEN_ERROR, null);
                        return;
                    }

                    // Exchanges the authorization code for tokens asynchronously, using the
                    // service created in the discovery callback.
                    authService.performTokenRequest(resp.createTokenExchangeRequest(),new AuthorizationService.TokenResponseCallback() {
                        @Override
                        public void onTokenRequestCompleted(TokenResponse resp, AuthorizationException ex) {
                            // A null response (the exchange failed) ends the login with 1007.
                            if(resp != null) {
                                // Stash the response
                                onAccessTokenReturned(resp.accessToken, resp.idToken, resp);
                            } else {
                                webView.destroy();
                                finish();
                                Utilities.onOauthLoginComplete(Utilities.RESULT_TOKEN_ERROR, null);
                            }
                        }});
                } else {
                    // Some other error.
                    webView.destroy();
                    finish();
                    Utilities.onOauthLoginComplete(resultCode, null);
                }
                return;
            case RESULT_END_SESSION:
                VLog.e(TAG,"RESULT_END_SESSION");
                // Reports RESULT_STATUS403 with deferredReturnData whatever the end-session
                // response holds.
                EndSessionResponse response = EndSessionResponse.fromIntent(data);
                AuthorizationException ex = AuthorizationException.fromIntent(data);
                webView.destroy();
                finish();
                Utilities.onOauthLoginComplete(Utilities.RESULT_STATUS403, deferredReturnData);
            default:
        }
    }

    /**
     * Shared end point of both paths. The ID token is decoded locally without checking its
     * signature; the subject becomes username and the preferred_username and namespace claims fill
     * HRusername and the home namespace, which is also the current one. e.g. an exp of 1000
     * seconds gives expiresAt 1000000.
     */
    public void onAccessTokenReturned(String access_token, String id_token, TokenResponse resp) {
        // Decode the JWT
        JWT jwt=new JWT(id_token);
        Date expiresDate = jwt.getExpiresAt();
        username = jwt.getSubject();
        if(expiresDate != null)
            expiresAt = expiresDate.getTime();
        else
            expiresAt = 0;

        authType = TelvetixAndroidLibrary.AT_OAUTH;
        accessToken = access_token;

        idToken = id_token;
        HRusername = jwt.getClaim("preferred_username").asString();
        homeNamespace = jwt.getClaim("namespace").asString();
        currentNamespace = homeNamespace;

        if(resp != null) {
            tokenResponseString = resp.jsonSerializeString();
            refreshToken = resp.refreshToken;
        }

        onReadyToReturn();
    }

    /**
     * Shows the login again: on the AppAuth path it relaunches the request built during discovery,
     * so it needs that callback to have finished; otherwise it reloads oauthURL and shows the form
     * only when namespace selection is offered, which DRP turns off.
     */
    protected void onRestartLoginPage() {
        if(useAppAuth) {
            VLog.e(TAG,"onRestartLoginPage: relaunch AppAuth Login");
            Intent authIntent = authService.getAuthorizationRequestIntent(authorizationRequest);
            startActivityForResult(authIntent, APPAUTHCOMPLETE);
        } else {
            webView.loadUrl(oauthURL);
            progressFormView.setVisibility(View.GONE);
            if (offerNamespaceSelection) {
                loginFormView.setVisibility(View.VISIBLE);
            } else {
                loginFormView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow cancels the login like the cancel buttons.
            case android.R.id.home:
                webView.destroy();
                finish();
                Utilities.onOauthLoginComplete(Activity.RESULT_CANCELED, null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are added; returning true still lets the options menu and up navigation
        // work.
        return true;
    }

    // ==============================================================================================
    // AppAuth
    // ==============================================================================================
    private static Uri getDiscoverURL(String serverURL) {
        if(serverURL.startsWith("https://")) serverURL = serverURL.substring(8);
        String discoveryUrl = "https://"+serverURL+"/auth/realms/"+serverURL;
        return Uri.parse(discoveryUrl);
    }

    /**
     * Does nothing when serverURL or idToken is null, and gives up silently when discovery fails.
     * The end-session browser flow is started on ctx with the given request code, so its result
     * comes back to ctx's onActivityResult; the service is disposed right after starting the
     * intent.
     */
    public static void endSession(Activity ctx, int code, String serverURL, String idToken) {
        if(serverURL != null && idToken != null) {
            // Fetch the configuration again since no AuthorizationService instance is kept here
            Uri discoveryUri = getDiscoverURL(serverURL);
            VLog.e(TAG,"endSession: "+serverURL);
            AuthorizationServiceConfiguration.fetchFromIssuer(discoveryUri,
                    new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
                        @Override
                        public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration serviceConfiguration, AuthorizationException ex) {
                            if (ex != null) {
                                return;
                            }
                            Uri endSessionRedirectUri = Uri.parse("com.telvetix.mobile:/logout");
                            EndSessionRequest endSessionRequest =
                                    new EndSessionRequest.Builder(serviceConfiguration)
                                            .setIdTokenHint(idToken)
                                            .setPostLogoutRedirectUri(endSessionRedirectUri)
                                            .build();

                            AuthorizationService authService = new AuthorizationService(ctx);
                            Intent endSessionIntent = authService.getEndSessionRequestIntent(endSessionRequest);
                            ctx.startActivityForResult(endSessionIntent,code);
                            authService.dispose();
                        }
                    });
        }
    }
}
