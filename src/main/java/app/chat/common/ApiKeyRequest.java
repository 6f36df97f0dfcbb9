package app.chat.common;

/** ChatSettingsAct's code query: the key id is the activation code. */
public class ApiKeyRequest extends CodeQueryRequest {
    public ApiKeyRequest(String id) {
        super(id);
    }
}
