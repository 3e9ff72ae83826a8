package com.selrevia.datsun;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth session with the lights' control unit: an RFCOMM link to its serial-port module.
 * One thread listens for an incoming connection, one connects to a device and one reads from the
 * connection. Every change of state goes to the handler as MESSAGE_STATE_CHANGE.
 */
public class LegRoomService {

    private static final String TAG = "LegRoomService";
    // The serial-port profile that the unit's Bluetooth module offers
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // The states that getState() returns and the handler gets as MESSAGE_STATE_CHANGE's arg1
    static final int STATE_NONE = 0;
    static final int STATE_LISTEN = 1;
    static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState = STATE_NONE;

    public LegRoomService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(LegroomMainActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Drops any connection and listens for an incoming one.
     */
    public synchronized void start() {
        cancelConnections();
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    /**
     * Drops any connection and connects to the device off the main thread. On failure the
     * session goes back to listening.
     */
    public synchronized void connect(BluetoothDevice device) {
        cancelConnections();
        setState(STATE_CONNECTING);
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }

    /**
     * Hands a connected socket to a new reading thread. The caller has already dropped its own
     * reference to the thread that made the socket, so that the socket is not closed here.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        cancelAll();
        try {
            mConnectedThread = new ConnectedThread(socket);
        } catch (IOException e) {
            Log.e(TAG, "no streams on the connection", e);
            close(socket);
            start();
            return;
        }
        mConnectedThread.start();
        Message msg = mHandler.obtainMessage(LegroomMainActivity.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(LegroomMainActivity.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    /**
     * Ends every thread and socket.
     */
    public synchronized void stop() {
        cancelAll();
        setState(STATE_NONE);
    }

    /**
     * Sends the bytes over the connection, only while connected.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED)
                return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    private void cancelConnections() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private void cancelAll() {
        cancelConnections();
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    private static void close(Closeable socket) {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close() failed", e);
        }
    }

    private class AcceptThread extends Thread {
        private BluetoothServerSocket mmServerSocket;

        AcceptThread() {
            try {
                mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(TAG, SPP_UUID);
            } catch (IOException e) {
                Log.e(TAG, "listen() failed", e);
            }
        }

        @Override
        public void run() {
            if (mmServerSocket == null)
                return;
            try {
                BluetoothSocket socket = mmServerSocket.accept();
                synchronized (LegRoomService.this) {
                    if (mAcceptThread != this) {
                        close(socket);
                        return;
                    }
                    mAcceptThread = null;
                    connected(socket, socket.getRemoteDevice());
                }
            } catch (IOException e) {
                Log.d(TAG, "accept() ended", e);
            }
            close(mmServerSocket);
        }

        void cancel() {
            // close() wakes a blocked accept() on a phone; the interrupt wakes it elsewhere.
            interrupt();
            close(mmServerSocket);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private volatile BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        @Override
        public void run() {
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                mmSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "connect() failed", e);
                cancel();
                synchronized (LegRoomService.this) {
                    // A failed connect goes back to listening, unless it was cancelled.
                    if (mConnectThread == this)
                        LegRoomService.this.start();
                }
                return;
            }
            synchronized (LegRoomService.this) {
                if (mConnectThread != this) {
                    cancel();
                    return;
                }
                mConnectThread = null;
                connected(mmSocket, mmDevice);
            }
        }

        void cancel() {
            close(mmSocket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) throws IOException {
            mmSocket = socket;
            mmInStream = socket.getInputStream();
            mmOutStream = socket.getOutputStream();
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            int bytes;
            try {
                while ((bytes = mmInStream.read(buffer)) != -1)
                    mHandler.obtainMessage(LegroomMainActivity.MESSAGE_READ, bytes, -1,
                            Arrays.copyOf(buffer, bytes)).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "connection lost", e);
            }
            synchronized (LegRoomService.this) {
                // A lost connection goes back to listening, unless it was dropped on purpose.
                if (mConnectedThread == this)
                    LegRoomService.this.start();
            }
        }

        void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                mHandler.obtainMessage(LegroomMainActivity.MESSAGE_WRITE, -1, -1, buffer)
                        .sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "write() failed", e);
            }
        }

        void cancel() {
            close(mmSocket);
        }
    }
}
