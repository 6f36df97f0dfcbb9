/*
 * Runs the sign-in and sign-up screen for an account service and, after a successful login, checks
 * whether the device holds a valid activation. Clicks go through onClick to validateInput, which
 * copies and checks the form fields, then to login or register, each an Rx request added with
 * addDisposable. A good login stores its tokens in UserSession and starts checkActiveDevice; that
 * check verifies the device's activation code, records the result and may fetch an auth code
 * through fetchChatUrl or fetchAuthUrl. When the check completes it opens MAct and closes this
 * screen. The loginMode flag picks which form the bound layout shows and which title is used.
 */
package com.ixbevan.star.wars.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableBoolean;

import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.AA;
import com.extstars.android.ui.BaseEnjoyActivity;

import core.common.ActLoginBinding;
import core.common.ActivationUtils;
import app.chat.common.ApiClient;
import app.chat.common.ApiService;
import app.chat.common.ApiSubscriber;
import app.chat.common.CheckStatusResponse;
import app.chat.common.ClipboardHelper;
import app.chat.common.CodeQueryRequest;
import app.chat.common.CodeQueryResponse;
import app.chat.common.CommonResponse;
import app.chat.common.DateUtil;
import app.chat.common.DeviceInfo;
import app.chat.common.DeviceListResponse;
import core.common.DeviceType;
import core.common.LoginRequest;
import core.common.LoginResponse;
import core.common.RegisterRequest;
import app.chat.common.RequestOptions;
import app.chat.common.MapFunction;
import app.chat.common.RxTransformers;
import app.chat.common.SchedulerProvider;
import app.chat.common.SessionEditor;
import app.chat.common.StringCodec;
import app.chat.common.StringUtils;
import app.chat.common.ToastUtils;
import app.chat.common.UserSession;
import app.chat.common.WebLauncher;
import app.chat.common.PreferenceUtils;

public class LoginAct extends BaseEnjoyActivity implements View.OnClickListener {

    /**
     * Inflated in initView; every other method reads the form through it, so it must not be used
     * before initView runs.
     */
    public ActLoginBinding binding;
    public ObservableBoolean loginMode;
    /**
     * Set by validateInput from the form, then passed to login or register by onClick. register's
     * error toast for code 101 also reads it.
     */
    public String email;
    public String password;
    /**
     * Only read from the form in register mode. In login mode it keeps whatever value it last had.
     */
    public String nickname;

    // Cleared while a login request is in flight
    public static boolean loggingIn = true;

    /**
     * loginMode starts true, so the screen opens on the login form and getPageTitle returns the
     * login title.
     */
    public LoginAct() {
        loginMode = new ObservableBoolean(true);
    }

    @Override
    public String getPageTitle() {
        if (loginMode.get()) {
            return getString(R.string.login);
        }
        return getString(R.string.register);
    }

    @Override
    public void initView(Bundle bundle) {
        binding = DataBindingUtil.setContentView(this, R.layout.act_login);
        // Passing the observable flag to the layout lets it switch between the login and register
        // forms by itself whenever loginMode.set is called.
        binding.setLoginMode(loginMode);

        binding.tvLogin.setOnClickListener(this);
        binding.tvForget.setOnClickListener(this);
        binding.tvRegister.setOnClickListener(this);
        binding.tvToLogin.setOnClickListener(this);
        binding.tvToRegister.setOnClickListener(this);

        // Prefills the email that validateInput saved under the same key on an earlier attempt.
        email = PreferenceUtils.getString("sp_user_email", "");
        if (!TextUtils.isEmpty(email)) {
            binding.etEmail.setText(email);
        }
    }

