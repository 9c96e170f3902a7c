/*
 * Holds the parsed layout of an exam: its sections, its variants, and one combined ordered list of
 * question offsets built from the variants. The combined list stays empty until
 * removeEmptyElements rebuilds it. In a non-full edition that method first records the untrimmed
 * question count, trims variants and questions to the edition's limits, and strips the removed
 * questions from every section. The object is parcelled as variants, sections, offsets, then the
 * recorded count, and the parcel constructor reads them in that same order.
 */
package com.bradebex.vcemobileandroid.reader;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradebex.vcemobileandroid.app.VceMobileApplication;
import com.bradebex.vcemobileandroid.app.edition.Edition;
import com.bradebex.vcemobileandroid.reader.section.Section;
import com.bradebex.vcemobileandroid.reader.section.Sections;
import com.bradebex.vcemobileandroid.reader.variant.Variant;
import com.bradebex.vcemobileandroid.reader.variant.Variants;

public class Structure implements Parcelable {

    public static final Creator<Structure> CREATOR = new Creator<Structure>() {
        @Override
        public Structure createFromParcel(Parcel source) {
            return new Structure(source);
        }

        @Override
        public Structure[] newArray(int size) {
            return new Structure[size];
        }
    };

    private final Sections sections;
    private final Variants variants;

    private final QuestionsOffsets offsets;
    /**
     * Question count before the edition limits; set only on the non-full-edition path, where
     * getRealQuestionCount returns it.
     */
    private int realQuestionCount;

    public Structure(Sections sections, Variants variants) {
        if (sections == null) {
            throw new IllegalStateException("Sections collection cannot be null.");
        }
        if (variants == null) {
            throw new IllegalStateException("Variants collection cannot be null.");
        }

        this.sections = sections;
        this.variants = variants;
        // Starts empty; removeEmptyElements fills it from the variants.
        this.offsets = new QuestionsOffsets();
    }

    protected Structure(Parcel source) {
        // Read order, variants first, must match writeToParcel.
        this.variants = source.readParcelable(Variants.class.getClassLoader());
        this.sections = source.readParcelable(Sections.class.getClassLoader());
        this.offsets = source.readParcelable(QuestionsOffsets.class.getClassLoader());
        this.realQuestionCount = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(variants, 0);
        dest.writeParcelable(sections, 0);
        dest.writeParcelable(offsets, 0);
        dest.writeInt(realQuestionCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public Variants getVariants() {
        return variants;
    }

    public boolean hasVariants() {
        return !getVariants().isEmpty();
    }

    public Sections getSections() {
        return sections;
    }

    public boolean hasSections() {
        return !getSections().isEmpty();
    }

    public QuestionsOffsets getQuestionsOffsets() {
        return offsets;
    }


    public int getQuestionCount() {
        return getQuestionsOffsets().size();
    }

    public int getRealQuestionCount() {
        return VceMobileApplication.getEdition().isFullVersion() ? getQuestionCount() : realQuestionCount;
    }


    public void removeEmptyElements() {
        if (!VceMobileApplication.getEdition().isFullVersion()) {
            // Rebuilding before trimming makes realQuestionCount cover every question; for
            // example, 120 distinct questions still give 120 here even when the limits then cut
            // the visible count.
            reinitQuestionsOffsets();
            realQuestionCount = getQuestionCount();

            applyLiteEditionLimitations();
        }

        // Runs in both editions after any trimming, and the offsets are rebuilt afterwards so they
        // match the variants that remain.
        sections.removeEmptyElements();
        variants.removeEmptyElements();

        reinitQuestionsOffsets();
    }


    private void reinitQuestionsOffsets() {
        offsets.clear();

        for (Variant variant : variants) {
            // Walks the variants in order and each variant's offsets in order; an offset already
            // added by an earlier variant is skipped, so the first variant holding it supplies its
            // section id.
            for (int i = 0; i < variant.getQuestionsOffsets().size(); i++) {
                int offset = variant.getQuestionsOffsets().getQuestionOffset(i);

                if (!offsets.containsQuestionOffset(offset)) {
                    offsets.add(variant.getQuestionsOffsets().getEntry(i));
                }
            }
        }
    }

    private void applyLiteEditionLimitations() {
        QuestionsOffsets offsetsToRemove = new QuestionsOffsets();

        Edition edition = VceMobileApplication.getEdition();

        int variantCount = variants.size();
        // Post-decrement removes from the end: with 5 variants and a limit of 3, indexes 4 and 3
        // are removed, then 3 > 3 fails and 3 variants remain.
        while (variantCount-- > edition.getMaxAvailableExamsFromFile()) {
            offsetsToRemove.add(variants.get(variantCount).getQuestionsOffsets());
            variants.remove(variantCount);
        }

        for (Variant variant : variants) {
            QuestionsOffsets questionsOffsets = variant.getQuestionsOffsets();
            int questionCount = questionsOffsets.size();

            // Same countdown inside each remaining variant, dropping its last questions beyond the
            // per-exam limit and remembering them.
            while (questionCount-- > edition.getMaxAvailableQuestionsPerExam()) {
                offsetsToRemove.add(questionsOffsets.getEntry(questionCount));
                questionsOffsets.remove(questionCount);
            }
        }

        for (Section section : sections) {
            // Every offset dropped from variants is also taken out of each section's own offset
            // list.
            section.getQuestionsOffsets().removeAll(offsetsToRemove);
        }
    }

}
