/*
 * Turns errors into localized message strings read from app resources through the stored Context.
 * Each public getMessage overload feeds either the private code-based resolver or the
 * ValidityError switch. Arbitrary exceptions are first unwrapped from AsyncException and then
 * handled only if they are a TkException, while TkException and TkErrorDescriptor each supply an
 * error code plus a descriptor. A code is matched first against special codes, then against
 * ValidityError constant names, and a response code from the descriptor's details refines
 * UnexpectedLockResponseError. Unrecognized or null input yields the generic message, and
 * NetworkRelatedError picks its text from a live connectivity check.
 */
package net.dalsalix.mc.manager;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.model.TkErrorDescriptor;

import java.util.Map;

import net.dalsalix.mc.common.R;
import net.dalsalix.mc.model.ValidityError;
import net.dalsalix.mc.utils.Log;

public class MessageResolverImpl implements MessageResolver {

    /**
     * Used both to resolve string resources and to look up the ConnectivityManager in
     * isNetworkOnline.
     */
    private Context context;

    public MessageResolverImpl(Context context) {
        this.context = context;
    }

    /**
     * Resolves in a fixed order: special codes, then ValidityError names, then the generic
     * fallback. For example, code UnexpectedLockResponseError with details {responseCode:
     * NotFullyAssembled} yields the NotFullyAssembled text, while any other or missing response
     * code yields the plain UnexpectedLockResponseError text. errorCode must not be null, since a
     * switch on a null String throws NullPointerException.
     */
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    private String getMessage(String errorCode, TkErrorDescriptor tkErrorDescriptor) {

        // Search for special ErrorCodes.
        switch (errorCode) {
            // Checked before the enum lookup, so this code gets its own text without needing a
            // ValidityError constant.
            case "CardCapacityExceeded":
                return getString(R.string.tk_tkexception__card_capacity_exceeded);
        }

        ValidityError validityError = null;
        try {
            // valueOf needs the exact, case-sensitive constant name; any other code throws
            // IllegalArgumentException and leaves validityError null.
            validityError = ValidityError.valueOf(errorCode);
        } catch (IllegalArgumentException e) {
            // Not a known ValidityError.
        }

        // Only this error is refined by the response code; when none is present or it has no
        // mapping, the enum's own message is used below.
        if (validityError == ValidityError.UnexpectedLockResponseError) {
            String responseCode = getResponseCode(tkErrorDescriptor);
            if (responseCode != null) {
                String message = getMessageForResponseCode(responseCode);
                if (message != null) {
                    return message;
                }
            }
        }

        if (validityError != null) {
            return getMessage(validityError);
        }

        // Reached only for codes that are neither special codes nor ValidityError names.
        return unkownMessage();
    }

    /**
     * Returns null for any response code without a dedicated message so the caller can fall back;
     * only NotFullyAssembled is mapped here.
     */
    private String getMessageForResponseCode(String responseCode) {
        if (responseCode == null) {
            return null;
        }

        switch (responseCode) {
            case "NotFullyAssembled":
                return getString(R.string.tk_response_code_message_NotFullyAssembled);
        }
        return null;
    }

    /**
     * Reads the responseCode entry from the descriptor's error details. A non-String value is
     * turned into text with toString, so an Integer 5 becomes "5", which then has no mapping.
     */
    private static String getResponseCode(TkErrorDescriptor tkErrorDescriptor) {
        if (tkErrorDescriptor == null) {
            return null;
        }

        // instanceof is also false for null details, so missing details yield null without a cast
        // failure.
        if (!(tkErrorDescriptor.getErrorDetails() instanceof Map)) {
            return null;
        }

        Object responseCodeObject = ((Map) tkErrorDescriptor.getErrorDetails()).get("responseCode");

        if (responseCodeObject != null) {
            return responseCodeObject.toString();
        }

        return null;
    }


    private String getString(int resId) {
        return context.getString(resId);
    }

    /**
     * Shared fallback for null input, unrecognized codes, non-Tk exceptions and ValidityErrors
     * without a case of their own.
     */
    private String unkownMessage() {
        return this.getString(R.string.tk_validityerror_generic);
    }

    /**
     * Gets an error message string for a {@link TkException}
     *
     * @param e Exception for which a message should be retrieved.
     * @return The error message.
     */
    @Override
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    public String getMessage(TkException e) {
        // A null exception gets the generic message instead of failing on getErrorCode.
        if (e == null) {
            return unkownMessage();
        }
        return getMessage(e.getErrorCode(), e.getTkErrorDescriptor());
    }