    /**
     * Runs only after a login has stored an access token. It keeps the loading indicator up from
     * login and always hides it in onComplete.
     */
    public final void checkActiveDevice() {
        addDisposable(ApiClient.getInstance().create(ApiService.class)
                .getDevices()
                .map(new MapFunction<DeviceListResponse, CheckStatusResponse>() {
                    @Override
                    public CheckStatusResponse apply(DeviceListResponse response) throws Exception {
                        if (response != null && response.isSuccess()) {
                            // Only the first device in the list is checked.
                            DeviceInfo deviceInfo = response.devices.get(0);
                            // The serial joins the user id and the encoded activation code. For
                            // example, user id 42 with an encoded code E gives "42@E". The same
                            // string is used for the signature check and the status request.
                            String serial = UserSession.current().getUserId() + "@" + StringCodec.encode(deviceInfo.activeCode);
                            // The checks run in a chain, and each one runs only if the one before
                            // passed: first the device id must match this device, then the code
                            // must verify against the serial with the app key, and only then is
                            // the remote status asked. Failing any step returns the fallback
                            // response at the end.
                            boolean active = ActivationUtils.isCurrentDevice(deviceInfo.deviceId);
                            if (active) {
                                active = ActivationUtils.verify(deviceInfo.activeCode, serial, AA.getVerifyKey());
                            }
                            if (active) {
                                CheckStatusResponse response1 = ActivationUtils.checkStatus(serial, UserSession.getAccessToken());
                                if (response1 != null && response1.isSuccess()) {
                                    // The encoded code is kept as the session's auth key, and the
                                    // raw code goes to AA. This happens only when the remote
                                    // status check succeeds.
                                    UserSession.current().setAuthKey(StringCodec.encode(deviceInfo.activeCode));
                                    UserSession.save();
                                    AA.getInstance().setActiveCode(deviceInfo.activeCode);
                                    if (DeviceType.isChatMode()) {
                                        fetchChatUrl(deviceInfo.activeCode);
                                    } else if (DeviceType.isAuthMode()) {
                                        fetchAuthUrl(deviceInfo.activeCode);
                                    }
                                }
                                // The status response is returned even when it did not succeed, so
                                // onSuccess must test it again.
                                return response1;
                            }
                        }
                        return new CheckStatusResponse("");
                    }
                })
                .subscribeOn(SchedulerProvider.io())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new ApiSubscriber<CheckStatusResponse>() {
                    @Override
                    public void onSuccess(CheckStatusResponse response) {
                        if (response != null && response.isSuccess() && response.checkInfo != null) {
                            // The activation state is persisted only if the response carries
                            // checkInfo. A success without it changes nothing, and no toast is
                            // shown.
                            PreferenceUtils.putLong("sp_active_check_time_key", System.currentTimeMillis());
                            UserSession.setCheckInfo(response.checkInfo);
                            UserSession.save();
                            AA.setActivated(true);
                            ToastUtils.show(LoginAct.this, R.string.app_vip_is_active);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        hideLoading();
                        WebLauncher.start(LoginAct.this, MAct.class);
                        finish();
                    }
                }));
    }

