/*
 * Lists the current exam's unfinished passages. A tap opens a dialog asking whether to continue
 * that passage, and a long-press opens a dialog asking whether to delete it. It registers as the
 * ConcreteExamMode activity and builds views only when storage was not unmounted. After a deletion
 * the dialog calls onExamPassageDeleted, which reloads the list. Whenever a load finds no passages
 * left, the screen finishes.
 */
package com.bradebex.vcemobileandroid.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.adapter.UncompletedPassagesAdapter;
import com.bradebex.vcemobileandroid.database.ExamPassage;
import com.bradebex.vcemobileandroid.dialog.ContinueUncompletedPassageConfirmationDialog;
import com.bradebex.vcemobileandroid.dialog.DeleteExamPassageConfirmationDialog;
import com.bradebex.vcemobileandroid.singletone.ActivitiesHolder;
import com.bradebex.vcemobileandroid.singletone.ActivityType;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamHolder;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

import java.util.List;

public class UncompletedPassagesActivity extends VceMobileActivity implements AdapterView.OnItemClickListener,
        DeleteExamPassageConfirmationDialog.OnExamPassageDeletedListener {
    @InjectView(R.id.uncompletedPassages)
    private ListView mUncompletedPassagesListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the same ConcreteExamMode slot as the random questions screen.
        ActivitiesHolder.getInstance().set(this, ActivityType.ConcreteExamMode);

        if (!getVceMobileApplication().wasStorageUnmounted()) {
            setupViews();
            setupListeners();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(CurrentExamFileReaderHolder.getInstance().get().getExamDisplayName());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No items are added to the context menu; a long-press on the list only serves to open the
        // delete dialog for the pressed row.
        if (v.equals(mUncompletedPassagesListView)) {
            final AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            View targetView = adapterContextMenuInfo.targetView;
            // The row tag is the adapter's DataWrapper, which gives the passage shown in that row.
            UncompletedPassagesAdapter.DataWrapper dataWrapper = (UncompletedPassagesAdapter.DataWrapper) targetView.getTag();

            DeleteExamPassageConfirmationDialog
                    .newInstance(dataWrapper.getExamPassage())
                    .show(getSupportFragmentManager(), null);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UncompletedPassagesAdapter.DataWrapper dataWrapper = (UncompletedPassagesAdapter.DataWrapper) view.getTag();

        ContinueUncompletedPassageConfirmationDialog
                .newInstance(dataWrapper.getExamPassage())
                .show(getSupportFragmentManager(), null);
    }

    /**
     * Reloads from storage rather than removing one row, so the list matches whatever the dialog
     * deleted.
     */
    public void onExamPassageDeleted() {
        setAdapter();
    }

    private void setupViews() {
        Aibolit.setInjectedContentView(this, R.layout.uncompleted_passages);
        setAdapter();
    }

    private void setupListeners() {
        mUncompletedPassagesListView.setOnItemClickListener(this);

        // Registration is what sends long-presses on the list to onCreateContextMenu.
        registerForContextMenu(mUncompletedPassagesListView);
    }

    private void setAdapter() {
        // Queries the passages again on each call; both the first load and every reload after a
        // deletion come through here.
        List<ExamPassage> uncompletedPassages = ExamPassage.getUncompletedPassages(this,
                CurrentExamHolder.getInstance().get());

        // An empty result finishes the screen, on the first load as well as after the last passage
        // is deleted, so an empty list is never shown.
        if (uncompletedPassages.size() == 0) {
            finish();
        } else {
            // Saving the list state before the adapter is replaced and restoring it after keeps
            // the scroll position when a deletion reloads the list.
            Parcelable state = mUncompletedPassagesListView.onSaveInstanceState();
            mUncompletedPassagesListView.setAdapter(new UncompletedPassagesAdapter(this, false));
            mUncompletedPassagesListView.onRestoreInstanceState(state);
        }
    }
}
