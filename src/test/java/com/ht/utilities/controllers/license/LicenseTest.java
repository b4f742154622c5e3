/*
 * Checks the licence flow when activation is refused. LicenseManager loads on the FX thread with a
 * listener that feeds a one-slot queue, and the test waits for the not-activated text. It then
 * clicks the left button and expects two things: the listener gets a licence with no activation
 * date, and the link error message shows.
 */
package com.ht.utilities.controllers.license;

import com.ht.Fx;
import com.ht.serverservice.apiv2.param.license.License;
import com.ht.tools.Distribution;
import com.ht.utilities.controllers.message.MessageManager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LicenseTest {

    /** The licence server refuses: the not-activated message shows, and buying answers that the link can't be had. */
    @Test
    void refusedLicenseShowsNotActivatedAndNoBuyLink() throws Exception {
        assertNotNull(Distribution.ApplicationName.UPDATER);
        // Capacity one: if the listener fired twice before the poll below, the second add would
        // throw IllegalStateException.
        BlockingQueue<License> heard = new ArrayBlockingQueue<>(1);
        Fx.call(() -> {
            MessageManager.load();
            LicenseManager.load(heard::add);
            return null;
        });
        // Waits up to five seconds (50 tries, 100 ms apart) for the refusal text before asserting
        // it.
        for (int i = 0; i < 50 && !Fx.showsText("The licence is not activated."); i++)
            Thread.sleep(100);
        assertTrue(Fx.showsText("The licence is not activated."));
        assertNull(LicenseManager.getActiveLicense());

        Fx.click("LeftBtn");
        // poll gives null after five seconds with no event, and the following getActivationDate
        // call then fails the test with a NullPointerException.
        assertNull(heard.poll(5, TimeUnit.SECONDS).getActivationDate());
        for (int i = 0; i < 50 && !Fx.showsText("The link cannot be opened."); i++)
            Thread.sleep(100);
        assertTrue(Fx.showsText("The link cannot be opened."));
    }
}
