/*
 * Which ConfirmDialog button fired, passed to its ButtonCallback.
 */
package app.chat.common;

public enum DialogAction {
    POSITIVE, NEGATIVE
}
