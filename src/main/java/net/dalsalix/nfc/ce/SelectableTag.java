/*
 * Models an emulated application that answers only after the reader selects its AID. The selection
 * is recorded until onDeactivated clears it, and every later command goes to the processAppCommand
 * hook that subclasses override.
 */
package net.dalsalix.nfc.ce;

import java.util.Arrays;

import net.dalsalix.nfc.APDU;

public class SelectableTag {
  private final byte[] aid;
  private boolean appSelected;
  
  public SelectableTag(byte[] aid) {
    this.aid = aid;
  }

  public void onDeactivated(int reason) {
    this.appSelected = false;
  }

  public byte[] processCommandApdu(byte[] commandApdu, ResponseConsumer responseConsumer) {
    APDU apdu = APDU.parse(commandApdu);

    // Matches SELECT by DF name (P1 04) for the first or only occurrence (P2 low bits 00) when the
    // data equals the AID exactly; selecting again calls onAppSelected again.
    if (apdu.getCla() == 0 &&
        apdu.getIns() == ISO7816Constants.INS_SELECT_FILE &&
        apdu.getP1() == 0x04 &&
        (apdu.getP2() & 0x03) == 0x00 && Arrays.equals(apdu.getData(), aid)) {
      appSelected = true;
      onAppSelected(apdu);
      return ISO7816Constants.SW_NO_ERROR;    
    }

    if (!appSelected) {
      return ISO7816Constants.SW_FILE_NOT_FOUND;
    }
    
    if (!processAppCommand(apdu, responseConsumer)) {
      return ISO7816Constants.SW_FUNC_NOT_SUPPORTED;
    }
    
    // Null means there is no immediate reply; the subclass answers later through responseConsumer.
    return null;
  }

  protected void onAppSelected(APDU apdu) {

  }

  protected boolean processAppCommand(APDU apdu, ResponseConsumer responseConsumer) {
    return false;
  }

  public interface ResponseConsumer {
    void sendResponseApdu(byte[] apdu);
  }
}
