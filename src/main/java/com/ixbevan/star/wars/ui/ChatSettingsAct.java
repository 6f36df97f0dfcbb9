/*
 * Settings screen that shows the user's account state, avatar, nickname and API key data, and
 * sends taps on to other settings screens. On start it binds the current session, a theme value
 * and a login flag to the layout, loads the stored avatar file, and, when logged in, fetches user
 * info and (if an id is saved) API key data in the background. Every child screen is started with
 * request code 600, so its return re-checks login state. Avatar changes go through the cropper
 * launchers or through the older crop intent flow with codes 602 and 603; on success both show the
 * bitmap and save it as chat_avatar.jpg.
 */
package com.ixbevan.star.wars.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableInt;

import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.AA;
import com.ixbevan.star.wars.ui.chat.PromptsAct;
import com.ixbevan.star.wars.ui.prompt.PromptLibraryAct;
import com.ixbevan.star.wars.ui.user.ActiveDevicesAct;
import com.extstars.android.ui.BaseEnjoyActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import app.chat.common.ProfileBindingBase;
import app.chat.common.ActivityLauncher;
import app.chat.common.ApiClient;
import app.chat.common.CodeQueryData;
import app.chat.common.ApiKeyRequest;
import app.chat.common.ApiKeyResponse;
import app.chat.common.ApiService;
import app.chat.common.AppSchedulers;
import app.chat.common.ClipboardUtil;
import app.chat.common.CommonParams;
import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import app.chat.common.DateUtil;
import app.chat.common.ImageFileUtil;
import app.chat.common.ImageLoader;
import app.chat.common.ConfirmDialog;
import app.chat.common.Prefs;
import app.chat.common.ResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import app.chat.common.RxTransformers;
import app.chat.common.SimpleObserver;
import app.chat.common.SpUtil;
import app.chat.common.StorageUtil;
import app.chat.common.TakePictureContract;
import app.chat.common.TextUtil;
import app.chat.common.ToastUtil;
import app.chat.common.SessionEditor;
import app.chat.common.UserManager;
import app.chat.common.UserInfoResponse;

public class ChatSettingsAct extends BaseEnjoyActivity implements View.OnClickListener{

    /**
     * Created by setContentView in initView; the network callbacks and click handlers write into
     * it, so they rely on initView having run first.
     */
    public ProfileBindingBase binding;

    /**
     * Session taken once in initView; the 600 result path and the nickname dialog read and change
     * this same instance.
     */
    public SessionEditor user;


    /**
     * Filled from the "sp_key_theme" preference, with 1 as the default, and bound to the layout in
     * initView.
     */
    public ObservableInt theme = new ObservableInt();

    /**
     * Absolute path of chat_avatar.jpg in the app's internal files directory, the same name that
     * later avatar saves pass to ImageFileUtil.saveBitmap.
     */
    public String avatarPath = "";

    @Override
    public String getPageTitle() {
        return getString(R.string.app_msg_setting);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        user = UserManager.getUser();
        // The path has to be set before ImageLoader.loadFile below reads it, so a previously saved
        // avatar shows at once.
        avatarPath = new File(this.getFilesDir(), "chat_avatar.jpg").getAbsolutePath();
        binding = DataBindingUtil.setContentView(this, R.layout.act_chat_settings);
        // The flag is set before it is bound, so the first layout pass already reflects the stored
        // session.
        loggedIn.set(user.isActive());
        theme.set(SpUtil.getInt("sp_key_theme", 1));
        binding.setDeviceCount(theme);
        binding.setDeviceActive(loggedIn);
        binding.setSessionEditor(user);
        binding.userInfo.setOnClickListener(this);
        binding.aiKeyText.setOnClickListener(this);
        binding.hostText.setOnClickListener(this);
        binding.keyContainer.setOnClickListener(this);
        binding.deviceList.setOnClickListener(this);
        binding.ivPortrait.setOnClickListener(this);
        binding.nicknameContainer.setOnClickListener(this);
        binding.openAiApiKey.setOnClickListener(this);
        binding.appPrompt.setOnClickListener(this);
        binding.appPromptLibrary.setOnClickListener(this);
        binding.appSpeak.setOnClickListener(this);
        binding.appSetting.setOnClickListener(this);
        ImageLoader.loadFile(binding.ivPortrait, avatarPath);

        // Runs last, after the binding exists, because its callbacks write to the binding and to
        // loggedIn.
        refreshUserData();
    }

