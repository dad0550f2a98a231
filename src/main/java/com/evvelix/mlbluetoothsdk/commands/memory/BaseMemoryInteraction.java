/*
 * Reads or writes one entry of a product's memory map over Bluetooth, as the shared base for the
 * memory commands. A subclass sets actionType through read or write, and fills setting (plus
 * payload for writes) in isValid. execute then packs an opcode frame from those fields, encrypts
 * it and hands it to the client, and decodeInt and decodeLong turn the decrypted reply back into a
 * number. The 32-bit or 16-bit form of each frame is chosen by which commands product.memoryMap
 * lists.
 */
package com.evvelix.mlbluetoothsdk.commands.memory;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.commands.BaseCommand;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.SettingType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.models.MemoryMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public abstract class BaseMemoryInteraction extends BaseCommand
{
    public MLProduct product;
    /**
     * Bytes placed after the frame header; execute reads it for write and writeAuthenticated, so
     * it must be filled before then.
     */
    byte[] payload;
    /**
     * Memory-map entry whose Address and Size drive execute and both decoders; it stays null until
     * a subclass looks it up.
     */
    MemoryMap.SettingItem setting;

    MemoryActionType actionType;

    public enum MemoryActionType
    {
        read,
        write,
        writeAuthenticated,
    }

    /**
     * Linear scan that returns the first entry whose ID equals settingType.getValue(), or null
     * when no entry matches.
     */
    static MemoryMap.SettingItem findSetting(MLProduct product, SettingType settingType)
    {
        for (int i = 0; i < product.memoryMap.Settings.size(); i++)
        {
            MemoryMap.SettingItem s = product.memoryMap.Settings.get(i);
            if (s.ID == settingType.getValue())
            {
                return s;
            }
        }

        return null;
    }

    /**
     * Index 0 of the remaining reply is skipped and the value starts at index 1, read
     * little-endian. getLong needs eight bytes from index 1, so the remainder must hold at least
     * nine bytes. Example: a remainder of [x, 0x10, 0, 0, 0, 0, 0, 0, 0] gives 16.
     */
    final long decodeLong(byte[] data)
    {
        // 32-bit memory responses carry two extra leading bytes
        if (product.memoryMap.hasCommand(CommandType.ReadMemory32))
        {
            data = Arrays.copyOfRange(data, 2, data.length);
        }

        switch (setting.Size)
        {
            // A single byte is returned sign-extended, so 0xFF comes back as -1.
            case 1 -> { return data[1]; }
            case 2, 4, 8 -> { return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getLong(1); }
            default -> {
                if (data.length > 1)
                {
                    return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getLong(1);
                }

                return data[1];
            }
        }
    }

    /**
     * Uses the same layout as decodeLong but sized to the setting: Size 2 reads a signed short and
     * Size 4 or 8 reads four bytes as an int. Example: Size 2 with the remainder [x, 0x34, 0x12]
     * yields 0x1234 = 4660.
     */
    final int decodeInt(byte[] data)
    {
        // 32-bit memory responses carry two extra leading bytes
        if (product.memoryMap.hasCommand(CommandType.ReadMemory32))
        {
            data = Arrays.copyOfRange(data, 2, data.length);
        }

        switch (setting.Size)
        {
            case 1 -> { return data[1]; }
            case 2 -> { return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort(1); }
            case 4, 8 -> { return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(1); }
            default -> {
                if (data.length > 1)
                {
                    return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(1);
                }

                return data[1];
            }
        }
    }

    @Override
    public void execute(ClientDevice client, MLProduct product)
    {
        ByteBuffer command = null;

        if (actionType == MemoryActionType.read)
        {
            // The read frame is five bytes: opcode, then Address and Size as little-endian 16-bit
            // values, each cut to 16 bits by the casts. Example: Address 0x0120 and Size 4 give
            // [op, 0x20, 0x01, 0x04, 0x00].
            command = ByteBuffer.allocate(5);
            // The opcode choice checks the product field, while encryption below uses the product
            // argument.
            command.put(this.product.memoryMap.hasCommand(CommandType.ReadMemory32) ? (byte) 21 : (byte) 3);
            command.order(ByteOrder.LITTLE_ENDIAN).putShort((short) setting.Address);
            command.order(ByteOrder.LITTLE_ENDIAN).putShort((short) setting.Size);
        }
        else if (actionType == MemoryActionType.write)
        {
            // The 32-bit form adds a two-byte length, so the frame is payload.length + 5 bytes
            // instead of + 3. A 4-byte payload makes 9 or 7 bytes.
            int cmd = this.product.memoryMap.hasCommand(CommandType.WriteMemory32) ? 22 : 4;

            if(cmd == 22)
            {
                command = ByteBuffer.allocate(payload.length + 5);
            }
            else
            {
                command = ByteBuffer.allocate(payload.length + 3);
            }

            command.put((byte) cmd);
            command.order(ByteOrder.LITTLE_ENDIAN).putShort((short) setting.Address);

            // 32-bit writes carry the payload length
            if(cmd == 22)
            {
                command.order(ByteOrder.LITTLE_ENDIAN).putShort((short) payload.length);
            }

            command.put(payload);
        }
        else if (actionType == MemoryActionType.writeAuthenticated)
        {
            // Authenticated writes carry no address, only the opcode byte followed by the payload,
            // for payload.length + 1 bytes.
            command = ByteBuffer.allocate(payload.length + 1);
            command.put(this.product.memoryMap.hasCommand(CommandType.WriteAuthenticatedMemory32) ? (byte) 20 : (byte) 2);
            command.put(payload);
        }

        // The whole frame is encrypted, and the result is set on the characteristic before
        // advanceNonceAndWrite is called.
        byte[] encrypted = encryptCommand(command,client, product);

        client.characteristic.setValue(encrypted);
        advanceNonceAndWrite(client, product);
    }

    @Override
    public ValidationState isValid(MLProduct product)
    {
        // Only the license entry matching the current actionType is checked; an unset actionType
        // matches no branch and yields CommandNotAllowed.
        if(actionType == MemoryActionType.read && LicenseManager.isCommandAllowed(CommandType.ReadMemory))
        {
            return ValidationState.Valid;
        }
        else if(actionType == MemoryActionType.write && LicenseManager.isCommandAllowed(CommandType.WriteMemory))
        {
            return ValidationState.Valid;
        }
        else if(actionType == MemoryActionType.writeAuthenticated && LicenseManager.isCommandAllowed(CommandType.WriteAuthenticatedMemory))
        {
            return ValidationState.Valid;
        }

        return ValidationState.CommandNotAllowed;
    }

    public abstract void read(MLProduct product);

    public abstract void write(MLProduct product);
}
