/*
 * Shows the VK share dialog in a dedicated fragment activity: Show passes a JSON string as an
 * intent extra, onCreate parses it into a share dialog builder, and the activity finishes at once
 * if parsing fails. A static sInstance limits it to one live instance and lets OnShareDialogClosed
 * finish it from outside. Results reach the receiver through a VKUnityShareDialogListener bound to
 * the request id read from the JSON.
 */
package com.talvevan.vk.unity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class VKUnityDialogActivity extends FragmentActivity
{
    private static final String TAG = "[VKUnityDialogActivity]";

    static public void Show(Activity activity, String inData)
    {
        if (sInstance == null)
        {
            Intent intent = new Intent(activity, VKUnityDialogActivity.class);
            intent.putExtra(VKJson.KEY_JSON, inData);
            activity.startActivity(intent);
        }
        else
        {
            Log.e(TAG, "Only one instance must exist");
        }
    }

    /**
     * Static entry point that finishes the current instance; with none registered it only logs.
     */
    static public void OnShareDialogClosed()
    {
        Log.i(TAG, "OnShareDialogClosed()");
        if (sInstance == null)
        {
            Log.e(TAG, "Only one instance must exist");
        }
        else
        {
            sInstance.finish();
        }
    }

    private static VKUnityDialogActivity sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (sInstance == null)
        {
            sInstance = this;

            Log.i(TAG, "onCreate()");

            Intent intent = getIntent();
            String jsonStr = intent.getStringExtra(VKJson.KEY_JSON);

            // On failure no listener was registered, so no share result is reported for that
            // request id.
            if (!tryCreateShareDialog(jsonStr))
            {
                Log.i(TAG, "failed to create share dialog");
                finish();
            }
        }
        else
        {
            Log.e(TAG, "Only one instance must exist");
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        Log.i(TAG, "onDestroy()");
        // Clears the slot only if this is the registered instance, so a refused duplicate being
        // destroyed does not release the live one.
        if (sInstance != this)
        {
            Log.e(TAG, "Only one instance must exist");
        }
        else
        {
            sInstance = null;
        }
        super.onDestroy();
    }

    private boolean tryCreateShareDialog(String inData)
    {
        boolean status = false;
        try
        {
            Log.i(TAG, "tryCreateShareDialog()");
            Log.i(TAG, inData );

            // Expected shape: {request_id: int, params: {title, text, photo, photoFile, link,
            // linkCaption}}; params and request_id are required, and each entry inside params is
            // optional.
            JSONObject json = new JSONObject(inData);

            JSONObject params = json.getJSONObject(VKJson.KEY_PARAMS);

            // optString yields an empty string for a missing key, which the isEmpty checks below
            // treat as not set.
            String photoId = params.optString(VKJson.KEY_SHARE_PHOTO);
            String link = params.optString(VKJson.KEY_SHARE_LINK);
            String linkCaption = params.optString(VKJson.KEY_SHARE_LINK_CAPTION);
            String text = params.optString(VKJson.KEY_SHARE_TEXT);
            String title = params.optString(VKJson.KEY_SHARE_TITLE);
            String photoFilePath = params.optString(VKJson.KEY_SHARE_PHOTO_FILE);

            VKShareDialogBuilder shareDialog = new VKShareDialogBuilder();

            // A local file is decoded and attached as a PNG upload image; it can be combined with
            // an already uploaded photo given by its id.
            if (!photoFilePath.isEmpty())
            {
                Bitmap bitmap = BitmapFactory.decodeFile(photoFilePath);
                VKUploadImage[] imageArray = {new VKUploadImage(bitmap, VKImageParameters.pngImage())};
                shareDialog.setAttachmentImages(imageArray);
            }

            if (!photoId.isEmpty())
            {
                VKPhotoArray photoArray = new VKPhotoArray();
                photoArray.add(new VKApiPhoto(photoId));
                shareDialog.setUploadedPhotos(photoArray);
            }

            // A link is attached only when both the link and the caption are present; either one
            // alone is ignored.
            if (!link.isEmpty() && !linkCaption.isEmpty())
            {
                shareDialog.setAttachmentLink(linkCaption, link);
            }

            if (!text.isEmpty())
            {
                shareDialog.setText(text);
            }

            // If request_id is absent, getInt throws and the dialog is never shown, even though
            // the builder was already filled in.
            int reqId = json.getInt(VKJson.KEY_REQUEST_ID);

            VKUnityShareDialogListener shareDialogListener = new VKUnityShareDialogListener(reqId);
            shareDialog.setShareDialogListener(shareDialogListener);
            // title is passed as show's second argument and is used nowhere else here.
            shareDialog.show(getSupportFragmentManager(), title);

            status = true;
            Log.i(TAG, "success");
        }
        catch (JSONException e)
        {
            Log.i(TAG, "exception" );
            e.printStackTrace();
        }

        return status;
    }

}
