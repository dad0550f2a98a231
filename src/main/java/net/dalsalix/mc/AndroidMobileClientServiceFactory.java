/*
 * Adds three accessors, for a MessageResolver, an ExceptionManager and a CardManager, to
 * everything MobileClientServiceFactory declares.
 */
package net.dalsalix.mc;

import net.dalsalix.mc.manager.CardManager;
import net.dalsalix.mc.manager.ExceptionManager;
import net.dalsalix.mc.manager.MessageResolver;

public interface AndroidMobileClientServiceFactory extends MobileClientServiceFactory {
    MessageResolver getMessageResolver();

    ExceptionManager getExceptionManager();

    CardManager getCardManager();
}
