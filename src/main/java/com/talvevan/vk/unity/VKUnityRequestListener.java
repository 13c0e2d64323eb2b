/*
 * Adapts the VK request callback to VKUnityCommunicator, passing each completion or error along
 * with the integer request id fixed at construction.
 */
package com.talvevan.vk.unity;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

public class VKUnityRequestListener extends VKRequest.VKRequestListener
{
    private final int mReqID;

    public VKUnityRequestListener(int reqID)
    {
        mReqID = reqID;
    }

    @Override
    public void onComplete(VKResponse response)
    {
        VKUnityCommunicator.OnRequestComplete(response, mReqID);
    }

    @Override
    public void onError(VKError error)
    {
        VKUnityCommunicator.OnRequestError(error, mReqID);
    }
}
