// Stand-in for one smart lock's GATT side (a device, which is not rebuilt here). Service fff0 holds
// fff4 (read: a fresh random 16-byte token for each command), fff3 (write: a command byte, then the
// token encrypted with AES-128/ECB under the lock's device key) and fff5 (read: the battery level in
// two bytes, once a valid battery command came). Plain android.bluetooth types, so that a Bluetooth
// host such as Robolectric's GATT shadow can serve it.
package com.evvoro.slocksdk.standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.evvoro.slocksdk.ble.ConfigUtil;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StandInLock {
    private static final byte UNLOCK = 0x01;
    private static final byte BATTERY = 0x02;

    public final BluetoothGattService service =
            new BluetoothGattService(UUID.fromString(ConfigUtil.UNLOCK_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final SecretKeySpec deviceKey;
    private final int batteryLevel;
    private final SecureRandom random = new SecureRandom();
    private byte[] token;
    /** How often a valid unlock command came. */
    public int unlocks;
    /** Whether the last command was a valid battery command. */
    public boolean batteryAsked;

    public StandInLock(String deviceKeyHex, int batteryLevel) {
        byte[] key = new byte[deviceKeyHex.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(deviceKeyHex.substring(2 * i, 2 * i + 2), 16);
        }
        this.deviceKey = new SecretKeySpec(key, "AES");
        this.batteryLevel = batteryLevel;
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(ConfigUtil.READ_TOKEN_UUID),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ) {
            @Override
            public byte[] getValue() {
                if (token == null) {
                    token = new byte[16];
                    random.nextBytes(token);
                }
                return token;
            }
        });
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(ConfigUtil.WRITE_UNLOCK_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                receive(value);
                return super.setValue(value);
            }
        });
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(ConfigUtil.READ_BATT_UUID),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ) {
            @Override
            public byte[] getValue() {
                return batteryAsked ? new byte[]{(byte) (batteryLevel >> 8), (byte) batteryLevel} : null;
            }
        });
    }

    // A command counts only when it decrypts to the token last read; the token is used up either way.
    private void receive(byte[] command) {
        byte[] expected = token;
        token = null;
        batteryAsked = false;
        if (expected == null || command == null || command.length != 17) return;
        byte[] plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, deviceKey);
            plain = cipher.doFinal(command, 1, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (!Arrays.equals(plain, expected)) return;
        if (command[0] == UNLOCK) unlocks++;
        if (command[0] == BATTERY) batteryAsked = true;
    }
}
