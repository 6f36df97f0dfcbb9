package com.ixbevan.star.wars.ext;

import android.app.Application;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.AA;

import java.util.ArrayList;
import java.util.List;

import app.chat.common.ChatBindingAdapters;
import app.chat.common.ModelInfo;
import app.chat.common.PreferenceUtils;

/** App-wide settings the chat screens read: chat defaults, clock format, message font size, the text renderer. */
public class AppSdk {
    public static final AppSdk INSTANCE = new AppSdk();
    public static final float[] FONT_SIZES = {14f, 16f, 18f, 20f};

    public interface TextRenderer {
        void render(TextView textView, String text);
    }

    public static class ChatSettings {
        public float temperature = PreferenceUtils.getInt("app_chat_temperature", 7) / 10f;
    }

    public ChatSettings getChatSettings() {
        return new ChatSettings();
    }

    /** Answers are rendered as Markdown. */
    public TextRenderer getTextRenderer() {
        return ChatBindingAdapters::bindMarkdown;
    }

    /** The chat models, from the array chat_models ("api name|shown name"). */
    public static List<ModelInfo> getModels() {
        List<ModelInfo> list = new ArrayList<>();
        for (String s : getApplication().getResources().getStringArray(R.array.chat_models)) {
            ModelInfo m = new ModelInfo();
            m.model = s.split("\\|")[0];
            m.showName = s.substring(s.indexOf('|') + 1);
            list.add(m);
        }
        return list;
    }

    public static Application getApplication() {
        return AA.getInstance();
    }

    public static boolean is24HourFormat() {
        return DateFormat.is24HourFormat(getApplication());
    }

    /** The message text size in sp from the font-size setting (0 small .. 3 largest). */
    public static float getFontSize() {
        return FONT_SIZES[PreferenceUtils.getInt("app_font_size", 1)];
    }
}
