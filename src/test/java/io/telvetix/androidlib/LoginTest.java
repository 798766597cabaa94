package io.telvetix.androidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.auth0.android.jwt.JWT;
import com.google.gson.JsonObject;

import io.telvetix.androidlib.activities.OauthLoginActivity;
import io.telvetix.androidlib.internal.Utilities;
import io.telvetix.stubs.StubServer;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.EndSessionResponse;
import net.openid.appauth.TokenResponse;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends LibraryTestBase {

    @Test
    public void webViewLoginEndsAtCallerAndFillsAccount() throws Exception {
        OauthLoginActivity activity = login("alice");

        assertEquals(Activity.RESULT_OK, (int) resultCode);
        assertTrue(activity.isFinishing());
        JWT idToken = new JWT(resultData.getStringExtra(Utilities.IDTOKEN));
        assertEquals("alice", resultData.getStringExtra(Utilities.USERNAME));
        assertEquals("alice", resultData.getStringExtra(Utilities.HRUSERNAME));
        assertEquals(idToken.getExpiresAt().getTime(), resultData.getLongExtra(Utilities.EXPIRESAT, 0));
        assertEquals(TelvetixAndroidLibrary.AT_OAUTH, resultData.getStringExtra(Utilities.AUTHTYPE));
        assertEquals("alice", TelvetixAndroidLibrary.INSTANCE.account.getUsername());
        assertEquals(resultData.getStringExtra(Utilities.ACCESSTOKEN), TelvetixAndroidLibrary.INSTANCE.account.accessToken);

        // Without an id token the login ends in 1007 and the account stays as it was.
        String accessToken = TelvetixAndroidLibrary.INSTANCE.account.accessToken;
        pageStarted(start(loginIntent(authUrl("bob"))),
                "https://" + stub.host + Utilities.CALLBACKURI + "#token_type=Bearer&access_token=x&expires_in=300");
        assertEquals(Utilities.RESULT_TOKEN_ERROR, (int) resultCode);
        assertEquals(accessToken, TelvetixAndroidLibrary.INSTANCE.account.accessToken);
    }

    @Test
    public void eachCancelEndsInResultCanceled() {
        start(loginIntent(authUrl("alice"))).findViewById(R.id.okBtn).performClick();
        assertEquals(Activity.RESULT_CANCELED, (int) resultCode);

        resultCode = null;
        start(loginIntent(authUrl("alice"))).findViewById(R.id.ol_cancel_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, (int) resultCode);

        resultCode = null;
        OauthLoginActivity activity = start(loginIntent(authUrl("alice")));
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Activity.RESULT_CANCELED, (int) resultCode);
        assertTrue(activity.isFinishing());
    }

    /** A registration activity that has seen the redirect with the DRP code and the tokens. */
    private OauthLoginActivity registered(String user) {
        OauthLoginActivity activity = start(loginIntent("https://" + stub.host + "/register").putExtra(OauthLoginActivity.DRPCODE, "drp7"));
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", user);
        claims.addProperty("preferred_username", user);
        claims.addProperty("namespace", "ns1");
        pageStarted(activity, "https://" + stub.host + "/auth/realms/r/registered#state=s&code=drp7&access_token=at%2B1&id_token="
                + StubServer.idToken(claims));
        return activity;
    }

    @Test
    public void directRegistrationHandsOnTokensAndReportsItsDeadEndsAndErrors() {
        OauthLoginActivity activity = registered("carol");
        assertNull(resultCode);
        pageStarted(activity, "https://" + stub.host + "/" + OauthLoginActivity.REDIRECTFROMDRP);
        assertEquals(Activity.RESULT_OK, (int) resultCode);
        assertEquals("carol", resultData.getStringExtra(Utilities.USERNAME));
        assertEquals("at+1", resultData.getStringExtra(Utilities.ACCESSTOKEN));
        assertEquals("ns1", resultData.getStringExtra(Utilities.HOMENAMESPACE));
        assertEquals("ns1", resultData.getStringExtra(Utilities.CURRENTNAMESPACE));

        pageStarted(start(loginIntent("https://" + stub.host + "/register").putExtra(OauthLoginActivity.DRPCODE, "drp7")),
                "https://" + stub.host + "/auth/realms/r/login-actions?" + OauthLoginActivity.DEADEND);
        assertEquals(Utilities.RESULT_RESTART_DRP, (int) resultCode);
        assertEquals("drp7", resultData.getStringExtra(OauthLoginActivity.DRPCODE));
        assertEquals("https://" + stub.host + "/register", resultData.getStringExtra(OauthLoginActivity.OAUTH_URL));

        pageStarted(registered("carol"), "https://" + stub.host + "/" + OauthLoginActivity.REDIRECTFROMDRPERRORS
                + "=io.telvetix.security.authorization.conflict");
        clickOk();
        assertEquals(Utilities.RESULT_ALREADY_REGISTERED, (int) resultCode);

        pageStarted(registered("carol"), "https://" + stub.host + "/" + OauthLoginActivity.REDIRECTFROMDRPERRORS
                + "=io.telvetix.other&errorMessage=Mail%20taken");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Mail taken"));
        clickOk();
        assertEquals(Utilities.RESULT_DRP_FAILURE, (int) resultCode);
    }

    private void clickOk() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A browser that AppAuth finds through the package manager. */
    private void installBrowser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[] {new Signature("0102")};
        shadowOf(app.getPackageManager()).installPackage(browser);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = browser.packageName;
        info.activityInfo.name = "Browser";
        info.filter = new IntentFilter(Intent.ACTION_VIEW);
        info.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        info.filter.addDataScheme("http");
        info.filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null)), info);
    }

    private ShadowActivity.IntentForResult awaitStarted(Activity activity) throws InterruptedException {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void appAuthLoginExchangesTheCode() throws Exception {
        installBrowser();
        Intent intent = new Intent(app, OauthLoginActivity.class)
                .putExtra(OauthLoginActivity.SERVERURL, "https://" + stub.host)
                .putExtra(OauthLoginActivity.USEAPPAUTH, true)
                .putExtra(OauthLoginActivity.CLIENTID, "mobile")
                .putExtra(OauthLoginActivity.REDIRECTURL, "io.telvetix.test");
        OauthLoginActivity activity = start(intent);
        ShadowActivity.IntentForResult started = awaitStarted(activity);
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest"));
        assertTrue(request.toUri().toString().startsWith("https://" + stub.host + "/auth/realms/" + stub.host + "/"));

        String redirect = StubServer.browse(request.toUri() + "&login_hint=dave");
        Intent authorized = new AuthorizationResponse.Builder(request).fromUri(Uri.parse(redirect)).build().toIntent();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, authorized);
        idleUntil(() -> resultCode != null);
        assertEquals(Activity.RESULT_OK, (int) resultCode);
        assertEquals("dave", resultData.getStringExtra(Utilities.USERNAME));
        TokenResponse tokens = TokenResponse.jsonDeserialize(resultData.getStringExtra(Utilities.TOKENRESPONSESTRING));
        assertEquals(tokens.refreshToken, resultData.getStringExtra(Utilities.REFRESHTOKEN));
        assertEquals(tokens.accessToken, TelvetixAndroidLibrary.INSTANCE.account.accessToken);

        // Cancelled in AppAuth
        resultCode = null;
        activity = start(intent);
        shadowOf(activity).receiveResult(awaitStarted(activity).intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, (int) resultCode);

        // An error from the server (AppAuth sends it as RESULT_OK), and a code that was used already
        resultCode = null;
        activity = start(intent);
        shadowOf(activity).receiveResult(awaitStarted(activity).intent, Activity.RESULT_OK,
                AuthorizationException.fromOAuthRedirect(Uri.parse("io.telvetix.test:/callback?error=access_denied")).toIntent());
        assertEquals(Utilities.RESULT_TOKEN_ERROR, (int) resultCode);
        resultCode = null;
        activity = start(intent);
        shadowOf(activity).receiveResult(awaitStarted(activity).intent, Activity.RESULT_OK, authorized);
        idleUntil(() -> resultCode != null);
        assertEquals(Utilities.RESULT_TOKEN_ERROR, (int) resultCode);

        // Discovery fails: the server is down
        resultCode = null;
        stub.stop();
        activity = start(intent);
        idleUntil(() -> resultCode != null);
        assertEquals(Utilities.RESULT_SERVER_ERROR, (int) resultCode);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void endSessionStartsTheEndSessionRequest() throws Exception {
        installBrowser();
        OauthLoginActivity activity = login("erin");
        String idToken = resultData.getStringExtra(Utilities.IDTOKEN);
        activity = start(loginIntent(authUrl("erin")));

        OauthLoginActivity.endSession(activity, 3, "https://" + stub.host, idToken);
        ShadowActivity.IntentForResult started = awaitStarted(activity);
        assertEquals(3, started.requestCode);
        EndSessionRequest request = EndSessionRequest.jsonDeserialize(started.intent.getStringExtra("authRequest"));
        assertEquals(idToken, request.idTokenHint);
        Uri redirect = Uri.parse(StubServer.browse(request.toUri().toString()));
        assertEquals("com.telvetix.mobile:/logout", redirect.buildUpon().clearQuery().build().toString());

        // Code 3 is the activity's own end-session request: it reports 1003 to the caller.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new EndSessionResponse.Builder(request)
                .setState(redirect.getQueryParameter("state")).build().toIntent());
        assertEquals(Utilities.RESULT_STATUS403, (int) resultCode);
    }
}
