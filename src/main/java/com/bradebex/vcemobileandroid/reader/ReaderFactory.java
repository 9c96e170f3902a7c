/*
 * Chooses a Reader for an exam file by constructing each registered implementation in a fixed
 * order, VCE then VCE2 then VCE3 with standard before case study, and returning the first whose
 * validation accepts the file. Callers pick quick or full validation, with quick as the default.
 * The factory is a lazily created singleton built with double-checked locking, and it returns null
 * when no implementation accepts the file.
 */
package com.bradebex.vcemobileandroid.reader;

import com.bradebex.vcemobileandroid.exam.ExamFile;
import com.bradebex.vcemobileandroid.reader.format.vce.casestudy.VceCaseStudyReader;
import com.bradebex.vcemobileandroid.reader.format.vce.standard.VceStandardReader;
import com.bradebex.vcemobileandroid.reader.format.vce2.casestudy.Vce2CaseStudyReader;
import com.bradebex.vcemobileandroid.reader.format.vce2.standard.Vce2StandardReader;
import com.bradebex.vcemobileandroid.reader.format.vce3.casestudy.Vce3CaseStudyReader;
import com.bradebex.vcemobileandroid.reader.format.vce3.standard.Vce3StandardReader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;

public final class ReaderFactory {

    /**
     * volatile makes double-checked locking work: other threads cannot see a reference to a partly
     * constructed factory.
     */
    private static volatile ReaderFactory instance;

    /**
     * Order matters: the first implementation whose validation passes wins, so a more general
     * format placed earlier would hide later ones.
     */
    private static final Collection<Class<? extends Reader>> implementations = new ArrayList<Class<? extends Reader>>();

    static {
        implementations.add(VceStandardReader.class);
        implementations.add(VceCaseStudyReader.class);

        implementations.add(Vce2StandardReader.class);
        implementations.add(Vce2CaseStudyReader.class);

        implementations.add(Vce3StandardReader.class);
        implementations.add(Vce3CaseStudyReader.class);
    }

    public static ReaderFactory getInstance() {
        // Copying to a local means the volatile field is read once on the fast path after
        // creation.
        ReaderFactory localInstance = instance;
        if (localInstance == null) {
            synchronized (ReaderFactory.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ReaderFactory();
                }
            }
        }
        return localInstance;
    }


    private ReaderFactory() {
    }


    public Reader instantiate(ExamFile examFile) throws ReadingCancelledException {
        return instantiate(examFile.getFile());
    }

    public Reader instantiate(File examFile) throws ReadingCancelledException {
        // Defaults to the quick validation.
        return instantiate(examFile, true);
    }

    public Reader instantiate(ExamFile examFile, boolean quickValidate) throws ReadingCancelledException {
        return instantiate(examFile.getFile(), quickValidate);
    }

    public Reader instantiate(File examFile, boolean quickValidate) throws ReadingCancelledException {
        Reader reader;
        for (Class<? extends Reader> implClass : implementations) {

            Constructor<? extends Reader> constructor;
            try {
                // Every registered class must have a public constructor taking a File; a missing
                // one is rethrown unchecked instead of skipping the class.
                constructor = implClass.getConstructor(File.class);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
            try {
                // A new reader is built for each candidate; an exception thrown by its constructor
                // aborts the whole search rather than moving to the next format.
                reader = constructor.newInstance(examFile);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            }

            if (quickValidate ? reader.quickValidate() : reader.validate()) {
                return reader;
            }
        }

        // No registered implementation accepted the file.
        return null;
    }

}
