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
        assertEquals(1, service.getState());
    }

    @Test
    public void failedConnectReturnsToListening() throws Exception {
        // The unit's socket is closed, so connecting to it fails.
        unit.close();
        service.connect(ecu);
        assertEquals(1, waitForState(1));
    }

    @Test
    public void droppedLinkReturnsToListening() throws Exception {
        service.connect(ecu);
        assertEquals(3, waitForState(3));
        shadowOf(unit).getInputStreamFeeder().close();
        assertEquals(1, waitForState(1));
    }

    private int waitForState(int state) throws InterruptedException {
        for (int i = 0; i < 500 && service.getState() != state; i++)
            Thread.sleep(10);
        return service.getState();
    }
}
