/*
 * Gives Java access to one exam file through native methods of the examparser library, passing the
 * stored path on each call. getExamStructure preparses lazily and caches the result, and
 * getExamDescription needs that result for its offset. Before the first question or description
 * read, the whole app cache is wiped once. Each read then copies four bundled raw resources into a
 * cache directory, whose path ends in a separator and is passed to native code along with
 * localized titles. finalize frees native parser data.
 */
package com.bradebex.vcemobileandroid.examparser;

import android.content.Context;

import com.bradebex.vcemobileandroid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class ExamFileReader implements Serializable {
    private static final long serialVersionUID = 2629721090455390194L;

    static {
        // Loads the native library when the class initializes, before any native method below can
        // run.
        System.loadLibrary("examparser");
    }

    private final String mExamFilePath;
    private long mParserStyles = 0;
    private ExamStructure mExamStructure = null;
    private boolean mIsFirstExamFileReading = true;


    public ExamFileReader(String examFilePath) {
        mExamFilePath = examFilePath;
    }


    /**
     * Frees native-side parser data when the collector finalizes this reader, then runs the
     * superclass finalizer.
     */
    @Override
    protected void finalize() throws Throwable {
        releaseParserData();
        super.finalize();
    }


    public static void clearCache(Context context) {
        clearCacheDirectory(context.getCacheDir());
    }


    /**
     * Deletes depth first, so a directory is emptied before it is deleted itself; File.delete does
     * not remove a non-empty directory, and a failed delete goes unreported.
     */
    private static void clearCacheDirectory(File cacheDir) {
        for (File file : cacheDir.listFiles()) {
            if (file.isDirectory()) {
                clearCacheDirectory(file);
            }
            file.delete();
        }
    }

    public File getExamFile() {
        return new File(mExamFilePath);
    }

    public boolean isVceStandard() {
        return isVceStandard(mExamFilePath);
    }

    public boolean isVceCaseStudy() {
        return isVceCaseStudy(mExamFilePath);
    }

	public boolean isVcem() {
		return isVcem(mExamFilePath);
	}

    public int getExamFileIconResourceId() {
        int resourceId = 0;

        // VCEM is tested first, so a file that passes both checks gets the VCEM icon; 0 means
        // neither check matched.
        if (isVcem()) {
            resourceId = R.drawable.ic_exam_file_vcem;
        } else if (isVceStandard()) {
            resourceId = R.drawable.ic_exam_file_vce;
        }

        return resourceId;
    }

    public String getExamDisplayName() {
        String filename = getExamFile().getName();

        // The text after the last dot is the extension, and it is cut off with its dot; remaining
        // dots become spaces, so "my.exam.v2.vce" gives "my exam v2". The name needs a dot, since
        // without one the end index is -1 and substring throws.
        String extensionPart = filename.split("\\.")[filename.split("\\.").length - 1];
        return filename.substring(0, filename.length() - extensionPart.length() - 1).replace('.', ' ');
    }

    public boolean isValid() {
        int validationFlags = 0;
        return validate(mExamFilePath, validationFlags);
    }

    public void preparse() {
        mExamStructure = preparseExamFile(mExamFilePath);
    }

    public ExamStructure getExamStructure() {
        if (mExamStructure == null) {
            // get question offsets of current exam (this also allows to get sections and exam variants)
            preparse();
        }
        return mExamStructure;
    }

    /**
     * Clears first and only then creates the per-question directory, for example cache/1234/ for
     * offset 1234, so the first call does not wipe a directory it just made.
     */
    public Question getQuestion(Context context, int questionOffset) {
        clearCacheIfNeeded(context);

        File cacheDir = new File(context.getCacheDir(), String.valueOf(questionOffset));
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        extractFilesToCacheDir(context, cacheDir);

        // get question by offset
        String cacheDirPath = cacheDir.getAbsolutePath().concat(File.separator);
        // The trailing separator lets native code append file names directly; the four localized
        // strings are passed as titles.
        return getQuestion(cacheDirPath, mExamFilePath, questionOffset,
                context.getString(R.string.question_exhibits),
                context.getString(R.string.question_caseStudy),
                context.getString(R.string.question_yourAnswer),
                context.getString(R.string.question_correctAnswer));
    }


    public int getQuestionSectionId(int questionOffset) {
        return getQuestionSectionId(mExamFilePath, questionOffset);
    }


    /**
     * Unlike getQuestion, this extracts into the cache root, and it reads mExamStructure directly,
     * so preparse or getExamStructure must have run first.
     */
    public String getExamDescription(Context context) {
        clearCacheIfNeeded(context);
        extractFilesToCacheDir(context, context.getCacheDir());
        return getExamDescription(context.getCacheDir().getAbsolutePath().concat(File.separator), mExamFilePath, mExamStructure.getDescriptionOffset(), mParserStyles);
    }


    /**
     * An IOException stops the remaining copies and is ignored, so later resources may be absent.
     */
    private void extractFilesToCacheDir(Context context, File cacheDir) {
        try {
            extractToCacheDir(context, cacheDir, R.raw.input_icons_sprite, "input_icons_sprite.png");
            extractToCacheDir(context, cacheDir, R.raw.style, "style.css");
            extractToCacheDir(context, cacheDir, R.raw.jquery_1_7_1, "jquery.js");
            extractToCacheDir(context, cacheDir, R.raw.lib, "lib.js");
        } catch (IOException ignored) {
        }
    }


    /**
     * Copies only when the file is absent, so each resource is written once per directory until
     * the cache is cleared; the copy runs in 1 KB chunks, and both streams are closed.
     */
    private void extractToCacheDir(Context context, File cacheDir, int resourceId, String filename) throws IOException {
        File file = new File(cacheDir, filename);
        if (!file.exists()) {
            try (InputStream inputStream = context.getResources().openRawResource(resourceId);
                 OutputStream outputStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
        }
    }


    private synchronized void clearCacheIfNeeded(Context context) {
        // This runs once per reader instance, and the flag is serialised with it. It wipes the
        // whole app cache, including files other readers extracted. Synchronized so that page
        // loaders starting together clear it only once.
        if (mIsFirstExamFileReading) {
            // clear the cache dir before the first read
            clearCache(context);
            mIsFirstExamFileReading = false;
        }
    }

	private native boolean isVcem(String examFilePath);

    private native boolean isVceStandard(String examFilePath);

    private native boolean isVceCaseStudy(String examFilePath);

    private native boolean validate(String examFilePath, int validationFlags);

    private native ExamStructure preparseExamFile(String examFilePath);

    private native Question getQuestion(String cacheDirPath, String examFilePath, int questionOffset, String exhibitsTitle,
                                        String caseStudyTitle, String yourAnswerTitle, String correctAnswerTitle);

    private native int getQuestionSectionId(String examFilePath, int questionOffset);

    private native String getExamDescription(String cacheDirPath, String examFilePath, int descriptionOffset, long parserStyles);

    private native void releaseParserData();
}
