package com.pelberex.unity;

import static org.junit.Assert.*;

import com.pelberex.resources.ProvidedResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void start() {
        ProvidedResources res = ProvidedResources.getInstance();
        assertNotEquals(0, res.getNotificationSmallIconId());
        assertNotEquals(0, res.get_id_notification_text());
    }
}
