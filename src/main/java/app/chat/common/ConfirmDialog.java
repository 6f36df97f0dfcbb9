/*
 * Builds an AppCompat AlertDialog from the settings gathered in a Builder. The constructor applies
 * the title, message and cancel rules, then either a custom layout or a text input, and adds the
 * buttons with null listeners. show() then replaces their click handling, so the dialog closes
 * only when this code calls dismiss. A positive click first checks the input length, then passes
 * the input and then the button to the callbacks, in that order.
 */
package app.chat.common;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog built step by step: title, content, buttons with callbacks, a custom view or a text
 * input (with its length range), on AppCompat's AlertDialog.
 */
public class ConfirmDialog extends AlertDialog {

    /**
     * Told which button was pressed; it is called before the dialog dismisses.
     */
    public interface ButtonCallback {
        void onClick(ConfirmDialog dialog, DialogAction action);
    }

    /**
     * Gets the entered text only after it passed the length checks, and before onPositive runs.
     */
    public interface InputCallback {
        void onInput(ConfirmDialog dialog, CharSequence input);
    }

    /**
     * show and onPositiveClick read the builder's fields at the time they run, so callbacks and
     * limits set on it after build still apply there.
     */
    public final Builder builder;
    public View customView;
    /**
     * Null unless input() was set and no custom layout was given.
     */
    public EditText inputView;

    public ConfirmDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        setTitle(builder.title);
        if (builder.content != null) {
            setMessage(builder.content);
        }
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        // A layout takes priority: with both layoutRes and an input callback set, only the layout
        // is shown, and no input is checked or reported.
        if (builder.layoutRes != 0) {
            customView = LayoutInflater.from(builder.context).inflate(builder.layoutRes, null);
            if (builder.wrapInScroll) {
                ScrollView scrollView = new ScrollView(builder.context);
                scrollView.addView(customView);
                setView(scrollView);
            } else {
                setView(customView);
            }
        } else if (builder.inputCallback != null) {
            inputView = new EditText(builder.context);
            inputView.setHint(builder.inputHint);
            inputView.setText(builder.inputPrefill);
            // -1 means no input type was chosen, so the EditText keeps its default.
            if (builder.inputType != -1) {
                inputView.setInputType(builder.inputType);
            }
            // A value of 0 or less means no upper limit; otherwise the LengthFilter cuts both
            // typed and pasted text at maxLength characters.
            if (builder.maxLength > 0) {
                inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(builder.maxLength)});
            }
            setView(inputView);
        }
        if (builder.positiveText != null) {
            // Null listeners are set here because AlertDialog's own handling would dismiss on any
            // click; the real handlers are attached in show.
            setButton(BUTTON_POSITIVE, builder.positiveText, (DialogInterface.OnClickListener) null);
        }
        if (builder.negativeText != null) {
            setButton(BUTTON_NEGATIVE, builder.negativeText, (DialogInterface.OnClickListener) null);
        }
    }

    public View getCustomView() {
        return customView;
    }

    @Override
    public void show() {
        // getButton returns the buttons only after super.show has created them, so the listeners
        // must be set after this call.
        super.show();
        if (builder.positiveText != null) {
            // Replacing the listener keeps the dialog open after a click unless onPositiveClick
            // reaches dismiss.
            getButton(BUTTON_POSITIVE).setOnClickListener(v -> onPositiveClick());
        }
        if (builder.negativeText != null) {
            getButton(BUTTON_NEGATIVE).setOnClickListener(v -> {
                if (builder.onNegative != null) {
                    builder.onNegative.onClick(this, DialogAction.NEGATIVE);
                }
                // Dismisses after onNegative, and also when no negative callback is set.
                dismiss();
            });
        }
    }

    /** An input outside its range (or empty when that is not allowed) keeps the dialog open. */
    public void onPositiveClick() {
        if (inputView != null) {
            CharSequence input = inputView.getText().toString();
            // Example with minLength 3 and allowEmptyInput false: "" fails, "ab" fails and "abc"
            // passes. With allowEmptyInput true, "" passes but "ab" still fails. The hint doubles
            // as the error text.
            if ((input.length() == 0 && !builder.allowEmptyInput)
                    || (input.length() > 0 && input.length() < builder.minLength)) {
                inputView.setError(builder.inputHint);
                return;
            }
            // inputView exists only when inputCallback was set, so the callback is non-null here.
            builder.inputCallback.onInput(this, input);
        }
        if (builder.onPositive != null) {
            builder.onPositive.onClick(this, DialogAction.POSITIVE);
        }
        // Dismissed after both callbacks have run, so they can still read the input view.
        dismiss();
    }

    public static class Builder {
        public final Context context;
        public CharSequence title;
        public CharSequence content;
        public CharSequence positiveText;
        public CharSequence negativeText;
        public ButtonCallback onPositive;
        public ButtonCallback onNegative;
        /**
         * By default, the back key and a touch outside both cancel the dialog.
         */
        public boolean cancelable = true;
        public boolean canceledOnTouchOutside = true;
        public int layoutRes;
        public boolean wrapInScroll;
        public CharSequence inputHint;
        public CharSequence inputPrefill;
        public boolean allowEmptyInput;
        public InputCallback inputCallback;
        /**
         * -1 marks "not set"; the constructor skips setInputType for it.
         */
        public int inputType = -1;
        /**
         * A minLength of 0 lets any non-empty text pass; a maxLength of 0 means no cap.
         */
        public int minLength;
        public int maxLength;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Each resource overload resolves its text through the builder's context and then calls
         * the matching text setter.
         */
        public Builder title(int resId) {
            return title(context.getText(resId));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(int resId) {
            return content(context.getText(resId));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder positiveText(int resId) {
            return positiveText(context.getText(resId));
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(int resId) {
            return negativeText(context.getText(resId));
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder onPositive(ButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(ButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder canceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder customView(int layoutRes, boolean wrapInScroll) {
            this.layoutRes = layoutRes;
            this.wrapInScroll = wrapInScroll;
            return this;
        }

        public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmptyInput, InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.allowEmptyInput = allowEmptyInput;
            this.inputCallback = callback;
            // The input needs a positive button to submit it, so the platform's OK label is used
            // when none was set. A later positiveText call still replaces it.
            if (positiveText == null) {
                positiveText = context.getText(android.R.string.ok);
            }
            return this;
        }

        public Builder inputType(int inputType) {
            this.inputType = inputType;
            return this;
        }

        public Builder inputRange(int minLength, int maxLength) {
            this.minLength = minLength;
            this.maxLength = maxLength;
            return this;
        }

        public ConfirmDialog build() {
            return new ConfirmDialog(this);
        }

        /**
         * Builds and shows the dialog in one step, returning the shown dialog.
         */
        public ConfirmDialog show() {
            ConfirmDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
