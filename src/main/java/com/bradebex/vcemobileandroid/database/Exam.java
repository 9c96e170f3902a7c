package com.bradebex.vcemobileandroid.database;

import android.content.Context;
import android.database.Cursor;

import com.lightfuldesigns.library.sqliteorm.DatabaseEntity;
import com.lightfuldesigns.library.sqliteorm.annotation.Column;
import com.lightfuldesigns.library.sqliteorm.annotation.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains information about the exams. For each passage of the questions will be added new record of ExamPassage
 * with a reference to the exam.
 */
@Table(name = "exams")
public class Exam extends DatabaseEntity {
    /**
     * Exams are identified by this checksum; findByChecksum queries the `hash` column, so the two
     * names must stay in step.
     */
    @Column(name = "hash")
    private String mChecksum;


    public Exam(Context context) {
        super(context);
    }


    /**
     * Finds a exam by checksum.
     *
     * @param context  the context.
     * @param checksum the checksum of the need exam.
     * @return the exam or null in case no exam was found.
     */
    public static Exam findByChecksum(Context context, String checksum) {
        // Returns only the first match, so a duplicate checksum row is never seen.
        return findFirst(context, Exam.class, "`hash` = ?", new String[]{checksum});
    }

    /**
     * Finds a exam by checksum. If exam not found, creates new for the current checksum and saves to database.
     *
     * @param context  the context.
     * @param checksum the checksum of the need exam;
     * @return the exam.
     */
    public static Exam findOrCreateByChecksum(Context context, String checksum) {
        // The new exam is saved at once so it has an id before any passage is linked to it.
        Exam exam = findByChecksum(context, checksum);

        if (exam == null) {
            exam = new Exam(context);
            exam.setChecksum(checksum);
            exam.save();
        }

        return exam;
    }


    /**
     * Deletes all passages of current exams along with uncompleted and completed passages.
     */
    @Override
    public void delete() {
        // Passages are looked up by this exam's id, so they and their question rows go first and
        // the exam row goes last.
        for (ExamPassage examPassage : ExamPassage.getPassages(getContext(), this)) {
            examPassage.delete();
        }
        super.delete();
    }


    /**
     * Sets exam checksum value.
     *
     * @param checksum the exam checksum value.
     */
    public void setChecksum(String checksum) {
        mChecksum = checksum;
    }

    /**
     * Gets exam's checksum value.
     *
     * @return the exam checksum value.
     */
    public String getChecksum() {
        return mChecksum;
    }


    /**
     * Gets the greatest incorrectly answered count among all questions of the completed passages.
     *
     * @return the greatest incorrectly answered count among all questions of the completed passages.
     */
    public int getMaxIncorrectRetryingCount() {
        // Needs at least one question offset in a completed passage. With none, the map is empty
        // and Collections.max throws NoSuchElementException.
        return Collections.max(getQuestionsIncorrectRetryings().values());
    }

    /**
     * Gets the list of the all questions offsets with the incorrectly answered counts greater than or equals to the
     * given {@code retryingCount}
     *
     * @param retryingCount the incorrectly answered count.
     * @return the list of the all questions offsets with the incorrectly answered counts greater than or equals to the
     * given {@code retryingCount}
     */
    public List<Integer> getQuestionsOffsetsWithSpecifiedIncorrectRetryingCountOrMore(int retryingCount) {
        // Offsets come out in HashMap order, not sorted. A retryingCount of 0 or less returns
        // every offset seen in completed passages.
        List<Integer> questions = new ArrayList<Integer>();

        final Map<Integer, Integer> questionsIncorrectRetryings = getQuestionsIncorrectRetryings();
        Iterator<Integer> iter = questionsIncorrectRetryings.keySet().iterator();

        while (iter.hasNext()) {
            int questionOffset = iter.next();

            int incorrectRetryingsCount = questionsIncorrectRetryings.get(questionOffset);
            if (incorrectRetryingsCount >= retryingCount) {
                questions.add(questionOffset);
            }
        }

        return questions;
    }


    /**
     * Gets all questions offsets along with they incorrectly answering count.
     *
     * @return all questions offsets along with they incorrectly answering count.
     */
    private Map<Integer, Integer> getQuestionsIncorrectRetryings() {
        // Runs one SQL query per unique offset, so cost grows with the number of distinct
        // questions.
        final Map<Integer, Integer> questionsIncorrectRetryings = new HashMap<Integer, Integer>();

        Set<Integer> uniqueQuestionsOffsets = getUniqueQuestionsOffsets();

        Iterator<Integer> iter = uniqueQuestionsOffsets.iterator();
        while (iter.hasNext()) {
            int questionOffset = iter.next();

            questionsIncorrectRetryings.put(questionOffset, getQuestionIncorrectRetryingCount(questionOffset));
        }

        return questionsIncorrectRetryings;
    }

    /**
     * Gets unique questions offsets in all completed passages.
     *
     * @return all unique questions offsets.
     */
    private Set<Integer> getUniqueQuestionsOffsets() {
        List<ExamPassage> passages = ExamPassage.getCompletedPassages(getContext(), this);

        Set<Integer> uniqueQuestionsOffsets = new HashSet<Integer>();

        for (ExamPassage passage : passages) {
            uniqueQuestionsOffsets.addAll(passage.getQuestionsOffsets());
        }

        return uniqueQuestionsOffsets;
    }

    /**
     * Gets number of completed passages of this exam in which the given question was not answered correctly.
     *
     * @param questionOffset the question offset, for which will be executed search.
     * @return the number of completed passages in which the question was not answered correctly.
     */
    private int getQuestionIncorrectRetryingCount(int questionOffset) {
        // The LIKE test depends on setQuestionsOffsets padding every offset with spaces. For
        // example, " 3 5 15 " matches "% 5 %" once, and " 15 " does not match it.
        final String SQL = "SELECT " +
            // Counting number of completed passages where the question exists
            "(SELECT COUNT(`_id`) FROM `passages` WHERE `exam_id` = ? AND `is_passage_completed` = 1 AND `questions_offsets` LIKE ?)" +
            // Minus
            " - " +
            // Counting number of completed passages, where the question is answered correctly
            "(SELECT COUNT(`q`.`_id`) " +
            "FROM `questions` `q` " +
            "INNER JOIN `passages` `p` on `q`.`exam_passage_id` = `p`.`_id` " +
            "INNER JOIN `exams` `e` ON `p`.`exam_id` = `e`.`_id` " +
            "WHERE `e`.`_id` = ? AND `q`.`is_corrected` = 1 AND `p`.`is_passage_completed` = 1 AND `q`.`question_offset` = ?)";

        // Arguments follow the order of the placeholders: exam id, LIKE pattern, exam id, offset.
        // For offset 5, String.format gives "% 5 %".
        final Cursor cursor = getDatabase().rawQuery(SQL, new String[]{String.valueOf(getId()), String.format("%% %s %%", questionOffset), String.valueOf(getId()), String.valueOf(questionOffset)});

        // A SELECT of scalar subqueries always returns exactly one row.
        cursor.moveToFirst();

        final int incorrectRetryingsCount = cursor.getInt(0);

        cursor.close();

        return incorrectRetryingsCount;
    }
}
