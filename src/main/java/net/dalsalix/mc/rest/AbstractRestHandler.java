/*
 * Template for REST calls. Subclasses decide how a request body is encoded and how response bytes
 * are decoded, while executeRequest builds the request, sends it through the given executor and
 * maps the response. Transport failures become ServerCommunicationException. Status codes of 300
 * and above become a TkException whose descriptor is parsed from the response body when that
 * yields an error code, and is otherwise built from the method, URI, status and body text. A 204
 * yields null, and any other status is decoded into the requested output type.
 */
package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.model.TkErrorDescriptor;

import java.lang.reflect.Type;

import net.dalsalix.mc.manager.ServerCommunicationException;
import net.dalsalix.mc.utils.Log;

public abstract class AbstractRestHandler implements RestHandler {
    private static final String TAG = AbstractRestHandler.class.getSimpleName();

    /**
     * Runs before setUri and setMethod, so any URI or method set here would be overwritten.
     */
    protected abstract <TIn> void applyRequestBody(HttpRequest.Builder builder, TIn body);

    /**
     * Used both for success bodies with the caller's type and for error bodies with
     * TkErrorDescriptor.class.
     */
    protected abstract <TOut> TOut parseOutput(byte[] data, Type outputType);

    @Override
    public <TIn, TOut> Promise<TOut> executeRequest(AsyncHttpRequestExecutor requestExecutor, String uri, HttpRequest.HttpMethod method, TIn body, Type outputType, CancellationToken ct) {
        HttpRequest.Builder builder = new HttpRequest.Builder();
        applyRequestBody(builder, body);

        HttpRequest request = builder
                .setUri(uri)
                .setMethod(method)
                .build();

        return requestExecutor.executeRequestAsync(request, ct)
                              .catchOnUi(e -> {
                                  Log.e(TAG, "executing request failed", e);
                                  throw new ServerCommunicationException(e);
                              })
                              .continueOnUi(result -> {
                                  int responseCode = result.getStatusCode();
                                  // Redirect statuses (3xx) are treated as errors here, just like
                                  // 4xx and 5xx.
                                  if (responseCode >= 300) {
                                      TkErrorDescriptor descriptor;
                                      // Used only when the body gives no usable descriptor: 401
                                      // maps to the unauthorized code, and every other error
                                      // status maps to the server error code.
                                      String errorCodeIfNotAuthorized = responseCode == 401 ?
                                              "RestHandler.Unauthorized" :
                                              "RestHandler.ServerError";
                                      try {
                                          descriptor =
                                                  result.getData() != null ?
                                                          parseOutput(result.getData(), TkErrorDescriptor.class) :
                                                          null;
                                          // A body that parses but carries no error code is
                                          // discarded in favour of the generated descriptor.
                                          if (descriptor != null && descriptor.getErrorCode() == null) {
                                              descriptor = null;
                                          }
                                      } catch (Exception e) {
                                          // Parse failures are swallowed, so a body that is not a
                                          // descriptor still produces a TkException rather than a
                                          // parse error.
                                          descriptor = null;
                                      }
                                      if (descriptor == null) {
                                          // Built from the method, the quoted URI, the status and
                                          // the body decoded as UTF-8, or the word null when there
                                          // is no body.
                                          String description = "REST " +
                                                  method +
                                                  " call to" +
                                                  " '" +
                                                  uri +
                                                  "'" +
                                                  " returned" +
                                                  " response: " +
                                                  responseCode +
                                                  " " +
                                                  (result.getData() != null ?
                                                          new String(result.getData(), java.nio.charset.StandardCharsets.UTF_8) :
                                                          "null");
                                          descriptor =
                                                  new TkErrorDescriptor(
                                                          errorCodeIfNotAuthorized,
                                                          /* errorMessage */ description,
                                                          /* verboseErrorMessage */ result.getData() !=
                                                                  null ?
                                                                  new String(result.getData(), java.nio.charset.StandardCharsets.UTF_8) :
                                                                  null);
                                      }
                                      throw new TkException(descriptor);
                                  }

                                  // A 204 carries no content, so null is returned without calling
                                  // parseOutput on missing data.
                                  if (responseCode == 204) {
                                      return null;
                                  }

                                  return parseOutput(result.getData(), outputType);
                              });

    }
}
