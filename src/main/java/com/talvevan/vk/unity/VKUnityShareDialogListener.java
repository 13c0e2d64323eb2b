/*
 * Maps the three share dialog outcomes onto one VKUnityCommunicator call carrying the request id
 * fixed at construction: completion passes the post id, cancel passes cancelled with post id 0,
 * and error passes the error with post id 0.
 */
package com.talvevan.vk.unity;

import com.vk.sdk.api.VKError;
import com.vk.sdk.dialogs.VKShareDialog;

public class VKUnityShareDialogListener implements VKShareDialog.VKShareDialogListener
{
    private final int mReqID;

    public VKUnityShareDialogListener(int reqID)
    {
        mReqID = reqID;
    }

    @Override
    public void onVkShareComplete(int postId)
    {
        VKUnityCommunicator.OnShareDialogResult(mReqID, false, postId, null);
    }

    @Override
    public void onVkShareCancel()
    {
        VKUnityCommunicator.OnShareDialogResult(mReqID, true, 0, null);
    }

    @Override
    public void onVkShareError(VKError error)
    {
        // Cancelled is false here, and ShareResultToJSON checks the error first in any case.
        VKUnityCommunicator.OnShareDialogResult(mReqID, false, 0, error);
    }
}
