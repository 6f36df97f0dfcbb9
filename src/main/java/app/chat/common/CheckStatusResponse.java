package app.chat.common;

public class CheckStatusResponse extends CommonResponse {
    public String checkInfo;

    public CheckStatusResponse(String msg) {
        this.msg = msg;
    }
}
