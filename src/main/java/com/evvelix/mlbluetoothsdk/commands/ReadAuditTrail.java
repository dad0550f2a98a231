/*
 * Requests audit-trail events starting at a given event index and decodes the reply into an
 * AuditTrail. execute sends opcode 12, a constant little-endian short of 496, then the start index
 * as a little-endian int. completion reads the first event index from bytes 1 to 4 of the
 * decrypted data and walks the remaining bytes as type-length-value entries. convert maps each
 * type byte to an AuditTrailEntryType, and parseEvent turns it into a concrete entry numbered on
 * from the first index. Results go to a separately typed callback, not the inherited one.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.models.audittrail.AuditTrail;
import com.evvelix.mlbluetoothsdk.models.audittrail.AutomaticRelock;
import com.evvelix.mlbluetoothsdk.models.audittrail.AutomaticRelockShackle;
import com.evvelix.mlbluetoothsdk.models.audittrail.BasicEntry;
import com.evvelix.mlbluetoothsdk.models.audittrail.Closed;
import com.evvelix.mlbluetoothsdk.models.audittrail.ClosedShackle;
import com.evvelix.mlbluetoothsdk.models.audittrail.DemoModeDisabled;
import com.evvelix.mlbluetoothsdk.models.audittrail.DemoModeEnabled;
import com.evvelix.mlbluetoothsdk.models.audittrail.FirmwareUpdateCompleted;
import com.evvelix.mlbluetoothsdk.models.audittrail.FirmwareUpdateInitiated;
import com.evvelix.mlbluetoothsdk.models.audittrail.IAuditTrailEntry;
import com.evvelix.mlbluetoothsdk.models.audittrail.InvalidPasscode;
import com.evvelix.mlbluetoothsdk.models.audittrail.InvalidWirelessAccessAttempt;
import com.evvelix.mlbluetoothsdk.models.audittrail.Lockout;
import com.evvelix.mlbluetoothsdk.models.audittrail.Opened;
import com.evvelix.mlbluetoothsdk.models.audittrail.OpenedShackle;
import com.evvelix.mlbluetoothsdk.models.audittrail.PasscodeUnlock;
import com.evvelix.mlbluetoothsdk.models.audittrail.PasscodeUnlockShackle;
import com.evvelix.mlbluetoothsdk.models.audittrail.TimeStopped;
import com.evvelix.mlbluetoothsdk.models.audittrail.TimeWritten;
import com.evvelix.mlbluetoothsdk.models.audittrail.UnknownEntry;
import com.evvelix.mlbluetoothsdk.models.audittrail.WirelessUnlock;
import com.evvelix.mlbluetoothsdk.models.audittrail.WirelessUnlockShackle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Reads from the audit trail, provided an index
 */
public class ReadAuditTrail extends BaseCommand {

    /**
     * The internal callback locally.
     */
    private MLCommandCallback<AuditTrail> auditCallback;
    private int startIndex;

    public ReadAuditTrail(int currentEventIndex,MLCommandCallback<AuditTrail> callback){
        this.auditCallback = callback;
        this.startIndex = currentEventIndex;
    }

    /**
     * Searches all enum constants linearly, comparing raw byte values. A byte that matches none
     * maps to Unknown, so this never returns null.
     */
    public static AuditTrailEntryType convert(byte dataType){
        for(AuditTrailEntryType type : AuditTrailEntryType.values()){
            if(type.getValue() == dataType)
                return type;
        }
        return AuditTrailEntryType.Unknown;
    }

