/*
 * Shows exam question HTML in a WebView and passes calls both ways between Java and the page's
 * JavaScript. Outgoing calls are JavaScript snippets run through javascript: URLs, optionally
 * collected in a transaction and sent as one load. Incoming calls are JSON messages with "method"
 * and "params" that page scripts emit through alert or console. The chrome client parses them and
 * reflectively invokes the matching CallbacksJavaScriptInterface method, which forwards to a
 * listener or updates the current exam manager. loadQuestion stores checked answers and a shuffle
 * order that onPageFinished applies after the page loads. With shuffling, the content-loaded
 * notification waits until the page reports the shuffle done.
 */
package com.bradebex.vcemobileandroid.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.exam.HtmlProvider;
import com.bradebex.vcemobileandroid.examparser.Question;
import com.bradebex.vcemobileandroid.singletone.CurrentExamManagerHolder;
import com.bradebex.vcemobileandroid.util.ColorUtil;
import com.bradebex.vcemobileandroid.util.PreferencesAccessor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HtmlView extends WebView {
    public interface OnContentLoadedListener {
        void onContentLoaded();
    }

    public interface OnCorrectAnswerVisibilityChangedListener {
        void onCorrectAnswerVisibilityChanged(boolean correctAnswerVisibility);
    }

    public interface OnImageClickedListener {
        void onImageClicked(String imageSrc);
    }

    public interface OnCaseStudyButtonClickedListener {
        void onCaseStudyButtonClicked();
    }

    public interface OnExhibitsButtonClickedListener {
        void onExhibitsButtonClicked();
    }

    private final CallbacksJavaScriptInterface mCallbacksJavaScriptInterface = new CallbacksJavaScriptInterface();
    private OnContentLoadedListener mOnContentLoadedListener = null;
    private OnCorrectAnswerVisibilityChangedListener mOnCorrectAnswerVisibilityChangedListener = null;
    private OnImageClickedListener mOnImageClickedListener = null;
    private OnCaseStudyButtonClickedListener mOnCaseStudyButtonClickedListener = null;
    private OnExhibitsButtonClickedListener mOnExhibitsButtonClickedListener = null;

    /**
     * Unscaled base size captured in initialize; percentages always scale from it, so repeated
     * calls don't compound.
     */
    private int mDefaultFontSize;

    /**
     * Transaction state: while the flag is set, execJavaScript appends to mJsCode instead of
     * running the snippet.
     */
    private boolean mIsInJsTransaction = false;
    private String mJsCode = null;
    private int mFontSizeInPercents;
    /**
     * Set by loadQuestion and consumed once by onPageFinished.
     */
    private boolean mNeedToShuffleAnswers = false;
    private String mAnswersOrder;
    private String mCheckedAnswersLetters;
    private Handler mHandler;
    /**
     * -1 until setQuestionIndex is called; the callbacks use it to address the question in the
     * exam manager.
     */
    private int mQuestionIndex = -1;
    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Restores previously checked answers first, so the shuffle runs on a page that
            // already shows them.
            if (mCheckedAnswersLetters != null) {
                checkAnswers();
            }
            // The flag is cleared before shuffling so a later page finish does not shuffle again.
            // In this branch the listener is not called here; onAnswersShuffled calls it after the
            // page has reordered the answers.
            if (mNeedToShuffleAnswers) {
                mNeedToShuffleAnswers = false;
                shuffleAnswers(mAnswersOrder);
            } else if (mOnContentLoadedListener != null) {
                mOnContentLoadedListener.onContentLoaded();
            }
        }
    };

    private final WebChromeClient mWebChromeClient = new WebChromeClient() {
        // Last command and the hook it came through, used by processMessage to drop cross-hook
        // duplicates.
        private String mPreviousCommand = null;
        private boolean mIsPreviousCommandAlert;

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            processMessage(message, true);
            // Confirming lets the page's alert call return so its script continues.
            result.confirm();
            return true;
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            processMessage(message, false);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            processMessage(consoleMessage.message(), false);
            return true;
        }

        private void processMessage(String command, boolean isAlert) {
            // The same text can arrive through both alert and console hooks, so a message that
            // repeats the last one through the other hook is dropped. A repeat through the same
            // hook is sent on purpose, such as a second tap on a button, and is processed.
            if (mPreviousCommand == null || !mPreviousCommand.equals(command) || mIsPreviousCommandAlert == isAlert) {
                mPreviousCommand = command;
                mIsPreviousCommandAlert = isAlert;
                // Needs a "method" string naming a public CallbacksJavaScriptInterface method that
                // takes a JSONObject, plus a "params" object. A parse error, an unknown name or an
                // exception thrown by the callback is caught and ignored.
                try {
                    JSONObject jsonRequest = new JSONObject(command);
                    String methodName = jsonRequest.getString("method");
                    JSONObject jsonParams = jsonRequest.getJSONObject("params");
                    Method method = CallbacksJavaScriptInterface.class.getMethod(methodName, JSONObject.class);
                    method.invoke(mCallbacksJavaScriptInterface, jsonParams);
                } catch (Exception e) {
                }
            }
        }
    };

    public HtmlView(Context context) {
        super(context);
        initialize();
    }

    public HtmlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public HtmlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public void setQuestionIndex(int questionIndex) {
        mQuestionIndex = questionIndex;
    }

    /**
     * Data goes in as a URL-encoded data URI, so these characters are percent-escaped. '%' is
     * replaced first; otherwise the escapes added afterwards would be encoded again. For example,
     * "50%" becomes "50%25". The font size is reset to the saved preference before every load.
     */
    public void loadData(String html) {
        setPercentageFontSize(mFontSizeInPercents);
        String content = html.replace("%", "%25").replace("#", "%23").replace("\\", "%5C").replace("?", "%3f");
        loadData(content, "text/html", "UTF-8");
    }

    /**
     * A one-shot client swallows the next page finish, so no checked answers, shuffle or listener
     * run, and then it reinstalls the main client for later loads.
     */
    public void loadDataWithoutCallbackNotification(String html) {
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.setWebViewClient(mWebViewClient);
            }
        });
        loadData(html);
    }

    public void clearContent() {
        loadDataWithoutCallbackNotification("");
    }

    public void loadAddress(String url) {
        // Clearing the cache, together with LOAD_NO_CACHE, makes each load go back to the content
        // provider.
        clearCache(true);
        setPercentageFontSize(mFontSizeInPercents);
        // The authority is HtmlProvider's fully qualified class name, followed by the given path.
        loadUrl(String.format("content://%s/%s", HtmlProvider.class.getName(), url));
    }

    public void loadQuestion(Question question) {
        // Shuffling needs both the user preference and the question's permission. mAnswersOrder is
        // set after loadAddress, which works because onPageFinished arrives later as a callback.
        mNeedToShuffleAnswers = PreferencesAccessor.isShuffleAnswersEnabled(getContext()) && question.isAnswersShufflingAllowed();
        mCheckedAnswersLetters = question.getCheckedAnswersLetters();
        loadAddress(String.format("%s/%s", question.getQuestionOffset(), question.getFileName()));
        if (mNeedToShuffleAnswers) {
            mAnswersOrder = question.getShuffledAnswersOrder();
        }
    }

    public void setPercentageFontSize(int fontSizeInPercents) {
        // With a base of 16 and 150%, the size is 24; with 85%, 13.6 rounds to 14.
        getSettings().setDefaultFontSize(Math.round(mDefaultFontSize * (fontSizeInPercents / 100f)));
    }

    /**
     * Works out the swaps that turn the identity order "AB…" into answersOrder, then sends them to
     * the page. answersOrder must be a permutation of the first n letters from 'A'; a letter
     * outside that set makes indexOf return -1 and the array access throw. An empty order produces
     * no swaps, only the callback.
     */
    public void shuffleAnswers(String answersOrder) {
        List<Pair<Character, Character>> permutations = new ArrayList<Pair<Character, Character>>();
        int answersCount = answersOrder.length();
        boolean isPermutationSorted;
        String lettersInUse = "";
        for (int i = 0; i < answersCount; i++) {
            // Starting at 'A', four answers give "ABCD".
            lettersInUse += Character.toString((char) (i + 'A'));
        }
        // Each pass fixes the first mismatched position by swapping the needed letter into it.
        // Trace for "CAB": "ABC" → swap (C,A) → "CBA" → swap (A,B) → "CAB", which matches, so the
        // loop ends.
        do {
            isPermutationSorted = true;
            {
                for (int i = 0; i < answersCount; i++) {
                    char neededLetter = answersOrder.toCharArray()[i];
                    char realLetter = lettersInUse.toCharArray()[i];
                    isPermutationSorted &= neededLetter == realLetter;
                    if (!isPermutationSorted) {
                        permutations.add(new Pair<Character, Character>(neededLetter, realLetter));
                        char[] characters = lettersInUse.toCharArray();
                        int neededLetterCharIndex = lettersInUse.indexOf(neededLetter);
                        int realLetterCharIndex = lettersInUse.indexOf(realLetter);
                        char tmp = characters[neededLetterCharIndex];
                        characters[neededLetterCharIndex] = characters[realLetterCharIndex];
                        characters[realLetterCharIndex] = tmp;
                        lettersInUse = new String(characters);
                        break;
                    }
                }
            }
        } while (!isPermutationSorted);
        // All swaps and the final callback go out in one load, so the page reports completion only
        // after every swap has run.
        startJsTransaction();
        for (Pair<Character, Character> pair : permutations) {
            execJavaScript(String.format("swapAnswers('%s', '%s');", pair.first, pair.second));
        }
        // The page answers with an onAnswersShuffled message, which fires the content-loaded
        // listener.
        execJavaScript("callOnAnswersShuffledCallback();");
        commitJsTransaction();
    }

    public void setOnContentLoadedListener(OnContentLoadedListener l) {
        mOnContentLoadedListener = l;
    }

    public void setOnCorrectAnswerVisibilityChangedListener(OnCorrectAnswerVisibilityChangedListener l) {
        mOnCorrectAnswerVisibilityChangedListener = l;
    }

    public void setOnImageClickedListener(OnImageClickedListener l) {
        mOnImageClickedListener = l;
    }

    public void setOnCaseStudyButtonClickedListener(OnCaseStudyButtonClickedListener l) {
        mOnCaseStudyButtonClickedListener = l;
    }

    public void setOnExhibitsButtonClickedListener(OnExhibitsButtonClickedListener l) {
        mOnExhibitsButtonClickedListener = l;
    }

    public void setCorrectAnswerVisibility(boolean visibility) {
        // Showing colors the answers before filling in the explanation; hiding undoes the steps in
        // reverse. Both end with a page callback that comes back as an
        // onCorrectAnswerVisibilityChanged message.
        if (visibility) {
            startJsTransaction();
            colorizeAnswers();
            showExplanation();
            execJavaScript("callOnCorrectAnswerVisibilityChangedCallback(true);");
            commitJsTransaction();
        } else {
            startJsTransaction();
            hideExplanation();
            decolorizeAnswers();
            execJavaScript("callOnCorrectAnswerVisibilityChangedCallback(false);");
            commitJsTransaction();
        }
    }

    public void disableAnswers() {
        // The page scripts use jQuery's $.
        execJavaScript("$('.answer input').attr('disabled', true);");
    }

    public void removeAnswersHighlighting() {
        execJavaScript("removeAnswersHighlighting();");
    }

    private void initialize() {
        mHandler = new Handler();
        // Read from fresh settings before any scaling. The font preference is read only here; a
        // later change reaches this view only through an explicit setPercentageFontSize.
        mDefaultFontSize = getSettings().getDefaultFontSize();
        mFontSizeInPercents = PreferencesAccessor.getFontSize(getContext());
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setNeedInitialFocus(false);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(mWebViewClient);
        setWebChromeClient(mWebChromeClient);
    }

    private void execJavaScript(String js) {
        if (mIsInJsTransaction) {
            mJsCode += js;
        } else {
            loadUrl("javascript:" + js);
        }
    }

    /**
     * Transactions don't nest: a second start discards any code already collected.
     */
    private void startJsTransaction() {
        mIsInJsTransaction = true;
        mJsCode = "";
    }

    private void commitJsTransaction() {
        // The flag is cleared first, so execJavaScript sends the collected code instead of
        // appending it to itself.
        mIsInJsTransaction = false;
        execJavaScript(mJsCode);
        mJsCode = null;
    }

    private void checkAnswers() {
        // The letters are inserted into a single-quoted JavaScript string literal.
        execJavaScript(String.format("checkAnswers('%s');", mCheckedAnswersLetters));
    }


    private void colorizeAnswers() {
        // Resource colors are turned into HTML color strings; answers whose corrected attribute is
        // 'true' get the correct color and the rest get the incorrect color.
        int correctAnswerColor = getResources().getColor(R.color.question_correctAnswer);
        int incorrectAnswerColor = getResources().getColor(R.color.question_incorrectAnswer);
        String correctAnswerHtmlColor = ColorUtil.colorToHtmlColor(correctAnswerColor);
        String incorrectAnswerHtmlColor = ColorUtil.colorToHtmlColor(incorrectAnswerColor);
        execJavaScript(String.format("$('.answer').each(function () {" +
                "$(this).css('color', $(this).attr('corrected') == 'true' ? '%s' : '%s');" +
                "});", correctAnswerHtmlColor, incorrectAnswerHtmlColor));
    }

    private void showExplanation() {
        // The user's answer is the first letter of each checked answer, in page order. The correct
        // answer is the first letter of each corrected answer, sorted, so the two strings can be
        // compared in the explanation.
        execJavaScript("var userAnswer = '';" +
                "$('.answer input:checked').each(function () {" +
                "userAnswer += $(this).parents('.answer').find('.answer-letter').html().charAt(0);" +
                "});" +
                "var correctAnswer = new Array();" +
                "$('.answer').each(function () {" +
                "if ($(this).attr('corrected') == 'true') {" +
                "correctAnswer.push($(this).find('.answer-letter').html().charAt(0));" +
                "}" +
                "});" +
                "correctAnswer.sort();" +
                "$('.explanation-answers .correct-answer').html(correctAnswer.join(''));" +
                "$('.explanation-answers .user-answer').html(userAnswer);");
        execJavaScript("$('.explanation').show();");
    }

    private void decolorizeAnswers() {
        execJavaScript("$('.answer').css('color', '');");
    }

    private void hideExplanation() {
        execJavaScript("$('.explanation').hide();");
    }

    /**
     * Reached only through processMessage's reflection; each public method takes the message's
     * params object.
     */
    private class CallbacksJavaScriptInterface {
        public void onCorrectAnswerVisibilityChanged(JSONObject params) throws JSONException {
            if (mOnCorrectAnswerVisibilityChangedListener != null) {
                mOnCorrectAnswerVisibilityChangedListener.onCorrectAnswerVisibilityChanged(params.getBoolean("currentVisibility"));
            }
        }

        public void onImageClicked(JSONObject params) throws JSONException {
            String imageSrc = params.getString("imageSrc");
            if (mOnImageClickedListener != null) {
                mOnImageClickedListener.onImageClicked(imageSrc);
            }
        }

        public void onCaseStudyButtonClicked(JSONObject params) {
            if (mOnCaseStudyButtonClickedListener != null) {
                mOnCaseStudyButtonClickedListener.onCaseStudyButtonClicked();
            }
        }

        public void onExhibitsButtonClicked(JSONObject params) {
            if (mOnExhibitsButtonClickedListener != null) {
                mOnExhibitsButtonClickedListener.onExhibitsButtonClicked();
            }
        }

        public void onAnswersShuffled(JSONObject params) {
            // Saves the shuffled state for the current question. The listener is then posted
            // through mHandler as a separate message on the thread that created the view, not
            // called from inside the chrome callback.
            CurrentExamManagerHolder.getInstance().get().savePassageQuestion(getContext(), mQuestionIndex);
            if (mOnContentLoadedListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mOnContentLoadedListener.onContentLoaded();
                    }
                });
            }
        }

        public void onAnswerCheckedChanged(JSONObject params) throws JSONException {
            // Records the checked state of one answer letter for the question at mQuestionIndex.
            CurrentExamManagerHolder.getInstance().get().setQuestionAnswerChecked(mQuestionIndex, params.getString("answerLetter"), params.getBoolean("checked"));
        }

        public void changeAnswerPositionLetter(JSONObject params) throws JSONException {
            final String answerLetter = params.getString("answerLetter");
            final String newPositionLetter = params.getString("newPositionLetter");
            // Keeps the cached question's answer positions in step with the swaps made on the
            // page.
            CurrentExamManagerHolder.getInstance().get().getQuestionFromCacheByIndex(mQuestionIndex).getAnswerByLetter(answerLetter).setPositionLetter(newPositionLetter);
        }
    }
}
