/*
 * Loads chat history rows into ChatMessage objects, newest first, through one query method that
 * the paging and lookup by id both use.
 */
package app.chat.common;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Reads the chat history. */
public class ChatMsgDao {
    public static final int PAGE_SIZE = 20;

    /** Page 0 is the newest PAGE_SIZE messages of the prompt, page 1 the ones before; oldest first. */
    public static List<ChatMessage> page(long promptId, int page) {
        // The limit string is "offset,count"; page 2 gives "40,20", which means rows 41 to 60
        // counted from the newest.
        List<ChatMessage> list = query(ChatMsgColumn.promptId.name() + " = ?", new String[]{"" + promptId},
                "" + page * PAGE_SIZE + "," + PAGE_SIZE);
        // The query returns newest first, so reversing gives oldest first.
        Collections.reverse(list);
        return list;
    }

    public static ChatMessage get(long id) {
        List<ChatMessage> list = query(ChatMsgColumn._id.name() + " = ?", new String[]{"" + id}, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<ChatMessage> query(String where, String[] args, String limit) {
        List<ChatMessage> list = new ArrayList<>();
        // A null column list selects every column in table order, which the ordinal reads below
        // rely on.
        try (Cursor c = DbOps.db().query(ChatMsgColumn.tableName(), null, where, args, null, null,
                ChatMsgColumn.msgTime.name() + " DESC, " + ChatMsgColumn._id.name() + " DESC", limit)) {
            while (c.moveToNext()) {
                ChatMessage m = new ChatMessage();
                m.id = c.getLong(ChatMsgColumn._id.ordinal());
                m.msg = c.getString(ChatMsgColumn.msg.ordinal());
                m.msgTime = c.getLong(ChatMsgColumn.msgTime.ordinal());
                m.userId = c.getLong(ChatMsgColumn.userId.ordinal());
                m.nickname = c.getString(ChatMsgColumn.nickname.ordinal());
                m.avatar = c.getString(ChatMsgColumn.avatar.ordinal());
                m.reqType = c.getInt(ChatMsgColumn.reqType.ordinal());
                // Stored as an integer, where any nonzero value reads as true.
                m.showTime = c.getInt(ChatMsgColumn.showTime.ordinal()) != 0;
                m.imgUrl = c.getString(ChatMsgColumn.imgUrl.ordinal());
                m.promptId = c.getLong(ChatMsgColumn.promptId.ordinal());
                // error is not a table column, so it stays null on loaded messages.
                m.refMsgId = c.getLong(ChatMsgColumn.refMsgId.ordinal());
                list.add(m);
            }
        }
        return list;
    }
}
