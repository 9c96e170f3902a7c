/*
 * Shows one drag-and-drop style question in a full-screen answer view and, unless it is read-only,
 * lets the user reset or apply the answer. The Mode extra picks both the action bar title and the
 * answer view class. That class is built by reflection through its Context constructor, enabled or
 * disabled, set as the content view and bound to the Question extra. Applying asks the view for
 * the resulting Question and returns it to the caller with RESULT_OK; leaving through home
 * finishes without setting a result.
 */
package com.bradebex.vcemobileandroid.activity;

import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.view.Menu;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.app.BaseActivity;
import com.bradebex.vcemobileandroid.reader.question.Question;
import com.bradebex.vcemobileandroid.view.question.component.dragndrop.DragAndDropQuestionAnswerView;
import com.bradebex.vcemobileandroid.view.question.component.dragndrop.HotAreaQuestionAnswerView;
import com.bradebex.vcemobileandroid.view.question.component.dragndrop.PointAndShootQuestionAnswerView;
import com.bradebex.vcemobileandroid.view.question.component.dragndrop.SelectAndPlaceQuestionAnswerView;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;

import java.lang.reflect.InvocationTargetException;

@EActivity
@OptionsMenu(R.menu.drag_and_drop_question)
public class DragAndDropQuestionActivity extends BaseActivity {

    /**
     * Key of the answered Question in the result Intent, so the caller reads it back under this
     * name.
     */
    public static final String EXTRA_QUESTION = "question";

    /**
     * afterInject dereferences this for both the title and the view class, so the screen cannot
     * start without it.
     */
    @Extra
    Mode mode;
    @Extra
    Question question;
    /**
     * When true, the answer view is disabled and the reset and apply items are hidden, so the user
     * can only leave without returning an answer.
     */
    @Extra
    boolean readOnlyMode;

    /**
     * Created in afterInject; the reset and apply handlers use it and rely on that having run
     * first.
     */
    private DragAndDropQuestionAnswerView dragAndDropQuestionAnswerView;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // In read-only mode the items are hidden rather than disabled, so they disappear from the
        // bar entirely.
        menu.findItem(R.id.resetAnswer).setVisible(!readOnlyMode);
        menu.findItem(R.id.applyAnswer).setVisible(!readOnlyMode);
        return super.onPrepareOptionsMenu(menu);
    }

    @AfterInject
    void afterInject() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mode.titleResId);

        // The view's enabled state is set and it becomes the content view before bind hands it the
        // question.
        dragAndDropQuestionAnswerView = instantiateQuestionAnswerView();
        dragAndDropQuestionAnswerView.setEnabled(!readOnlyMode);
        setContentView(dragAndDropQuestionAnswerView);

        dragAndDropQuestionAnswerView.bind(question);
    }

    @OptionsItem(android.R.id.home)
    void homeItemClicked() {
        finish();
    }

    @OptionsItem(R.id.resetAnswer)
    void resetAnswerItemClicked() {
        dragAndDropQuestionAnswerView.resetAnswer();
    }

    @OptionsItem(R.id.applyAnswer)
    void applyAnswerItemClicked() {
        // The field is replaced with whatever Question the view returns, so the result Intent
        // carries the answered question rather than the one passed in.
        question = dragAndDropQuestionAnswerView.applyAnswer();
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_QUESTION, question));
        finish();
    }

    private DragAndDropQuestionAnswerView instantiateQuestionAnswerView() {
        try {
            // getConstructor finds only a public constructor taking exactly one Context, so each
            // Mode class needs one. An exception thrown inside that constructor arrives wrapped in
            // InvocationTargetException. Every failure becomes a RuntimeException, so the screen
            // fails at start-up instead of showing no view.
            return mode.questionAnswerViewClass.getConstructor(Context.class).newInstance(this);
        } catch (InstantiationException e) {
            throw new RuntimeException("Cannot instantiate drag'n'drop question answer view.", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot instantiate drag'n'drop question answer view.", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Cannot instantiate drag'n'drop question answer view.", e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Cannot instantiate drag'n'drop question answer view.", e);

        }
    }

    /**
     * Maps each supported question kind to its title string and answer view class. A new kind
     * needs a constant whose class meets the constructor rule in instantiateQuestionAnswerView.
     */
    public static enum Mode {
        SelectAndPlace(R.string.selectAndPlaceQuestion_title, SelectAndPlaceQuestionAnswerView.class),
        PointAndShoot(R.string.pointAndShootQuestion_title, PointAndShootQuestionAnswerView.class),
        HotArea(R.string.hotAreaQuestion_title, HotAreaQuestionAnswerView.class);

        private final int titleResId;
        private final Class<? extends DragAndDropQuestionAnswerView> questionAnswerViewClass;

        private Mode(int titleResId, Class<? extends DragAndDropQuestionAnswerView> questionAnswerViewClass) {
            this.titleResId = titleResId;
            this.questionAnswerViewClass = questionAnswerViewClass;
        }
    }
}
