package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.tlcp.model.PassThroughRecord;

/** Takes the records a lock passed on during one exchange, for the user (null: none) it ran for. */
public interface PassThroughConsumer {

    void consume(String userId, List<PassThroughRecord> passThroughRecords);
}
