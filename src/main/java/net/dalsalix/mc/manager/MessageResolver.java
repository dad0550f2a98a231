/*
 * Turns errors of several kinds into message strings, and each overload needs
 * ACCESS_NETWORK_STATE. Overloads are chosen by static type, so a TkException held as Exception
 * goes to getMessage(Exception).
 */
package net.dalsalix.mc.manager;

import android.Manifest;

import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.model.TkErrorDescriptor;

import net.dalsalix.mc.model.ValidityError;

public interface MessageResolver {
    @RequiresPermission(value = Manifest.permission.ACCESS_NETWORK_STATE)
    String getMessage(Exception exception);

    @RequiresPermission(value = Manifest.permission.ACCESS_NETWORK_STATE)
    String getMessage(TkException exception);

    @RequiresPermission(value = Manifest.permission.ACCESS_NETWORK_STATE)
    String getMessage(TkErrorDescriptor errorDescriptor);

    @RequiresPermission(value = Manifest.permission.ACCESS_NETWORK_STATE)
    String getMessage(ValidityError validityError);
}
