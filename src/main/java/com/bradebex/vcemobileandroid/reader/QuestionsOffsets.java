/*
 * Keeps an ordered list of question offsets, each mapped to a section id, in two parallel
 * structures: a list that gives order and positions, and a LinkedHashMap from offset to section
 * id. Entries are iterated and parcelled as (offset, sectionId) pairs in list order, with the
 * count written first. The copy, shuffle, subset, add and remove methods all keep both structures
 * in step. Offsets are expected to be unique, because adding an existing offset overwrites its
 * section id in the map but appends a second list entry, which leaves size(), taken from the map,
 * smaller than the list.
 */
package com.bradebex.vcemobileandroid.reader;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QuestionsOffsets implements Iterable<Pair<Integer, Integer>>, Parcelable {

    public static final Creator<QuestionsOffsets> CREATOR = new Creator<QuestionsOffsets>() {
        @Override
        public QuestionsOffsets createFromParcel(Parcel source) {
            return new QuestionsOffsets(source);
        }

        @Override
        public QuestionsOffsets[] newArray(int size) {
            return new QuestionsOffsets[size];
        }
    };

    /**
     * Key is a question offset and value its section id; gives lookup by offset.
     */
    private final Map<Integer, Integer> questionOffsetAndSectionIdMap;
    /**
     * Gives the order of offsets; every position argument indexes this list.
     */
    private final List<Integer> questionOffsets;


    public QuestionsOffsets() {
        this.questionOffsetAndSectionIdMap = new LinkedHashMap<Integer, Integer>();
        this.questionOffsets = new ArrayList<Integer>();
    }

    protected QuestionsOffsets(Parcel source) {
        this();

        int size = source.readInt();
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so the first int read is the offset and the
            // second the section id, matching writeToParcel.
            add(source.readInt(), source.readInt());
        }
    }

    public QuestionsOffsets(final QuestionsOffsets another) {
        this();
        if (another == null) {
            throw new IllegalArgumentException("Another questions offsets object cannot be null.");
        }

        for (Pair<Integer, Integer> entry : another) {
            add(entry);
        }
    }

    @Override
    public Iterator<Pair<Integer, Integer>> iterator() {
        // The wrapper blocks remove() through the iterator; the inner iterator's remove does
        // nothing anyway.
        return Iterators.unmodifiableIterator(new QuestionsOffsetsIterator());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size());

        for (Pair<Integer, Integer> entry : this) {
            dest.writeInt(entry.first);
            dest.writeInt(entry.second);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Iterable<Integer> questionsOffsetsIterator() {
        return new Iterable<Integer>() {
            @Override
            public Iterator<Integer> iterator() {
                // Yields offsets alone in list order, without section ids.
                return Iterators.unmodifiableIterator(questionOffsets.iterator());
            }
        };
    }

    public void clear() {
        questionOffsetAndSectionIdMap.clear();
        questionOffsets.clear();
    }

    public QuestionsOffsets createShuffledCopy() {
        // Only the copied offset list is shuffled; each section id is looked up again by offset,
        // so pairs stay together and this object is unchanged.
        List<Integer> offsets = new ArrayList<Integer>(questionOffsets);
        Collections.shuffle(offsets);

        QuestionsOffsets shuffledCopy = new QuestionsOffsets();

        for (int offset : offsets) {
            shuffledCopy.add(offset, getSectionIdByQuestionOffset(offset));
        }

        return shuffledCopy;
    }

    public QuestionsOffsets subset(int startIndex, int length) {
        // For example, with size 10, startIndex 8 and length 2 copies positions 8 and 9, while
        // length 3 fails because 8 + 3 exceeds 10; zero or negative lengths are rejected as well.
        if (startIndex < 0
                || length <= 0
                || startIndex + length > size()) {

            throw new IllegalArgumentException(
                    String.format("Invalid subset range (startIndex = %s, subsetLength= %s, size = %s).",
                            startIndex, length, size())
            );
        }

        QuestionsOffsets subset = new QuestionsOffsets();
        for (int i = 0; i < length; i++) {
            subset.add(getEntry(i + startIndex));
        }

        return subset;
    }


    public int size() {
        return questionOffsetAndSectionIdMap.size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean containsQuestionOffset(int offset) {
        // Linear scan of the list.
        return questionOffsets.contains(offset);
    }


    public int getQuestionOffset(int position) {
        return questionOffsets.get(position);
    }

    public int getSectionId(int position) {
        // Unboxing the map result throws NullPointerException if the offset has no entry.
        return questionOffsetAndSectionIdMap.get(getQuestionOffset(position));
    }


    public int getSectionIdByQuestionOffset(int offset) {
        return questionOffsetAndSectionIdMap.get(offset);
    }

    public Pair<Integer, Integer> getEntry(int position) {
        return new Pair<Integer, Integer>(getQuestionOffset(position), getSectionId(position));
    }

    public void add(Pair<Integer, Integer> value) {
        add(value.first, value.second);
    }

    public void add(int questionOffset, int sectionId) {
        questionOffsetAndSectionIdMap.put(questionOffset, sectionId);
        questionOffsets.add(questionOffset);
    }

    public void add(QuestionsOffsets questionsOffsets) {
        for (Pair<Integer, Integer> entry : questionsOffsets) {
            add(entry);
        }
    }


    public void remove(int position) {
        // The map entry must be removed first, because the offset is found through the list
        // position that the next line removes.
        questionOffsetAndSectionIdMap.remove(getQuestionOffset(position));
        questionOffsets.remove(position);
    }

    public void removeByQuestionOffset(int questionOffset) {
        int position = questionOffsets.indexOf(questionOffset);
        if (position != -1) {
            remove(position);
        }
    }

    public void removeAll(QuestionsOffsets questionsOffsetsToRemove) {
        for (int questionOffset : questionsOffsetsToRemove.questionsOffsetsIterator()) {
            // The Integer cast selects remove(Object), which deletes the first matching value
            // rather than the element at that index.
            questionOffsets.remove((Integer) questionOffset);
            questionOffsetAndSectionIdMap.remove(questionOffset);
        }
    }

    private class QuestionsOffsetsIterator implements Iterator<Pair<Integer, Integer>> {

        /**
         * Fixed when the iterator is created, so adding or removing entries during iteration is
         * not detected.
         */
        private final int size;

        private int currentPosition;

        public QuestionsOffsetsIterator() {
            this.size = questionOffsetAndSectionIdMap.size();
        }

        @Override
        public boolean hasNext() {
            return currentPosition < size;
        }

        @Override
        public Pair<Integer, Integer> next() {
            // Each step builds a new Pair through getEntry, reading the list and then the map.
            Pair<Integer, Integer> result = getEntry(currentPosition);
            currentPosition++;

            return result;
        }

        @Override
        public void remove() {
        }
    }

}
