package com.selrevia.datsun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The session's own error paths: whatever ends a connection, the session listens again.
 */
@RunWith(RobolectricTestRunner.class)
public class LegRoomServiceTest {

    private BluetoothDevice ecu;
    private BluetoothSocket unit;
    private LegRoomService service;

    @Before
    public void listen() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ecu = ConnectedTest.device("66:77:88:99:AA:BB", "Legroom ECU");
        unit = ecu.createRfcommSocketToServiceRecord(ConnectedTest.SPP);
        service = new LegRoomService(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()));
        service.start();
        assertEquals(LegRoomService.STATE_LISTEN, service.getState());
    }

    @Test
    public void failedConnectReturnsToListening() throws Exception {
        // The unit's socket is closed, so connecting to it fails.
        unit.close();
        service.connect(ecu);
        assertEquals(LegRoomService.STATE_LISTEN, waitForState(LegRoomService.STATE_LISTEN));
    }

    @Test
    public void droppedLinkReturnsToListening() throws Exception {
        service.connect(ecu);
        assertEquals(LegRoomService.STATE_CONNECTED, waitForState(LegRoomService.STATE_CONNECTED));
        shadowOf(unit).getInputStreamFeeder().close();
        assertEquals(LegRoomService.STATE_LISTEN, waitForState(LegRoomService.STATE_LISTEN));
    }

    private int waitForState(int state) throws InterruptedException {
        for (int i = 0; i < 500 && service.getState() != state; i++)
            Thread.sleep(10);
        return service.getState();
    }
}
