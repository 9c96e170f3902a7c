/*
 * Tracks one run through an exam: an ordered list of question offsets, the current index into it,
 * and caches of Question objects and stored ExamPassageQuestion records, both keyed by offset. One
 * constructor resumes a saved ExamPassage and rebuilds state-only questions from its stored
 * records; the other shuffles the offsets when the preference is on and saves a new passage. Both
 * constructors put the passage in CurrentExamPassageHolder, and most methods also read the exam
 * file reader from CurrentExamFileReaderHolder, which must already hold the reader for this exam.
 * getQuestion joins file content with cached state, and savePassageQuestion writes a question's
 * record and the passage's progress back. Scores and section counts are worked out from the cached
 * questions and a section map that is filled lazily.
 */
package com.bradebex.vcemobileandroid.exam;

import android.content.Context;

import com.bradebex.vcemobileandroid.database.ExamPassage;
import com.bradebex.vcemobileandroid.database.ExamPassageQuestion;
import com.bradebex.vcemobileandroid.examparser.Answer;
import com.bradebex.vcemobileandroid.examparser.ExamFileReader;
import com.bradebex.vcemobileandroid.examparser.Question;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamPassageHolder;
import com.bradebex.vcemobileandroid.util.PreferencesAccessor;
import com.bradebex.vcemobileandroid.util.StringUtil;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ExamManager {

    /**
     * Section id for questions outside any section; getSectionsIds drops it, but
     * getQuestionCountBySectionId still counts it.
     */
    public static final int SECTION_ID_QUESTIONS_WITHOUT_SECTION = -1;
    /**
     * Question offsets in passage order; a position in this list is the question index used by
     * every index-based method.
     */
    private final List<Integer> mQuestionsOffsets;
    /**
     * Question offset to section id, filled on first use by fillSectionsIdsCollection and not
     * refreshed after that.
     */
    private final Map<Integer, Integer> mSections;
    /**
     * Volatile because setCurrentQuestionIndex writes it on the caller's thread while its
     * background save reads it.
     */
    private volatile int mCurrentQuestionIndex = 0;
    /**
     * Holds only questions that were restored or already fetched through getQuestion, so scores
     * treat every other question as not correct.
     */
    private final Map<Integer, Question> mQuestionsCache;
    /**
     * Lets later saves reuse a record already found or created instead of looking it up again.
     */
    private final Map<Integer, ExamPassageQuestion> mExamPassageQuestionsCache;
    /**
     * True only for a resumed passage; getQuestion relies on it to fill file content into restored
     * questions.
     */
    private boolean mIsRestored = false;

    public ExamManager(Context context, ExamPassage examPassage) {
        mQuestionsOffsets = examPassage.getQuestionsOffsets();
        mSections = new ConcurrentHashMap<>();
        mQuestionsCache = new ConcurrentHashMap<>();
        mExamPassageQuestionsCache = new ConcurrentHashMap<>();

        mCurrentQuestionIndex = examPassage.getCurrentQuestionIndex();
        CurrentExamPassageHolder.getInstance().set(examPassage);

        mIsRestored = true;
        // Offsets without a stored record stay uncached here and are read from the file when
        // getQuestion first asks for them.
        for (int questionOffset : mQuestionsOffsets) {
            ExamPassageQuestion examQuestion = ExamPassageQuestion.findByQuestionOffset(context.getApplicationContext(), CurrentExamPassageHolder.getInstance().get(), questionOffset);
            if (examQuestion != null) {
                mExamPassageQuestionsCache.put(questionOffset, examQuestion);
                // Restored questions start with only checked letters, correctness, mark, answer
                // order and section; getQuestion adds the content later.
                Question question = new Question(StringUtil.join(examQuestion.getCheckedAnswers()), examQuestion.isCorrected());
                mQuestionsCache.put(questionOffset, question);
                question.setQuestionOffset(examQuestion.getQuestionOffset());
                question.setMarked(examQuestion.isMarked());
                question.setShuffledAnswersOrder(StringUtil.join(examQuestion.getAnswersOrder()));
                question.setSectionId(CurrentExamFileReaderHolder.getInstance().get().getQuestionSectionId(questionOffset));
            }
        }
    }

    public ExamManager(Context context, List<Integer> questionsOffsets) {
        mQuestionsOffsets = questionsOffsets;
        mSections = new ConcurrentHashMap<>();

        if (PreferencesAccessor.isShuffleQuestionsEnabled(context)) {
            // The list is shuffled in place, and it is the same object as mQuestionsOffsets, so
            // the passage saved below stores the shuffled order.
            Collections.shuffle(questionsOffsets);
        }

        mQuestionsCache = new ConcurrentHashMap<>();
        mExamPassageQuestionsCache = new ConcurrentHashMap<>();
        ExamPassage examPassage = new ExamPassage(context.getApplicationContext());
        examPassage.setExamId(CurrentExamHolder.getInstance().get());
        examPassage.setIsCompleted(false);
        examPassage.setQuestionsOffsets(mQuestionsOffsets);
        examPassage.save();
        CurrentExamPassageHolder.getInstance().set(examPassage);
    }

    public void savePassageQuestion(Context context) {
        savePassageQuestion(context, mCurrentQuestionIndex);
    }

    /**
     * Saves the question only when it is cached, but always rewrites the passage's index and
     * correct count. It stores mCurrentQuestionIndex rather than the argument, so a save of the
     * previous question records the new position.
     */
    public synchronized void savePassageQuestion(Context context, int currentQuestionIndex) {
        int questionOffset = getQuestionOffset(currentQuestionIndex);
        Question question = getQuestionFromCacheByIndex(currentQuestionIndex);
        if (question != null) {
            ExamPassageQuestion examPassageQuestion = mExamPassageQuestionsCache.get(questionOffset);
            if (examPassageQuestion == null) {
                // First save of this question in the session, so the record is fetched or created
                // once and then kept for later saves.
                examPassageQuestion = ExamPassageQuestion.findOrCreateByQuestionOffset(context.getApplicationContext(), CurrentExamPassageHolder.getInstance().get(), questionOffset);
                mExamPassageQuestionsCache.put(questionOffset, examPassageQuestion);
            }

            examPassageQuestion.setQuestion(question);
            examPassageQuestion.save();
        }

        ExamPassage examPassage = CurrentExamPassageHolder.getInstance().get();
        examPassage.setCurrentQuestionIndex(mCurrentQuestionIndex);
        // Only cached questions are counted, so questions never opened add nothing.
        examPassage.setCorrectQuestionCount(Collections2.filter(mQuestionsCache.values(), new Predicate<Question>() {
            @Override
            public boolean apply(Question input) {
                return input.isCorrected();
            }
        }).size());
        examPassage.save();
    }

    public void onSaveExam(Context context) {
        savePassageQuestion(context);
        ExamFileReader.clearCache(context);
    }

    public void onFinishExam(Context context) {
        ExamPassage examPassage = CurrentExamPassageHolder.getInstance().get();
        // Marked completed before the final save; savePassageQuestion saves the passage a second
        // time.
        examPassage.setIsCompleted(true);
        examPassage.save();

        savePassageQuestion(context);
    }

    public void onCancelExam(Context context) {
        CurrentExamPassageHolder.getInstance().get().delete();
        ExamFileReader.clearCache(context);
    }

    public int getQuestionOffset(int questionIndex) {
        // An index outside 0 to count minus one makes List.get throw.
        return mQuestionsOffsets.get(questionIndex);
    }

    public Question getCurrentQuestion(Context context) {
        return getQuestion(context, mCurrentQuestionIndex);
    }

    /**
     * Reads the question from the file on every call, but after the first call it returns the
     * cached object, so answer checks made on it persist. For example, on the second request for
     * index 2, the file copy only supplies content and the cached one is returned.
     */
    public Question getQuestion(Context context, int questionIndex) {
        Integer questionOffset = getQuestionOffset(questionIndex);

        Question question = CurrentExamFileReaderHolder.getInstance().get().getQuestion(context, questionOffset);
        Question cachedQuestion;
        if (mQuestionsCache.get(questionOffset) != null) {
            cachedQuestion = mQuestionsCache.get(questionOffset);
            ExamPassageQuestion examPassageQuestion = mExamPassageQuestionsCache.get(questionOffset);
            // For a resumed passage this runs on every call for a question with saved state, so the
            // saved checked letters are reapplied each time. A question first read from the file in
            // this session has no saved state until it is saved, and is already whole.
            if (mIsRestored && examPassageQuestion != null) {
                // Restored questions only hold saved state; fill in the content from the exam file
                cachedQuestion.setFileName(question.getFileName());
                cachedQuestion.setAnswers(question.getAnswers());
                cachedQuestion.setMarked(examPassageQuestion.isMarked());
                cachedQuestion.setShuffledAnswersOrder(StringUtil.join(examPassageQuestion.getAnswersOrder()));
                cachedQuestion.setAnswersShufflingAllowed(question.isAnswersShufflingAllowed());
                cachedQuestion.setCaseStudy(question.getCaseStudy());
                cachedQuestion.setExhibits(question.getExhibits());
                List<String> letters = examPassageQuestion.getCheckedAnswers();

                for (String letter : letters) {
                    cachedQuestion.getAnswerByLetter(letter).setChecked(true);
                }
            }
        } else {
            // The first fetch caches the file's object itself, so later changes to it are kept.
            mQuestionsCache.put(questionOffset, question);
            cachedQuestion = question;
        }

        return cachedQuestion;
    }

    public Question getCurrentQuestionFromCache() {
        return getQuestionFromCacheByIndex(mCurrentQuestionIndex);
    }

    public synchronized Question getQuestionFromCacheByIndex(int questionIndex) {
        return getQuestionFromCacheByOffset(getQuestionOffset(questionIndex));
    }

    public Question getQuestionFromCacheByOffset(int questionOffset) {
        return mQuestionsCache.get(questionOffset);
    }

    public boolean isQuestionCached(int questionIndex) {
        return (getQuestionFromCacheByIndex(questionIndex) != null);
    }

    public boolean isFirstQuestion() {
        return mCurrentQuestionIndex == 0;
    }

    public boolean isLastQuestion() {
        return mCurrentQuestionIndex == (mQuestionsOffsets.size() - 1);
    }

    public void setCurrentQuestionIndex(final Context context, int currentQuestionIndex) {
        // Out-of-range indexes are ignored. Example: at index 3, a call with 4 sets the index to
        // 4, then a new thread saves question 3 and stores index 4 in the passage.
        if (currentQuestionIndex >= 0 && currentQuestionIndex < mQuestionsOffsets.size()) {
            final int previousQuestionIndex = mCurrentQuestionIndex;
            // Set before the save starts, so the save stores the new index.
            mCurrentQuestionIndex = currentQuestionIndex;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    savePassageQuestion(context, previousQuestionIndex);
                }
            }).start();
        }
    }

    public int getCurrentQuestionIndex() {
        return mCurrentQuestionIndex;
    }

    public int getQuestionCount() {
        return mQuestionsOffsets.size();
    }

    public void setCurrentQuestionAnswerChecked(String answerLetter, boolean isChecked) {
        setQuestionAnswerChecked(mCurrentQuestionIndex, answerLetter, isChecked);
    }

    public void setQuestionAnswerChecked(int questionIndex, String answerLetter, boolean isChecked) {
        // The question must already be cached, for example by getQuestion, or this gets null.
        Question question = getQuestionFromCacheByIndex(questionIndex);
        Answer answer = question.getAnswerByLetter(answerLetter);
        answer.setChecked(isChecked);
    }

    public List<Integer> getSectionsIds() {
        if (mSections.size() == 0) {
            fillSectionsIdsCollection();
        }
        // A set removes duplicate ids, so the returned order follows the HashSet and not the order
        // of the questions.
        Set<Integer> sectionIds = new HashSet<>(mSections.values());

        // remove "Questions without section"
        sectionIds.remove(SECTION_ID_QUESTIONS_WITHOUT_SECTION);

        return new ArrayList<>(sectionIds);
    }

    public int getQuestionCountBySectionId(int sectionId) {
        if (mSections.size() == 0) {
            fillSectionsIdsCollection();
        }
        // Counts offsets mapped to this id; passing -1 counts the questions outside any section.
        return Collections.frequency(mSections.values(), sectionId);
    }

    public int getCorrectAnsweredQuestionsCount() {
        return Collections2.filter(mQuestionsCache.values(), new Predicate<Question>() {
            @Override
            public boolean apply(Question input) {
                return input.isCorrected();
            }
        }).size();
    }

    public int getCorrectAnsweredQuestionsCount(final int sectionId) {
        return Collections2.filter(mQuestionsCache.values(), new Predicate<Question>() {
            @Override
            public boolean apply(Question input) {
                return input.getSectionId() == sectionId && input.isCorrected();
            }
        }).size();
    }

    public int getPassingScorePercents() {
        // The stored passing score is divided by 10 and rounded; for example, 725 gives 72.5,
        // which rounds to 73.
        return Math.round(CurrentExamFileReaderHolder.getInstance().get().getExamStructure().getPassingScore() / 10f);
    }

    public int getUserScorePercents() {
        // Example: 7 correct of 9 gives 77.78, which rounds to 78. With no questions, 0/0 is NaN
        // and Math.round returns 0.
        return Math.round((float) getCorrectAnsweredQuestionsCount() / getQuestionCount() * 100);
    }

    public int getUserScorePercents(int sectionId) {
        // A section with no questions also gives NaN here, which rounds to 0.
        return Math.round((float) getCorrectAnsweredQuestionsCount(sectionId) / getQuestionCountBySectionId(sectionId) * 100);
    }

    public boolean isExamPassed() {
        // Both values are rounded before they are compared, so 69.6 percent becomes 70 and passes
        // a threshold of 70.
        return getUserScorePercents() >= getPassingScorePercents();
    }

    private void fillSectionsIdsCollection() {
        ExamFileReader reader = CurrentExamFileReaderHolder.getInstance().get();
        for (int questionOffset : mQuestionsOffsets) {
            // A cached question's own section id is used first, and the reader is asked only for
            // questions not yet cached.
            Question question = getQuestionFromCacheByOffset(questionOffset);
            int sectionId;
            if (question == null) {
                sectionId = reader.getQuestionSectionId(questionOffset);
            } else {
                sectionId = question.getSectionId();
            }

            mSections.put(questionOffset, sectionId);
        }
    }
}
