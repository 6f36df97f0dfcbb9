/*
 * Robolectric tests for the prompt trainer, where a prompt is edited as a list of role-tagged
 * messages, given model parameters, saved to the prompt library and tried in a chat. start opens
 * the trainer with a saved prompt in the intent, or without any intent to continue the draft. The
 * draft is kept between starts until a save clears it. dialog drains the main looper and returns
 * the newest ConfirmDialog, which every editor and confirmation in these tests uses. row lays out
 * a RecyclerView so the view of a given adapter position can be clicked.
 */
package com.ixbevan.star.wars.ui.prompt;

import static com.ixbevan.star.wars.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.AA;
import com.ixbevan.star.wars.ui.chat.PromptsAct;
import com.warkiz.widget.IndicatorSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.chat.common.ClickGuard;
import app.chat.common.ClipboardHelper;
import app.chat.common.ConfirmDialog;
import app.chat.common.DbOps;
import app.chat.common.MessageViewModel;
import app.chat.common.ModelInfo;
import app.chat.common.PreferenceUtils;
import app.chat.common.PromptBundle;
import app.chat.common.PromptInfo;
import app.chat.common.PromptMessage;
import app.chat.common.PromptStore;
import app.chat.common.RequestOptions;
import app.chat.common.UserSession;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PromptTrainerActTest {
    StandInServer server;
    PromptTrainerAct act;

    @Before
    public void setUp() throws Exception {
        DbOps.instance = null;
        UserSession.user = null;
        // Resetting the guard to 0 keeps the first click of a test from being dropped as too fast.
        ClickGuard.lastClickTime = 0;
        server = StandInServer.start(0);
        PreferenceUtils.putString(RequestOptions.KEY_SERVER_URL, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    PromptTrainerAct start(PromptInfo prompt) {
        Intent intent = new Intent().putExtra("prompt_info_key", prompt);
        // A null prompt builds the activity with no intent, which is how the trainer reopens its
        // unsaved draft.
        return act = Robolectric.buildActivity(PromptTrainerAct.class, prompt == null ? null : intent).setup().get();
    }

    ConfirmDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (ConfirmDialog) ShadowDialog.getLatestDialog();
    }

    void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    View row(RecyclerView list, int position, int viewId) {
        // An unlaid-out RecyclerView has no view holders, so it is measured and laid out at 480 by
        // 2000 pixels first. Without this, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    /** The message editor: role index and text. */
    void editMessage(int role, String text) {
        // The same editor adds a message and edits an existing one. The asserts below show that
        // role index 1 gives "assistant" and index 2 gives "user".
        ConfirmDialog d = dialog();
        ((Spinner) d.getCustomView().findViewById(R.id.role_spinner)).setSelection(role);
        ((EditText) d.getCustomView().findViewById(R.id.et_desc)).setText(text);
        ok(d);
    }

    @Test
    public void libraryOpensTrainerWhoseDraftIsKeptAndMessagesEdited() {
        PromptLibraryAct library = Robolectric.buildActivity(PromptLibraryAct.class).setup().get();
        assertEquals(View.VISIBLE, library.binding.emptyView.getVisibility());
        library.binding.addButton.performClick();
        assertEquals(PromptTrainerAct.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());

        start(null).binding.promptAddButton.performClick();
        // Empty text is refused with a toast and adds nothing, which is why only two messages
        // exist after the next two adds.
        editMessage(0, "");
        assertEquals(act.getString(R.string.open_ai_prompt_is_empty), ShadowToast.getTextOfLatestToast());
        act.binding.promptAddButton.performClick();
        editMessage(0, "You are a poet");
        act.binding.promptAddButton.performClick();
        editMessage(2, "Write about rain");
        assertEquals(2, act.prompt.messages.size());

        start(null); // the draft comes back
        assertEquals(2, act.promptAdapter.getDataCount());
        assertEquals("user", act.prompt.messages.get(1).role);
        // Clicking a message's text reopens the editor, and here both its role and its text
        // change.
        row(act.binding.promptList, 0, R.id.tv_prompt).performClick();
        editMessage(1, "I am a poet");
        assertEquals("assistant", act.prompt.messages.get(0).role);
        assertEquals("I am a poet", act.prompt.messages.get(0).desc);
        // Delete asks for confirmation before the row is removed.
        row(act.binding.promptList, 1, R.id.iv_del).performClick();
        ok(dialog());
        assertEquals(1, act.promptAdapter.getDataCount());
        // The restart sees one message, so the deletion was saved to the draft as well.
        assertEquals(1, start(null).prompt.messages.size());
        assertEquals("I am a poet", act.prompt.messages.get(0).desc);
    }

    @Test
    public void saveAsksTitleThenLibraryListsAndReopensAndBackAsksToSave() {
        start(null).binding.promptAddButton.performClick();
        editMessage(0, "Be brief");
        // Save first asks for a title in the ConfirmDialog's input field.
        shadowOf(act).clickMenuItem(R.id.menu_save);
        ConfirmDialog d = dialog();
        d.inputView.setText("Brief");
        ok(d);
        assertTrue(act.isFinishing());
        assertEquals("Brief", PromptStore.list().get(0).title);
        // A prompt saved from the trainer gets the role "multi_role".
        assertEquals("multi_role", PromptStore.list().get(0).role);
        // Saving removes the draft, so the next trainer opened without an intent starts empty.
        assertNull(PreferenceUtils.getString("cur_training_prompt_info", null));

        PromptLibraryAct library = Robolectric.buildActivity(PromptLibraryAct.class).setup().get();
        assertEquals(View.GONE, library.binding.emptyView.getVisibility());
        row(library.binding.promptList, 0, R.id.root_container).performClick();
        Intent opened = shadowOf(library).getNextStartedActivity();
        // The library hands the saved prompt to the trainer as a serialized extra.
        start((PromptInfo) opened.getSerializableExtra("prompt_info_key"));
        assertEquals("Brief", act.binding.titleView.getText().toString());
        act.binding.promptAddButton.performClick();
        editMessage(2, "Hello");
        // Back with an unsaved change asks whether to save. Accepting updates the same entry, so
        // the library still has one prompt, now with two messages.
        act.onBackPressed();
        ok(dialog());
        assertTrue(act.isFinishing());
        assertEquals(1, PromptStore.list().size());
        assertEquals(2, PromptStore.list().get(0).messages.size());

        PromptsAct prompts = Robolectric.buildActivity(PromptsAct.class).setup().get(); // chat settings' list returns the pick
        row(prompts.binding.promptList, 0, R.id.root_container).performClick();
        assertEquals("Brief", ((PromptInfo) shadowOf(prompts).getResultIntent().getSerializableExtra("prompt_info_key")).title);
    }

    @Test
    public void pasteReplacesPromptAndParamsDialogStoresModelAndValues() {
        start(null);
        // An empty clipboard makes paste show a toast and change nothing.
        ClipboardHelper.copy(act, "");
        shadowOf(act).clickMenuItem(R.id.menu_paste);
        assertEquals(act.getString(R.string.clipboard_is_empty), ShadowToast.getTextOfLatestToast());
        PromptInfo other = new PromptInfo();
        other.title = "Translator";
        other.messages = new java.util.ArrayList<>();
        other.messages.add(new PromptMessage());
        other.messages.get(0).role = "system";
        other.messages.get(0).desc = "Translate to French";
        // Text from toShareText pasted back in replaces the whole prompt: title, messages and
        // adapter rows.
        ClipboardHelper.copy(act, PromptBundle.toShareText(other));
        shadowOf(act).clickMenuItem(R.id.menu_paste);
        assertEquals("Translator", act.binding.titleView.getText().toString());
        assertEquals("Translate to French", act.prompt.messages.get(0).desc);
        assertEquals(1, act.promptAdapter.getDataCount());

        shadowOf(act).clickMenuItem(R.id.menu_params);
        ConfirmDialog d = dialog();
        Spinner models = d.getCustomView().findViewById(R.id.model_spinner);
        // Spinner index 3 is the model asserted below.
        models.setSelection(3);
        ((IndicatorSeekBar) d.getCustomView().findViewById(R.id.sb_temperature)).setProgress(1.6f);
        ((IndicatorSeekBar) d.getCustomView().findViewById(R.id.sb_frequency_penalty)).setProgress(-0.5f);
        // The temperature label turns red at a value of 1.6.
        assertEquals(act.getColor(R.color.red), ((TextView) d.getCustomView().findViewById(R.id.tv_temperature)).getCurrentTextColor());
        // OK copies the model, temperature and frequency penalty into the prompt and shows the
        // model in the header.
        ok(d);
        assertEquals("gpt-4", act.prompt.model);
        assertEquals("gpt-4", act.binding.modelView.getText().toString());
        assertEquals(1.6f, act.prompt.temperature, 0.01f);
        assertEquals(-0.5f, act.prompt.frequency_penalty, 0.01f);

        // the last entry opens the chooser; its pick fills the custom model
        shadowOf(act).clickMenuItem(R.id.menu_params);
        d = dialog();
        models = d.getCustomView().findViewById(R.id.model_spinner);
        models.setSelection(models.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser is started for a result, but the test builds it separately, so its pick is
        // handed over by hand below.
        assertEquals(ChooseModelsAct.class.getName(), shadowOf(act).getNextStartedActivityForResult().intent.getComponent().getClassName());
        ChooseModelsAct chooser = Robolectric.buildActivity(ChooseModelsAct.class).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        // Position 5 in the chooser's list is the model read back from the result.
        list.performItemClick(null, 5, 5);
        Intent picked = shadowOf(chooser).getResultIntent();
        assertEquals("gpt-4o", ((ModelInfo) picked.getSerializableExtra("chat_model_info")).model);
        // Delivering the result with request code 605 fills the custom-model field of the dialog
        // that is still open. The model is stored only when OK is pressed.
        act.onActivityResult(605, Activity.RESULT_OK, picked);
        assertEquals("gpt-4o", ((TextView) d.getCustomView().findViewById(R.id.tv_custom_model)).getText().toString());
        ok(d);
        assertEquals("gpt-4o", act.prompt.model);
    }

    @Test
    public void tryingThePromptStreamsTheReply() throws Exception {
        // Both activation flags are set, since activation is what unlocks chat, as the fragment
        // tests show.
        AA.setActivated(true);
        UserSession.current().setActive(true);
        start(null).binding.promptAddButton.performClick();
        editMessage(0, "Answer in rhymes");
        act.prompt.model = "gpt-4o";
        act.inputView.setText("Hi");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // past the fast-click guard
        act.binding.sendButton.performClick();
        // Item 0 is the user's message and item 1 is the streamed reply.
        MessageViewModel answer = (MessageViewModel) act.adapter.getItem(1);
        waitFor(answer::isComplete);
        // The echoed count of 2 is the system message plus the user's input, and the prompt's
        // model and system text go with the request.
        assertEquals("You said: Hi (2 messages, gpt-4o, system: Answer in rhymes)", answer.message.msg);
        // More than three stream events show that the reply arrived in parts.
        assertTrue(answer.sseData.get() > 3);

        start(null); // reopened: the try-out is in its history
        // The history loads asynchronously, so the test waits for both items.
        waitFor(() -> act.adapter.getItemCount() == 2);
        assertEquals(answer.message.msg, act.adapter.getItem(1).message.msg);
    }
}
