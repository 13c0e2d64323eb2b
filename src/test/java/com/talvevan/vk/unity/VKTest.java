/*
 * Drives the VK bridge the way Unity does, through the static UnityCall_ methods, and reads its
 * answers from UnityPlayer.messages via unityMessage. Login and sharing start activities that
 * Robolectric only records. The helpers therefore build each recorded intent into its activity,
 * feed it the result a VK page would give, and destroy it once it finishes. Tests that post or
 * call the API start VKApiServer first, so the SDK's HTTPS calls to api.vk.com reach a local
 * server whose posts and uploads lists the asserts read.
 */
package com.talvevan.vk.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.pelberex.Host;
import com.pelberex.unity.PelbeRexApplication;
import com.unity3d.player.UnityPlayer;
import com.vk.api.VKApiServer;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.payments.VKPaymentsReceiver;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class VKTest extends Host {
    /**
     * The exact token JSON the bridge sends to Unity: access token, user id and email, in that key
     * order.
     */
    private static final String TOKEN = "{\"accessToken\":\"vk-1\",\"userID\":\"77\",\"email\":\"rider@example.com\"}";

    /** Unity asks for login; VK's login page answers VK's login activity with this result. */
    private static void authorize(Activity unity, int resultCode, String tokenData) {
        // Clears earlier started activities, so the next one read is the auth activity this call
        // launches.
        shadowOf(app()).clearNextStartedActivities();
        VKUnityCommunicator.UnityCall_Authorize("{\"perms\":[\"friends\",\"wall\"]}");
        ActivityController<VKUnityAuthActivity> controller =
                Robolectric.buildActivity(VKUnityAuthActivity.class, shadowOf(unity).getNextStartedActivity()).setup();
        VKUnityAuthActivity auth = controller.get();
        Intent login = shadowOf(auth).getNextStartedActivityForResult().intent;
        // The bridge adds "offline" to the permissions Unity asked for, and VK's login activity
        // receives the list in extra "arg2".
        assertEquals("[friends, wall, offline]", login.getStringArrayListExtra("arg2").toString());
        VKServiceActivity vkLogin = Robolectric.buildActivity(VKServiceActivity.class, login).setup().get();
        // VK's login activity gets the outcome a login page would return: the token query string
        // in "extra-token-data", or no intent at all when cancelled. Its own result is then passed
        // back to the auth activity.
        vkLogin.onActivityResultPublic(VKServiceActivity.VKServiceType.Authorization.getOuterCode(), resultCode,
                tokenData == null ? null : new Intent().putExtra("extra-token-data", tokenData));
        shadowOf(auth).receiveResult(login, shadowOf(vkLogin).getResultCode(), shadowOf(vkLogin).getResultIntent());
        assertTrue(auth.isFinishing());
        // Destroying the finished activity and idling the main looper lets posted work run,
        // including the messages to Unity, before the caller checks them.
        controller.destroy(); // as Android does with a finished activity
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Unity opens the share dialog and the user presses VK's Send. */
    private static ActivityController<VKUnityDialogActivity> send(Activity unity, String data) {
        VKUnityCommunicator.UnityCall_OpenShareDialog(data);
        ActivityController<VKUnityDialogActivity> controller =
                Robolectric.buildActivity(VKUnityDialogActivity.class, shadowOf(unity).getNextStartedActivity()).setup();
        // The dialog fragment's tag comes out as the share title, and is empty when the params
        // carry no title, as this lookup and the "Share" lookup below show.
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("");
        // Pressing Send starts the post in the background, so callers await the Unity message
        // instead of reading it at once.
        dialog.getDialog().findViewById(com.vk.sdk.R.id.sendButton).performClick();
        return controller;
    }

    @Test
    public void initOnceAndBadInput() {
        openUnity(PelbeRexApplication.getLaunchIntent());
        // A non-numeric app_id reports error, while a numeric one reports success.
        VKUnityCommunicator.UnityCall_Init("{\"app_id\":\"not a number\"}");
        assertEquals("{\"status\":\"error\"}", unityMessage("Native_OnInitComplete"));
        VKUnityCommunicator.UnityCall_Init("{\"app_id\":5123456}");
        assertEquals("{\"status\":\"success\"}", unityMessage("Native_OnInitComplete"));
        // A second Init sends no further message, so the total stays at two.
        VKUnityCommunicator.UnityCall_Init("{\"app_id\":5123456}");
        assertEquals(2, UnityPlayer.messages.size());
        // Malformed authorize JSON and an API call without a method must launch no activity.
        VKUnityCommunicator.UnityCall_Authorize("{\"perms\":");
        VKUnityCommunicator.UnityCall_CallAPI("{}");
        assertNull(shadowOf(UnityPlayer.currentActivity).getNextStartedActivity());
    }

    @Test
    public void initAuthorizeLogout() throws Exception {
        Activity unity = openUnity(PelbeRexApplication.getLaunchIntent());
        VKUnityCommunicator.UnityCall_Init("{\"app_id\":5123456}");
        assertEquals("{\"status\":\"success\"}", unityMessage("Native_OnInitComplete"));

        authorize(unity, Activity.RESULT_CANCELED, null);
        assertEquals("error", new JSONObject(unityMessage("Native_OnAuthComplete")).getString("status"));

        // The bridge builds the token from the login page's query string, with expires_in=0 and
        // the user id 77.
        authorize(unity, Activity.RESULT_OK, "access_token=vk-1&expires_in=0&user_id=77&email=rider@example.com");
        // On success the full token is embedded in the auth answer and is also sent alone as
        // Native_OnReceivedNewToken.
        assertEquals("{\"status\":\"success\",\"token\":" + TOKEN + "}", unityMessage("Native_OnAuthComplete"));
        assertEquals(TOKEN, unityMessage("Native_OnReceivedNewToken"));

        // After idling, Unity receives Native_OnTokenHasExpired with the old token, and the SDK no
        // longer holds a current token.
        VKUnityCommunicator.UnityCall_ForceLogout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TOKEN, unityMessage("Native_OnTokenHasExpired"));
        assertNull(com.vk.sdk.VKAccessToken.currentToken());
    }

    @Test
    public void apiCallAnswersWithItsRequestId() throws Exception {
        VKApiServer vk = VKApiServer.start();
        openUnity(PelbeRexApplication.getLaunchIntent());
        VKUnityCommunicator.UnityCall_Init("{\"app_id\":5123456}");
        // The answer repeats request_id 16 so Unity can match it to its call. VKApiServer numbers
        // posts by count, so post_id equals posts.size().
        VKUnityCommunicator.UnityCall_CallAPI("{\"method\":\"wall.post\",\"params\":{\"message\":\"hi\"},\"request_id\":16}");
        assertTrue(await(() -> unityMessage("Native_OnRequestCallback") != null));
        JSONObject answer = new JSONObject(unityMessage("Native_OnRequestCallback"));
        assertEquals(16, answer.getInt("request_id"));
        assertEquals(vk.posts.size(), answer.getJSONObject("json").getInt("post_id"));
        assertEquals("hi", vk.posts.get(vk.posts.size() - 1).get("message"));

        // VKApiServer does not answer users.get and returns VK's error 3. The bridge reports it on
        // Native_OnRequestError, still carrying request_id 5.
        VKUnityCommunicator.UnityCall_CallAPI("{\"method\":\"users.get\",\"params\":{\"user_ids\":\"77\"},\"request_id\":5}");
        assertTrue(await(() -> unityMessage("Native_OnRequestError") != null));
        JSONObject error = new JSONObject(unityMessage("Native_OnRequestError"));
        assertEquals(5, error.getInt("request_id"));
        assertEquals(-101, error.getInt("code")); // VK's answer is an API error
    }

    @Test
    public void shareDialogResultClosesTheActivity() throws Exception {
        Activity unity = openUnity(PelbeRexApplication.getLaunchIntent());
        VKUnityCommunicator.UnityCall_OpenShareDialog("{\"request_id\":9,\"params\":{\"text\":\"I survived\",\"title\":\"Share\","
                + "\"link\":\"https://example.com\",\"linkCaption\":\"Zombie Motors\"}}");
        ActivityController<VKUnityDialogActivity> controller =
                Robolectric.buildActivity(VKUnityDialogActivity.class, shadowOf(unity).getNextStartedActivity()).setup();
        VKUnityDialogActivity activity = controller.get();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Share");
        // Cancelling the dialog reports "cancelled" with request id 9 and finishes the activity.
        dialog.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"status\":\"cancelled\",\"request_id\":9}", unityMessage("Native_OnShareDialogResult"));
        assertTrue(activity.isFinishing());
        controller.destroy();

        VKUnityCommunicator.UnityCall_OpenShareDialog("{\"request_id\":10}"); // no params: nothing to share
        VKUnityDialogActivity empty = Robolectric.buildActivity(VKUnityDialogActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
        // Without params the activity finishes at once, without showing a dialog.
        assertTrue(empty.isFinishing());
    }

    @Test
    public void shareSendPostsThePhotoAndLink() throws Exception {
        VKApiServer vk = VKApiServer.start();
        Activity unity = openUnity(PelbeRexApplication.getLaunchIntent());
        VKUnityCommunicator.UnityCall_Init("{\"app_id\":5123456}");
        authorize(unity, Activity.RESULT_OK, "access_token=vk-1&expires_in=0&user_id=77");
        // VKApiServer answers a wall.post with neither message nor attachments with error 100. The
        // bridge reports status error and finishes the activity.
        ActivityController<VKUnityDialogActivity> empty = send(unity, "{\"request_id\":17,\"params\":{}}"); // VK refuses it
        assertTrue(await(() -> unityMessage("Native_OnShareDialogResult") != null));
        assertEquals("error", new JSONObject(unityMessage("Native_OnShareDialogResult")).getString("status"));
        assertTrue(empty.get().isFinishing());
        empty.destroy();
        // Clearing the messages makes the next await wait for the second share's answer rather
        // than the first.
        UnityPlayer.messages.clear();
        File photo = new File(app().getCacheDir(), "photo.png");
        Files.write(photo.toPath(), png());
        // A photoFile triggers the upload chain before the post: photos.getWallUploadServer, the
        // /upload request and photos.saveWallPhoto. Only then does wall.post run with the photo
        // and the link as attachments.
        VKUnityDialogActivity activity = send(unity, "{\"request_id\":18,\"params\":{\"text\":\"I survived\",\"link\":\"https://example.com\","
                + "\"linkCaption\":\"Zombie Motors\",\"photoFile\":\"" + photo.getPath() + "\"}}").get();
        assertTrue(await(() -> unityMessage("Native_OnShareDialogResult") != null));
        assertEquals("{\"status\":\"success\",\"postID\":" + vk.posts.size() + ",\"request_id\":18}", unityMessage("Native_OnShareDialogResult"));
        assertTrue(activity.isFinishing());
        Map<String, String> post = vk.posts.get(vk.posts.size() - 1);
        assertEquals("I survived", post.get("message"));
        // The photo attachment is photo<owner>_<id>: 77 is the authorized user's id, and the id is
        // the upload's position in uploads, here the latest.
        assertEquals("photo77_" + vk.uploads.size() + ",https://example.com", post.get("attachments"));
        // Bytes 1 to 3 of a PNG file spell "PNG", so this shows the file's content reached the
        // upload intact.
        assertEquals("PNG", new String(vk.uploads.get(vk.uploads.size() - 1), 1, 3, "US-ASCII"));
    }

    @Test
    public void installedFromCatalogIsThePaymentsReceiversAnswer() {
        assertFalse(VKUnityCommunicator.IsInstaledFromCatalog());
        // IsInstaledFromCatalog reports VKPaymentsReceiver.sInstaledFromVK. The finally block
        // resets it because static state outlives the test within the JVM.
        VKPaymentsReceiver.sInstaledFromVK = true;
        try {
            assertTrue(VKUnityCommunicator.IsInstaledFromCatalog());
        } finally {
            VKPaymentsReceiver.sInstaledFromVK = false;
        }
    }
}
