/*
 * Stand-in for the six-circuit power unit, a Bluetooth LE device that is not rebuilt here. It
 * runs through Robolectric's Bluetooth shadows: it advertises a name starting with "Neutrino",
 * gives a connecting app its service and characteristic, then a device information service,
 * stores the settings the app writes to that characteristic and answers the app's requests with
 * frames built from its state (0xBD 0xDB, length, command, data, 0xFE), in notifications of at
 * most 20 bytes.
 */
package disti;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Simulates the unit by registering a Robolectric connection interceptor on its device at
 * construction; when an app connects, accept builds the two services, then swaps in Link, which
 * forwards every callback to the app's own and routes writes on the unit's characteristic to
 * receive. receive logs each write, drops frames whose header, length byte or end byte fail to
 * match, stores the settings carried by setter commands without replying, and answers query
 * commands through answer, which posts the notifications to the main looper and stops as soon as
 * the link drops. All device state lives in public fields that tests can preset and inspect, and
 * advertise and drop let a test drive scanning and range loss by hand.
 */
public class PowerUnit {
    public static final UUID SERVICE = UUID.fromString("aeed3e24-b0e6-41ef-b19b-095a0f804c67");
    public static final UUID CHARACTERISTIC = UUID.fromString("cd286d24-3e7c-485b-8741-9d0a4c07c2b8");
    public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The standard device information service and its firmware revision, listed after the unit's own. */
    public static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /** Every frame the app wrote, in order. */
    public final List<byte[]> received = new ArrayList<>();

    public final byte[][] names = new byte[6][];
    public final byte[] sliders = new byte[6];
    public final short[] breakers = {0x1000, 0x1000, 0x1000, 0x1000, 0x1000, 0x1000};
    public final byte[] delays = new byte[6];
    public final short[] setPoints = new short[6];
    public final byte[] relays = new byte[6];
    public final short[] general = new short[6];
    /** Amperes each circuit draws at full level. */
    public final double[] loads = {5.0, 2.5, 1.25, 8.0, 0.5, 10.0};
    public byte memoryFlags;
    public byte pwmFlags = (byte) 0x80;
    public short alarm = 0x1050;
    public short faultStatus;
    public String version = "4.02";
    public double volts = 12.6;
    public double celsius = 25.0;
    /** Advertises only while in range. */
    public boolean inRange = true;

    private final String name;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;

