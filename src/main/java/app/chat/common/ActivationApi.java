/*
 * Declares a Retrofit service in which every call is a POST. Four calls take a full URL from the
 * caller: three of these also take query parameters, and one of them takes headers too. The other
 * three post to fixed relative paths to activate, check and deactivate codes, resolved against the
 * client's base URL.
 */
package app.chat.common;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface ActivationApi {
    @POST
    Call<ChatResponse> sendPrompt(@Url String url, @QueryMap Map<String, String> options,
                                          @Body PromptRequest request);
    @POST
    Call<ChatResponse> sendMessage(@Url String url, @QueryMap Map<String, String> options,
                                @HeaderMap Map<String, String> headers,
                                @Body ChatRequest request);

    /**
     * Returns the raw ResponseBody, so the caller reads and parses the reply itself.
     */
    @POST
    Call<ResponseBody> sendRawRequest(@Url String url, @QueryMap Map<String, String> options,
                                      @Body RawRequest request);

    @POST("api/v1/code/active")
    Call<CommonResponse> activate(@Body ActivateRequest request);

    @POST("api/v2/code/check")
    Call<CheckStatusResponse> checkCode(@Body ActivationRequest request);

    @POST("api/v2/code/deactive")
    Call<CommonResponse> deactivate(@Body DeactivateRequest request);

    @POST
    Call<CodeQueryResponse> postRequest(@Url String url, @Body CodeQueryRequest request);
}
