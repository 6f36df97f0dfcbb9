/*
 * Retrofit declarations of the server's endpoints: login, registration, devices, user info, login
 * token, the activation code query, check, activate and deactivate calls, and image generation.
 * Each one returns an RxJava Observable. Relative paths resolve against ApiClient's base URL.
 * getChatUrl takes a full URL instead.
 */
package app.chat.common;

import core.common.LoginRequest;
import core.common.LoginResponse;
import core.common.RegisterRequest;
import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ApiService {
    @POST("api/v1/user/login")
    Observable<LoginResponse> login(@Body LoginRequest request);

    @POST("api/v1/user/register")
    Observable<CommonResponse> register(@Body RegisterRequest request);

    @GET("api/v1/user/devices")
    Observable<DeviceListResponse> getDevices();

    @GET
    Observable<CodeQueryResponse> getChatUrl(@Url String url);

    /**
     * Passes Authorization explicitly; ApiClient's interceptor leaves a request that already has
     * this header untouched.
     */
    @POST("api/v1/code/query")
    Observable<CodeQueryResponse> queryCode(@Header("Authorization") String authorization, @Body CodeQueryRequest request);

    /** The same query, as ChatSettingsAct's key lookup calls it. */
    @POST("api/v1/code/query")
    Observable<ApiKeyResponse> getApiKey(@Header("Authorization") String authorization, @Body ApiKeyRequest request);

    /**
     * The status check and deactivation use v2 paths, while the other code endpoints use v1.
     */
    @POST("api/v2/code/check")
    Observable<CheckStatusResponse> checkStatus(@Body ActivationRequest request);

    @POST("api/v1/code/active")
    Observable<CommonResponse> activate(@Body ActivateRequest request);

    @POST("api/v2/code/deactive")
    Observable<CommonResponse> deactivate(@Body DeactivateRequest request);

    @GET("api/v1/user/info")
    Observable<UserInfoResponse> getUserInfo();

    @GET("api/v1/user/login_token")
    Observable<LoginTokenResponse> getLoginToken();

    /**
     * Unlike the other paths it has no "api/" prefix, and it takes a map of extra headers besides
     * Authorization.
     */
    @POST("v1/images/generations")
    Observable<ImageResponse> generateImages(@Header("Authorization") String authorization, @HeaderMap Map<String, String> headers,
                                             @Body ImageRequest request);
}
