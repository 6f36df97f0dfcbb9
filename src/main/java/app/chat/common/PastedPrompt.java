package app.chat.common;

/** A prompt taken from a pasted prompt bundle (not saved yet). */
public class PastedPrompt extends PromptInfo {
}
