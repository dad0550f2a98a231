/*
 * Serializes Command objects into the command frame: a flags byte, a B7 command id, then optional
 * caller data and optional command-specific extra data, each as a blob. writeBody finds the
 * CommandType whose class exactly matches the command and runs that type's extra-data writer into
 * a separate buffer. Only then does it set the flags, because an empty buffer means no extra-data
 * blob. The extra-data writers receive the protocolVersion given to the constructor, not the
 * version passed to writeBody. Only writing is implemented; reading falls back to Codec's default.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.ByteArrayOutputStream;

import net.dalsalix.mc.tlcp.model.AbstractExecuteCustomCommandCommand;
import net.dalsalix.mc.tlcp.model.ActivateFirmwareCommand;
import net.dalsalix.mc.tlcp.model.ChangeAdminModeCommand;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.DeactivateAdminModeCommand;
import net.dalsalix.mc.tlcp.model.ExecuteCustomOwnerModeCommandCommand;
import net.dalsalix.mc.tlcp.model.ExecuteCustomUnauthenticatedCommandCommand;
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand;
import net.dalsalix.mc.tlcp.model.GetPublicStateCommand;
import net.dalsalix.mc.tlcp.model.GetPushRecordsCommand;
import net.dalsalix.mc.tlcp.model.GetTimeCommand;
import net.dalsalix.mc.tlcp.model.PrepareFileUploadCommand;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.mc.tlcp.model.SetTimeCommand;
import net.dalsalix.mc.tlcp.model.TriggerLockCommand;
import net.dalsalix.mc.tlcp.model.UnbindCommand;
import net.dalsalix.mc.tlcp.model.UploadFileChunkCommand;

public class CommandCodec extends Codec<Command> {
    /**
     * Protocol version handed to every extra-data writer; TriggerLock compares it with 0x34 to
     * decide whether to ask for a complex response.
     */
    private final int protocolVersion;

    /**
     * Top-level flag bits written first in every command; they tell the reader which of the two
     * trailing blobs follow.
     */
    private final static byte Flag_HasCallerData = 0x01;
    private final static byte Flag_HasExtraData = 0x02;

    /**
     * Flag bits for the custom-command extras: HasManufacturerId is always set by
     * writeExecuteCustomCommandExtras, and HasData only when data is non-null.
     */
    private final static int TK_COMMAND_EXECUTE_CUSTOM_COMMAND_EXTRA_DATA_FLAGS_HasData = 0x01;
    private final static int TK_COMMAND_EXECUTE_CUSTOM_COMMAND_EXTRA_DATA_FLAGS_HasManufacturerId = 0x02;

    /**
     * Set in the admin-mode flags byte when a mode byte follows; it sits above the low bits that
     * carry the change type.
     */
    private final static int TK_COMMAND_CHANGE_ADMIN_EXTRA_DATA_FLAGS_HasLockMode = 0x10;

    private final static int TK_COMMAND_TRIGGERLOCK_FLAG_HasDuration = 0x01;
    private final static int TK_COMMAND_TRIGGERLOCK_FLAG_ExpectComplexResponse = 0x02;

    public CommandCodec(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    // Helper methods
    
    private static void writeActivateFirmwareExtras(PrimitivesWriter writer, ActivateFirmwareCommand value) {
        writer.WriteBytes(value.getFileDescriptor());
    }

    /**
     * Packs the change type into the low two bits (types 1, 2, 3 give 0x01, 0x02, 0x03; any other
     * type throws UnsupportedOperationException) and appends the admin mode only when it is not 1.
     * Example: type 2 with admin mode 3 writes 0x12 then 0x03; type 1 with admin mode 1 writes
     * only 0x01.
     */
    private static void writeChangeAmdinModeCommandExtras(PrimitivesWriter writer, ChangeAdminModeCommand value) {
        int flags = 0;

        switch(value.getType()) {
            case 1:
                flags |= 1;
                break;
            case 2:
                flags |= 2;
                break;
            case 3:
                flags |= 3;
                break;
            default:
                throw new UnsupportedOperationException();
        }

        if(value.getAdminMode() != 1) {
            flags |= TK_COMMAND_CHANGE_ADMIN_EXTRA_DATA_FLAGS_HasLockMode;
        }

        writer.WriteByte((byte)flags);

        if((flags & TK_COMMAND_CHANGE_ADMIN_EXTRA_DATA_FLAGS_HasLockMode) != 0) {
            writer.WriteByte((byte)value.getAdminMode());
        }
    }

    /**
     * Example: manufacturer 7, command 9 and null data write flags 0x02, then 7 and 9 as UInt16
     * values and no blob; a non-null but empty array still sets 0x01 and writes an empty blob.
     */
    private static void writeExecuteCustomCommandExtras(PrimitivesWriter writer, AbstractExecuteCustomCommandCommand value) {
        final byte[] data = value.getData();
        final int flags =
            (TK_COMMAND_EXECUTE_CUSTOM_COMMAND_EXTRA_DATA_FLAGS_HasManufacturerId) |
                (data == null ? 0 : TK_COMMAND_EXECUTE_CUSTOM_COMMAND_EXTRA_DATA_FLAGS_HasData);
        writer.WriteByte((byte)flags);

        writer.WriteUInt16(value.getManufacturerId());
        writer.WriteUInt16(value.getCustomCommandId());
        if(data != null)
            writer.WriteBlob(data);

    }

    private static void writePrepareFileUploadExtras(PrimitivesWriter writer, PrepareFileUploadCommand value) {
        writer.WriteBytes(value.getFileDescriptor());
    }

    /**
     * A zero flags byte always precedes the new time.
     */
    private static void writeSetTimeCommandExtras(PrimitivesWriter writer, SetTimeCommand value) {
        writer.WriteByte((byte)0);
        writer.WriteDateTimeMs(value.getNewDateTime());
    }

    /**
     * Example: duration 5 with version 0x34 writes 0x03 then 0x05; no duration with version 0x33
     * writes only 0x00. The duration is cast to a byte, so values above 255 keep only the low
     * eight bits; 300 becomes 44.
     */
    private static void writeTriggerLockCommandExtras(PrimitivesWriter writer, int version, TriggerLockCommand value) {
        int flags = 0;
        if(value.getDurationSec() != null) {
            flags |= TK_COMMAND_TRIGGERLOCK_FLAG_HasDuration;
        }

        if(version >= 0x34) {
            flags |= TK_COMMAND_TRIGGERLOCK_FLAG_ExpectComplexResponse;
        }

        writer.WriteByte((byte)flags);

        if((flags & TK_COMMAND_TRIGGERLOCK_FLAG_HasDuration) != 0) {
            writer.WriteByte((byte)(int)value.getDurationSec());
        }
    }

    private static void writeUploadFileChunkExtras(PrimitivesWriter writer, UploadFileChunkCommand value) {
        writer.WriteBytes(value.getChunk());
    }

    @Override
    protected void writeBody(PrimitivesWriter writer, Command value, int version) {
        // Matching uses the exact runtime class, so a subclass of a listed command class finds no
        // type.
        final CommandType type = CommandType.byType(value.getClass());

        final CommandExtraDataWriter extraDataSerializer = type.getExtraDataSerializer();

        byte[] extraData = null;
        // Extra data is rendered into its own buffer first, so it can be written as one blob and
        // so an empty result can leave its flag unset.
        if(extraDataSerializer != null) {
            final ByteArrayOutputStream extraDataOut = new ByteArrayOutputStream();
            final PrimitivesWriter extraDataWriter = new PrimitivesWriter(extraDataOut);
            extraDataSerializer.write(extraDataWriter, protocolVersion, value);
            extraData = extraDataOut.toByteArray();
        }

        // Null and empty caller data are treated alike: neither sets the flag nor writes a blob.
        // The same holds for extra data, so a writer that emits nothing looks the same on the wire
        // as a type with no writer.
        final boolean hasCallerData = value.getCallerData() != null && value.getCallerData().length > 0;
        final boolean hasExtraData = extraData != null && extraData.length > 0;

        // Example: SetTime with caller data gives flags 0x03, id 0x05, the caller blob, then the
        // extra blob; GetTime without caller data gives just 0x00 and 0x04.
        final byte flags = (byte)
            ((hasExtraData ? Flag_HasExtraData : 0) |
                (hasCallerData ? Flag_HasCallerData : 0));
        writer.WriteByte(flags);
        writer.WriteB7((byte)type.getId());

        if(hasCallerData) {
            writer.WriteBlob(value.getCallerData());
        }
        if(hasExtraData) {
            writer.WriteBlob(extraData);
        }
    }
    /**
     * Writes a command's extra data; version is the codec's protocolVersion, and command is
     * already known to be of the type's class.
     */
    public interface CommandExtraDataWriter {
        public void write(PrimitivesWriter writer, int version, Command command);
    }

    /**
     * Registry pairing each wire id with its command class and optional extra-data writer; a null
     * writer means the command carries no extra data. Each writer lambda casts the command to its
     * class, which holds because writeBody picks the type by that same class.
     */
    public static class CommandType {
        private CommandType(int id, Class<? extends Command> type, CommandExtraDataWriter extraDataSerializer) {
            this.id = id;
            this.type = type;
            this.extraDataSerializer = extraDataSerializer;
        }

        public static final CommandType DeactivateAdminMode = new CommandType(
            0x01, DeactivateAdminModeCommand.class, null);

        public static final CommandType Unbind = new CommandType(
            0x02, UnbindCommand.class, null);

        public static final CommandType Rebind = new CommandType(
            0x03, RebindCommand.class, null);

        public static final CommandType GetTime = new CommandType(
            0x04, GetTimeCommand.class, null);

        public static final CommandType SetTime = new CommandType(
            0x05, SetTimeCommand.class,
            (writer, version, value) -> CommandCodec.writeSetTimeCommandExtras(writer, (SetTimeCommand)value));

        public static final CommandType ChangeAdminMode = new CommandType(
            0x06, ChangeAdminModeCommand.class,
            (writer, version, value) -> CommandCodec.writeChangeAmdinModeCommandExtras(writer, (ChangeAdminModeCommand)value));

        public static final CommandType GetPushRecords = new CommandType(
            0x07, GetPushRecordsCommand.class, null);

        public static final CommandType GetPublicState = new CommandType(
            0x08, GetPublicStateCommand.class, null);

        public static final CommandType PrepareFileUpload = new CommandType(
            0x09, PrepareFileUploadCommand.class,
            (writer, version, value) -> CommandCodec.writePrepareFileUploadExtras(writer, (PrepareFileUploadCommand)value));

        public static final CommandType UploadFileChunk = new CommandType(
            0x0a, UploadFileChunkCommand.class,
            (writer, version, value) -> CommandCodec.writeUploadFileChunkExtras(writer, (UploadFileChunkCommand)value));

        public final static CommandType ActivateFirmware = new CommandType(
            0x0b, ActivateFirmwareCommand.class,
            (writer, version, value) -> CommandCodec.writeActivateFirmwareExtras(writer, (ActivateFirmwareCommand)value));

        public static final CommandType GetCustomCommandsDescriptor = new CommandType(
            0x0c, GetCustomCommandsDescriptorCommand.class, null);

        /**
         * Both custom-command types share one extras layout and differ only in id and class.
         */
        public static final CommandType ExecuteCustomOwnerModeCommand = new CommandType(
            0x0d, ExecuteCustomOwnerModeCommandCommand.class, (writer, version, value) ->
            CommandCodec.writeExecuteCustomCommandExtras(writer, (ExecuteCustomOwnerModeCommandCommand)value));

        public static final CommandType ExecuteCustomUnauthenticatedCommand = new CommandType(
            0x0e, ExecuteCustomUnauthenticatedCommandCommand.class, (writer, version, value) ->
            CommandCodec.writeExecuteCustomCommandExtras(writer, (ExecuteCustomUnauthenticatedCommandCommand)value));

        /**
         * TriggerLock's id 0x41 lies outside the 0x01 to 0x0e run of the other types, and its
         * writer is the only one that uses version.
         */
        public static final CommandType TriggerLock = new CommandType(
            0x41, TriggerLockCommand.class,
            (writer, version, value) -> CommandCodec.writeTriggerLockCommandExtras(writer, version, (TriggerLockCommand)value));

        /**
         * Search order for byId and byType; a type left out of this array cannot be found even
         * though its constant exists.
         */
        public static final CommandType[] commandTypes = new CommandType[] {
            DeactivateAdminMode, Unbind, Rebind, GetTime, SetTime, ChangeAdminMode, GetPushRecords,
            GetPublicState, PrepareFileUpload, UploadFileChunk, ActivateFirmware, GetCustomCommandsDescriptor,
            ExecuteCustomOwnerModeCommand, ExecuteCustomUnauthenticatedCommand, TriggerLock
        };

        public static CommandType byId(int id) {
            for(CommandType type: commandTypes) {
                if(type.id == id)
                    return type;
            }
            return null;
        }

        public static CommandType byType(Class<? extends Command> type) {
            for(CommandType ct: commandTypes) {
                if(ct.type == type)
                    return ct;
            }
            return null;
        }

        private final int id;
        private final Class<? extends Command> type;
        private final CommandExtraDataWriter extraDataSerializer;

        public CommandExtraDataWriter getExtraDataSerializer() {
            return extraDataSerializer;
        }

        public int getId() {
            return id;
        }
    }
}
