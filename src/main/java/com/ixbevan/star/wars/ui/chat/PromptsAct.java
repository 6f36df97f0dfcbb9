package com.ixbevan.star.wars.ui.chat;

import android.content.Intent;

import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.ui.prompt.PromptLibraryAct;

import app.chat.common.JsonUtils;
import app.chat.common.PreferenceUtils;
import app.chat.common.PromptInfo;

/** The saved prompts to chat with: a tap keeps the prompt ("sp_chat_prompt", JSON) for MAct and returns it ("prompt_info_key") to the caller. */
public class PromptsAct extends PromptLibraryAct {
    @Override
    public String getPageTitle() {
        return getString(R.string.prompt_choose);
    }

    @Override
    public void onPromptClick(PromptInfo prompt) {
        PreferenceUtils.putString("sp_chat_prompt", JsonUtils.toJson(prompt));
        setResult(RESULT_OK, new Intent().putExtra("prompt_info_key", prompt));
        finish();
    }
}
