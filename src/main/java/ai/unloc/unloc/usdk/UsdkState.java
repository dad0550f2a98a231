/*
 * Holds the list of per-key states that Usdk publishes to its listeners.
 */
package ai.unloc.unloc.usdk;

import java.util.List;

public class UsdkState {
    public final List<UsdkKeyState> keyStates;

    public UsdkState(List<UsdkKeyState> keyStates) {
        this.keyStates = keyStates;
    }
}
