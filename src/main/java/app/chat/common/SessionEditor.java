package app.chat.common;

/** The logged-in user as the session keeps it. */
public class SessionEditor {
    public String email;
    public String accessToken;
    public String refreshToken;
    public long expireTime;
    public String userId;
    public String nickname;
    public String avatar;
    public String authKey;
    public boolean active;
    public String stepKey;

    public boolean hasAccount() {
        return StringUtils.isNotEmpty(accessToken) && expireTime > System.currentTimeMillis();
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getUserId() {
        return userId;
    }

    public String getStepKey() {
        return stepKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** The nickname set on this device (chat settings), shown instead of the account's. */
    public String localNickname;

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getSubtitle() {
        return email;
    }

    /** The nickname the chat shows: the local one, else the account's. */
    public String getDetail() {
        return StringUtils.isNotEmpty(localNickname) ? localNickname : nickname;
    }
}
