/*
 * Binds the profile screen: avatar, name, subtitle and detail from a SessionEditor, token usage,
 * expiry, host and key lines from a CodeQueryData, and an active or inactive device label from an
 * ObservableBoolean. Setters store a value, set one dirty bit and request a rebind. The device
 * flag is also registered in observable slot 0, so its own later changes reach onFieldChange.
 * executeBindings snapshots and clears the bits, computes every string first, and then writes only
 * the view groups whose mask hits a set bit. The bits are 0x1 device flag, 0x2 device count, 0x4
 * code data, 0x8 session editor and 0x10 full refresh.
 */
package app.chat.common;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableInt;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.ixbevan.star.chat.token.R;
import com.extstars.android.tabbar.TitleToolbar;

import de.hdodenhof.circleimageview.CircleImageView;

public class ChatTokenBinding extends ProfileBindingBase  {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Slots 11 to 23 are views found by id only, and slots 0 to 10 are tagged views.
     */
    @Nullable
    public static final SparseIntArray viewsWithIds = new SparseIntArray();
    static {
        viewsWithIds.put(R.id.toolbar_main, 11);
        viewsWithIds.put(R.id.user_info, 12);
        viewsWithIds.put(R.id.iv_user_info_4, 13);
        viewsWithIds.put(R.id.chat_token_info, 14);
        viewsWithIds.put(R.id.device_list, 15);
        viewsWithIds.put(R.id.replace_portrait, 16);
        viewsWithIds.put(R.id.iv_portrait, 17);
        viewsWithIds.put(R.id.nickname_container, 18);
        viewsWithIds.put(R.id.open_ai_api_key, 19);
        viewsWithIds.put(R.id.app_prompt, 20);
        viewsWithIds.put(R.id.app_prompt_library, 21);
        viewsWithIds.put(R.id.app_speak, 22);
        viewsWithIds.put(R.id.app_setting, 23);
    }

    // views
    @NonNull
    public final NestedScrollView mboundView0;
    @NonNull
    public final TextView mboundView4;
    @NonNull
    public final TextView mboundView5;
    @NonNull
    public final TextView mboundView9;
    // each set bit marks a part of the bindings that still has to run
    public long mDirtyFlags = -1L;

