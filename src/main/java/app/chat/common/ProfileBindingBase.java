/*
 * Declares the abstract binding for the chat settings screen. A concrete subclass maps the views
 * from the layout and passes each one to the constructor, which stores it once in a final field.
 * The four bindable fields hold the data for the screen. The abstract setters leave it to that
 * subclass how a new value reaches the views. The local field count passed up tells
 * ViewDataBinding how many observable slots the subclass will register.
 */
package app.chat.common;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableInt;
import androidx.databinding.ViewDataBinding;

import com.extstars.android.tabbar.TitleToolbar;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Abstract base of the chat settings binding (act_chat_settings): its views and the four variables that
 * ChatTokenBinding binds.
 */
public abstract class ProfileBindingBase extends ViewDataBinding {
    /**
     * Bindable fields get an id from data binding, so the subclass can notify a change of just
     * this value.
     */
    @Bindable
    public CodeQueryData mCodeQueryData;
    /**
     * Holds the signed-in user's data shown in the user info area.
     */
    @Bindable
    public SessionEditor mSessionEditor;
    /**
     * Observable, so its changes can rebind without calling the setter again.
     */
    @Bindable
    public ObservableBoolean mDeviceActive;
    /**
     * Observable count, so it can change without replacing the object.
     */
    @Bindable
    public ObservableInt mDeviceCount;
  @NonNull
  public final LinearLayout appPrompt;
  @NonNull
  public final LinearLayout appPromptLibrary;
  @NonNull
  public final LinearLayout appSetting;
  @NonNull
  public final LinearLayout appSpeak;
  @NonNull
  public final LinearLayout chatTokenInfo;
  @NonNull
  public final LinearLayout deviceList;
  @NonNull
  public final CircleImageView ivPortrait;
  @NonNull
  public final CircleImageView avatarView;
  @NonNull
  public final TextView nameText;
  @NonNull
  public final TextView subtitleText;
  @NonNull
  public final ImageView ivUserInfo4;
  @NonNull
  public final LinearLayout nicknameContainer;
  @NonNull
  public final LinearLayout openAiApiKey;
  @NonNull
  public final LinearLayout replacePortrait;
  @NonNull
  public final TitleToolbar toolbarMain;
  @NonNull
  public final TextView hostText;
  @NonNull
  public final TextView aiKeyText;
  @NonNull
  public final Button keyContainer;
  @NonNull
  public final TextView detailText;
  @NonNull
  public final LinearLayout userInfo;

  /**
   * Takes the views in the order the subclass mapped them; swapping two arguments of the same type
   * would compile but bind the wrong view.
   */
  public ProfileBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout appPrompt, LinearLayout appPromptLibrary, LinearLayout appSetting, LinearLayout appSpeak,
      LinearLayout chatTokenInfo, LinearLayout deviceList, CircleImageView ivPortrait, CircleImageView avatarView,
      TextView nameText, TextView subtitleText, ImageView ivUserInfo4, LinearLayout nicknameContainer,
      LinearLayout openAiApiKey, LinearLayout replacePortrait, TitleToolbar toolbarMain, TextView hostText,
      TextView aiKeyText, Button keyContainer, TextView detailText, LinearLayout userInfo) {
    // The local field count sizes ViewDataBinding's table of registered observables.
    super(_bindingComponent, _root, _localFieldCount);
    this.appPrompt = appPrompt;
    this.appPromptLibrary = appPromptLibrary;
    this.appSetting = appSetting;
    this.appSpeak = appSpeak;
    this.chatTokenInfo = chatTokenInfo;
    this.deviceList = deviceList;
    this.ivPortrait = ivPortrait;
    this.avatarView = avatarView;
    this.nameText = nameText;
    this.subtitleText = subtitleText;
    this.ivUserInfo4 = ivUserInfo4;
    this.nicknameContainer = nicknameContainer;
    this.openAiApiKey = openAiApiKey;
    this.replacePortrait = replacePortrait;
    this.toolbarMain = toolbarMain;
    this.hostText = hostText;
    this.aiKeyText = aiKeyText;
    this.keyContainer = keyContainer;
    this.detailText = detailText;
    this.userInfo = userInfo;
  }

  /**
   * The only getter declared here; the other values are read through their public fields.
   */
  @Nullable
  public CodeQueryData getCodeQueryData() {
    return mCodeQueryData;
  }

  /**
   * Each setter is implemented by the concrete binding, which stores the value and updates the
   * views.
   */
  public abstract void setCodeQueryData(@Nullable CodeQueryData codeQueryData);
  public abstract void setSessionEditor(@Nullable SessionEditor sessionEditor);
  public abstract void setDeviceActive(@Nullable ObservableBoolean deviceActive);
  public abstract void setDeviceCount(@Nullable ObservableInt deviceCount);
}