    /**
     * Gets an error message string for a {@link TkErrorDescriptor}
     *
     * @param tkErrorDescriptor TkErrorDescriptor for which a message should be retrieved.
     * @return The error message.
     */
    @Override
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    public String getMessage(TkErrorDescriptor tkErrorDescriptor) {
        if (tkErrorDescriptor == null) {
            return unkownMessage();
        }
        return getMessage(tkErrorDescriptor.getErrorCode(), tkErrorDescriptor);
    }

    /**
     * Gets an error message string for an arbitrary {@link Exception}
     *
     * @param exception Exception for which a message should be retrieved.
     * @return The error message.
     */
    @Override
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    public String getMessage(Exception exception) {

        // Unwraps a single AsyncException layer so a TkException raised inside async work still
        // gets its specific message. If the source is null or not a TkException, the exception is
        // logged and the generic message is returned.
        if (exception instanceof AsyncException) {
            exception = ((AsyncException) exception).getSyncSrcException();
        }

        if (exception instanceof TkException) {
            return getMessage((TkException) exception);
        }

        Log.d(MessageResolverImpl.class.getName(), "Unknown Exception", exception);
        return unkownMessage();
    }

    /**
     * Gets an error message string for a {@link ValidityError}
     *
     * @param validityError ValidityError for which a message should be retrieved.
     * @return The error message.
     */
    @Override
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    public String getMessage(ValidityError validityError) {


        // validityError must not be null, since switching on a null enum throws
        // NullPointerException.
        switch (validityError) {
            case Ok: {
                return getString(R.string.tk_validityerror_ok);
            }
            case NfcTransportError: {
                return getString(R.string.tk_validityerror_nfctransporterror);
            }
            case IllegalCardState: {
                return getString(R.string.tk_validityerror_illegalcardstate);
            }
            case Forbidden: {
                return getString(R.string.tk_validityerror_forbidden);
            }
            case ConcurrencyError: {
                return getString(R.string.tk_validityerror_concurrencyerror);
            }
            case LockProtocolError: {
                return getString(R.string.tk_validityerror_lockprotocolerror);
            }
            case UnexpectedLockResponseError: {
                return getString(R.string.tk_validityerror_unexpectedlockresponseerror);
            }
            case UnknownCard: {
                return getString(R.string.tk_validityerror_unknowncard);
            }
            case IllegalLockState: {
                return getString(R.string.tk_validityerror_illegallockstate);
            }
            case WrongLockMode: {
                return getString(R.string.tk_validityerror_wronglockmode);
            }
            case LockFwTooOld:
                return getString(R.string.tk_validityerror_lockfwtooold);
            case DifferentDevice:
                return getString(R.string.tk_validityerror_differentdevice);
            case SessionBroken:
                return getString(R.string.tk_validityerror_session_broken);
            case RecoverableCardProtocolError: {
                return getString(R.string.tk_validityerror_cardprotocolerror_recoverable);
            }
            case CardProtocolError: {
                return getString(R.string.tk_validityerror_cardprotocolerror);
            }
            case NetworkRelatedError: {
                //get network state

                int networkStateMessage = R.string.tk_validityerror_networkrelatederror;

                // The no-internet text is chosen when neither mobile nor Wi-Fi reports CONNECTED,
                // which also covers a missing ConnectivityManager or a failed query.
                if (!isNetworkOnline()) {
                    networkStateMessage = R.string.tk_validityerror_networkrelatederror_nointernet;
                }

                return getString(networkStateMessage);
            }
            case ServerSideError: {
                return getString(R.string.tk_validityerror_serversideerror);
            }
            case LockCommunicationError: {
                return getString(R.string.tk_validityerror_lockcommunicationerror);
            }
            case TransportProtocolError: {
                return getString(R.string.tk_validityerror_transportprococolerror);
            }
            // There is no return here, so Generic logs and then falls through to the default
            // generic message.
            case Generic: {
                Log.d(MessageResolverImpl.class.getName(), "Generic Exception");
            }
            default: {
                return unkownMessage();
            }

        }

    }

    /**
     * Returns true only when the mobile or Wi-Fi network is in state CONNECTED. CONNECTING, other
     * transport types, a missing ConnectivityManager, or any exception during the query (which is
     * logged) all give false.
     */
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    public boolean isNetworkOnline() {
        boolean isNetworkOnline = false;
        try {

            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm == null) {
                return isNetworkOnline;
            }

            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                isNetworkOnline = true;
            } else {
                // Wi-Fi is consulted only when the mobile network is not connected.
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
                    isNetworkOnline = true;
            }

        } catch (Exception ex) {
            Log.d(MessageResolverImpl.class.getName(), "Can't load ConnectivityManager", ex);
        }
        return isNetworkOnline;
    }
}