    /**
     * Login flag bound to the layout; it is updated from initView, from the 600 result and from
     * the user info response.
     */
    public ObservableBoolean loggedIn = new ObservableBoolean();

    /**
     * Requests API key data for the given id on a background scheduler, and the result arrives on
     * the scheduler set by applySchedulers. Failures are ignored. The response is used only when
     * it carries a non-empty url. In that case the data is bound, the url's "code" query parameter
     * is stored as the auth code, and the id is stored as the key id. With no url, nothing is
     * stored, not even the id.
     */
    public final void fetchUserById(String id) {
        SimpleObserver<ApiKeyResponse> disposable = ApiClient.getInstance().create(ApiService.class)
                .getApiKey(CommonParams.get(), new ApiKeyRequest(id))
                .subscribeOn(AppSchedulers.background())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new SimpleObserver<ApiKeyResponse>() {
                    @Override
                    public void onFailure(Throwable e) {
                    }

                    @Override
                    public void onResult(ApiKeyResponse me) {
                        if (me != null && me.data != null && TextUtil.isNotEmpty(me.data.url)) {
                            binding.setCodeQueryData(me.data);
                            Uri uri = Uri.parse(me.data.url);
                            if (uri != null) {
                                AA.getInstance().setAuthCode(uri.getQueryParameter("code"));
                            }
                            AA.getInstance().setKeyId(id);
                        }
                    }
                });
        // Registered so the base activity can dispose the request together with the screen.
        addDisposable(disposable);
    }

    /**
     * Does nothing when logged out, and that includes the API key fetch below. Otherwise it starts
     * two independent requests whose callbacks can arrive in either order: user info, then API key
     * data for the saved "sp_key_id" (skipped when that is empty).
     */
    public void refreshUserData() {
        if (!UserManager.isLoggedIn()) {
            return;
        }
        SimpleObserver<UserInfoResponse> disposable = ApiClient.getInstance().create(ApiService.class).getUserInfo().subscribeOn(AppSchedulers.background())
                .compose(RxTransformers.applySchedulers())
                .subscribeWith(new SimpleObserver<UserInfoResponse>() {
                    @Override
                    public void onFailure(Throwable e) {
                    }

                    @Override
                    public void onResult(UserInfoResponse t) {
                            if (t != null && t.isSuccess()) {
                                // The session is updated before the binding is refreshed, so the
                                // layout and the global activation flag both read the new user
                                // state.
                                UserManager.updateUser(t);
                                loggedIn.set(UserManager.isUserActive());
                                binding.setSessionEditor(UserManager.getUser());
                                AA.setActivated(loggedIn.get());
                            }
                    }
                });
        addDisposable(disposable);

        String id = Prefs.preferences.getString("sp_key_id", "");
        if (TextUtil.isNotEmpty(id)) {
            fetchUserById(id);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 600 covers every child screen opened from onClick. On return it re-runs the login
        // change handler only when a change is flagged, then refreshes the flag from the session.
        if (requestCode == 600) {
            if (AA.isLoginChanged()) {
                onLoginStateChanged();
            }
            loggedIn.set(user.isActive());
        } else if (requestCode == 603) {
            if (resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                Bitmap bitmap = null;
                if (uri != null) {
                    bitmap = loadBitmapFromUri(this, uri);
                    if (bitmap == null) {
                        try {
                            // Used when the media store lookup fails, for example for a file URI
                            // written into the public pictures folder on legacy storage. Decode
                            // errors are swallowed so the extras fallback still runs.
                            bitmap = BitmapFactory.decodeFile(uri.getPath());
                        } catch (Exception e) {
                        }
                    }
                }
                if (bitmap == null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        bitmap = (Bitmap) bundle.get("data");
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        if (bitmap != null) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        }
                    }
                }
                if (bitmap != null) {
                    binding.ivPortrait.setImageBitmap(bitmap);
                    ImageFileUtil.saveBitmap(this, bitmap, "chat_avatar.jpg");
                } else {
                    ToastUtil.show(this, R.string.failure);
                }
            }

        } else if (requestCode == 602) {
            if (resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                startCropIntent(uri, 512, 512, 603);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Makes a uniquely named, empty .jpg in the app's external pictures directory. createTempFile
     * adds a random part after the "JPEG_<yyyyMMdd_HHmmss>_" prefix, so two calls in the same
     * second still get different files.
     */
    public final File createImageFile() throws IOException {
        String imageFileName = DateUtil.format(new Date(), "yyyyMMdd_HHmmss");
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                "JPEG_" + imageFileName + "_",  /* File name prefix */
                ".jpg",
                storageDir      /* Directory */
        );
    }

    /**
     * Content URI for a camera capture file. ensureCameraUri creates it once and then keeps it for
     * the life of the activity.
     */
    public Uri cameraImageUri;

    /**
     * Builds a generic crop intent with a 1:1 aspect and a fixed output size. If no activity
     * handles it, the exception is only printed and no result ever arrives for requestCode.
     */
    public void startCropIntent(Uri uri, int width, int height, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);// disable face detection
        // On legacy storage the crop output goes to a new file in the public pictures folder,
        // named by the current time in milliseconds. Otherwise return-data asks for the bitmap in
        // the result extras, which the 603 branch reads from "data".
        if (StorageUtil.isLegacyStorage()) {
            String path = android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_PICTURES).getPath();

            uri = Uri.parse("file://" + new File(path, System.currentTimeMillis() + ".png").getAbsolutePath());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } else {
            intent.putExtra("return-data", true);
        }
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException o) {
            o.printStackTrace();
        }
    }

    /**
     * After a successful camera capture the cropper is opened with the gallery source off and the camera source on.
     */
    public final ActivityResultLauncher<Uri> cameraLauncher = registerForActivityResult(
            new TakePictureContract(), new ResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean result) {
                    if (result) {
                        launchCropActivity(false, true);
                    } else {
                        String msg = ChatSettingsAct.this.getString(R.string.user_avatar_taking_image_fail);
                        showCropFailToast(msg);
                    }
                }
            });

    /**
     * Result handler for launchAvatarCrop. Cancellation and other failures show different
     * messages, both wrapped by showCropFailToast.
     */
    public final ActivityResultLauncher<CropImageContractOptions> cropLauncher = registerForActivityResult(new CropImageContract(),
            new ResultCallback<CropImageView.CropResult>() {
                @Override
                public void onActivityResult(CropImageView.CropResult result) {
                    if (result.isSuccessful()) {
                        Uri uri = result.getUriContent();
                        setAvatarFromPath(uri.toString());
                    } else {

                        if (result instanceof CropImage.CancelledResult) {
                            String msg = ChatSettingsAct.this.getString(R.string.user_avatar_cropping_image_cancelled);
                            showCropFailToast(msg);
                        } else {
                            String msg = ChatSettingsAct.this.getString(R.string.user_avatar_cropping_image_fail);
                            showCropFailToast(msg);
                        }
                    }
                }
            });

    /**
     * Result handler for launchCropActivity. Every result except cancellation is handed to
     * setAvatarFromPath; failures get no message of their own here.
     */
    public final ActivityResultLauncher<CropImageContractOptions> cropResultLauncher = registerForActivityResult(new CropImageContract(),
            new ResultCallback<CropImageView.CropResult>() {
                @Override
                public void onActivityResult(CropImageView.CropResult result) {
                    if (!(result instanceof CropImage.CancelledResult)) {
                        Uri uri = result.getUriContent();
                        setAvatarFromPath(uri.toString());
                    }
                }
            });

    /**
     * Lazily creates the capture URI through the FileProvider authority
     * "<package>.cropper.fileprovider". If file creation throws, the URI stays null and the next
     * call tries again.
     */
    public final void ensureCameraUri() {
        if (cameraImageUri == null) {
            String captureFileProvider = (this.getPackageName() + ".cropper.fileprovider");
            try {
                cameraImageUri =
                        FileProvider.getUriForFile(this, captureFileProvider, createImageFile());
            } catch (IOException e) {
            }
        }
    }

    public final void showCropFailToast(String message) {
        // The given reason is formatted into the common user_avatar_crop_image_fail string, so
        // every cropper failure shares one wording.
        ToastUtil.showText(this, getString(R.string.user_avatar_crop_image_fail, message));
    }

    public final void setAvatarFromPath(String path) {
        Bitmap bitmap = null;
        try {
            // Removing "file:" before parsing turns file-style strings into a form the content
            // resolver can open; content URIs contain no such text and pass through unchanged. Any
            // open or decode error leaves the bitmap null, which leads to the failure toast.
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(path.replace("file:", "")));
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception ignore) {

        }
        if (bitmap != null) {
            binding.ivPortrait.setImageBitmap(bitmap);
            // The bitmap is saved under the same file name that initView reads through avatarPath,
            // so the new avatar appears on the next launch.
            ImageFileUtil.saveBitmap(this, bitmap, "chat_avatar.jpg");
        } else {
            ToastUtil.show(this, R.string.failure);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The three copy cases read the API data bound by fetchUserById, so they do nothing
            // until that request has succeeded.
            case R.id.tv_api_domain: {
                CodeQueryData data = binding.getCodeQueryData();
                if (data != null && TextUtil.isNotEmpty(data.apiHost)) {
                    if (ClipboardUtil.copy(this, data.apiHost)) {
                        ToastUtil.show(this, R.string.copy_success);
                    } else {
                        ToastUtil.show(this, R.string.copy_fail);
                    }
                }
            }
            break;
            case R.id.tv_api_key: {
                CodeQueryData data = binding.getCodeQueryData();
                if (data != null && TextUtil.isNotEmpty(data.apiKey)) {
                    if (ClipboardUtil.copy(this, data.apiKey)) {
                        ToastUtil.show(this, R.string.copy_success);
                    } else {
                        ToastUtil.show(this, R.string.copy_fail);
                    }
                }
            }
            break;
            case R.id.tv_copy_url: {
                CodeQueryData data = binding.getCodeQueryData();
                // Only the key is checked here, and both key and host are formatted into one
                // message for the clipboard.
                if (data != null && TextUtil.isNotEmpty(data.apiKey)) {
                    if (ClipboardUtil.copy(this, getString(R.string.pc_client_api_key_and_host_info, data.apiKey, data.apiHost))) {
                        ToastUtil.show(this, R.string.copy_success);
                    } else {
                        ToastUtil.show(this, R.string.copy_fail);
                    }
                }
            }
            break;
            case R.id.user_info: {
                if (UserManager.isLoggedIn()) {
                    // Every navigation case uses request code 600, so onActivityResult handles all
                    // returns the same way.
                    ActivityLauncher.startForResult(this, SettingsAct.class, 600);
                } else {
                    ActivityLauncher.startForResult(this, LoginAct.class, 600);
                }
            }
            break;
            case R.id.open_ai_api_key: {
                ActivityLauncher.startForResult(this, APISettingsAct.class, 600);
            }
            break;
            case R.id.app_prompt: {
                ActivityLauncher.startForResult(this, PromptsAct.class, 600);
            }
            break;
            case R.id.app_speak: {
                ActivityLauncher.startForResult(this, SpeakSettingsAct.class, 600);
            }
            break;
            case R.id.app_setting: {
                ActivityLauncher.startForResult(this, AppSettingsAct.class, 600);
            }
            break;
            case R.id.app_prompt_library: {
                ActivityLauncher.startForResult(this, PromptLibraryAct.class, 600);
            }
            break;
            case R.id.nickname_container: {
                // Asks for a local nickname of 1 to 16 characters. It is prefilled with the saved
                // local nickname, or with the account nickname when none is saved.
                new ConfirmDialog.Builder(this).title(R.string.nickname).content(R.string.chat_nickname_setting_desc).inputType(1).inputRange(1, 16).input(getString(R.string.please_input_nickname), TextUtil.isNotEmpty(UserManager.getUser().localNickname) ? UserManager.getUser().localNickname : UserManager.getUser().getNickname(), false, new ConfirmDialog.InputCallback() {
                    @Override
                    public void onInput(ConfirmDialog dialog, CharSequence input) {
                        ChatSettingsAct settingsAct = ChatSettingsAct.this;
                        // The local nickname is stored on the shared session, persisted through
                        // UserManager, and then rebound so the screen shows it at once.
                        settingsAct.user.localNickname = input.toString();
                        UserManager.saveUser();
                        settingsAct.binding.setSessionEditor(settingsAct.user);
                    }
                }).show();
                break;
            }
            case R.id.iv_portrait:
                launchAvatarCrop();
                break;
            case R.id.device_list:

                if (UserManager.isLoggedIn()) {
                    ActivityLauncher.startForResult(this, ActiveDevicesAct.class, 600);
                } else {
                    ActivityLauncher.startForResult(this, LoginAct.class, 600);
                }
                break;
        }
    }

    /**
     * Makes sure a capture URI exists, then opens the cropper with no source URI, with the intent
     * chooser off, the camera source excluded and the guidelines shown. The result goes to
     * cropLauncher.
     */
    public final void launchAvatarCrop() {
        ensureCameraUri();
        CropImageOptions options = new CropImageOptions();
        options.showIntentChooser = false;
        options.imageSourceIncludeCamera = false;
        options.guidelines = CropImageView.Guidelines.ON;
        CropImageContractOptions cropImageContractOptions = new CropImageContractOptions(null, options);
        cropLauncher.launch(cropImageContractOptions);
    }

    /**
     * The source flags are passed straight to the cropper options. The cameraLauncher success path
     * calls this with only the camera turned on.
     */
    public final void launchCropActivity(boolean includeGallery, boolean includeCamera) {
        CropImageOptions cropOptions = new CropImageOptions(includeGallery, includeCamera);

        CropImageContractOptions cropImageContractOptions = new CropImageContractOptions(null, cropOptions);
        cropResultLauncher.launch(cropImageContractOptions);
    }

    /**
     * Resolves the URI to a media store image id by reading column 0 of a query for _ID, builds
     * the matching external images content URI, and decodes it through a read-only file
     * descriptor. It returns null when the query gives no row or the open fails.
     */
    public Bitmap loadBitmapFromUri(Context context, Uri uri) {
        String[] filePathColumn = {MediaStore.Images.Media._ID};
        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
        Bitmap bitmap = null;
        if (cursor != null && cursor.moveToFirst()) {
            // The value read here is the row id, even though the variable name says column index;
            // it becomes the last segment of the content URI.
            int columnIndex = cursor.getInt(0);
            Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columnIndex);
            // try-with-resources closes the descriptor after decoding; the cursor is not closed
            // here but below.
            try (ParcelFileDescriptor parcelFileDescriptor =
                         getContentResolver().openFileDescriptor(contentUri, "r")) {
                if (parcelFileDescriptor != null) {
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                }
            } catch (IOException e) {

            }
        }
        // The cursor is closed on every path through the method, including when the query returned
        // no rows.
        if (cursor != null) {
            cursor.close();
        }
        return bitmap;
    }
}