    /**
     * Creates the entry object for the event type, stamps it with the event index, and lets it
     * decode its own data bytes through parse. A type with no case in the switch gives null, and
     * the caller drops that event. Unknown still produces an UnknownEntry.
     */
    public static IAuditTrailEntry parseEvent(BasicEntry basicEntry){
        IAuditTrailEntry auditTrailEntry = null;

        switch (basicEntry.eventType){

            case DemoModeDisabled:
                 auditTrailEntry = new DemoModeDisabled();
                break;
            case InvalidPasscode:
                 auditTrailEntry = new InvalidPasscode();
                break;
            case InvalidWirelessAccessAttempt:
                 auditTrailEntry = new InvalidWirelessAccessAttempt();
                break;
            case WirelessUnlock:
                 auditTrailEntry = new WirelessUnlock();
                break;
            case Unknown:
                 auditTrailEntry = new UnknownEntry();
                break;
            case FirmwareUpdateInitiated:
                auditTrailEntry = new FirmwareUpdateInitiated();
                break;
            case FirmwareUpdateCompleted:
                auditTrailEntry = new FirmwareUpdateCompleted();
                break;
            case TimeStopped:
                auditTrailEntry = new TimeStopped();
                break;
            case TimeWritten:
                auditTrailEntry = new TimeWritten();
                break;
            case PasscodeUnlock:
                auditTrailEntry = new PasscodeUnlock();
                break;
            case Opened:
                auditTrailEntry = new Opened();
                break;
            case Closed:
                auditTrailEntry = new Closed();
                break;
            case AutomaticRelock:
                auditTrailEntry = new AutomaticRelock();
                break;
            case WirelessUnlockShackle:
                auditTrailEntry = new WirelessUnlockShackle();
                break;
            case PasscodeUnlockShackle:
                auditTrailEntry = new PasscodeUnlockShackle();
                break;
            case OpenedShackle:
                auditTrailEntry = new OpenedShackle();
                break;
            case ClosedShackle:
                auditTrailEntry = new ClosedShackle();
                break;
            case AutomaticRelockShackle:
                auditTrailEntry = new AutomaticRelockShackle();
                break;
            case DemoModeEnabled:
                auditTrailEntry = new DemoModeEnabled();
                break;
            case Lockout:
                auditTrailEntry = new Lockout();
                break;

        }
        if(auditTrailEntry == null)
            return null;
        auditTrailEntry.setEventIndex(basicEntry.auditIndex);

        auditTrailEntry.parse(basicEntry);

        return auditTrailEntry;
    }


    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] bluetoothResponse) {
        DecryptResult result = decryptResponse(bluetoothResponse,device,product);

        if(result.exception != null){
            auditCallback.result(null,result.exception);
            return;
        }


        // At least five bytes are needed: the status byte plus the four-byte first index. With
        // exactly five there are no events, and an empty trail is returned as a success.
        if(result.data.length < 5){
            auditCallback.result(null,new Exception("Error in response - Incomplete Audit Trail Response"));
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(result.data);
        int counter = 0;
        boolean loop = true;
        AuditTrail auditTrail = new AuditTrail();
        // getInt(1) is an absolute read just past the status byte at index 0, and the order call
        // also leaves the buffer little-endian.
        auditTrail.firstIndex = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(1);

        byte[] events = Arrays.copyOfRange(result.data,5,result.data.length);
        int entryCurserPosition = 0;

        // Each entry is a type byte, a length byte and that many data bytes.
        do
        {
            // previousTracker marks the start of the current entry, and the cursor is
            // pre-incremented onto its length byte. The loop ends when no length byte remains. For
            // events 05 02 AA BB 07 00, the first entry has type 5 and data AA BB, and the cursor
            // moves to 0 + 2 + 2 = 4. The second has type 7 and no data, and the cursor moves to 4
            // + 0 + 2 = 6. The next increment gives 7, which is at least 6, so the loop stops.
            int previousTracker = entryCurserPosition;
            if(++entryCurserPosition >= events.length){
                loop = false;
            }
            else {
                BasicEntry basicEntry = new BasicEntry();
                // The counter advances for every entry read, including ones parseEvent drops. Each
                // entry's index is therefore firstIndex plus its position in the reply.
                basicEntry.auditIndex = auditTrail.firstIndex + counter;
                byte dataType = events[entryCurserPosition - 1];
                basicEntry.eventType = convert(dataType);

                // The mask reads the length as unsigned, so 0xFF means 255 bytes, not -1. If a
                // length runs past the end, copyOfRange pads the data with zero bytes, and the
                // next step ends the loop.
                basicEntry.dataLength = events[entryCurserPosition] & 255;
                basicEntry.data = Arrays.copyOfRange(events,entryCurserPosition + 1, basicEntry.dataLength + (entryCurserPosition + 1));

                IAuditTrailEntry auditTrailEntry = parseEvent(basicEntry);
                if(auditTrailEntry != null)
                    auditTrail.entries.add(auditTrailEntry);
                entryCurserPosition = previousTracker + basicEntry.dataLength + 2;
                counter++;

            }

        }
        while (loop);
        bluetoothSuccess = true;

        auditCallback.result(auditTrail, null);
    }



    @Override
    public void execute(ClientDevice device, MLProduct product) {
        ByteBuffer buffer = ByteBuffer.allocate(7);
        buffer.put((byte) 12);
        // The short 496 is sent unchanged with every request, between the opcode and the start
        // index, which makes the plaintext 1 + 2 + 4 = 7 bytes.
        buffer.order(ByteOrder.LITTLE_ENDIAN).putShort((short) 496);
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(this.startIndex);
        device.characteristic.setValue(encryptCommand(buffer, device, product));
        advanceNonceAndWrite(device,product);
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        return ValidationState.Valid;
    }
}
