/*
 * Supplies Data Binding adapters that turn chat view-model values into view state: message text
 * with keyword highlighting, streamed text, Markdown, HTML, timestamps, images, avatars, and
 * voice-state colours and animations. A layout names an attribute, and Data Binding picks the
 * static method whose attribute names and view and value types match. That is why several adapters
 * share attribute names such as isRecording and promptDesc. The plain helpers here (date
 * conversion, year and locale checks, HTML setting, image placeholders) are called by the
 * adapters. No state is kept between calls, and each binding rebuilds what it needs, including a
 * fresh Markwon instance for Markdown.
 */
package app.chat.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.LocaleList;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.BindingAdapter;

import com.afollestad.materialdialogs.color.CircleView;
import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ixbevan.star.chat.token.R;
import com.ixbevan.star.wars.AA;
import com.ixbevan.star.wars.ext.AppSdk;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import io.noties.markwon.Markwon;
import io.noties.markwon.ext.latex.JLatexMathPlugin;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tasklist.TaskListPlugin;
import io.noties.markwon.html.HtmlPlugin;
import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.ImagesPlugin;
import io.noties.markwon.image.glide.GlideImagesPlugin;
import io.noties.markwon.inlineparser.MarkwonInlineParserPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;
import io.noties.markwon.syntax.Prism4jThemeDarkula;
import io.noties.markwon.syntax.Prism4jThemeDefault;
import io.noties.markwon.syntax.SyntaxHighlightPlugin;
import io.noties.prism4j.Prism4j;

public class ChatBindingAdapters {

    @BindingAdapter("tipsMsg")
    public static void bindTipsMessage(final TextView view, final ChatMessage value) {
        view.setText(value.msg);
    }

    /**
     * All three voice adapters share one priority: recording wins over answering, answering wins
     * over speaking, and the idle state shows only when all three are false. For example,
     * isAnswering and isSpeaking both true gives the answering colour.
     */
    @BindingAdapter({"isRecording", "isAnswering", "isSpeaking"})
    public static void bindRecordingState(final CircleView view, final boolean isRecording, final boolean isAnswering, final boolean isSpeaking) {
        if (isRecording) {
            view.setBackgroundResource(R.color.red);
        } else if (isAnswering) {
            view.setBackgroundResource(R.color.color_green);
        } else if (isSpeaking) {
            view.setBackgroundResource(R.color.color_orange);
        } else {
            view.setBackgroundResource(R.color.colorAccent);
        }
    }

