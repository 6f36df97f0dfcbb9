package app.chat.common;

/** ChatSettingsAct's name for CodeQueryResponse. */
public class ApiKeyResponse extends CodeQueryResponse {
}
