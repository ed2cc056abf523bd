/*
 * Tests for login, registration, account and logout. The login form is HTML that posts to the stub
 * server. The server answers with a refresh to a signed_in URL whose fragment carries the
 * subscriber id, and redirectLoginForm hands that URL to the form as if it had followed it. The
 * app then fetches the user and stores the JSON in several places: an AccountManager account,
 * Environment (login flags, email, ad tags) and DeviceDataManager. It posts login or registration
 * notifications, and logout clears this state again. Failing redirects end in a "Login failed"
 * dialog with nothing stored.
 */
package com.ralnotor.troposphere.thoughtindustrieslogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;

import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TestSupport;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.views.HtmlView;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Login, registration, account and logout through the app. */
@RunWith(RobolectricTestRunner.class)
public class ThoughtIndustriesLoginTest extends AppTestBase {
    /**
     * Account type under which the app keeps the login; stored() reads the first account of this
     * type.
     */
    private static final String TYPE = "com.ralnotor.troposphere.mycme.account";

    private static String html(HtmlView view) {
        // Waits until the view has been given HTML, then returns that HTML.
        TestSupport.await(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** What the account holds. */
    private String stored() {
        // Returns null when no account of the type exists, which the tests use as the logged-out
        // sign.
        AccountManager accounts = AccountManager.get(app.get());
        Account[] all = accounts.getAccountsByType(TYPE);
        return all.length == 0 ? null : accounts.getUserData(all[0], "ti_user_data");
    }

    private long requests(String line) {
        // Counts exact matches of a stub server log line, such as a user fetch with its status.
        return server.log().stream().filter(line::equals).count();
    }

    @Test
    public void aSignInLogsTheUserInUntilLogout() throws Exception {
        launch(null);
        app.get().getNavigationManager().handleUrl(server.base() + "/ti/login");
        TestSupport.await(() -> loginForm() != null);
        assertTrue(html(loginForm()).contains("<form method=\"post\" action=\"" + server.base() + "/ti/web/sign_in\">"));
        HtmlView navbar = app.get().getNavigationManager().getLayoutManager().getModalDialog().findViewById(R.id.navbar);
        assertTrue(html(navbar).contains(">Register</a>"));
        // The form post is made directly with a mixed-case email; the app stores it lowercased.
        String page = fetch(server.base() + "/ti/web/sign_in", "email=DANA.reyes%40example.org&password=x").getStringValue();
        String redirect = page.substring(page.indexOf("url=") + 4, page.indexOf("\"></head>"));
        assertEquals(server.base() + "/ti/web/signed_in#SuccessfulLogin?SubscriberId=u-1001", redirect);
        // Handing the redirect to the login form's view is what starts the app's login handling.
        redirectLoginForm(redirect);

        // The users.json entry is turned into a standalone JSONObject so it can be compared with
        // the stored copies.
        JSONObject user = new JSONObject(new JSONObject(server.file("/mycme/users.json").body).getJSONObject("u-1001").toString());
        assertEquals(user, new JSONObject(stored()));
        assertEquals(user, Environment.env.search("ti_login.user"));
        assertEquals(true, Environment.env.get("is_logged_in"));
        assertEquals("dana.reyes@example.org", Environment.env.get("user_email"));
        assertEquals("dana.reyes@example.org", Environment.env.get("email_address"));
        // Ad tags join the specialties with a comma under "ssp", while device data splits them
        // into ssp1 and ssp2.
        assertEquals(new JSONObject("ssp", "Cardiology,Internal Medicine", "spr", "Physician"), Environment.env.search("google_ads.tags"));
        assertEquals(new JSONObject("email", "dana.reyes@example.org", "spr", "Physician", "ssp1", "Cardiology",
                "ssp2", "Internal Medicine", "haymarket_id", "u-1001"), DeviceDataManager.getInstance().getData());
        assertTrue(posted("thought_industries.login") != null);
        assertEquals(user, fetch("tropo://action/thoughtindustrieslogin/get_user_data", null).getJSONResources());

        app.pause().stop();
        // After a stop and a restart the app fetches the user again; the wait is for the third
        // logged fetch.
        app.restart().resume();
        TestSupport.await(() -> requests("GET /ti/api/users/u-1001 200") == 3);

        app.get().getNavigationManager().handleUrl(server.base() + "/ti/account");
        TestSupport.await(() -> app.get().getNavigationManager().getLayoutManager().isModalShown());
        HtmlView account = app.get().getNavigationManager().getLayoutManager().getModalDialog().findViewById(R.id.html);
        assertTrue(html(account).contains("<p>Physician (Cardiology)</p>"));
        // After logging out, the action reopens the after_success URL. The account URL then shows
        // the login prompt template because the user is now logged out.
        String logout = "tropo://action/thoughtindustrieslogin/logout?after_success=" + server.base() + "/ti/account";
        shadowOf(account).getWebViewClient().shouldOverrideUrlLoading(account, logout);
        TestSupport.await(() -> posted("thought_industries.logout") != null);
        assertNull(stored());
        assertNull(Environment.env.search("ti_login.user"));
        assertEquals(false, Environment.env.get("is_logged_in"));
        // The ad tags are emptied to {} rather than removed.
        assertEquals(new JSONObject(), Environment.env.search("google_ads.tags"));
        TestSupport.await(() -> requests("GET /ti/templates/login_prompt.html 200") == 1);
        HtmlView prompt = app.get().getNavigationManager().getLayoutManager().getModalDialog().findViewById(R.id.html);
        assertTrue(html(prompt).contains("Log in to see your courses"));
    }

    @Test
    public void aRegistrationLogsTheNewUserInAndOpensWhatFollows() {
        launch(null);
        // after_success names the dashboard, which the app opens after registration through an SSO
        // token request for the new user.
        app.get().getNavigationManager().handleUrl(server.base() + "/ti/register?after_success=" + server.base() + "/ti/dashboard");
        TestSupport.await(() -> loginForm() != null);
        assertTrue(html(loginForm()).contains("action=\"" + server.base() + "/ti/web/register\""));
        // profession and specialty in the form come back as "spr" and "ssp" in the ad tags.
        String page = fetch(server.base() + "/ti/web/register", "email=kim%40example.org&profession=Pharmacist&specialty=Oncology")
                .getStringValue();
        redirectLoginForm(page.substring(page.indexOf("url=") + 4, page.indexOf("\"></head>")));
        assertTrue(posted("thought_industries.registration") != null);
        assertEquals("kim@example.org", Environment.env.get("user_email"));
        assertEquals(new JSONObject("ssp", "Oncology", "spr", "Pharmacist"), Environment.env.search("google_ads.tags"));
        awaitRequest("GET /ti/sso/jwt?subscriberHashId=u-2001&returnTo=" + com.ralnotor.troposphere.utils.Utils.encode(
                server.base() + "/ti/learn/dashboard") + " 200");
    }

    @Test
    public void adTagsJoinThePrimaryAndSecondarySpecialties() {
        launch(null);
        signIn("u-1002");
        assertEquals(new JSONObject("ssp", "Oncology", "spr", "Nurse Practitioner"), Environment.env.search("google_ads.tags"));
    }

    @Test
    public void aRedirectWithoutAKnownSubscriberShowsTheLoginError() {
        launch(null);
        // Two failing redirects: one with no subscriber id, and one whose id the server answers
        // with 404. Each shows a "Login failed" dialog, which the neutral button dismisses.
        for (String fragment : new String[]{"#SuccessfulLogin", "#SuccessfulLogin?SubscriberId=u-404"}) {
            app.get().getNavigationManager().handleUrl(server.base() + "/ti/login");
            redirectLoginForm(server.base() + "/ti/web/signed_in" + fragment);
            TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Login failed", shadowOf(dialog).getTitle().toString());
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        }
        // Only the second redirect leads to a user fetch.
        assertEquals(1, requests("GET /ti/api/users/u-404 404"));
        assertFalse(Environment.env.optBoolean("is_logged_in"));
        assertNull(stored());
        // get_user_data answers 404 while no user is stored.
        assertEquals(404, fetch("tropo://action/thoughtindustrieslogin/get_user_data", null).getStatusCode());
    }
}
