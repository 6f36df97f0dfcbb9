/*
 * Keeps a list of PromptStore entries in a BaseListAdapter of PromptItem rows, and rebuilds it
 * from the store on every resume. Row child clicks are routed by view id: the delete icon asks for
 * confirmation and then deletes, and any other registered id calls onPromptClick. onPromptClick
 * can be overridden, as PromptsAct does to return a prompt instead of editing it.
 */
package com.ixbevan.star.wars.ui.prompt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import com.extstars.android.ui.BaseEnjoyActivity;
import com.ixbevan.star.chat.token.R;

import java.util.List;

import app.chat.common.BaseListAdapter;
import app.chat.common.ChatBindingAdapters;
import app.chat.common.ConfirmDialog;
import app.chat.common.ListItem;
import app.chat.common.PromptInfo;
import app.chat.common.PromptLibraryBinding;
import app.chat.common.PromptStore;

/**
 * The saved prompts (PromptStore), newest last: the add button opens an empty PromptTrainerAct, a prompt
 * opens the trainer with it, its delete button removes it after a confirmation.
 */
public class PromptLibraryAct extends BaseEnjoyActivity {
    public PromptLibraryBinding binding;
    public final BaseListAdapter<PromptItem> adapter = new BaseListAdapter<PromptItem>() {
    };

    @Override
    public String getPageTitle() {
        return getString(R.string.prompt_library);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // loadPrompts writes to binding, so it must not run before this assignment.
        binding = DataBindingUtil.setContentView(this, R.layout.act_prompt_library);
        setSupportActionBar(binding.toolbar);
        binding.promptList.setAdapter(adapter);
        // Only the ids returned by PromptItem.getChildClickIds reach this listener, which is why
        // the else branch means a tap on root_container.
        adapter.setOnItemChildClickListener((v, item) -> {
            if (v.getId() == R.id.iv_del) {
                new ConfirmDialog.Builder(this).title(R.string.rv_item_to_delete_title).content(R.string.rv_item_to_delete_content)
                        .positiveText(R.string.btn_ok).negativeText(R.string.btn_cancel).onPositive((dialog, action) -> {
                            // After the store changes, the list is reloaded from PromptStore so
                            // the rows and the count match the store again.
                            PromptStore.delete(item.prompt);
                            loadPrompts();
                        }).show();
            } else {
                onPromptClick(item.prompt);
            }
        });
        binding.addButton.setOnClickListener(v -> startActivity(new Intent(this, PromptTrainerAct.class)));
        binding.backButton.setOnClickListener(v -> finish());
    }

    /**
     * Reloading here, and not only at creation, makes prompts saved in PromptTrainerAct appear
     * when the user comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadPrompts();
    }

    public void onPromptClick(PromptInfo prompt) {
        startActivity(new Intent(this, PromptTrainerAct.class).putExtra("prompt_info_key", prompt));
    }

    public void loadPrompts() {
        List<PromptInfo> prompts = PromptStore.list();
        // The whole list is cleared and rebuilt each time, with no diffing, and then one
        // notifyDataSetChanged redraws it.
        adapter.getData().clear();
        for (PromptInfo p : prompts) {
            adapter.addItem(new PromptItem(p));
        }
        adapter.notifyDataSetChanged();
        // For example, three stored prompts format prompt_count with 3, and showEmpty stays false.
        binding.countText.setText(getString(R.string.prompt_count, prompts.size()));
        binding.showEmpty.set(prompts.isEmpty());
        // This applies the showEmpty change right away instead of on the next frame.
        binding.executePendingBindings();
    }

    /**
     * Pairs one PromptInfo with the item_prompt layout: bind fills the name and the description,
     * and getChildClickIds lists the ids that route clicks back to the activity's listener.
     */
    public static class PromptItem extends ListItem {
        public final PromptInfo prompt;

        public PromptItem(PromptInfo prompt) {
            this.prompt = prompt;
        }

        @Override
        public int getLayoutId() {
            return R.layout.item_prompt;
        }

        @Override
        public void bind(View view) {
            ((TextView) view.findViewById(R.id.tv_name)).setText(prompt.title);
            ChatBindingAdapters.bindPromptDesc(view.findViewById(R.id.tv_prompt), prompt);
        }

        @Override
        public int[] getChildClickIds() {
            // These ids must match the ones the activity's listener checks; iv_del deletes, and
            // anything else opens the prompt.
            return new int[]{R.id.root_container, R.id.iv_del};
        }
    }
}
