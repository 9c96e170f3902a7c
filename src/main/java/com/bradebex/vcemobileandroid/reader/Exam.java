/*
 * Records everything needed to reopen one parsed exam file: the Reader class that parsed it, file
 * path, type, parsed Structure, passing score, description location and optional extra Parcelable
 * data. It is Parcelable so it can be handed between Android components, and createReader later
 * rebuilds a reader from the stored class name by calling that class's constructor that takes an
 * Exam. The parcel constructor must read fields in exactly the order writeToParcel writes them.
 * The display name is computed on first request and cached, and the cache travels through the
 * parcel too.
 */
package com.bradebex.vcemobileandroid.reader;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradebex.vcemobileandroid.exam.ExamFile;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public class Exam implements Parcelable {

    /**
     * Android uses this CREATOR to rebuild Exam instances and arrays from a Parcel.
     */
    public static final Creator<Exam> CREATOR = new Creator<Exam>() {
        @Override
        public Exam createFromParcel(Parcel source) {
            return new Exam(source);
        }

        @Override
        public Exam[] newArray(int size) {
            return new Exam[size];
        }
    };

    /**
     * Only the reader's class name is kept, not the reader, so the object stays parcelable and
     * createReader can build a fresh reader later.
     */
    private final String readerClassName;
    private final String examFilePath;

    private final Type type;

    private final Structure structure;

    private final int passingScore;

    private final boolean hasDescription;
    private final int descriptionOffset;

    /**
     * Optional; null means no extra data, and the parcel format records that case with a flag.
     */
    private final Parcelable extraData;

    /**
     * Not final because getDisplayName fills it lazily; it is also written to and read from the
     * parcel.
     */
    private String examDisplayName;

    public Exam(Reader reader, String examFilePath, Structure structure, int passingScore, boolean hasDescription,
                int descriptionOffset) {
        this(reader, examFilePath, structure, passingScore, hasDescription, descriptionOffset, null);
    }

    public Exam(Reader reader, String examFilePath, Structure structure, int passingScore, boolean hasDescription,
                int descriptionOffset, Parcelable extraData) {
        if (reader == null) {
            throw new IllegalArgumentException("Reader cannot be null.");
        }
        if (examFilePath == null) {
            throw new IllegalArgumentException("Exam file path cannot be null.");
        }
        if (structure == null) {
            throw new IllegalArgumentException("Exam structure cannot be null.");
        }

        // The reader is used only here, to capture its class name and type.
        this.readerClassName = reader.getClass().getName();
        this.examFilePath = examFilePath;
        this.type = reader.getType();
        this.structure = structure;
        this.passingScore = passingScore;
        this.hasDescription = hasDescription;
        this.descriptionOffset = descriptionOffset;
        this.extraData = extraData;
    }

    protected Exam(Parcel source) {
        this.readerClassName = source.readString();
        this.examFilePath = source.readString();
        this.type = (Type) source.readSerializable();
        this.structure = source.readParcelable(Structure.class.getClassLoader());
        this.passingScore = source.readInt();
        // Booleans travel as ints: 1 for true, anything else read back as false.
        this.hasDescription = source.readInt() == 1;
        this.descriptionOffset = source.readInt();

        // A flag int of 1 means a class name and the extra Parcelable follow; the name is read
        // first so its class loader can be passed to readParcelable.
        if (source.readInt() == 1) {
            try {
                Class<?> extraDataClass = Class.forName(source.readString());
                this.extraData = source.readParcelable(extraDataClass.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        } else {
            this.extraData = null;
        }

        // Read last to match writeToParcel; stays null when the name had not been computed before
        // parcelling.
        this.examDisplayName = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(readerClassName);
        dest.writeString(examFilePath);
        dest.writeSerializable(type);
        dest.writeParcelable(structure, 0);
        dest.writeInt(passingScore);
        dest.writeInt(hasDescription ? 1 : 0);
        dest.writeInt(descriptionOffset);

        // Writes either 1, the class name and the Parcelable, or 0 alone; this layout must mirror
        // the parcel constructor.
        if (extraData != null) {
            dest.writeInt(1);
            dest.writeString(extraData.getClass().getName());
            dest.writeParcelable(extraData, 0);
        } else {
            dest.writeInt(0);
        }

        dest.writeString(examDisplayName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Reader createReader() {
        Class<? extends Reader> readerClass;
        try {
            // The named class must expose a public constructor taking an Exam; every reflective
            // failure below is rethrown as an unchecked RuntimeException naming the class.
            readerClass = (Class<? extends Reader>) Class.forName(readerClassName);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(String.format("Cannot get class for '%s'.", readerClassName), e);
        }
        try {
            return readerClass.getConstructor(Exam.class).newInstance(this);
        } catch (InstantiationException e) {
            throw new RuntimeException(String.format("Cannot instantiate Reader instance for class '%s'.",
                    readerClassName), e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(String.format("Cannot instantiate Reader instance for class '%s'.",
                    readerClassName), e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(String.format("Cannot instantiate Reader instance for class '%s'.",
                    readerClassName), e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(String.format("Cannot instantiate Reader instance for class '%s'.",
                    readerClassName), e);
        }
    }

    public String getFilePath() {
        return examFilePath;
    }

    public ExamFile getExamFile() {
        // Builds a new ExamFile for the stored path on every call.
        return new ExamFile(new File(getFilePath()));
    }

    public Type getType() {
        return type;
    }

    public Structure getStructure() {
        return structure;
    }

    public int getPassingScore() {
        return passingScore;
    }

    public boolean hasDescription() {
        return hasDescription;
    }

    public boolean hasExtraData() {
        return extraData != null;
    }

    public Parcelable getExtraData() {
        return extraData;
    }

    public boolean containsQuestions() {
        // True when either the sections or the variants collection has at least one element.
        return !structure.getSections().isEmpty() || !structure.getVariants().isEmpty();
    }

    public String getDisplayName() {
        if (examDisplayName == null) {
            // Computed once from the file path; later calls, and copies already carrying a
            // parcelled name, reuse the cached value.
            examDisplayName = new ExamFile(new File(examFilePath)).getDisplayName();
        }
        return examDisplayName;
    }

    /**
     * Package-private, so only code in this package reads the description offset.
     */
    int getDescriptionOffset() {
        return descriptionOffset;
    }
}
