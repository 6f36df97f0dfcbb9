/*
 * Copies a chat message's fields into columns named by ChatMsgColumn and writes them as one row.
 */
package app.chat.common;

import android.content.ContentValues;

/** Writes the chat history. */
public class MessageStore {
    /** Inserts a new message or updates a saved one; returns its row id. */
    public static long save(ChatMessage m) {
        ContentValues v = new ContentValues();
        v.put(ChatMsgColumn.msg.name(), m.msg);
        v.put(ChatMsgColumn.msgTime.name(), m.msgTime);
        v.put(ChatMsgColumn.userId.name(), m.userId);
        v.put(ChatMsgColumn.nickname.name(), m.nickname);
        v.put(ChatMsgColumn.avatar.name(), m.avatar);
        v.put(ChatMsgColumn.reqType.name(), m.reqType);
        // Stored as 1 or 0, since SQLite has no boolean column type.
        v.put(ChatMsgColumn.showTime.name(), m.showTime ? 1 : 0);
        v.put(ChatMsgColumn.imgUrl.name(), m.imgUrl);
        v.put(ChatMsgColumn.promptId.name(), m.promptId);
        v.put(ChatMsgColumn.refMsgId.name(), m.refMsgId);
        // A positive id means the row already exists, so it is updated by _id and the same id is
        // returned. Otherwise insert returns the new row id, or -1 on failure. The new id is not
        // written back to m.
        if (m.id > 0) {
            DbOps.db().update(ChatMsgColumn.tableName(), v, ChatMsgColumn._id.name() + " = ?", new String[]{"" + m.id});
            return m.id;
        }
        return DbOps.db().insert(ChatMsgColumn.tableName(), null, v);
    }
}
