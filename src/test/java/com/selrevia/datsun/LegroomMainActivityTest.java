package com.selrevia.datsun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The screen's jobs that need no connection to the lights, each from the launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class LegroomMainActivityTest {

    private BluetoothAdapter adapter;

    @Before
    public void bluetoothOn() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private LegroomMainActivity start() {
        LegroomMainActivity activity = Robolectric.setupActivity(LegroomMainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The message of the dialog on top, which must be showing. */
    static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startOpensColourScreenNotConnected() {
        LegroomMainActivity activity = start();
        assertFalse(activity.isFinishing());
        assertEquals("not connected", ((TextView) activity.findViewById(R.id.connection)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_block).getVisibility());
    }

    @Test
    public void startWithoutAdapterFinishes() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        LegroomMainActivity activity = Robolectric.buildActivity(LegroomMainActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startWithBluetoothOffAsksAndLeavesOnRefusal() {
        shadowOf(adapter).setEnabled(false);
        LegroomMainActivity activity = Robolectric.setupActivity(LegroomMainActivity.class);
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startWithBluetoothOffSetsUpSessionWhenAccepted() {
        shadowOf(adapter).setEnabled(false);
        ActivityController<LegroomMainActivity> controller =
                Robolectric.buildActivity(LegroomMainActivity.class).setup();
        LegroomMainActivity activity = controller.get();
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals("not connected", ((TextView) activity.findViewById(R.id.connection)).getText().toString());
    }

    @Test
    public void colourTapAndBlockedControlsWhileNotConnectedShowTheAlert() {
        LegroomMainActivity activity = start();
        activity.findViewById(R.id.red).performClick();
        assertTrue(shownMessage().startsWith("Connect to the legroom lights first"));
        ShadowDialog.getLatestDialog().dismiss();
        activity.findViewById(R.id.layout_block).performClick();
        assertTrue(shownMessage().startsWith("Connect to the legroom lights first"));
    }

    @Test
    public void helpOpensDialogAndCloseDismissesIt() {
        LegroomMainActivity activity = start();
        activity.findViewById(R.id.help).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertTrue(help.findViewById(R.id.webView1) != null);
        help.findViewById(R.id.close).performClick();
        assertFalse(help.isShowing());
    }

    @Test
    public void menuButtonFoldsAndUnfoldsTheOthers() {
        LegroomMainActivity activity = start();
        View menu = activity.findViewById(R.id.view);
        int[] buttons = {R.id.connect, R.id.power, R.id.auto_mode, R.id.help};
        menu.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int id : buttons)
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        menu.performClick();
        for (int id : buttons)
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }

    @Test
    public void exitFinishes() {
        LegroomMainActivity activity = start();
        activity.findViewById(R.id.exit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectButtonKeepsPickedDeviceAndConnectsToItOnResume() throws Exception {
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        paired.add(ConnectedTest.device("00:11:22:33:44:55", "Phone"));
        paired.add(ConnectedTest.device("66:77:88:99:AA:BB", "Legroom ECU"));
        shadowOf(adapter).setBondedDevices(paired);
        ActivityController<LegroomMainActivity> controller =
                Robolectric.buildActivity(LegroomMainActivity.class).setup();
        LegroomMainActivity activity = controller.get();

        // Bluetooth off: the connect button asks for it first, and OK repeats the click.
        shadowOf(adapter).setEnabled(false);
        activity.findViewById(R.id.connect).performClick();
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null);

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        ListView devices = list.findViewById(R.id.paired_devices);
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("Legroom ECU\n66:77:88:99:AA:BB", devices.getAdapter().getItem(1));
        shadowOf(devices).performItemClick(1);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("66:77:88:99:AA:BB", activity.getSharedPreferences("myPrefs", Context.MODE_PRIVATE)
                .getString("legroomid", ""));

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
        controller.pause().resume();
        ConnectedTest.waitForStatus(activity, R.string.title_connected_to);
        assertEquals("Connected to Legroom ECU", ShadowToast.getTextOfLatestToast());
    }
}
