/*
 * Tests MainActivity's start chain and MainPage. Under Robolectric the signature check stops at
 * its unauthorized dialog, so the tests call the chain's private next step (checkUpdate or
 * getTokenServer) by reflection. They stub the app-server actions and the ping as that step needs,
 * and read the resulting dialog with TestHttp.dialogMessage. The chain runs update check, then
 * ping, then token, then storage permission, then MainPage; versionCode 3 counts as newer and 2 as
 * the same.
 */
package com.tormenix.forshared;

import static com.tormenix.forshared.TestHttp.await;
import static com.tormenix.forshared.TestHttp.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.tormenix.forshared.activity.ListFiles;
import com.tormenix.forshared.activity.MainActivity;
import com.tormenix.forshared.activity.MainPage;
import com.tormenix.forshared.activity.Search;

import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start chain, the main page and leaving the app.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final TestHttp http = new TestHttp();

    /** The chain's next step behind the signature check, as the check would call it. */
    private static void step(MainActivity activity, String name) throws Exception {
        // Looks up a method with no parameters by name, so a renamed step or one that takes
        // parameters fails here with NoSuchMethodException.
        Method method = MainActivity.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(activity);
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static boolean shows(int button) {
        // AlertDialog hides the button of any kind it was not given, so visibility tells whether
        // the dialog offers that choice.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog.getButton(button).getVisibility() == View.VISIBLE;
    }

    @Test
    public void offlineStartOffersOnlyExit() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the activity treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.noinet), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity finishes after the click is handled on the main looper, so the test waits
        // for it.
        await(activity::isFinishing);
    }

    @Test
    public void onlineStartStopsAtTheSignatureCheck() {
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.unauthorized), dialogMessage());
        // The chain stops before any network call.
        assertTrue(http.requests.isEmpty());
    }

    @Test
    public void newerVersionOffersUpdateAndSkipThenABlockedPingOffersRetry() throws Exception {
        http.on("checkUpdate", "{\"versionCode\": 3, \"versionName\": \"3.0\", \"info\": \"Faster\", \"forceupdate\": false}");
        MainActivity activity = start();
        step(activity, "checkUpdate");
        // The update dialog joins the version name and the info text.
        await(() -> dialogMessage().contains("App Version 3.0\nFaster"));
        assertTrue(shows(DialogInterface.BUTTON_POSITIVE) && shows(DialogInterface.BUTTON_NEGATIVE));

        // Any ping answer other than the PONG used below counts as blocked. The route is set
        // before Skip is pressed because Skip goes on to the ping.
        http.on("api.4shared.com/dev/ping.jsp", "blocked page");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> dialogMessage().equals(activity.getString(R.string.shared_blocked)));
    }

    @Test
    public void forcedUpdateOffersOnlyUpdate() throws Exception {
        http.on("checkUpdate", "{\"versionCode\": 3, \"versionName\": \"3.0\", \"info\": \"\", \"forceupdate\": true}");
        MainActivity activity = start();
        step(activity, "checkUpdate");
        // Only the start of the text is checked, since the info is empty here.
        await(() -> dialogMessage().startsWith("NEW VERSION"));
        assertTrue(shows(DialogInterface.BUTTON_POSITIVE) && !shows(DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void sameVersionGoesOnAndAFailedTokenOffersReload() throws Exception {
        // Same version, so the chain goes on to a ping answered PONG and then a token request that
        // fails, which ends in the errorserver dialog.
        http.on("checkUpdate", "{\"versionCode\": 2, \"versionName\": \"2\", \"info\": \"\", \"forceupdate\": false}")
                .on("api.4shared.com/dev/ping.jsp", "PONG")
                .on("getToken", "{\"error\": true, \"msg\": \"closed\"}");
        MainActivity activity = start();
        step(activity, "checkUpdate");
        await(() -> dialogMessage().equals(activity.getString(R.string.errorserver)));
    }

    @Test
    public void failedUpdateCheckOffersRetryAndSkip() throws Exception {
        // With no routes, the update check gets a 404 from TestHttp and fails.
        MainActivity activity = start();
        step(activity, "checkUpdate");
        await(() -> dialogMessage().equals("Check for update failed, please try again"));
        assertTrue(shows(DialogInterface.BUTTON_POSITIVE) && shows(DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void tokenThenPermissionOpensMainPage() throws Exception {
        http.on("getToken", "{\"error\": false, \"oauth_token\": \"t1\", \"oauth_token_secret\": \"s1\"}");
        MainActivity activity = start();
        step(activity, "getTokenServer");
        // A successful token is followed by a request for storage permission.
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Request code 112 with both permissions denied brings up the permittionerror dialog
        // instead of moving on.
        activity.onRequestPermissionsResult(112, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permittionerror), dialogMessage());

        activity.onRequestPermissionsResult(112, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(MainPage.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The token from the server is saved under oauth_token in the "forshared" preferences.
        assertEquals("t1", activity.getSharedPreferences("forshared", 0).getString("oauth_token", ""));
    }

    @Test
    public void mainPageSearchesListsAndExits() {
        MainActivity mainActivity = start();
        mainActivity.onBackPressed();
        assertTrue(mainActivity.isFinishing());

        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
        EditText search = page.findViewById(R.id.editTextTransload_search);
        View button = page.findViewById(R.id.buttonSearch);
        // The button is enabled for this text, yet a search for it is rejected with a toast and
        // nothing is started.
        search.setText("a b");
        assertTrue(button.isEnabled());
        button.performClick();
        assertEquals(page.getString(R.string.search_invalid_query), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(page).getNextStartedActivity());

        search.setText("summer song");
        // The keyboard's search action starts the same search as the button.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(Search.class.getName(), intent.getComponent().getClassName());
        assertEquals("summer song", intent.getStringExtra("query"));

        page.findViewById(R.id.buttonListMusic).performClick();
        assertEquals(ListFiles.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}
