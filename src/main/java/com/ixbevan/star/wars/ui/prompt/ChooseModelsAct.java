/*
 * Lists the models from AppSdk.getModels() in a plain ListView that is built in code, with no
 * layout file. A tap returns the chosen model as a result extra and closes the screen.
 */
package com.ixbevan.star.wars.ui.prompt;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.extstars.android.ui.BaseEnjoyActivity;
import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.ext.AppSdk;

import java.util.List;

import app.chat.common.ModelInfo;

/** Every chat model; the tapped one goes back to the caller as "chat_model_info". */
public class ChooseModelsAct extends BaseEnjoyActivity {
    @Override
    public String getPageTitle() {
        return getString(R.string.open_ai_prompt_all_model);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        List<ModelInfo> models = AppSdk.getModels();
        ListView listView = new ListView(this);
        // simple_list_item_1 shows each ModelInfo through its toString().
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, models));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The listener captures the same list the adapter shows, so position indexes it
            // directly; passing it to putExtra requires ModelInfo to be Serializable or
            // Parcelable.
            setResult(RESULT_OK, new Intent().putExtra("chat_model_info", models.get(position)));
            finish();
        });
        setContentView(listView);
    }
}