    /**
     * Puts the drawable in the right-hand slot at its intrinsic size and clears the left, top and
     * bottom drawables.
     */
    @BindingAdapter("drawableEndCompat")
    public static void bindDrawableEndCompat(final TextView imageView, final Drawable drawable) {
        imageView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    /**
     * Uses the same attribute set as bindRecordingState, matched for TextView. Text is black while
     * recording or answering and white while speaking or idle.
     */
    @BindingAdapter({"isRecording", "isAnswering", "isSpeaking"})
    public static void bindPlayStateTips(final TextView textView, final boolean isRecording, final boolean isAnswering, final boolean isSpeaking) {
        if (isRecording) {
            textView.setTextColor(ResourceUtils.getColor(textView.getContext(), R.color.black));
            textView.setText(R.string.voice_conversation_recording);
        } else if (isAnswering) {
            textView.setTextColor(ResourceUtils.getColor(textView.getContext(), R.color.black));
            textView.setText(R.string.voice_conversation_answering);
        } else if (isSpeaking) {
            textView.setTextColor(ResourceUtils.getColor(textView.getContext(), R.color.white));
            textView.setText(R.string.voice_conversation_speaking);
        } else {
            textView.setTextColor(ResourceUtils.getColor(textView.getContext(), R.color.white));
            textView.setText(R.string.voice_conversation_waiting);
        }
    }

    /**
     * Reads the instant from the Date and places it in the device's default time zone, so the same
     * Date shows a different wall-clock time on devices set to other zones.
     */
    public static LocalDateTime toLocalDateTime2(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    @BindingAdapter("imageUrl")
    public static void bindImageUrl(final ImageView imageView, final String url) {
        // TextUtils.isEmpty treats null and empty alike, so both fall back to the default image
        // without starting a Glide load.
        if (!TextUtils.isEmpty(url)) {
            Glide.with(imageView.getContext()).load(url).into(imageView);
        } else {
            imageView.setImageResource(R.drawable.bg_default_img);
        }
    }

    /**
     * Swaps the Lottie asset by the same priority as the other voice adapters and restarts
     * playback whenever the binding runs.
     */
    @BindingAdapter({"isRecording", "isAnswering", "isSpeaking"})
    public static void bindPlayState(final LottieAnimationView animationView, final boolean isRecording, final boolean isAnswering, final boolean isSpeaking) {
        if (isRecording) {
            animationView.setAnimation(R.raw.lottie_recording);
        } else if (isAnswering) {
            animationView.setAnimation(R.raw.lottie_waiting_pigeon);
        } else if (isSpeaking) {
            animationView.setAnimation(R.raw.lottie_speaking);
        } else {
            animationView.setAnimation(R.raw.lottie_rabbit);
        }
        animationView.playAnimation();
    }

    /**
     * Both LocalDate.now() and Calendar.getInstance() use the default zone, so a time close to a
     * year boundary is judged in that zone.
     */
    public static boolean isSameYear(long timeInMillis) {
        int currentYear = LocalDate.now().getYear();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        return cal.get(Calendar.YEAR) == currentYear;
    }

    /**
     * Checks every configured locale, not only the first. A user whose second preference is any zh
     * variant, such as zh-CN or zh-TW, still gets the Chinese date patterns. Null entries are
     * skipped.
     */
    public static boolean isChineseLocale() {
        LocaleList localeList = AppSdk.getApplication().getResources().getConfiguration().getLocales();
        int size = localeList.size();
        boolean result = false;
        for (int i = 0; i < size; i++) {
            Locale locale = localeList.get(i);
            if (locale == null)
                continue;
            if (StringUtils.equals("zh", locale.getLanguage())) {
                result = true;
                break;
            }
        }
        return result;
    }


    public static Drawable getDefaultDrawable(Context context, AsyncDrawable src) {
        return ResourceUtils.getDrawable(context, R.drawable.bg_default_img);
    }

    /**
     * Makes the Markdown image plugin show the default image as the placeholder for each image
     * while it loads.
     */
    public static void applyDefaultDrawable(Context context, ImagesPlugin plugin)
    {
        plugin.placeholderProvider(src -> getDefaultDrawable(context, src));
    }


    @BindingAdapter("myAvatar")
    public static void bindMyAvatar(final ImageView imageView, final String src) {
        // An empty or null path shows the default avatar. A path naming an existing file is loaded
        // from disk, and anything else is handed to Glide as a URL or other model string.
        if (!TextUtils.isEmpty(src)) {
            File avatar = new File(src);
            if (avatar.exists()) {
                // Memory and disk caches are both skipped for local files, so overwriting the
                // avatar at the same path shows the new image on the next bind rather than a
                // cached copy.
                Glide.with(imageView).load(avatar).placeholder(R.mipmap.ic_avatar_def).
                        skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).
                        error(R.mipmap.ic_avatar_def).into(imageView);
            } else {
                Glide.with(imageView).load(src).placeholder(R.mipmap.ic_avatar_def).
                        error(R.mipmap.ic_avatar_def).into(imageView);
            }
        } else {
            imageView.setImageResource(R.mipmap.ic_avatar_def);
        }
    }

    @BindingAdapter("loadChatImage")
    public static void bindChatImage(final ImageView imageView, final ChatImageViewModel chatImageViewModel) {
        // Only messages whose text starts with http are loaded as remote images. The loading flag
        // is raised before the request and lowered by whichever listener fires.
        if (StringUtils.startsWith(chatImageViewModel.message.msg, "http")) {
            chatImageViewModel.loading.set(true);
            Glide.with(imageView.getContext()).load(chatImageViewModel.message.msg).placeholder(R.drawable.img_default_im_bg)
            .addListener(new RequestListener<Drawable>() {
                 @Override
                 public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                     chatImageViewModel.loading.set(false);
                     // Returning false from both callbacks lets Glide update the target itself as
                     // usual.
                     return false;
                 }
                 @Override
                 public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                     chatImageViewModel.loading.set(false);
                     return false;
                 }}).into(imageView);
        } else {
            // Content that is not a URL shows the default picture and clears the flag, so loading
            // never stays set.
            imageView.setImageResource(R.drawable.img_default_im_bg);
            chatImageViewModel.loading.set(false);
        }
    }




    @BindingAdapter("tvHtml")
    public static void bindHtml(final TextView textView, final String value) {
        setHtmlText(textView, value);
    }

    @BindingAdapter("appThemeStr")
    public static void bindAppThemeStr(final TextView textView, final int themeId) {
        // The spinner_theme array must hold at least five entries. Ids 0, 2, 3 and 4 pick their
        // own index, and every other id, including 1 and negatives, shows entry 1.
        String[] strings = textView.getResources().getStringArray(R.array.spinner_theme);
        switch (themeId) {
            case 0:
                textView.setText(strings[0]);
                break;
            case 2:
                textView.setText(strings[2]);
                break;
            case 3:
                textView.setText(strings[3]);
                break;
            case 4:
                textView.setText(strings[4]);
                break;
            default:
                textView.setText(strings[1]);
        }
    }

    @BindingAdapter("msgViewModel")
    public static void bindMessage(final TextView textView, final MessageViewModel messageViewModel) {
        // Highlighting runs only when a keyword is set and non-empty; otherwise the raw message
        // text is shown.
        if (messageViewModel.keyword != null && StringUtils.isNotEmpty(messageViewModel.keyword.get())) {
            Spannable spannable = new SpannableStringBuilder(messageViewModel.message.msg);
            String key = messageViewModel.keyword.get();
            // Both strings are lowercased so matching ignores case, while the spans go on the
            // original text so its casing is kept.
            String textStr = messageViewModel.message.msg.toLowerCase();
            String keyStr = key.toLowerCase();
            int textLength = key.length();
            int start = textStr.indexOf(keyStr);
            while (start != -1) {
                spannable.setSpan(new BackgroundColorSpan(0xFFFFFF00), start, start + textLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after the end of each match, so matches never overlap. Text
                // abab with key ab gets spans at 0 to 2 and 2 to 4, while aaa with key aa gets one
                // span at 0 to 2.
                start = textStr.indexOf(keyStr, start + textLength);
            }
            textView.setText(spannable);
        } else {
            textView.setText(messageViewModel.message.msg);
        }
    }

    @BindingAdapter("msgMarkdown")
    public static void bindMarkdown(final TextView textView, final String value) {
        Context context = textView.getContext();
        // The code-block theme follows getThemeMode: a value of 1 selects the Darkula palette, and
        // any other value the default palette.
        SyntaxHighlightPlugin defMarkdown = SyntaxHighlightPlugin.create(new Prism4j(new CodeGrammarLocator()),
                AA.getThemeMode() == 1 ? Prism4jThemeDarkula.create() : Prism4jThemeDefault.create());
        // A new Markwon with all plugins is built on every bind, so the theme mode and text size
        // are read afresh each time.
        Markwon.builder(context)
                .usePlugin(MarkwonInlineParserPlugin.create())
                .usePlugin(LinkifyPlugin.create())
                .usePlugin(defMarkdown)
                .usePlugin(StrikethroughPlugin.create())
                .usePlugin(TablePlugin.create(context))
                .usePlugin(TaskListPlugin.create(context))
                .usePlugin(HtmlPlugin.create())
                .usePlugin(ImagesPlugin.create(plugin -> applyDefaultDrawable(context, plugin)))
                .usePlugin(GlideImagesPlugin.create(new GlideImagesPlugin.GlideStore() {
                    @Override
                    public RequestBuilder<Drawable> load(AsyncDrawable drawable) {
                        // Glide fetches each Markdown image from its async drawable's destination,
                        // and cancel clears that Glide request when Markwon drops the image.
                        return Glide.with(context).load(drawable.getDestination());
                    }

                    @Override
                    public void cancel(Target<?> target) {
                        Glide.with(context).clear(target);
                    }
                }))
                .usePlugin(JLatexMathPlugin.create(textView.getTextSize(), new JLatexMathPlugin.BuilderConfigure() {
                    @Override
                    public void configureBuilder(JLatexMathPlugin.Builder builder) {
                        builder.inlinesEnabled(true);
                    }
                }))
                .build()
                .setMarkdown(textView, value);
    }

    @BindingAdapter("chatMsgTime")
    public static void bindChatMsgTime(final TextView textView, final ChatMessage message) {
        long timeMillis = message.msgTime;
        Date date = new Date(timeMillis);
        // A message whose time is not after this fixed cutoff gets empty text instead of a
        // timestamp.
        Date tcb3Date = new GregorianCalendar(2022, 10, 01).getTime();
        if (date.after(tcb3Date)) {
            LocalDateTime dateTime = toLocalDateTime2(date);
            // isToday compares against the device's current day. The 24-hour setting picks HH:mm,
            // as in 21:05; otherwise the locale's short time is used, as in 9:05 PM in English.
            if (DateUtils.isToday(timeMillis)) {
                // 当天消息只显示时间，例如：09:27
                DateTimeFormatter formatter = AppSdk.is24HourFormat() ? DateTimeFormatter.ofPattern("HH:mm") :
                        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT);
                String pm = dateTime.format(formatter);
                textView.setText(pm);
            } else {
                if (isSameYear(timeMillis)) { // 同一年显示月日和时间，例如：6月3日 10:35
                    // Outside Chinese locales the same-year pattern is always the 12-hour MMM dd,
                    // hh:mm a form, whatever the 24-hour setting.
                    DateTimeFormatter formatter = isChineseLocale() ?
                            (AppSdk.is24HourFormat() ? DateTimeFormatter.ofPattern("M月d日 HH:mm") : DateTimeFormatter.ofPattern("M月d日 hh:mm a")) :
                            (DateTimeFormatter.ofPattern("MMM dd, hh:mm a"));
                    textView.setText(dateTime.format(formatter));
                } else { // 其他年份只显示日期，例如：2023年6月3日
                    // Older messages use the year-month-day Chinese pattern in Chinese locales and
                    // the locale's short date style otherwise; neither shows the time.
                    DateTimeFormatter formatter = isChineseLocale() ?
                            (DateTimeFormatter.ofPattern("yyyy年M月d日")) :
                            (DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
                    textView.setText(dateTime.format(formatter));
                }
            }
        } else {
            textView.setText("");
        }
    }

    @BindingAdapter("genesisUser2")
    public static void bindGenesisProUserText2(final TextView textView, final SessionEditor sessionEditor) {
        if (sessionEditor.isActive()) {
            textView.setText(textView.getContext().getString(R.string.user_vip_and_level));
        } else {
            textView.setText(R.string.app_active_code);
        }
    }

    /**
     * 逐字填充的文字，例如OpenAI的流式文字内容填充
     *
     * @param textView
     * @param messageViewModel
     * @param sseData
     */
    @BindingAdapter({"msgViewModel", "sseData"})
    public static void bindStreamedMessage2(final TextView textView, final MessageViewModel messageViewModel, final int sseData) {
        // Streamed messages grow by appending. Each positive sseData drains every queued chunk
        // into the view in poll order and skips null or empty chunks, so the view must already
        // hold the earlier text. Zero or negative values append nothing.
        if (messageViewModel.isStreamed()) {
            if (sseData > 0) {
                while (!messageViewModel.streamQueue.isEmpty()) {
                    String item = messageViewModel.streamQueue.poll();
                    if (StringUtils.isNotEmpty(item)) {
                        textView.append(item);
                    }
                }
            }
        } else {
            // Finished messages get the same case-insensitive, non-overlapping highlighting as
            // bindMessage. Without a keyword they go through the app's text renderer instead of
            // plain setText.
            if (messageViewModel.keyword != null && StringUtils.isNotEmpty(messageViewModel.keyword.get())) {
                Spannable spannable = new SpannableStringBuilder(messageViewModel.message.msg);
                String key = messageViewModel.keyword.get();
                String textStr = messageViewModel.message.msg.toLowerCase();
                String keyStr = key.toLowerCase();
                int textLength = key.length();
                int start = textStr.indexOf(keyStr);
                while (start != -1) {
                    spannable.setSpan(new BackgroundColorSpan(0xFFFFFF00), start, start + textLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    start = textStr.indexOf(keyStr, start + textLength);
                }
                textView.setText(spannable);
            } else {
                AppSdk.INSTANCE.getTextRenderer().render(textView, messageViewModel.message.msg);
            }
        }
    }

    /**
     * Legacy mode parses the HTML into styled text, and the link movement method makes its links
     * respond to taps.
     */
    public static void setHtmlText(TextView view, String htmlText) {
        view.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @BindingAdapter("msgTextFontSize")
    public static void bindMessageFontSize(final TextView textView, final int fontSize) {
        textView.setTextSize(AppSdk.getFontSize());
    }


    @BindingAdapter("tint")
    public static void bindTint(final ImageView imageView, final int colorId) {
        imageView.setColorFilter(colorId);
    }

    @BindingAdapter("isGone")
    public static void bindIsGone(final View view, final boolean isGone) {
        view.setVisibility(isGone ? View.GONE : View.VISIBLE);
    }

    @BindingAdapter("isInvisible")
    public static void bindIsInvisible(final View view, final boolean isInvisible) {
        view.setVisibility(isInvisible ? View.INVISIBLE : View.VISIBLE);
    }
    /**
     * Unlike isInvisible, a false value here removes the view from layout (GONE) instead of
     * keeping its space.
     */
    @BindingAdapter("isVisible")
    public static void bindIsVisible(final View view, final boolean isVisible) {
        view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @BindingAdapter("msgFontSizeStr")
    public static void bindMessageFontSizeStr(final TextView textView, final int fontSize) {
        // The spinner_font_size array must hold at least four entries. Sizes 1 to 3 pick their own
        // index, and any other value, such as 0 or 5, shows entry 0.
        String[] strings = textView.getResources().getStringArray(R.array.spinner_font_size);
        switch (fontSize) {
            case 1:
                textView.setText(strings[1]);
                break;
            case 2:
                textView.setText(strings[2]);
                break;
            case 3:
                textView.setText(strings[3]);
                break;
            default:
                textView.setText(strings[0]);
        }
    }

    @BindingAdapter("msgPrompt")
    public static void bindPromptRole(final TextView textView, final PromptMessage prompt) {
        if (prompt == null) {
            textView.setText("");
            return;
        }
        // The string switch throws NullPointerException on a null role, so role must be set. Any
        // unrecognised role gets the system label.
        String value = switch (prompt.role) {
            case "system" -> textView.getContext().getString(R.string.open_ai_prompt_system);
            case "assistant" -> textView.getContext().getString(R.string.open_ai_prompt_assistant);
            case "user" -> textView.getContext().getString(R.string.open_ai_prompt_user);
            default -> textView.getContext().getString(R.string.open_ai_prompt_system);
        };
        // The role label and description are joined with no separator, so any spacing must come
        // from the label string itself.
        textView.setText(value + prompt.desc);
    }

    /**
     * Data Binding picks between the two promptDesc adapters by the bound value's type. Calling
     * equals on the literal tolerates a null role, which then shows desc.
     */
    @BindingAdapter("promptDesc")
    public static void bindPromptDesc(final TextView textView, final PromptInfo prompt) {
        if ("multi_role".equals(prompt.role)) {
            textView.setText(PromptFormatter.format(prompt.messages));
        } else {
            textView.setText(prompt.desc);
        }
    }

    @BindingAdapter("promptDesc")
    public static void bindPromptDesc(final TextView textView, final PromptMessageList promptMessage) {
        textView.setText(PromptFormatter.format(promptMessage.messages));
    }
}
