package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.tlcp.model.PassThroughRecord;

/** Hands the records a lock passes on for the server to the server. */
public interface PassThroughManager {

    void processPassThroughRecords(String userId, String lockId, List<PassThroughRecord> passThroughRecords);
}
