/*
 * Tests the photo, share and account-deletion modules by sending their action URLs through the
 * WebCache inside a launched activity. send builds an action URL and queues each asynchronous
 * CacheResponse into answers. answer waits for and removes the oldest, so a test reads answers in
 * the order they arrive. tap waits for the latest dialog to show and clicks the button whose text
 * matches the label. Robolectric's ShadowActivity hands out the intents the app started and
 * returns results to them. The tests then check status codes, written files, started intents and
 * the signed headers the server received.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.ralnotor.troposphere.accountdeletion.AccountDeletionController;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jsonmap.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.AccountDeletionService;
import stubserver.StubServer;

/** The photo, share and account-deletion modules through their action URLs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModuleActionsTest extends AppTestBase {
    /**
     * Filled by the response callback of every send and emptied from the front by answer(); a test
     * that sends twice must read two answers.
     */
    private final List<CacheResponse> answers = new ArrayList<>();

    /** FileProvider keeps its roots across tests, and each test has its own data folder. */
    @Before
    public void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private void send(String module, String action, JSONObject params) {
        // The module, action and JSON params go into one action URL; the cache routes it to the
        // module and calls back with its response.
        WebCache.getInstance().get(new CacheRequest(Utils.createActionUrl(module, action, params), TestSupport.answerTo(answers::add)));
    }

    private CacheResponse answer() {
        TestSupport.await(() -> !answers.isEmpty());
        // Removes the oldest answer, so a later answer() never sees an answer that was already
        // read.
        return answers.remove(0);
    }

    private void tap(String label) {
        // The chooser dialog appears asynchronously after send, so this waits until it exists and
        // is showing.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
    }

    /**
     * Depth-first search that returns the first Button in child order whose text equals the label,
     * or null.
     */
    private static Button find(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        // The instanceof test runs in the loop condition, so a view that is not a group is never
        // indexed.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap compressed as JPEG at quality 90 gives real JPEG bytes of a known
        // size.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Registers resolve entries for the capture and pick intents on the launched activity's
     * package manager, so both resolve to an app.
     */
    private TroposphereActivity launchWithCameraAndGallery() {
        TroposphereActivity activity = launch(null);
        for (Intent intent : new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new Intent(Intent.ACTION_PICK).setType("image/*")}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "photo.app";
            // Each action gets its own activity name, so the two entries stay separate.
            info.activityInfo.name = "photo.app." + intent.getAction();
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
        }
        return activity;
    }

    private static File photoOf(CacheResponse response) {
        assertEquals(200, response.getStatusCode());
        // The answer's JSON carries photo_path as a URI; its path part gives the local file.
        return new File(Uri.parse(new JSONObject(response.getStringValue()).getString("photo_path")).getPath());
    }

    @Test
    public void takePhotoAnswersTheCameraOrGalleryPhotoScaledToMaxSize() throws Exception {
        TroposphereActivity activity = launchWithCameraAndGallery();
        ShadowActivity shadow = shadowOf(activity);
        send("photo", "take_photo", new JSONObject("max_size", 50));
        tap("Take photo");
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        // Writes the JPEG to the EXTRA_OUTPUT URI the app put in the capture intent, as a camera
        // app would.
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
            out.write(jpeg(200, 100));
        }
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        Bitmap scaled = BitmapFactory.decodeFile(photoOf(answer()).getPath());
        // A 200x100 photo with max_size 50 is scaled so the longer side is 50: factor 0.25, giving
        // 50x25.
        assertEquals(50, scaled.getWidth());
        assertEquals(25, scaled.getHeight());

        File picked = new File(activity.getFilesDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg(40, 30));
        send("photo", "take_photo", new JSONObject("max_size", 50));
        tap("Choose image");
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // A 40x30 pick already fits within 50, so the answered file must be byte-for-byte the same
        // as the picked one.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(photoOf(answer()).toPath()));

        send("photo", "take_photo", new JSONObject());
        tap("Choose image");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(activity.getFilesDir(), "missing.jpg"))));
        // Without max_size, picking a file that does not exist answers 500.
        assertEquals(500, answer().getStatusCode());
    }

    @Test
    public void aCancelledChooserOrPhotoAppAnswersNoContent() {
        TroposphereActivity activity = launchWithCameraAndGallery();
        send("photo", "take_photo", new JSONObject());
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        // Cancelling the chooser dialog itself answers 204, as does a cancelled result from the
        // gallery below.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(204, answer().getStatusCode());
        send("photo", "take_photo", new JSONObject());
        tap("Choose image");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(204, answer().getStatusCode());
    }

    @Test
    public void storePhotoAsksForThePermissionFirstAndTakesOnlyJpegDataUrls() {
        TroposphereActivity activity = launch(null);
        // NO_WRAP keeps the base64 on one line inside the data URL.
        String jpeg = "data:image/jpeg;base64," + Base64.encodeToString(jpeg(20, 10), Base64.NO_WRAP);
        send("photo", "store_photo", new JSONObject("base64", jpeg));
        TestSupport.await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // No answer is given while the permission request is still open.
        assertTrue(answers.isEmpty());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied permission answers 400.
        assertEquals(400, answer().getStatusCode());
        send("photo", "store_photo", new JSONObject("base64", jpeg));
        // Waits for a new permission request to replace the first one before granting it.
        TestSupport.await(() -> shadowOf(activity).getLastRequestedPermission() != request);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(200, answer().getStatusCode());
        // A granted store inserts a MediaStore row, and the test checks the display name of the
        // first insert.
        assertEquals("myCME", shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        // Replacing "jpeg" makes the MIME type image/png, which answers 400.
        send("photo", "store_photo", new JSONObject("base64", jpeg.replace("jpeg", "png")));
        assertEquals(400, answer().getStatusCode());
    }

    @Test
    public void shareStartsTheChooserWithTheTextTitleAndThumbnail() throws Exception {
        TroposphereActivity activity = launch(null);
        send("shareactions", "share", new JSONObject("url", "https://courses.example/42", "title", "A course",
                "thumb", server.base() + "/share/thumb.png"));
        // The share answers 200; the chooser is started asynchronously, hence the wait that
        // follows.
        assertEquals(200, answer().getStatusCode());
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("https://courses.example/42", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("A course", sent.getStringExtra(Intent.EXTRA_TITLE));
        // The thumbnail is downloaded into the Documents folder under the app's files dir and
        // attached through the FileProvider's "documents" root as ClipData.
        assertEquals("content://com.ralnotor.troposphere.mycme.fileprovider/documents/thumb.png",
                sent.getClipData().getItemAt(0).getUri().toString());
        assertArrayEquals(server.file("/share/thumb.png").body, Files.readAllBytes(new File(activity.getFilesDir(), "Documents/thumb.png").toPath()));
    }

    @Test
    public void aFileUrlOffersOpenInBrowserShareAndDownload() throws Exception {
        TroposphereActivity activity = launch(null);
        String file = server.base() + "/share/guide.pdf";
        // A file_url makes the share show a dialog with open, share and download choices; each
        // choice below sends the action again.
        JSONObject params = new JSONObject("file_url", file, "title", "Course guide");
        send("shareactions", "share", params);
        tap("Open in browser");
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Open in browser starts an intent whose data is the file URL itself.
        assertEquals(Uri.parse(file), shadowOf(activity).getNextStartedActivity().getData());

        send("shareactions", "share", params);
        tap("Share");
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(file, sent.getStringExtra(Intent.EXTRA_TEXT));

        send("shareactions", "share", params);
        tap("Download");
        assertEquals("Download started...", ShadowToast.getTextOfLatestToast());
        TestSupport.await(() -> "Download complete.".equals(ShadowToast.getTextOfLatestToast()));
        // The download lands in the app's external Downloads dir, named after the URL's last path
        // segment.
        File saved = new File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "guide.pdf");
        assertArrayEquals(server.file("/share/guide.pdf").body, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void claimAnswersBadRequestWhenLoggedOutOrWithoutAnEmail() {
        launch(null);
        send("accountdeletion", "claim", new JSONObject());
        // Logged out answers 400; logged in but with no email also answers 400.
        assertEquals(400, answer().getStatusCode());
        Environment.env.put("is_logged_in", true);
        send("accountdeletion", "claim", new JSONObject());
        assertEquals(400, answer().getStatusCode());
        // Neither request may reach the server's deletion endpoint.
        assertTrue(server.log().stream().noneMatch(line -> line.contains("delete_request")));
    }

    @Test
    public void claimSignsEmailAppNameProviderThenPrincipal() throws Exception {
        StubServer.Request[] seen = new StubServer.Request[1];
        AccountDeletionService service = new AccountDeletionService(server);
        // The service is wrapped so that the last request it handles is kept in seen[0] for the
        // header checks.
        server.addService(AccountDeletionService.PATH, request -> service.handle(seen[0] = request));
        launch(null);
        Environment.env.put("is_logged_in", true);
        Environment.env.put("user_email", "ann@example.org");
        Environment.env.put("session_provider", "sso");
        send("accountdeletion", "claim", new JSONObject());
        CacheResponse response = answer();
        assertEquals(200, response.getStatusCode());
        assertEquals("ann@example.org", response.getJSONResources().getString("deletion_requested"));
        String principal = DeviceDataManager.getInstance().getUserId();
        // Recomputes the expected Authorization value: "HMAC " followed by lowercase hex of
        // HMAC-SHA256 over email, app name, provider and principal, joined by ".:.".
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("stand-in-account-deletion-key".getBytes(), "HmacSHA256"));
        StringBuilder hex = new StringBuilder("HMAC ");
        for (byte b : mac.doFinal(("ann@example.org.:.myCME.:.sso.:." + principal).getBytes())) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), seen[0].header("Authorization"));
        // The names of the signed parameters, in the same order as they appear in the signed
        // string.
        assertEquals("user_email,app_name,login_provider", seen[0].header("Signed-Query-Parameters"));
        assertEquals(principal, seen[0].header("Principal"));
    }

    @Test
    public void claimAnswersTheServersStatus() {
        TroposphereActivity activity = launch(null);
        Environment.env.put("is_logged_in", true);
        // The email is given under email_address here instead of user_email, and the claim still
        // answers 200.
        Environment.env.put("email_address", "bo@example.org");
        send("accountdeletion", "claim", new JSONObject());
        assertEquals(200, answer().getStatusCode());
        // Gives every AccountDeletionController a different HMAC key, so the server rejects the
        // signature and its 401 is answered unchanged.
        for (BaseController<?> c : activity.getNavigationManager().getControllers()) {
            if (c instanceof AccountDeletionController) {
                ((AccountDeletionController) c).mod.setHmacKey("another key");
            }
        }
        send("accountdeletion", "claim", new JSONObject());
        assertEquals(401, answer().getStatusCode());
    }
}
