/*
 * Robolectric test of HeartBeatService. While it exists, destroying SendAppDetailsToServerService
 * leads to that service and then GetBlockAppDetailsService being started, in that order. Once
 * HeartBeatService is destroyed, destroying a monitor service starts nothing.
 */
package com.lorvatix.services;

import static com.dordatia.child.ChildApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {

    @Test
    public void stoppedMonitorServicesStartAgainWhileItRuns() {
        ServiceController<HeartBeatService> heartBeat = Robolectric.buildService(HeartBeatService.class).create();
        // The sender is created and destroyed at once. getNextStartedService then returns the
        // started services in the order they were started.
        Robolectric.buildService(SendAppDetailsToServerService.class).create().destroy();
        settle();
        assertEquals(SendAppDetailsToServerService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(GetBlockAppDetailsService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // The heartbeat is destroyed first, so the following destroy must start nothing.
        heartBeat.destroy();
        Robolectric.buildService(GetBlockAppDetailsService.class).create().destroy();
        settle();
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
