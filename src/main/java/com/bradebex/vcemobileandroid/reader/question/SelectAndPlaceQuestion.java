/*
 * Models a question in which pieces are placed onto areas of a task image. A list of places
 * (sources and targets), a drag-drop mode and the task image are kept, and all three are carried
 * through a Parcel. The answer is each place's owned index: isCorrect compares it with the
 * expected index, and the database methods save and restore it by list position. doPostProcessing
 * cuts each place's picture out of the task image and resets every place to hold itself. It then
 * builds a solved version of the image and puts that image first in the explanation.
 */
package com.bradebex.vcemobileandroid.reader.question;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.util.SparseArray;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.database.table.SessionQuestionRecord;
import com.bradebex.vcemobileandroid.reader.Content;
import com.bradebex.vcemobileandroid.reader.QuestionType;
import com.bradebex.vcemobileandroid.reader.image.AutoNamedImage;
import com.bradebex.vcemobileandroid.reader.image.Image;
import com.bradebex.vcemobileandroid.reader.question.component.PlaceInfo;
import com.bradebex.vcemobileandroid.reader.question.component.PlacesInfo;
import com.bradebex.vcemobileandroid.reader.stream.Stream;
import com.bradebex.vcemobileandroid.util.FileSystemUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumSet;

public abstract class SelectAndPlaceQuestion extends Question {

    /**
     * Places are identified by their index in this list, and owned and correct indexes stored in a
     * place refer to that order.
     */
    private final PlacesInfo placesInfo;
    private DragDropType dragDropType;
    private Image taskImage;

    private static final String EXPLANATION_CORRECT_TASK_IMAGE_TEMPLATE = "<div><img src=\"%s\" /></div>";

    public SelectAndPlaceQuestion(Class<? extends Stream> streamClass, int rawType, int offset, int sectionID) {
        super(streamClass, rawType, offset, sectionID);

        placesInfo = new PlacesInfo();
    }

