/*
 * Creates a fresh ActivationApi service from the current ApiClient on each call and turns Retrofit
 * Call results into plain return values, or into ApiException on failure.
 */
package app.chat.common;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/** Runs the synchronous ActivationApi calls, for code that is already off the main thread. */
public class ApiHelper {
    public static final String CODE_QUERY_PATH = "api/v1/code/query";

    public static ActivationApi api() {
        return ApiClient.getInstance().create(ActivationApi.class);
    }

    public static CodeQueryResponse queryCode(String url, CodeQueryRequest request) {
        // The path is appended with no separator, so url must end with a slash; a url ending in
        // "/" gives ".../api/v1/code/query".
        return execute(api().postRequest(url + CODE_QUERY_PATH, request));
    }

    public static CheckStatusResponse checkStatus(ActivationRequest request) {
        return execute(api().checkCode(request));
    }

    /** A chat completion with the given model; an error reply of any HTTP status comes back in its error. */
    public static ChatResponse chatCompletion(String model, Map<String, String> headers, ChatRequest request) {
        // Sets the model on the caller's own request object before sending it.
        request.model = model;
        try {
            // Sends an empty query map and the caller's headers; the URL comes from RequestOptions
            // with an empty argument.
            Response<ChatResponse> response = api().sendMessage(RequestOptions.completionsUrl(""), new HashMap<>(), headers, request).execute();
            // An unsuccessful reply's error body is parsed as a ChatResponse, so its error field
            // carries the server's message. An I/O failure becomes ApiException with code -1.
            return response.isSuccessful() ? response.body() : new Gson().fromJson(response.errorBody().charStream(), ChatResponse.class);
        } catch (IOException e) {
            throw new ApiException(e.getMessage(), null, -1, 0);
        }
    }

    public static <T> T execute(Call<T> call) {
        Response<T> response;
        try {
            response = call.execute();
        } catch (IOException e) {
            throw new ApiException(e.getMessage(), null, -1, 0);
        }
        // ErrorInfo is built before the success check, so both failure exceptions below carry the
        // status and message.
        ErrorInfo errorInfo = new ErrorInfo(response.code(), response.message());
        if (!response.isSuccessful()) {
            throw new ApiException("HTTP " + response.code(), errorInfo, response.code(), 0);
        }
        String contentType = response.headers().get("Content-Type");
        // A 2xx reply without a Content-Type header, or one whose type does not contain "json"
        // (for example text/html), throws InvalidContentTypeException instead of returning a body.
        if (contentType == null || !contentType.contains("json")) {
            throw new InvalidContentTypeException(contentType, errorInfo);
        }
        return response.body();
    }
}
