// Billing stand-in for VK's payments receiver (absent from VK SDK 1.6.9): not installed from VK's catalog.
// Only a test's own call may set it.
package com.vk.sdk.payments;

public class VKPaymentsReceiver {
    public static boolean sInstaledFromVK = false;
}
