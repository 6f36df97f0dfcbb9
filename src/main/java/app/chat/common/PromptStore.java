/*
 * Stores the prompts as a JSON list under one preference key. Every call reads and rewrites the
 * whole list.
 */
package app.chat.common;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/** The saved prompts, as a JSON list in the preferences; a new prompt gets the next id. */
public class PromptStore {
    public static final String KEY = "app_prompt_list";

    public static List<PromptInfo> list() {
        // A missing key reads as the empty string; a null parse result becomes a new empty list,
        // so callers can add to it.
        List<PromptInfo> list = JsonUtils.fromJsonType(PreferenceUtils.getString(KEY, ""), new TypeToken<List<PromptInfo>>() {
        }.getType());
        return list != null ? list : new ArrayList<>();
    }

    /**
     * One pass finds the highest id and the position of an entry with the same id. Id 0 always
     * counts as new: with ids 1, 4 and 2 stored, it gets id 5. A nonzero id that is not found is
     * appended with its own id.
     */
    public static void save(PromptInfo prompt) {
        List<PromptInfo> list = list();
        long id = 0;
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            id = Math.max(id, list.get(i).id);
            if (prompt.id != 0 && list.get(i).id == prompt.id) {
                index = i;
            }
        }
        if (index >= 0) {
            list.set(index, prompt);
        } else {
            if (prompt.id == 0) {
                // Assigns the id to the given object, so the caller sees the new id after saving.
                prompt.id = id + 1;
            }
            list.add(prompt);
        }
        PreferenceUtils.putString(KEY, JsonUtils.toJson(list));
    }

    public static void delete(PromptInfo prompt) {
        List<PromptInfo> list = list();
        // Removes every entry with that id, duplicates included; an unknown id leaves the list as
        // it is.
        list.removeIf(p -> p.id == prompt.id);
        PreferenceUtils.putString(KEY, JsonUtils.toJson(list));
    }
}