    /**
     * Reads fields in the order writeToParcel writes them: the places, then a 1/0 flag before the
     * optional drag-drop code, then a 1/0 flag before the optional task image.
     */
    protected SelectAndPlaceQuestion(Parcel in) {
        super(in);

        placesInfo = in.readParcelable(PlacesInfo.class.getClassLoader());
        if (in.readInt() == 1) {
            dragDropType = DragDropType.findByType(in.readInt());
        }

        if (in.readInt() == 1) {
            taskImage = in.readParcelable(Image.class.getClassLoader());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeParcelable(placesInfo, 0);

        // The 1/0 flag lets a null value survive the parcel, because the reader checks it before
        // reading the value.
        if (dragDropType != null) {
            dest.writeInt(1);
            dest.writeInt(dragDropType.type);
        } else {
            dest.writeInt(0);
        }

        if (taskImage != null) {
            dest.writeInt(1);
            dest.writeParcelable(taskImage, 0);
        } else {
            dest.writeInt(0);
        }
    }

    @Override
    public QuestionType getType() {
        return QuestionType.SelectAndPlace;
    }

    @Override
    public boolean isCorrect() {
        boolean correct = true;

        // Each non-source place must own the object it expects, and the first mismatch ends the
        // loop. An empty list, or one holding only sources, counts as correct.
        for (PlaceInfo placeInfo : placesInfo) {
            if (placeInfo.getPlaceType() != PlaceInfo.PlaceType.Source) {
                if (placeInfo.getOwnedPlaceIndex() != placeInfo.getCorrectObjectIndex()) {
                    correct = false;
                    break;
                }
            }
        }

        return correct;
    }

    @Override
    public boolean isIncompleted() {
        boolean incompleted = true;

        // Stays true only while every place still contains itself, meaning nothing has been moved.
        // The first place holding something else makes it false, and an empty list gives true.
        for (PlaceInfo placeInfo : placesInfo) {
            if (!placeInfo.containsSelf()) {
                incompleted = false;
                break;
            }
        }

        return incompleted;
    }

    @Override
    public void saveToDatabase(Context context, SessionQuestionRecord sessionQuestionRecord) {
        JsonObject answerJson = new JsonObject();

        // Stored as {"places_owned_indexes":[...]} with one entry per place in list order. For
        // example, three untouched places after post-processing give [0,1,2].
        JsonArray placesOwnedIndexesJson = new JsonArray();
        for (PlaceInfo placeInfo : placesInfo) {
            placesOwnedIndexesJson.add(new JsonPrimitive(placeInfo.getOwnedPlaceIndex()));
        }

        answerJson.add("places_owned_indexes", placesOwnedIndexesJson);

        sessionQuestionRecord.setAnswer(answerJson.toString());
        // The readable answer is only the generic question-type text, not the placement.
        sessionQuestionRecord.setUserFriendlyAnswer(context.getString(R.string.question_selectAndPlace));
    }

    @Override
    public void restoreFromDatabase(SessionQuestionRecord sessionQuestionRecord) {
        super.restoreFromDatabase(sessionQuestionRecord);

        JsonObject answerJson = new JsonParser().parse(sessionQuestionRecord.getAnswer()).getAsJsonObject();
        JsonArray placesOwnedIndexesJson = answerJson.get("places_owned_indexes").getAsJsonArray();

        // Entries are matched to places by position, so the saved array must come from the same
        // place list and order.
        for (int i = 0, c = placesInfo.size(); i < c; i++) {
            placesInfo.get(i).setOwnedPlaceIndex(placesOwnedIndexesJson.get(i).getAsInt());
        }
    }

    @Override
    public void doPostProcessing(Context context) {
        // Needs the task image to be set; the solved image starts as a same-size ARGB copy of it.
        Bitmap taskBitmap = getTaskImage().createBitmap();
        Bitmap correctTaskBitmap = Bitmap.createBitmap(taskBitmap.getWidth(), taskBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(correctTaskBitmap);
        Paint anotherPlacePaint = new Paint(Paint.DITHER_FLAG);
        canvas.drawBitmap(taskBitmap, 0, 0, anotherPlacePaint);

        Paint emptyPlacePaint = new Paint();
        emptyPlacePaint.setColor(Color.WHITE);

        for (int i = 0; i < placesInfo.size(); i++) {
            PlaceInfo placeInfo = placesInfo.get(i);

            // Each place's area is cut out of the original image, so it must lie inside that
            // bitmap's bounds or Bitmap.createBitmap rejects it.
            Rect placeArea = placeInfo.getArea();
            Bitmap bitmap = Bitmap.createBitmap(taskBitmap, placeArea.left, placeArea.top,
                    placeArea.width(), placeArea.height());

            placeInfo.setBitmap(bitmap);
            // The cut-out is recycled as soon as it has been handed to the place.
            bitmap.recycle();

            // Position and owned index are reset to i, so every place starts holding itself;
            // isIncompleted reads this state as untouched.
            placeInfo.setPosition(i);
            placeInfo.setOwnedPlaceIndex(i);

            // The area is blanked in white so only the correct pieces show in the solved image.
            canvas.drawRect(placeArea, emptyPlacePaint);
        }

        // A second pass runs after every area is blanked, so a later white rectangle cannot cover
        // a piece drawn earlier.
        for (int i = 0; i < placesInfo.size(); i++) {
            PlaceInfo placeInfo = placesInfo.get(i);
            Rect placeArea = placeInfo.getArea();

            // Only targets with an in-range correct index are filled, and any other area stays
            // white. For example, target 3 with correct index 1 receives place 1's image.
            if ((placeInfo.getPlaceType() == PlaceInfo.PlaceType.Target) &&
                    (placeInfo.hasCorrectObjectIndex()) && (placeInfo.getCorrectObjectIndex() < placesInfo.size())) {
                PlaceInfo correctPlaceInfo = placesInfo.get(placeInfo.getCorrectObjectIndex());

                Bitmap bitmap = correctPlaceInfo.getImage().createBitmap();
                // The whole piece bitmap is scaled into the target's rectangle.
                canvas.drawBitmap(bitmap, new Rect(0, 0,
                        bitmap.getWidth(), bitmap.getHeight()), placeArea, anotherPlacePaint);
                bitmap.recycle();
            }
        }

        // The solved image is encoded in memory and wrapped as an automatically named image.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        FileSystemUtils.saveBitmapToStream(correctTaskBitmap, outputStream);

        AutoNamedImage correctTaskImage = new AutoNamedImage(outputStream.toByteArray());

        try {
            outputStream.close();
        } catch (IOException ignored) {
        }

        taskBitmap.recycle();
        correctTaskBitmap.recycle();

        Content explanationContent = getExplanationContent();
        // A tag naming the new image is put before the existing explanation HTML, and the image is
        // added to that content's images.
        explanationContent.setHtml(String.format(EXPLANATION_CORRECT_TASK_IMAGE_TEMPLATE, correctTaskImage.getName())
                + explanationContent.getHtml());
        explanationContent.getImages().add(correctTaskImage);
    }

    public PlacesInfo getPlacesInfo() {
        return placesInfo;
    }

    public DragDropType getDragDropType() {
        return dragDropType;
    }

    public Image getTaskImage() {
        return taskImage;
    }

    protected void setDragDropType(DragDropType dragDropType) {
        this.dragDropType = dragDropType;
    }

    protected void setTaskImage(Image taskImage) {
        this.taskImage = taskImage;
    }

    /**
     * The integer codes are the form written to a Parcel, and findByType maps them back.
     */
    public enum DragDropType {
        Single(0),
        Multiple(1);

        private final int type;
        private static final SparseArray<DragDropType> lookup = new SparseArray<DragDropType>();

        static {
            for (DragDropType dragDropType : EnumSet.allOf(DragDropType.class))
                lookup.put(dragDropType.type, dragDropType);
        }

        DragDropType(int type) {
            this.type = type;
        }

        /**
         * An unknown code throws instead of returning null, so a bad parcel value fails at once.
         */
        public static DragDropType findByType(int type) {
            DragDropType dragDropType = lookup.get(type);

            if (dragDropType == null) {
                throw new RuntimeException(String.format("Unknown drag'n'drop type %s.", type));
            }

            return dragDropType;
        }
    }
}