    public ChatTokenBinding(@Nullable final DataBindingComponent bindingComponent, @NonNull final View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 24, ChatTokenBinding.includes, ChatTokenBinding.viewsWithIds));
    }
    public ChatTokenBinding(final DataBindingComponent bindingComponent, final View root, final Object[] bindings) {
        // Two observable slots are reserved: 0 for the device flag and 1 for the device count,
        // matching the cases in onFieldChange. Each cast below must sit in the base constructor's
        // parameter position. Swapping two slots of the same type still compiles but binds the
        // wrong view.
        super(bindingComponent, root, 2
            , (LinearLayout) bindings[20]
            , (LinearLayout) bindings[21]
            , (LinearLayout) bindings[23]
            , (LinearLayout) bindings[22]
            , (LinearLayout) bindings[14]
            , (LinearLayout) bindings[15]
            , (CircleImageView) bindings[17]
            , (CircleImageView) bindings[1]
            , (TextView) bindings[2]
            , (TextView) bindings[3]
            , (ImageView) bindings[13]
            , (LinearLayout) bindings[18]
            , (LinearLayout) bindings[19]
            , (LinearLayout) bindings[16]
            , (TitleToolbar) bindings[11]
            , (TextView) bindings[7]
            , (TextView) bindings[6]
            , (Button) bindings[8]
            , (TextView) bindings[10]
            , (LinearLayout) bindings[12]
            );
        this.avatarView.setTag(null);
        this.nameText.setTag(null);
        this.subtitleText.setTag(null);
        this.mboundView0 = (NestedScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView4 = (TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView9 = (TextView) bindings[9];
        this.mboundView9.setTag(null);
        this.hostText.setTag(null);
        this.aiKeyText.setTag(null);
        this.keyContainer.setTag(null);
        this.detailText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x10 is part of all three masks read in executeBindings (0x14, 0x18 and
                // 0x11), so this one bit refreshes every view group.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Ids are matched as plain numbers. An unmatched id returns false and stores nothing.
        if (5 == variableId) {
            setCodeQueryData((CodeQueryData) variable);
        }
        else if (32 == variableId) {
            setSessionEditor((SessionEditor) variable);
        }
        else if (8 == variableId) {
            setDeviceActive((ObservableBoolean) variable);
        }
        else if (30 == variableId) {
            setDeviceCount((ObservableInt) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCodeQueryData(@Nullable CodeQueryData CodeQueryData) {
        this.mCodeQueryData = CodeQueryData;
        synchronized(this) {
            // Bit 0x4 falls inside mask 0x14, so the token strings are recomputed and rewritten on
            // the next pass.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    @Override
    public void setSessionEditor(@Nullable SessionEditor SessionEditor) {
        this.mSessionEditor = SessionEditor;
        synchronized(this) {
            // Bit 0x8 falls inside mask 0x18, which governs both reading the editor and writing
            // the four profile views.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(32);
        super.requestRebind();
    }
    @Override
    public void setDeviceCount(@Nullable ObservableInt DeviceCount) {
        this.mDeviceCount = DeviceCount;
    }
    @Override
    public void setDeviceActive(@Nullable ObservableBoolean DeviceActive) {
        // Moves the slot 0 observer onto the new value, so later changes made through its set()
        // call onFieldChange with local id 0. Passing null only drops the old observer.
        updateRegistration(0, DeviceActive);
        this.mDeviceActive = DeviceActive;
        synchronized(this) {
            // Sets bit 0x1 as well as re-registering, so the label is recomputed at once for the
            // newly supplied object.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Routes by the slot number given to updateRegistration. An unknown slot returns false,
        // which asks for no rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeDeviceActive((ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeDeviceCount((ObservableInt) object, fieldId);
        }
        return false;
    }
    public final boolean onChangeDeviceActive(ObservableBoolean DeviceActive, int fieldId) {
        // Only field id 0, the whole value, counts as a change here. Returning true lets the
        // framework schedule a rebind with bit 0x1 already set.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    public final boolean onChangeDeviceCount(ObservableInt DeviceCount, int fieldId) {
        // Applies the same rule for slot 1, marking bit 0x2.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Clearing inside the lock lets a setter that runs during this pass set bits for the
            // next pass rather than lose them.
            mDirtyFlags = 0;
        }
        final CodeQueryData codeQueryData = mCodeQueryData;
        final SessionEditor sessionEditor = mSessionEditor;
        final ObservableBoolean deviceActive = mDeviceActive;
        String expireString = null;
        boolean hasTokens = false;
        String hostString = null;
        String aiKeyString = null;
        String tokensInfoString = null;
        String sessionEditorName = null;
        String sessionEditorSubtitle = null;
        String sessionEditorAvatarUrl = null;
        String sessionEditorDetail = null;
        String activeDeviceLabel = null;

        // Runs when the code data changed or on a full refresh. With null code data the locals
        // keep their defaults, null text and zero counts, so the format strings still run and
        // hasTokens is false.
        if ((dirtyFlags & 0x14L) != 0) {
                String codeQueryDataExpire = null;
                int codeQueryDataTotal = 0;
                String codeQueryDataHost = null;
                String codeQueryDataAiKey = null;
                int codeQueryDataUsed = 0;

                // For example, used 40 and total 100 format the usage string with 40 and 100 and
                // make hasTokens true, so all five token views show. A total of 0 hides them.
                if (codeQueryData != null) {
                    // read codeQueryData.expire
                    codeQueryDataExpire = codeQueryData.expire;
                    // read codeQueryData.total
                    codeQueryDataTotal = codeQueryData.total;
                    // read codeQueryData.getHost()
                    codeQueryDataHost = codeQueryData.getHost();
                    // read codeQueryData.getAiKey()
                    codeQueryDataAiKey = codeQueryData.getAiKey();
                    // read codeQueryData.used
                    codeQueryDataUsed = codeQueryData.used;
                }


                // read @string/pc_client_forward_url_expire
                expireString = this.mboundView5.getResources().getString(R.string.pc_client_forward_url_expire, codeQueryDataExpire);
            // read codeQueryData.total > 0
            hasTokens = codeQueryDataTotal > 0;
                // read @string/pc_client_forward_url_host
                hostString = this.hostText.getResources().getString(R.string.pc_client_forward_url_host, codeQueryDataHost);
                // read @string/pc_client_forward_url_ai_key
                aiKeyString = this.aiKeyText.getResources().getString(R.string.pc_client_forward_url_ai_key, codeQueryDataAiKey);
                // read @string/pc_client_tokens_info
                tokensInfoString = this.mboundView4.getResources().getString(R.string.pc_client_tokens_info, codeQueryDataUsed, codeQueryDataTotal);
        }
        // A null editor leaves all four values null. The write block below then puts null into the
        // name, subtitle and detail text and passes a null URL to bindImageUrl.
        if ((dirtyFlags & 0x18L) != 0 && sessionEditor != null) {
            sessionEditorName = sessionEditor.getNickname();
            sessionEditorSubtitle = sessionEditor.getSubtitle();
            sessionEditorAvatarUrl = sessionEditor.getAvatar();
            sessionEditorDetail = sessionEditor.getDetail();
        }
        // Mask 0x11 covers a device flag change or a full refresh.
        long deviceActiveFlags = dirtyFlags & 0x11L;
        if (deviceActiveFlags != 0) {
                boolean deviceActiveGet = false;
                // A null flag counts as false and so selects the inactive label.
                if (deviceActive != null) {
                    // read deviceActive.get()
                    deviceActiveGet = deviceActive.get();
                }
                if (deviceActiveFlags != 0) {
                    if (deviceActiveGet) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }


                // read deviceActive.get() ? @string/active_device_label : @string/active_device_label_inactive
                activeDeviceLabel = ((deviceActiveGet) ? (this.mboundView9.getResources().getString(R.string.active_device_label)) : (this.mboundView9.getResources().getString(R.string.active_device_label_inactive)));
        }
        // Views are written only after all values are computed, and each group uses the same mask
        // that computed its values, so no group is written from a skipped computation's null
        // defaults.
        if ((dirtyFlags & 0x18L) != 0) {
            ChatBindingAdapters.bindImageUrl(this.avatarView, sessionEditorAvatarUrl);
            TextViewBindingAdapter.setText(this.nameText, sessionEditorName);
            TextViewBindingAdapter.setText(this.subtitleText, sessionEditorSubtitle);
            TextViewBindingAdapter.setText(this.detailText, sessionEditorDetail);
        }
        // hasTokens drives the visibility of the usage, expiry, host and key views and the key
        // container together, so they always show or hide as one.
        if ((dirtyFlags & 0x14L) != 0) {
            TextViewBindingAdapter.setText(this.mboundView4, tokensInfoString);
            ChatBindingAdapters.bindIsVisible(this.mboundView4, hasTokens);
            TextViewBindingAdapter.setText(this.mboundView5, expireString);
            ChatBindingAdapters.bindIsVisible(this.mboundView5, hasTokens);
            TextViewBindingAdapter.setText(this.hostText, hostString);
            ChatBindingAdapters.bindIsVisible(this.hostText, hasTokens);
            TextViewBindingAdapter.setText(this.aiKeyText, aiKeyString);
            ChatBindingAdapters.bindIsVisible(this.aiKeyText, hasTokens);
            ChatBindingAdapters.bindIsVisible(this.keyContainer, hasTokens);
        }
        // The label comes from the device flag; for example, true selects the active label string.
        if ((dirtyFlags & 0x11L) != 0) {
            TextViewBindingAdapter.setText(this.mboundView9, activeDeviceLabel);
        }
    }
}