    /**
     * The code is appended to the request query as it is. The reply's URL is then parsed, and its
     * "code" query parameter becomes the auth code in AA.
     */
    public final void fetchChatUrl(String code) {
        addDisposable(ApiClient.getInstance().create(ApiService.class)
                .getChatUrl("https://relay.example/chaturl?request_key=" + code)
                .subscribeOn(SchedulerProvider.io())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new ApiSubscriber<CodeQueryResponse>() {
                    @Override
                    public void onSuccess(CodeQueryResponse response) {
                        if (response != null && response.data != null && StringUtils.isValidUrl(response.data.url)) {
                            Uri uri = Uri.parse(response.data.url);
                            if (uri != null) {
                                String code2 = uri.getQueryParameter("code");
                                // getQueryParameter gives null when the URL has no "code"
                                // parameter, and that null is passed to setAuthCode.
                                AA.getInstance().setAuthCode(code2);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {

                    }
                }));
    }

    /**
     * Does the same as fetchChatUrl, but obtains the URL through queryCode with the authorization
     * header and the code in a request body.
     */
    public final void fetchAuthUrl(String code) {
        addDisposable(ApiClient.getInstance().create(ApiService.class)
                .queryCode(RequestOptions.getAuthorization(), new CodeQueryRequest(code))
                .subscribeOn(SchedulerProvider.io())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new ApiSubscriber<CodeQueryResponse>() {
                    @Override
                    public void onSuccess(CodeQueryResponse response) {
                        if (response != null && response.data != null && StringUtils.isValidUrl(response.data.url)) {
                            Uri uri = Uri.parse(response.data.url);
                            if (uri != null) {
                                String code2 = uri.getQueryParameter("code");
                                AA.getInstance().setAuthCode(code2);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {

                    }
                }));
    }

    public final void updateTitle() {
        if (loginMode.get()) {
            setTitle(R.string.login);
        } else {
            setTitle(R.string.register);
        }
    }

    /**
     * Checks run in order and stop at the first failure, which gets its own toast. Email is
     * checked for emptiness, then for format. Password is checked for emptiness, then for a length
     * of at least 6. In register mode the nickname must be non-empty and must differ from the
     * password.
     */
    public final boolean validateInput() {
        email = binding.etEmail.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            ToastUtils.show(this, R.string.email_can_not_null);
            return false;
        } else if (!ClipboardHelper.isEmail(email)) {
            ToastUtils.show(this, R.string.email_is_not_right);
            return false;
        }
        // The email is saved before the password is checked, so a valid email is kept for the next
        // start even if the rest of the form fails.
        PreferenceUtils.putString("sp_user_email", email);
        password = binding.etPsw.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            ToastUtils.show(this, R.string.psw_can_not_null);
            return false;
        } else if (password.length() < 6) {
            ToastUtils.show(this, R.string.psw_length_is_not_right);
            return false;
        }
        if (!loginMode.get()) {
            nickname = binding.etNick.getText().toString().trim();
            if (TextUtils.isEmpty(nickname)) {
                ToastUtils.show(this, R.string.nick_can_not_null);
                return false;
            } else if (nickname.equals(password)) {
                ToastUtils.show(this, R.string.nick_and_psw_is_the_same);
                return false;
            }
        }
        return true;
    }

    public void login(String email, String psw) {
        hideKeyboard();
        showLoading();
        // Stays false until the request ends.
        loggingIn = false;
        LoginRequest request = new LoginRequest();
        request.clientId = RequestOptions.getClientId();
        request.clientSecret = RequestOptions.getClientSecret();
        request.email = email;
        request.password = psw;
        addDisposable(ApiClient.getInstance().create(ApiService.class)
                .login(request)
                .subscribeOn(SchedulerProvider.io())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new ApiSubscriber<LoginResponse>() {
                    @Override
                    public void onSuccess(LoginResponse response) {
                        if (response != null && !TextUtils.isEmpty(response.accessToken)) {
                            SessionEditor editor = UserSession.current();
                            // The expiry is parsed from the response text with the default date
                            // format before the tokens are stored. UserSession.save persists all
                            // the edits at once.
                            editor.setExpireTime(DateUtil.parse(response.expires, DateUtil.DEFAULT_FORMAT));
                            editor.setAccessToken(response.accessToken);
                            editor.setRefreshToken(response.refreshToken);
                            editor.setEmail(email);
                            UserSession.save();
                            // Loading is not hidden here. checkActiveDevice takes over the
                            // indicator and hides it when it completes.
                            checkActiveDevice();
                        } else {
                            if (response != null && !TextUtils.isEmpty(response.error)) {
                                ToastUtils.showMessage(LoginAct.this, response.error);
                            } else {
                                ToastUtils.show(LoginAct.this, R.string.user_login_fail);
                            }
                            hideLoading();
                        }
                        // Reset in both branches, and also in onFailure, so the flag is restored
                        // however the request ends.
                        loggingIn = true;
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        ToastUtils.showMessage(LoginAct.this, e.getLocalizedMessage());
                        hideLoading();
                        loggingIn = true;
                    }
                }));
    }

    public void register(String email, String psw, String nick) {
        hideKeyboard();
        showLoading();
        RegisterRequest request = new RegisterRequest(email, psw, nick);
        addDisposable(ApiClient.getInstance().create(ApiService.class)
                .register(request)
                .subscribeOn(SchedulerProvider.io())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new ApiSubscriber<CommonResponse>() {
                    @Override
                    public void onSuccess(CommonResponse data) {
                        // On success the screen switches to the login form and then simulates a
                        // tap on the login button. That runs validateInput again on the same
                        // fields and logs in with the new credentials. The return skips
                        // hideLoading below.
                        if (data != null && data.isSuccess()) {
                            loginMode.set(true);
                            updateTitle();
                            ToastUtils.show(LoginAct.this, R.string.user_reg_success);
                            onClick(binding.tvLogin);
                            return;
                        } else if (data != null) {
                            switch (data.code) {
                                // Code 101 shows a message built from the entered email. Code 102
                                // and any other code show fixed messages, all centered.
                                case 101:
                                    ToastUtils.showTextAt(LoginAct.this, getString(R.string.user_reg_exist_email, email), "CENTER");
                                    break;
                                case 102:
                                    ToastUtils.showAt(LoginAct.this, R.string.user_reg_info_miss, "CENTER");
                                    break;
                                default:
                                    ToastUtils.showAt(LoginAct.this, R.string.user_reg_fail, "CENTER");
                                    break;
                            }
                        } else {
                            ToastUtils.showAt(LoginAct.this, R.string.user_reg_fail, "CENTER");
                        }
                        // Loading is hidden in every other branch here; after a successful
                        // registration the login started above keeps it until it ends.
                        hideLoading();
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        ToastUtils.showMessage(LoginAct.this, e.getLocalizedMessage());
                        hideLoading();
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The login and register buttons only send a request when validateInput passes.
            // validateInput also fills the fields passed on here.
            case R.id.tv_login: {
                if (validateInput()) {
                    login(email, password);
                }
                break;
            }

            case R.id.tv_register: {
                if (validateInput()) {
                    register(email, password, nickname);
                }
                break;
            }

            // Switching forms only flips the flag and the title. Field values stay as typed.
            case R.id.tv_to_login: {
                loginMode.set(true);
                updateTitle();
                break;
            }

            case R.id.tv_to_register: {
                loginMode.set(false);
                updateTitle();
                break;
            }

            // Opens the account site's web page instead of handling password recovery in the app.
            case R.id.tv_forget: {
                WebLauncher.openUrl(this, "https://accounts.loginhub.example");
                break;
            }
        }
    }
}
