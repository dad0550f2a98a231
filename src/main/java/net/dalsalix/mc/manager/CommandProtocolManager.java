package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.CommandResult;

import java.util.List;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;

/** Turns commands into TLCP messages signed with the users' keys and runs them against a target. */
public interface CommandProtocolManager {

    /** Where keys and push records for a lock come from (the store, or the server). */
    interface CryptArtifactsProvider {

        List<PushPackage> getPushRecords(byte[] lockId);

        void confirmPushRecords(byte[] lockId);

        List<UserCryptArtifacts> getUserCryptArtifacts(byte[] lockId, Long revocationListSerialNumber, Session session,
                                                       CancellationToken cancellationToken);

        void invalidateCryptArtifacts(InternalUser user, CryptArtifacts cryptArtifacts);
    }

    /** One message to send: its records, the key store its answer is read with, and how to read it. */
    interface CommandNdefMessageProvider {

        List<byte[]> getCommandMessageRecords(Session session, Integer authorization) throws ProtocolException;

        CertificateStore getCertificateStore();

        Object parseResponses(List<? extends Entity> entities);

        void confirmCommand();
    }

    /** Sends messages to the lock for a user (null: none) and tells how the lock answered. */
    interface CommandTarget {

        Promise<CommandResult.UserCommandResult> executeCommandAsync(Session session, InternalUser user,
                                                                     List<CommandNdefMessageProvider> messageProviders,
                                                                     CancellationToken cancellationToken);
    }

    interface CryptArtifactsAndNdefMessages {

        CryptArtifacts getCryptArtifacts();

        List<CommandNdefMessageProvider> getNdefMessages();
    }

    interface CryptArtifactsAndUserCommandResult {

        CryptArtifacts getCryptArtifacts();

        CommandResult.UserCommandResult getUserCommandResult();
    }

    List<CryptArtifactsProvider> createDefaultCryptArtifactsProvider();

    List<CryptArtifactsProvider> createStaticCryptArtifactsProvider(CryptArtifacts cryptArtifacts);

    CryptArtifactsAndNdefMessages createCommandNdef(PublicState publicState, Command command, InternalUser user,
                                                    CryptArtifacts cryptArtifacts, boolean lastAttempt);

    TapkeyRecord createSimpleCommandRecord(int protocolVersion, Command command) throws ProtocolException;

    Promise<CommandResult> executeCommandAsync(CommandTarget target, Session session, Command command,
                                               List<CryptArtifactsProvider> cryptArtifactsProviders,
                                               CancellationToken cancellationToken);

    Promise<Void> syncLockAsync(CommandTarget target, Session session, List<CryptArtifactsProvider> cryptArtifactsProviders,
                                CancellationToken cancellationToken);
}
