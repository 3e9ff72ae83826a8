/*
 * Controls a Bluetooth-linked ambient light unit: the user picks one of five colours and an
 * intensity, toggles power and an auto mode, and the choices go out as uppercase text packets
 * through LegRoomService. Every packet is "@", a "#" with two hex intensity digits, a
 * six-hex-digit colour, a comma, the timing_packet string resource and a closing ",0$" or ",1$"
 * flag. The service reports its state through mHandler; on STATE_CONNECTED the saved power and
 * auto states are read from SharedPreferences and replayed by setPowerNAutoMode(POWER_ON_AUTO).
 * Colour, intensity, power and auto mode persist in the "myPrefs" preferences, while lastIntensity
 * and lastSelect hold the parts the next packet uses. A floating action button menu slides open
 * and shut and leads to connecting, power, auto mode and a help dialog.
 */
package com.selrevia.datsun;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Also the click listener for the five colour views, which is why onClick() at the end handles
 * only colour ids.
 */
public class LegroomMainActivity extends FragmentActivity implements
        OnClickListener {


    /**
     * Request code for the enable prompt started from the connect button; a successful result
     * clicks that button again so the device list opens.
     */
    private static final int REQUEST_SWITCH_ON_BT = 3;
    /**
     * Preference key of the auto mode, written by setAutoMode() and read by the handler. The
     * instance-state bundle uses it too.
     */
    private static final String AUTO_MODE = "Auto Mode Status";
    /**
     * Preference key of the power state, written by setPowerNAutoMode(). The stored value is the
     * inverse of powerOn.
     */
    private static final String POWER_STATUS = "Power Mode Status";
    private static final String START_AUTO_MODE = "@#FB2080FF,300,005,008,002,1$";
    private static final String STOP_AUTO_MODE = "@#FB2080FF,300,005,008,002,0$";
    // Debugging
    private static final String TAG = "BluetoothChat";

    /**
     * When true, lifecycle and result events are logged.
     */
    private static final boolean D = true;
    // Key Names
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    // Message types sent from the LegRoomService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    /**
     * Request code for the enable prompt from onStart(); success creates the service and refusal
     * finishes the activity.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * The device list returns under this code; onActivityResult() only logs it.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * Mode values for setPowerNAutoMode(): POWER_MODE toggles power from the button, S_AUTO_MODE
     * toggles auto mode, and POWER_ON_AUTO replays the saved state after a connection.
     */
    private static final int S_AUTO_MODE = 52;
    private static final int POWER_MODE = 51;
    private static final int POWER_ON_AUTO = 53;
    /**
     * Stored under the "lastColor" preference to remember the selected colour; setLastColor() and
     * setLastColorView() switch on these values, with COLOR_BLUE as the default.
     */
    private static final int COLOR_WHITE = 31;
    private static final int COLOR_RED = 32;
    private static final int COLOR_BLUE = 33;
    private static final int COLOR_AMBER = 34;
    private static final int COLOR_GREEN = 35;
    /**
     * fabMain opens and closes the menu; the other four are the menu entries that slide out of it.
     */
    private FloatingActionButton fabMain, fabConnect, fabPower, fabHelp, fabAuto;
    /**
     * Y positions captured by hideMenu(): centerY is where the entries collapse to and the others
     * are where showMenu() moves them back. They stay zero until hideMenu() has run once.
     */
    private float centerY, topY, middleY, bottomY, autoY;
    private String mConnectedDeviceName = null;

    boolean connectDevice;
    private TextView mTitle;
    // Array adapter for the conversation thread
    private ArrayAdapter<String> mConversationArrayAdapter;
    // String buffer for outgoing messages
    private StringBuffer mOutStringBuffer;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * The five colour swatches; each one reaches onClick() with the activity as its listener.
     */
    private View amber, blue, green, white, red;
    private ImageView carImageView;
    private TextView connectionView, powerView, ambertext, greentext,
            bluetext, redtext, whitetext;
    private Button mSendButton;
    private EditText mOutEditText;
    /**
     * Created by setupChat() once Bluetooth is on and null before that, which is why onResume()
     * and onDestroy() check it.
     */
    private LegRoomService mChatService = null;
    /**
     * Intensity part of each packet, "#" plus two hex digits; set to "#00" when power is turned
     * off and reloaded from preferences by setLastColor() and onClick().
     */
    String lastIntensity = "#FB";

    private ImageView imgExit;
    private String[] items = new String[]{"Red", "Blue", "Green", "Amber",
            "White"};

    /**
     * Six-hex-digit RGB values sent in packets; onClick() picks them by fixed index: red 0, blue
     * 1, green 2, amber 3, white 4.
     */
    private String[] colorValues = new String[]{"FF0000", "0000FF",
            "00FF00", "FFC200", "FFFFFF"};
    /**
     * Colour part of every packet; starts at the blue value and changes only when a colour view is
     * clicked.
     */
    String lastSelect = "0000FF";
    private Dialog dialog;
    private SeekBar seekBar;
    /**
     * Keys in use: "intensity" (seek bar progress), "lastintensity" (hex string with "#"),
     * "lastColor", "legroomid", "FirstLaunch", and the AUTO_MODE and POWER_STATUS keys.
     */
    private SharedPreferences myPrefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Rotation played on fabMain at start and whenever the menu opens; once showMenu() attaches
     * its listener, the end of the rotation re-enables the buttons.
     */
    private Animation rotate;
    private ListView mConversationView;
    /**
     * Starts true, so the first fabMain click runs hideMenu(), which records the entry positions
     * that showMenu() needs.
     */
    private boolean menuVisible = true;
    private LinearLayout layoutBlock;
    /**
     * autoON and powerOn mirror the light unit's modes; connectionStatus is set only by mHandler;
     * reconnect is set by onTrimMemory() and cleared after a POWER_ON_AUTO restore.
     */
    private boolean autoON, powerOn = false, reconnect = false, connectionStatus = false;
    private int bottomPadding;

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Loads the font asset again on every call; onCreate() applies it to the connection label and
     * the colour and heading labels.
     */
    private void initFont(TextView textView) {
        Typeface type = Typeface.createFromAsset(getAssets(),
                "fonts/helveticaneueltstdlt.otf");
        textView.setTypeface(type);
    }

    /**
     * Moves the four entries back to the Y positions hideMenu() saved and spins fabMain. The
     * buttons stay disabled until the rotation ends, so taps during the animation are ignored.
     */
    private void showMenu() {
        menuVisible = true;
        fabMain.setEnabled(false);
        fabConnect.setEnabled(false);
        fabPower.setEnabled(false);
        fabHelp.setEnabled(false);
        fabConnect.setVisibility(View.VISIBLE);
        fabPower.setVisibility(View.VISIBLE);
        fabHelp.setVisibility(View.VISIBLE);
        fabAuto.setVisibility(View.VISIBLE);

        fabConnect.animate().y(topY);
        fabPower.animate().y(middleY);
        fabHelp.animate().y(bottomY);
        fabAuto.animate().y(autoY);
        fabMain.startAnimation(rotate);

        // The listener is attached after startAnimation(), but it is in place by the time the
        // animation ends, which is when the buttons are enabled again.
        rotate.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                fabMain.setEnabled(true);
                fabConnect.setEnabled(true);
                fabPower.setEnabled(true);
                fabHelp.setEnabled(true);
                fabAuto.setEnabled(true);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


    }

    /**
     * Records every entry's current Y, then slides them all onto fabMain's Y so that showMenu()
     * can restore the expanded layout later.
     */
    private void hideMenu() {
        menuVisible = false;
        fabMain.setEnabled(false);
        // The positions must be read before animate() moves anything; reading them after the
        // collapse would store the centre for every entry.
        centerY = fabMain.getY();
        topY = fabConnect.getY();
        middleY = fabPower.getY();
        bottomY = fabHelp.getY();
        autoY = fabAuto.getY();
        fabConnect.animate().y(centerY)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // menuVisible is checked when the slide ends because showMenu() may have
                        // reopened the menu in the meantime; hiding then would remove an entry the
                        // user can see.
                        if (!menuVisible)
                            fabConnect.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
        fabPower.animate().y(centerY)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!menuVisible)
                            fabPower.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
        fabHelp.animate().y(centerY)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!menuVisible)
                            fabHelp.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
        fabAuto.animate().y(centerY)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!menuVisible)
                            fabAuto.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
        // Stops the rotation and re-enables fabMain at once; the slide animations keep running
        // without blocking input.
        fabMain.clearAnimation();
        fabMain.setEnabled(true);
    }

    /**
     * Builds the UI, then calls finish() if the device has no Bluetooth adapter; the floating
     * buttons, seek bar and overlay are wired only in the else branch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (D)
            Log.e(TAG, "+++ ON CREATE +++");

        // Set up the window layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.colorlayout);

        // Preferences are opened before the seek bar reads "intensity" from them further down.
        myPrefs = getSharedPreferences("myPrefs",
                Context.MODE_PRIVATE);
        prefsEditor = myPrefs.edit();
        rotate = AnimationUtils.loadAnimation(
                LegroomMainActivity.this, R.anim.rotate);
        connectDevice = false;
        // Paired with items and colorValues by index. The loop is bounded by items.length (five),
        // so only the first five colours are used.
        int colors[] = new int[]{-167837696, -182725157, -184484096,
                -167785217, -167788032, -167772161};
        ArrayList<ColorRecord> colorRecords = new ArrayList<ColorRecord>();
        for (int i = 0; i < items.length; ++i) {

            ColorRecord colorRecord = new ColorRecord(
                    items[i], colors[i], colorValues[i]);

            colorRecords.add(colorRecord);
        }
        blue = findViewById(R.id.blue);
        red = findViewById(R.id.red);
        green = findViewById(R.id.green);
        white = findViewById(R.id.white);
        amber = findViewById(R.id.amber);
        // The activity itself handles colour taps in onClick().
        blue.setOnClickListener(this);
        red.setOnClickListener(this);
        green.setOnClickListener(this);
        white.setOnClickListener(this);
        amber.setOnClickListener(this);
        carImageView = (ImageView) findViewById(R.id.imageView1);
        connectionView = (TextView) findViewById(R.id.connection);
        powerView = (TextView) findViewById(R.id.power_status);
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not available
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available",
                    Toast.LENGTH_LONG).show();
            // finish() and return leave every fab, the overlay and the seek bar unassigned.
            finish();
            return;
        } else {
            fabMain = (FloatingActionButton) findViewById(R.id.view);
            fabConnect = (FloatingActionButton) findViewById(R.id.connect);
            fabPower = (FloatingActionButton) findViewById(R.id.power);
            fabHelp = (FloatingActionButton) findViewById(R.id.help);
            fabAuto = (FloatingActionButton) findViewById(R.id.auto_mode);
            // Overlay made visible whenever manual control is blocked: power off, auto mode on, or
            // no connection.
            layoutBlock = (LinearLayout) findViewById(R.id.layout_block);
            layoutBlock.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Auto mode is checked first, so with auto on and power off the auto message
                    // is the one shown. Disconnected states fall through to Utility.Alert().
                    if (autoON) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(LegroomMainActivity.this);
                        dialog.setTitle("Alert");
                        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setMessage("Turn Auto Mode OFF to adjust ambient light manually.");
                        dialog.show();
                    } else if (!powerOn && connectionStatus){
                        AlertDialog.Builder dialog = new AlertDialog.Builder(LegroomMainActivity.this);
                        dialog.setTitle("Alert");
                        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setMessage("Turn Power ON to adjust ambient light manually.");
                        dialog.show();
                    } else
                        Utility.Alert(LegroomMainActivity.this);
                }
            });
            seekBar = (SeekBar) findViewById(R.id.seekBar1);
            // Progress runs from 0 to 222; adding 33 on release gives 33 to 255, which is hex 21
            // to FF and always two digits. The default 111 gives 144, hex 90.
            seekBar.setMax(222);
            seekBar.setProgress(myPrefs.getInt("intensity", 111));
            seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                // Only releasing the thumb sends a packet, because onProgressChanged() is empty;
                // the setProgress() calls elsewhere do not reach this method.
                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                    int progress = bar.getProgress();
                    // Raw progress is saved for the seek bar and the hex string for packets; the
                    // commit comes before the read-back so lastIntensity matches what was stored.
                    prefsEditor.putInt("intensity", progress);
                    progress = progress + 33;
                    Log.e("Intensity : ", "" + progress);
                    // Integer.toHexString gives lowercase, so "lastintensity" is stored lowercase
                    // and uppercased on read. Example: progress 200 becomes 233, "e9", stored as
                    // "#e9" and read back as "#E9".
                    String hex = Integer.toHexString(progress);
                    Log.e("HexIntensity : ", "" + hex);
                    prefsEditor.putString("lastintensity", "#" + hex);
                    prefsEditor.commit();
                    lastIntensity = myPrefs.getString("lastintensity", "#55")
                            .toUpperCase();
                    // Example with blue selected: "@#E90000FF," followed by timing_packet and
                    // ",0$".
                    sendMessage("@" + lastIntensity + lastSelect + ","
                            + getResources().getString(R.string.timing_packet) + ",0$");

                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {

                }

                @Override
                public void onProgressChanged(SeekBar bar, int progress,
                                              boolean fromUser) {

                }
            });

            // One handler for the menu buttons and the exit image, dispatched by view id.
            OnClickListener listener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.connect:
                            // With Bluetooth off, the enable prompt uses REQUEST_SWITCH_ON_BT; on
                            // success onActivityResult() clicks this button again, and that click
                            // takes the else branch.
                            if (!mBluetoothAdapter.isEnabled()) {
                                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableIntent, REQUEST_SWITCH_ON_BT);
                            } else {
                                // The current session is stopped before the device list opens.
                                if (mChatService != null)
                                    mChatService.stop();
                                hideMenu();
                                menuVisible = false;
                                Intent serverIntent = new Intent(LegroomMainActivity.this, DeviceListActivity.class);
                                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                            }
                            break;
                        case R.id.power:
                            hideMenu();
                            menuVisible = false;
                            setPowerNAutoMode(POWER_MODE);
                            break;
                        case R.id.auto_mode:
                            hideMenu();
                            menuVisible = false;
                            setPowerNAutoMode(S_AUTO_MODE);
                            break;
                        case R.id.help:
                            hideMenu();
                            menuVisible = false;
                            showMessageDialog();
                            break;

                        case R.id.view:

                            // Toggles between collapsing and expanding the menu.
                            if (menuVisible) {
                                hideMenu();
                                menuVisible = false;
                            } else {
                                showMenu();
                                menuVisible = true;
                            }
                            break;
                        // Reached from imgExit, the view found by R.id.exit.
                        case R.id.exit:
                            finish();
                    }
                }

            };
            fabMain.setOnClickListener(listener);
            fabConnect.setOnClickListener(listener);
            fabHelp.setOnClickListener(listener);
            fabPower.setOnClickListener(listener);
            fabAuto.setOnClickListener(listener);

            TextView intensity = (TextView) findViewById(R.id.textView1);
            TextView color = (TextView) findViewById(R.id.textView2);
            ambertext = (TextView) findViewById(R.id.amber_text);
            greentext = (TextView) findViewById(R.id.green_text);
            bluetext = (TextView) findViewById(R.id.blue_text);
            redtext = (TextView) findViewById(R.id.red_text);
            whitetext = (TextView) findViewById(R.id.white_text);
            imgExit = (ImageView) findViewById(R.id.exit);
            imgExit.setOnClickListener(listener);

            initFont(connectionView);
            initFont(intensity);
            initFont(color);
            initFont(ambertext);
            initFont(greentext);
            initFont(bluetext);
            initFont(redtext);
            initFont(whitetext);

            // The overlay starts hidden; mHandler shows it when the service reports no connection.
            layoutBlock.setVisibility(View.GONE);

            // Plays the rotation on launch; no listener is attached to it until showMenu() runs.
            fabMain.startAnimation(rotate);
        }
    }

    /**
     * Restores only autoON; on STATE_CONNECTED mHandler replaces it with the preference value.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        autoON = savedInstanceState.getBoolean(AUTO_MODE);
    }

    /**
     * Needs connectionStatus; when it is false only Utility.Alert() runs, but POWER_STATUS is
     * still written at the end from the unchanged powerOn.
     */
    private void setPowerNAutoMode(int mode) {
        String timing_packet = getResources().getString(R.string.timing_packet);
        if (!connectionStatus)
            Utility.Alert(LegroomMainActivity.this);
        else {
            // Power toggle: turning off sends intensity "#00" with the current colour and shows
            // the overlay; turning on resends the saved colour through setLastColor().
            if (mode == POWER_MODE) {
                if (powerOn) {
                    fabPower.setImageResource(R.drawable.power_off);
                    powerView.setVisibility(View.VISIBLE);
                    powerView.setTextColor(getResources().getColor(
                            android.R.color.holo_red_dark));
                    powerView.setText(R.string.powerff);
                    layoutBlock.setVisibility(View.VISIBLE);
                    // Overwrites lastIntensity so the off packet carries zero; setLastColor() and
                    // onClick() later reload the saved value.
                    lastIntensity = "#00";
                    sendMessage("@" + lastIntensity + lastSelect + "," + timing_packet + ",0$");
                    powerOn = false;
                } else {
                    fabPower.setImageResource(R.drawable.power_on);
                    powerView.setVisibility(View.VISIBLE);
                    powerView.setText(R.string.poweron);
                    layoutBlock.setVisibility(View.GONE);
                    powerView.setTextColor(getResources().getColor(
                            android.R.color.holo_green_dark));
                    // setLastColor() clicks the saved colour view, so the power-on packet goes out
                    // through onClick().
                    setLastColor();
                    seekBar.setProgress(myPrefs.getInt("intensity", 111));
                    powerOn = true;
                    // Clearing autoON before setAutoMode() makes its toggle switch auto back on,
                    // which sends the ",1$" packet again once power returns.
                    if (autoON) {
                        autoON = false;
                        setAutoMode();
                    }
                }
            } else if (mode == POWER_ON_AUTO) {
                // powerOn here holds the stored POWER_STATUS, the inverse of the last real state,
                // so toggling it lands on that state. Example: power was off, stored true, powerOn
                // read as true, and the off branch sends "#00".
                if (powerOn) {
                    fabPower.setImageResource(R.drawable.power_off);
                    powerView.setVisibility(View.VISIBLE);
                    powerView.setTextColor(getResources().getColor(
                            android.R.color.holo_red_dark));
                    powerView.setText(R.string.powerff);
                    layoutBlock.setVisibility(View.VISIBLE);
                    lastIntensity = "#00";
                    sendMessage("@" + lastIntensity + lastSelect + "," + timing_packet + ",0$");
                    powerOn = false;
                } else {
                    fabPower.setImageResource(R.drawable.power_on);
                    powerView.setVisibility(View.VISIBLE);
                    powerView.setText(R.string.poweron);
                    layoutBlock.setVisibility(View.GONE);
                    powerView.setTextColor(getResources().getColor(
                            android.R.color.holo_green_dark));
                    // After onTrimMemory() has set reconnect, the saved colour is not resent.
                    // reconnect is cleared once this restore is done.
                    if (!reconnect) {
                        setLastColor();
                    }
                    seekBar.setProgress(myPrefs.getInt("intensity", 111));
                    powerOn = true;
                    if (autoON) {
                        autoON = false;
                        setAutoMode();
                    }
                }
                // Runs after the power branch on the first connection only and toggles auto mode
                // once; the flag is then stored as false.
                if (myPrefs.getBoolean("FirstLaunch", true)) {
                    setAutoMode();
                    prefsEditor.putBoolean("FirstLaunch", false);
                    prefsEditor.apply();
                }
                reconnect = false;
            } else {
                // S_AUTO_MODE, and any other value, only toggles auto mode.
                setAutoMode();
            }
        }
        // Stored inverted; on reconnect the saved value is toggled back by POWER_ON_AUTO
        prefsEditor.putBoolean(POWER_STATUS, !powerOn);
        prefsEditor.commit();
    }

    /**
     * Updates only the car image and the label highlights for the stored colour, with no packet;
     * an unknown stored value changes nothing.
     */
    private void setLastColorView() {
        switch (myPrefs.getInt("lastColor", COLOR_BLUE)) {
            case COLOR_WHITE:
                carImageView.setImageResource(R.drawable.carwhite);
                whitetext.setTextColor(getResources().getColor(
                        android.R.color.white));
                greentext.setTextColor(getResources().getColor(
                        android.R.color.black));
                ambertext.setTextColor(getResources().getColor(
                        android.R.color.black));
                redtext.setTextColor(getResources().getColor(
                        android.R.color.black));
                bluetext.setTextColor(getResources().getColor(
                        android.R.color.black));
                break;
            case COLOR_RED:
                carImageView.setImageResource(R.drawable.carred);
                whitetext.setTextColor(getResources().getColor(
                        android.R.color.black));
                greentext.setTextColor(getResources().getColor(
                        android.R.color.black));
                ambertext.setTextColor(getResources().getColor(
                        android.R.color.black));
                redtext.setTextColor(getResources().getColor(
                        android.R.color.white));
                bluetext.setTextColor(getResources().getColor(
                        android.R.color.black));
                break;
            case COLOR_BLUE:
                carImageView.setImageResource(R.drawable.carblue);
                whitetext.setTextColor(getResources().getColor(android.R.color.black));
                greentext.setTextColor(getResources().getColor(android.R.color.black));
                ambertext.setTextColor(getResources().getColor(android.R.color.black));
                redtext.setTextColor(getResources().getColor(android.R.color.black));
                bluetext.setTextColor(getResources().getColor(android.R.color.white));
                break;
            case COLOR_AMBER:
                carImageView.setImageResource(R.drawable.caryellow);
                whitetext.setTextColor(getResources().getColor(android.R.color.black));
                greentext.setTextColor(getResources().getColor(android.R.color.black));
                ambertext.setTextColor(getResources().getColor(android.R.color.white));
                redtext.setTextColor(getResources().getColor(android.R.color.black));
                bluetext.setTextColor(getResources().getColor(android.R.color.black));
                break;
            case COLOR_GREEN:
                carImageView.setImageResource(R.drawable.cargreen);
                whitetext.setTextColor(getResources().getColor(android.R.color.black));
                greentext.setTextColor(getResources().getColor(android.R.color.white));
                ambertext.setTextColor(getResources().getColor(android.R.color.black));
                redtext.setTextColor(getResources().getColor(android.R.color.black));
                bluetext.setTextColor(getResources().getColor(android.R.color.black));
                break;
        }

    }

    /**
     * Toggles autoON. Turning auto off resends the saved colour through setLastColor() with flag
     * 0, or while power is off the power-off packet. Turning it on sends the current intensity
     * and colour with flag 1 unless reconnect is set.
     * The state is persisted even when not connected.
     */
    private void setAutoMode() {
        String timing_packet = getResources().getString(R.string.timing_packet);
        if (!connectionStatus)
            Utility.Alert(LegroomMainActivity.this);
        else {
            if (autoON) {
                fabAuto.setImageResource(R.drawable.auto_off);
                powerView.setVisibility(View.VISIBLE);
                powerView.setText(powerOn ? R.string.poweron : R.string.powerff);
                powerView.setTextColor(getResources().getColor(
                        powerOn ? android.R.color.holo_green_dark : android.R.color.holo_red_dark));
                autoON = false;
                // With power off, no colour view is clicked; the packet reuses lastIntensity and
                // lastSelect as they stand, with flag 0.
                if (powerOn) {
                    layoutBlock.setVisibility(View.GONE);
                    setLastColor();
                } else
                    sendMessage("@" + lastIntensity + lastSelect + "," + timing_packet + ",0$");
            } else {
                autoON = true;
                // The overlay blocks manual colour and intensity while auto runs.
                layoutBlock.setVisibility(View.VISIBLE);
                powerView.setVisibility(View.VISIBLE);
                powerView.setText("AUTO MODE ON");
                powerView.setTextColor(Color.WHITE);
                fabAuto.setImageResource(R.drawable.auto);
                if (!reconnect) {
                    sendMessage("@" + lastIntensity + lastSelect + "," + timing_packet + ",1$");
                }

            }
        }
        prefsEditor.putBoolean(AUTO_MODE, autoON);
        prefsEditor.commit();
    }

    /**
     * Shows a full-screen translucent dialog with the help text as inline HTML and a close image
     * that dismisses it.
     */
    private void showMessageDialog() {
        dialog = new Dialog(this,
                android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogfragment);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        // Clears the dim flag so the screen behind the dialog is not darkened.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        WebView webView = (WebView) dialog.findViewById(R.id.webView1);
        ImageView close = (ImageView) dialog.findViewById(R.id.close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        String responseData = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title>Untitled Document</title><style>.font{margin:0 ;text-align:justify;font:Arial, Helvetica, sans-serif;font-size:14px;font-weight:normal;width:90%;height:auto;float:left; margin-left:0px;word-wrap:break-word;}</style></head><body><div class=\"font\"><ul><li>Ambient Lights turns ON at opening the doors. If doors left open for more than 3 min. lamps turn OFF.</li><li> Once all the doors closed (within 3 min) Ambient Lights continue to be ON for 8 seconds and then turn OFF with dimming effect. If the interior lamp in the vehicle has delayed turn OFF function, then this time gets added .<li>Ambient Lights remain ON while Park lamp is ON at user defined intensity.</li><li>This function can be turned OFF using a dedicated button on mobile phone app.<br />(Power ON/OFF doen't work if any one of the door is open)</li><li>Light intensity can be changed using mobile phone app under these conditions:<ul><li>Park lamp must be ON</li><li>Doors must be closed.<br/>( wait till interior lamp turn OFF).</li><li>Auto mode must be OFF.</li></ul><li>Lamp color selection is through mobile phone app.</li><li>Blue-tooth module inside Ambient Lights ECU is ON only when the Park lamp is ON ,it also remains ON for next 3 min after the Park lamp switched OFF.<li>When Auto mode activated,Ambient Lights rotate through 5 different colors automatically.</ul></div></body></html>";
        webView.getSettings().setJavaScriptEnabled(true);
        // Loads the inline markup as UTF-8 HTML with an empty base URL.
        webView.loadDataWithBaseURL("", responseData, "text/html", "UTF-8",
                "");
        dialog.show();

    }

    /**
     * Bluetooth must be on before the service exists: either the enable prompt runs, or
     * setupChat() creates the service if there is none yet.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (D)
            Log.e(TAG, "++ ON START ++");

        // If BT is not on, request that it be enabled.
        // setupChat() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            // Otherwise, setup the session
        } else {
            if (mChatService == null)
                setupChat();
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if (D)
            Log.e(TAG, "+ ON RESUME +");
        // Skipped when the launching intent carries "connectVar". An idle service is started
        // first, then it reconnects to the saved "legroomid" address if one exists.
        if (mChatService != null && !(getIntent().getExtras() != null && getIntent().getExtras().containsKey("connectVar"))) {
            // Performing this check in onResume() covers the case in which BT
            // was
            // not enabled during onStart(), so we were paused to enable it...
            // onResume() will be called when ACTION_REQUEST_ENABLE activity
            // returns.
            if (mChatService.getState() == LegRoomService.STATE_NONE) {
                // Start the Bluetooth chat services
                mChatService.start();
            }
            // The empty default means no saved address, and then no connection is attempted.
            if (myPrefs.getString("legroomid", "").length() > 0) {
                String address = myPrefs.getString("legroomid", "");
                Log.i("MACI123D", address);
                // getRemoteDevice() expects a Bluetooth hardware address string; the saved value
                // is passed as stored.
                BluetoothDevice device = mBluetoothAdapter
                        .getRemoteDevice(address);
                mChatService.connect(device);

            }

        }

    }

    /**
     * Saves autoON under the same key as the preference; onRestoreInstanceState() reads it back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(AUTO_MODE, autoON);
    }

    /**
     * Reloads intensity from preferences and updates the seek bar, then clicks the saved colour
     * view; onClick() sends the packet and stores the colour again. An unknown stored value clicks
     * nothing, and onClick() sends only while connected.
     */
    private void setLastColor() {
        lastIntensity = myPrefs.getString("lastintensity", "#55").toUpperCase();
        seekBar.setProgress(myPrefs.getInt("intensity", 111));
        int colorID = myPrefs.getInt("lastColor", COLOR_BLUE);
        switch (colorID) {
            case COLOR_WHITE:
                white.performClick();
                break;

            case COLOR_AMBER:
                amber.performClick();
                break;

            case COLOR_GREEN:
                green.performClick();
                break;

            case COLOR_RED:
                red.performClick();
                break;

            case COLOR_BLUE:
                blue.performClick();
                break;
        }
    }

    // The Handler that gets information back from the LegRoomService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The Handler is created in a field initializer of the activity, so it uses the main
            // looper and may touch views directly.
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    if (D)
                        Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    // arg1 is the service's new state, as getState() returns it.
                    switch (msg.arg1) {

                        // A connection restores the saved power and auto states and replays them
                        // through POWER_ON_AUTO so the unit and the screen agree.
                        case LegRoomService.STATE_CONNECTED:
                            connectionView
                                    .setText(R.string.title_connected_to);
                            connectionView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                            connectionStatus = true;
                            // The default is false: with nothing stored, powerOn starts false and
                            // POWER_ON_AUTO turns power on.
                            powerOn = myPrefs.getBoolean(POWER_STATUS, false);
                            autoON = myPrefs.getBoolean(AUTO_MODE, false);
                            setPowerNAutoMode(POWER_ON_AUTO);
                            break;
                        case LegRoomService.STATE_CONNECTING:
                            connectionView.setText(R.string.title_connecting);
                            powerView.setVisibility(View.INVISIBLE);
                            connectionView.setTextColor(getResources().getColor(android.R.color.white));
                            connectionStatus = false;
                            break;

                        // Listening and idle both mean no link: the overlay appears, autoON is
                        // cleared in memory and the power icon shows off, while the preferences
                        // keep their values.
                        case LegRoomService.STATE_LISTEN:
                        case LegRoomService.STATE_NONE:
                            connectionView.setText(R.string.title_not_connected);
                            powerView.setVisibility(View.INVISIBLE);
                            fabAuto.setImageResource(R.drawable.auto_off);
                            layoutBlock.setVisibility(View.VISIBLE);
                            connectionStatus = false;
                            autoON = false;
                            fabPower.setImageResource(R.drawable.power_off);
                            connectionView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                            break;
                    }
                    break;
                case MESSAGE_WRITE:
                case MESSAGE_READ:
                    // The bytes sent and received are not shown.
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    Toast.makeText(getApplicationContext(),
                            "Connected to " + mConnectedDeviceName,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Creates the service bound to mHandler, which receives its state changes and the device name.
     * Called from onStart(), or after the enable prompt succeeds.
     */
    private void setupChat() {
        Log.d(TAG, "setupChat()");

        // Initialize the array adapter for the conversation thread
        mConversationArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.message);

        connectionView = (TextView) findViewById(R.id.connection);

        // Initialize the LegRoomService to perform bluetooth connections
        mChatService = new LegRoomService(this, mHandler);

        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        if (D)
            Log.e(TAG, "- ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (D)
            Log.e(TAG, "-- ON STOP --");
    }

    @Override
    public void onDestroy() {
        // super.onDestroy() runs first, then the service is stopped if setupChat() ever created
        // it.
        super.onDestroy();
        // Stop the Bluetooth chat services
        if (mChatService != null)
            mChatService.stop();
        if (D)
            Log.e(TAG, "--- ON DESTROY ---");
    }

    @Override
    public void onTrimMemory(int level) {

        super.onTrimMemory(level);
        // Set when the UI goes to the background. The restore on the next connection then skips
        // resending colour and auto packets.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            reconnect = true;
        }
    }

    /**
     * Asks the system to make this device discoverable for 300 seconds unless it is already
     * connectable and discoverable.
     */
    private void ensureDiscoverable() {
        if (D)
            Log.d(TAG, "ensure discoverable");
        if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(
                    BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }

    /**
     * Sends a message.
     *
     * @param message A string of text to send.
     */
    private void sendMessage(String message) {
        // Every packet is logged before the connection check, including ones that are then
        // dropped; nothing is queued while disconnected.
        Log.e("NEW COLOR", message);
        // Check that we're actually connected and there's something to send
        if (mChatService != null && mChatService.getState() == LegRoomService.STATE_CONNECTED && message.length() > 0) {
            // Get the message bytes and tell the LegRoomService to write
            byte[] send = message.toUpperCase().getBytes();
            // The whole message is uppercased first, so lowercase hex from any caller goes out
            // uppercase; getBytes() uses the platform default charset.
            mChatService.write(send);

            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (D)
            Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // The chosen device is not connected here; onResume() connects to the saved
                    // "legroomid" address when one is present.
                    if (D)
                        Log.i(TAG, "onActivityResult REQUEST_CONNECT_DEVICE");

                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now on, so the service can be created; onResume() starts it
                    // when the activity resumes.
                    setupChat();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(this, R.string.bt_not_enabled_leaving,
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;

            case REQUEST_SWITCH_ON_BT:
                if (resultCode == Activity.RESULT_OK) {
                    // Clicks fabConnect again now that Bluetooth is on, so its else branch opens
                    // the device list.
                    fabConnect.performClick();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(this, "Please, Enable Bluetooth",
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.option_menu, menu);
        return true;
    }

    /**
     * Consumes every item without acting on any.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Each case stores the choice, sends "@", the intensity, the colour, timing_packet and ",0$",
     * then shows the matching car image and whitens the chosen label while the others turn black.
     */
    @Override
    public void onClick(View v) {
        // Unless connected, the user only gets the generic alert and nothing is stored.
        if (mChatService.getState() != LegRoomService.STATE_CONNECTED)
            Utility.Alert(LegroomMainActivity.this);
        else {
            String timing_packet = getResources().getString(R.string.timing_packet);
            // Intensity is reloaded from preferences on every tap, so a "#00" left by power-off is
            // replaced by the saved value.
            lastIntensity = myPrefs.getString("lastintensity", "#55").toUpperCase();
            switch (v.getId()) {
                case R.id.amber:
                    lastSelect = colorValues[3];
                    prefsEditor.putInt("lastColor",
                            COLOR_AMBER);
                    prefsEditor.commit();
                    // Example: with "#90" saved, the packet is "@#90FFC200," followed by
                    // timing_packet and ",0$".
                    sendMessage("@" + lastIntensity + colorValues[3] + "," + timing_packet + ",0$");

                    carImageView.setImageResource(R.drawable.caryellow);
                    whitetext.setTextColor(getResources().getColor(android.R.color.black));
                    greentext.setTextColor(getResources().getColor(android.R.color.black));
                    ambertext.setTextColor(getResources().getColor(android.R.color.white));
                    redtext.setTextColor(getResources().getColor(android.R.color.black));
                    bluetext.setTextColor(getResources().getColor(android.R.color.black));
                    break;
                case R.id.blue:
                    // Index 1 is the blue value; lastSelect keeps it for later intensity and auto
                    // packets.
                    lastSelect = colorValues[1];
                    prefsEditor.putInt("lastColor", COLOR_BLUE);
                    prefsEditor.commit();
                    sendMessage("@" + lastIntensity + colorValues[1] + "," + timing_packet + ",0$");

                    carImageView.setImageResource(R.drawable.carblue);
                    whitetext.setTextColor(getResources().getColor(android.R.color.black));
                    greentext.setTextColor(getResources().getColor(android.R.color.black));
                    ambertext.setTextColor(getResources().getColor(android.R.color.black));
                    redtext.setTextColor(getResources().getColor(android.R.color.black));
                    bluetext.setTextColor(getResources().getColor(android.R.color.white));
                    break;

                case R.id.red:
                    // Index 0 is the red value; the steps follow the same order as the other
                    // cases.
                    lastSelect = colorValues[0];
                    prefsEditor.putInt("lastColor", COLOR_RED);
                    prefsEditor.commit();
                    sendMessage("@" + lastIntensity + colorValues[0] + "," + timing_packet + ",0$");
                    carImageView.setImageResource(R.drawable.carred);
                    whitetext.setTextColor(getResources().getColor(android.R.color.black));
                    greentext.setTextColor(getResources().getColor(android.R.color.black));
                    ambertext.setTextColor(getResources().getColor(android.R.color.black));
                    redtext.setTextColor(getResources().getColor(android.R.color.white));
                    bluetext.setTextColor(getResources().getColor(android.R.color.black));
                    break;

                case R.id.white:
                    // Index 4 is the white value; only this case leaves whitetext white.
                    lastSelect = colorValues[4];
                    prefsEditor.putInt("lastColor", COLOR_WHITE);
                    prefsEditor.commit();
                    sendMessage("@" + lastIntensity + colorValues[4] + "," + timing_packet + ",0$");
                    carImageView.setImageResource(R.drawable.carwhite);
                    whitetext.setTextColor(getResources().getColor(android.R.color.white));
                    greentext.setTextColor(getResources().getColor(android.R.color.black));
                    ambertext.setTextColor(getResources().getColor(android.R.color.black));
                    redtext.setTextColor(getResources().getColor(android.R.color.black));
                    bluetext.setTextColor(getResources().getColor(android.R.color.black));
                    break;

                case R.id.green:
                    // Index 2 is the green value; it is stored as COLOR_GREEN so setLastColor()
                    // can click this view again after reconnecting.
                    lastSelect = colorValues[2];
                    prefsEditor.putInt("lastColor", COLOR_GREEN);
                    prefsEditor.commit();
                    sendMessage("@" + lastIntensity + colorValues[2] + "," + timing_packet + ",0$");
                    carImageView.setImageResource(R.drawable.cargreen);
                    whitetext.setTextColor(getResources().getColor(android.R.color.black));
                    greentext.setTextColor(getResources().getColor(android.R.color.white));
                    ambertext.setTextColor(getResources().getColor(android.R.color.black));
                    redtext.setTextColor(getResources().getColor(android.R.color.black));
                    bluetext.setTextColor(getResources().getColor(android.R.color.black));
                    break;
            }
        }
    }
}
