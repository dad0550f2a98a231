/*
 * Decodes serialized messages into entities and pulls out what a session needs. A top-level
 * message is deserialized with MessageCodec, and decodeAndVisitRecords then walks its records
 * recursively. Nested messages and crypt subjects are unpacked, and each decoded entity other than
 * a crypt subject is wrapped in a RecordContainer and passed to a visitor. processHelloMessage
 * gathers the nonce and public state into a Session, while processResponseMessage gathers every
 * non-null payload. Crypt containers use the codec chosen once in the constructor.
 */
package net.dalsalix.mc.tlcp.manager;

import com.zallevo.mobile.utils.Func1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;
import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.Codec;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.CryptContainerCodec;
import net.dalsalix.mc.tlcp.codec.CryptSubject;
import net.dalsalix.mc.tlcp.codec.FallbackDecoder;
import net.dalsalix.mc.tlcp.codec.MessageCodec;
import net.dalsalix.mc.tlcp.codec.NonceCodec;
import net.dalsalix.mc.tlcp.codec.PassThroughCodec;
import net.dalsalix.mc.tlcp.codec.PrimitivesReader;
import net.dalsalix.mc.tlcp.codec.PublicStateCodec;
import net.dalsalix.mc.tlcp.codec.ResponseCodec;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.Nonce;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.utils.Holder;

public class TapkeyMessageManager {

    /**
     * Set once at construction and reused for every crypt-container record, unlike the other
     * codecs, which are created per lookup.
     */
    private final Codec<? extends Entity> cryptContainerCodec;

    public TapkeyMessageManager(CertificateStore certificateStore, int protocolVersion) {

        Codec<? extends Entity> passthroughCodec = new PassThroughCodec(RecordType.CryptContainer);

        // With a certificate store, the real crypt-container codec is wrapped in a FallbackDecoder
        // together with the pass-through codec. Without one, containers are only passed through
        // undecoded.
        if (certificateStore != null) {
            this.cryptContainerCodec = new FallbackDecoder<Entity>(
                    new CryptContainerCodec(certificateStore, protocolVersion),
                    passthroughCodec);
        }
        else {
            this.cryptContainerCodec = passthroughCodec;
        }
    }

    @SneakyThrows
    private void decodeAndVisitRecords(List<TapkeyRecord> records,
                                       final Func1<RecordContainer, Boolean, RuntimeException> visitor) {

        // A visitor returning FALSE breaks only the loop at the current nesting level, so the
        // outer loop of a recursive call keeps going.
        for (TapkeyRecord record : records) {

            Codec<? extends Entity> typeCodec = getRecordTypeCodec(record.getRecordType());

            if (typeCodec == null)
                continue;

            Entity entity = decodeEntity(typeCodec, record.getPayload());

            // A nested message's records are visited first. The message itself is then still
            // handed to the visitor, since this branch does not continue.
            if (entity instanceof TapkeyMessage) {
                decodeAndVisitRecords(((TapkeyMessage) entity).getRecords(), visitor);
            }

            // A crypt subject's payload is parsed as a single record and visited in its place. The
            // subject entity itself never reaches the visitor.
            if (entity instanceof CryptSubject) {
                TapkeyRecord subjectRecord = decodeSubject(((CryptSubject) entity));
                decodeAndVisitRecords(Arrays.asList(subjectRecord), visitor);
                continue;
            }

            RecordContainer processResult = new RecordContainer(entity);

            if (Boolean.FALSE.equals(visitor.invoke(processResult))) {
                break;
            }
        }
    }

    @SneakyThrows
    private TapkeyRecord decodeSubject(CryptSubject entity) {
        try {
            return MessageCodec.readRecord(new PrimitivesReader(new ByteArrayInputStream(entity.getPayload())));
        }
        catch (Exception ex) {
            // readRecord may throw IOException without declaring it
            if (ex instanceof IOException) {
                // IOException is mapped to ProtocolException code 28, and anything else is
                // rethrown unchanged; @SneakyThrows allows checked exceptions through undeclared.
                throw new ProtocolException(28);
            }
            throw ex;
        }
    }

    @SneakyThrows
    private Entity decodeEntity(Codec<? extends Entity> typeCodec, byte[] payload) {
        return typeCodec.read(new ByteArrayInputStream(payload));
    }

    /**
     * An unlisted record type throws UnsupportedOperationException, which aborts the whole walk,
     * including any outer levels.
     */
    private Codec<? extends Entity> getRecordTypeCodec(RecordType recordType) {
        switch (recordType) {
            case CryptContainer:
                return cryptContainerCodec;

            case Response:
                return new ResponseCodec();

            case Message:
                return new MessageCodec();

            case SessionNonce:
                return new NonceCodec();

            case PublicState:
                return new PublicStateCodec();

            default:
                throw new UnsupportedOperationException();

        }
    }

    private List<Entity> processResponseMessage(TapkeyMessage message) {

        // The capacity comes from the top-level record count only, and the list grows if nested
        // records add more.
        final List<Entity> payloads = new ArrayList<Entity>(message.getRecords().size());

        decodeAndVisitRecords(message.getRecords(), new Func1<RecordContainer, Boolean, RuntimeException>() {

            @Override
            public Boolean invoke(RecordContainer param) {
                if (param.getPayload() != null) {
                    payloads.add(param.getPayload());
                }
                // Always continuing means every record at every level is collected.
                return Boolean.TRUE;
            }
        });

        return payloads;
    }

    @SneakyThrows
    public Session processHelloMessage(ServerClockTime clockTime, byte[] serializedTapkeyMessaged) {

        TapkeyMessage message = CodecUtils.deserialize(serializedTapkeyMessaged, new MessageCodec());

        // Holders let the anonymous visitor write results out. If a nonce or state appears more
        // than once, the last one visited wins.
        final Holder<Nonce> nonceHolder = new Holder<>();
        final Holder<PublicState> stateHolder = new Holder<>();

        decodeAndVisitRecords(message.getRecords(),
                new Func1<RecordContainer, Boolean, RuntimeException>() {
                    @Override
                    public Boolean invoke(RecordContainer param) {
                        if (param.getPayload() instanceof Nonce) {
                            nonceHolder.value = (Nonce) param.getPayload();
                        }

                        if (param.getPayload() instanceof PublicState) {
                            stateHolder.value = (PublicState) param.getPayload();
                        }

                        return Boolean.TRUE;
                    }
                });

        // Both a session nonce and a public state are required, otherwise code 0 is thrown.
        if (nonceHolder.value == null || stateHolder.value == null)
            throw new ProtocolException(0);

        // The last argument is true only when the public state reports at least one push record.
        return new Session(clockTime,
                stateHolder.value,
                true,
                nonceHolder.value,
                stateHolder.value.getNofPushRecords() > 0);
    }

    @SneakyThrows
    public List<Entity> processResponseMessage(byte[] serializedTapkeyMessaged) {
        return processResponseMessage(CodecUtils.deserialize(serializedTapkeyMessaged, new MessageCodec()));
    }
}
