package com.a.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A stand-in for the outside Bluetooth serial-printer library {@code com.a.a.a} that
 * HistoryFragment prints through; no registry serves that library. It keeps the members the app
 * calls: an RFCOMM (SPP) link to a printer, reported to the handler with the library's message
 * codes, and raw bytes written to it.
 */
public class a {
    /**
     * Standard Serial Port Profile UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Handler messages: what 1 with arg1 3 when connected, 5 when the link is lost, 6 when
     * connecting fails.
     */
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int STATE_CONNECTED = 3;
    private static final int MESSAGE_CONNECTION_LOST = 5;
    private static final int MESSAGE_UNABLE_CONNECT = 6;

    private final Context context;
    private final Handler handler;
    private final BluetoothAdapter adapter;
    private volatile BluetoothSocket socket;

    public a(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * True when the device has Bluetooth.
     */
    public boolean a() {
        return adapter != null;
    }

    /**
     * The remote device with this address; throws IllegalArgumentException for a malformed one.
     */
    public BluetoothDevice a(String address) {
        if (adapter == null) {
            return null;
        }
        return adapter.getRemoteDevice(address);
    }

    /**
     * Opens the serial link off the main thread. The handler hears what 1 / arg1 3 once connected,
     * 6 if connecting fails and 5 when an open link is lost.
     */
    public void a(final BluetoothDevice device) {
        if (device == null) {
            send(MESSAGE_UNABLE_CONNECT, 0);
            return;
        }
        new Thread("printer-connect") {
            @Override
            public void run() {
                BluetoothSocket s = null;
                try {
                    try {
                        // Discovery slows the connection down a lot.
                        if (adapter != null) adapter.cancelDiscovery();
                    } catch (SecurityException ignored) {
                    }
                    s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                } catch (IOException | SecurityException e) {
                    closeQuietly(s);
                    send(MESSAGE_UNABLE_CONNECT, 0);
                    return;
                }
                closeQuietly(socket);
                socket = s;
                send(MESSAGE_STATE_CHANGE, STATE_CONNECTED);
                readUntilLost(s);
            }
        }.start();
    }

    /**
     * Writes raw bytes (ESC/POS) to the printer; nothing happens without a link.
     */
    public void a(byte[] data) {
        BluetoothSocket s = socket;
        if (s == null || data == null) {
            return;
        }
        try {
            OutputStream out = s.getOutputStream();
            out.write(data);
            out.flush();
        } catch (IOException e) {
            lost(s);
        }
    }

    /**
     * Reads and discards what the printer sends until the stream ends, which means the link is
     * gone.
     */
    private void readUntilLost(BluetoothSocket s) {
        byte[] buffer = new byte[256];
        try {
            InputStream in = s.getInputStream();
            while (in.read(buffer) >= 0) {
                // Printer status bytes are not used.
            }
        } catch (IOException e) {
            // Link closed.
        }
        lost(s);
    }

    /**
     * Reports a lost link once per socket.
     */
    private void lost(BluetoothSocket s) {
        synchronized (this) {
            if (socket != s) {
                return;
            }
            socket = null;
        }
        closeQuietly(s);
        send(MESSAGE_CONNECTION_LOST, 0);
    }

    private void send(int what, int arg1) {
        if (handler != null) {
            handler.obtainMessage(what, arg1, -1).sendToTarget();
        }
    }

    private static void closeQuietly(BluetoothSocket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
