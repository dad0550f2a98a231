package net.dalsalix.mc.tlcp;

import net.dalsalix.mc.model.SymmetricKey;

/** Finds the symmetric key a crypt container names by its key reference; null if unknown. */
public interface CertificateStore {

    SymmetricKey readSymmetricKey(byte[] keyRef);
}
