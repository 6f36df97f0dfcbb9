package app.chat.common;

import java.io.Serializable;

/** A chat model: its API name and the name shown. */
public class ModelInfo implements Serializable {
    public String model;
    public String showName;

    @Override
    public String toString() {
        return showName;
    }
}
