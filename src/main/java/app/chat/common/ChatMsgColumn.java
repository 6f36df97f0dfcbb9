/*
 * Declares the chat_msg table's columns in order, each with its SQLite type. ChatMsgDao reads
 * cursor values by each constant's ordinal, so the declaration order must match the table's column
 * order.
 */
package app.chat.common;

/** The columns of the chat history table. */
public enum ChatMsgColumn {
    _id("INTEGER PRIMARY KEY AUTOINCREMENT"), msg("TEXT"), msgTime("INTEGER"), userId("INTEGER"), nickname("TEXT"),
    avatar("TEXT"), reqType("INTEGER"), showTime("INTEGER"), imgUrl("TEXT"), promptId("INTEGER"), refMsgId("INTEGER");

    public final String type;

    ChatMsgColumn(String type) {
        this.type = type;
    }

    public static String tableName() {
        return "chat_msg";
    }
}
