package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.KeyValuePair;

import java.util.List;

import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.Entity;

/** The continuation of a command target once connected: exchanges the providers' messages. */
final class CommandRecordTransceiver
        implements Func1<Void, Promise<List<KeyValuePair<CommandProtocolManager.CommandNdefMessageProvider, List<Entity>>>>, Exception> {

    private final CommandExecutionFacadeImpl facade;
    private final List providers;
    private final Session session;
    private final TlcpConnection connection;
    private final InternalUser user;
    private final CancellationToken cancellationToken;
    private final List consumedRecords;

    CommandRecordTransceiver(CommandExecutionFacadeImpl facade, List providers, Session session, TlcpConnection connection,
                             InternalUser user, CancellationToken cancellationToken, List consumedRecords) {
        this.facade = facade;
        this.providers = providers;
        this.session = session;
        this.connection = connection;
        this.user = user;
        this.cancellationToken = cancellationToken;
        this.consumedRecords = consumedRecords;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Promise<List<KeyValuePair<CommandProtocolManager.CommandNdefMessageProvider, List<Entity>>>> invoke(Void unused) {
        return facade.exchangeCommandMessagesAsync(providers, session, connection, user, cancellationToken, consumedRecords, unused);
    }
}