    public PowerUnit(String name, String address) {
        this.name = name;
        for (int i = 0; i < 6; i++) {
            names[i] = Arrays.copyOf(String.format(Locale.US, "Output %d", i + 1).getBytes(StandardCharsets.US_ASCII), 16);
        }
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** Hands every scanning app this unit's advertisement while no app is connected. */
    public void advertise() {
        if (connected() || !inRange) {
            return;
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[31];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (nameBytes.length + 1);
        record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        for (BluetoothAdapter.LeScanCallback callback :
                new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, record);
        }
    }

    /** Goes out of range, dropping the connection. */
    public void drop() {
        inRange = false;
        if (connected()) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new Listed(SERVICE, 0);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        BluetoothGattService information = new Listed(DEVICE_INFORMATION, 1);
        information.addCharacteristic(new BluetoothGattCharacteristic(FIRMWARE_REVISION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        shadowOf(gatt).addDiscoverableService(information);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(gatt).setGattCallback(new Link());
        main.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    /** A service in its place in the unit's list: Robolectric keeps services in a hash set. */
    private static class Listed extends BluetoothGattService {
        private final int place;

        Listed(UUID uuid, int place) {
            super(uuid, SERVICE_TYPE_PRIMARY);
            this.place = place;
        }

        @Override
        public int hashCode() {
            return place;
        }
    }

    /** Passes every event on to the app and sees each frame the app writes. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c == characteristic) {
                receive(c.getValue().clone());
            }
            app.onCharacteristicWrite(g, c, status);
        }
    }

    private void receive(byte[] frame) {
        received.add(frame);
        int n = frame.length;
        if (n < 5 || frame[0] != (byte) 0xBD || frame[1] != (byte) 0xDB
                || (frame[2] & 0xFF) != n || frame[n - 1] != (byte) 0xFE) {
            return;
        }
        int command = frame[3] & 0xFF;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        switch (command) {
            case 0xA0:
                data.write(sliders, 0, 6);
                break;
            case 0xA1:
                ascii(data, String.format(Locale.US, "%05.2fV", volts));
                data.write(0);
                boolean fahrenheit = (memoryFlags & 0x80) == 0;
                ascii(data, String.format(Locale.US, "%6.1f %s  ", fahrenheit ? celsius * 9 / 5 + 32 : celsius, fahrenheit ? "F" : "C"));
                for (int i = 0; i < 6; i++) {
                    ascii(data, String.format(Locale.US, "%05.2fA", breakers[i] == 0 ? 0.0 : loads[i] * sliders[i] / 100));
                    data.write(0);
                }
                words(data, new short[] {faultStatus});
                break;
            case 0xA2:
                for (int i = 0; i < 6; i++) {
                    data.write(names[i], 0, 16);
                    data.write(sliders[i]);
                    words(data, new short[] {breakers[i]});
                    data.write(delays[i]);
                }
                data.write(memoryFlags);
                data.write(pwmFlags);
                words(data, new short[] {alarm});
                break;
            case 0xA7:
                ascii(data, version);
                break;
            case 0xA9:
                words(data, setPoints);
                break;
            case 0xAB:
                words(data, general);
                break;
            case 0xB7:
                data.write(relays, 0, 6);
                break;
            case 0xA3:
                memoryFlags = frame[4];
                return;
            case 0xA5:
                pwmFlags = frame[4];
                return;
            case 0xA6:
                alarm = word(frame, 4);
                return;
            case 0xA8:
            case 0xAA:
                for (int i = 0; i < 6; i++) {
                    (command == 0xA8 ? setPoints : general)[i] = word(frame, 4 + 2 * i);
                }
                return;
            case 0xB6:
                System.arraycopy(frame, 4, relays, 0, 6);
                return;
            default:
                if (command >= 0xB0 && command <= 0xB5) {
                    names[command - 0xB0] = Arrays.copyOfRange(frame, 4, 20);
                } else if (command >= 0xB8 && command <= 0xBD) {
                    delays[command - 0xB8] = frame[4];
                } else if (command >= 0xC0 && command <= 0xC5) {
                    sliders[command - 0xC0] = frame[4];
                } else if (command >= 0xC8 && command <= 0xCD) {
                    breakers[command - 0xC8] = word(frame, 4);
                }
                return;
        }
        answer(command, data.toByteArray());
    }

    /** Sends a frame as notifications of at most 20 bytes, after the app's write has returned. */
    private void answer(int command, byte[] data) {
        byte[] frame = frame(command, data);
        BluetoothGatt to = gatt;
        main.post(() -> {
            for (int at = 0; at < frame.length && connected(); at += 20) {
                characteristic.setValue(Arrays.copyOfRange(frame, at, Math.min(at + 20, frame.length)));
                app.onCharacteristicChanged(to, characteristic);
            }
        });
    }

    /** A whole frame: 0xBD 0xDB, its length, the command, the data and 0xFE. */
    public static byte[] frame(int command, byte[] data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = (byte) 0xBD;
        frame[1] = (byte) 0xDB;
        frame[2] = (byte) frame.length;
        frame[3] = (byte) command;
        System.arraycopy(data, 0, frame, 4, data.length);
        frame[frame.length - 1] = (byte) 0xFE;
        return frame;
    }

    private static void ascii(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static void words(ByteArrayOutputStream out, short[] words) {
        for (short word : words) {
            out.write(word >> 8);
            out.write(word);
        }
    }

    private static short word(byte[] frame, int at) {
        return (short) (((frame[at] & 0xFF) << 8) | (frame[at + 1] & 0xFF));
    }
}
