/*
 * Lets the user look up stored patient folders by ID text and name text, then hands the chosen
 * patient back to the screen that opened this one. A tap on the search button scans the image
 * directory for folders matching the ID text and keeps those whose name parts contain the name
 * text. It passes them to setData, which puts a column header row above them in the list. Tapping
 * a patient row puts it into the launching intent as EXTRA_PATIENT, sets RESULT_OK and finishes.
 */
package cn.ixvolia.photoimaging.module.view;

import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvolia.photoimaging.R;
import cn.ixvolia.photoimaging.adapter.PatientViewBinder;
import cn.ixvolia.photoimaging.adapter.TitleViewBinder;
import cn.ixvolia.photoimaging.base.BaseActivity;
import cn.ixvolia.photoimaging.data.entity.Patient;
import cn.ixvolia.photoimaging.data.entity.Title;
import cn.ixvolia.photoimaging.util.FileUtils;
import cn.ixvolia.photoimaging.util.SoftKeyboardUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

public class SearchActivity extends BaseActivity {

    private MultiTypeAdapter mTypeAdapter;
    private RecyclerView mRecycler;
    private LinearLayout mContainer;
    private EditText mSearchId;
    private EditText mSearchName;

    @Override
    protected int setLayoutResourceID() {
        return R.layout.activity_search;
    }

    @Override
    protected void initView() {
        TextView back = findViewById(R.id.toolbar_left);
        back.setOnClickListener(view -> finish());

        mSearchId = findViewById(R.id.search_id);
        mSearchName = findViewById(R.id.search_name);
        ImageButton search = findViewById(R.id.search_button);
        search.setOnClickListener(view -> {
            // Either field alone starts a search; with only a name, the empty ID text is still
            // passed to the folder scan.
            if (mSearchId.getText().length() == 0 && mSearchName.getText().length() == 0) {
                Snackbar.make(view, "Please enter 'PatientID' or 'Name'", Snackbar.LENGTH_SHORT)
                        .show();
                return;
            }

            List<File> folders = FileUtils.fuzzySearchDir(new File(FileUtils.getFilesImagePath()),
                    mSearchId.getText().toString());
            // A null scan result only shows the message and leaves the old rows in place, while an
            // empty list goes to setData, which hides them.
            if (folders != null) {
                List<Patient> list = new ArrayList<>();
                for (File f : folders) {
                    String name = f.getName();
                    // Each matched name needs at least three '_'-separated parts. For example,
                    // "a_b_c" gives Patient("a", "b", "c"), and any extra parts are ignored. The
                    // name text is looked for in "b_c", as the rows show the name.
                    String[] split = name.split("_");
                    if (!(split[1] + "_" + split[2]).contains(mSearchName.getText().toString())) {
                        continue;
                    }
                    list.add(new Patient(split[0], split[1], split[2]));
                }
                setData(list);
            } else {
                showError("not found search patient info");
            }

            // The keyboard is hidden after either outcome, but not on the early return above.
            SoftKeyboardUtil.hideSoftKeyboard(this);
        });

        mRecycler = findViewById(R.id.recycler);
        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        mTypeAdapter = new MultiTypeAdapter();
        PatientViewBinder binder = new PatientViewBinder();
        binder.setOnTouchListener((view, data) -> {
            // The launching intent is reused, so any extras the caller put in it come back along
            // with the patient.
            Intent intent = getIntent();
            intent.putExtra("EXTRA_PATIENT", data);
            setResult(RESULT_OK, intent);
            finish();
        });
        // Both row types are registered before the adapter is set, because setData mixes one Title
        // and the Patient rows in one list.
        mTypeAdapter.register(Patient.class, binder);
        mTypeAdapter.register(Title.class, new TitleViewBinder());
        mRecycler.setAdapter(mTypeAdapter);

        mContainer = findViewById(R.id.container);
    }

    public void setData(List<Patient> data) {
        // An empty result hides the previous rows.
        if (data.isEmpty()) {
            mRecycler.setVisibility(View.GONE);
            Snackbar.make(mContainer, "not found search patient info", Snackbar.LENGTH_SHORT).show();
        } else {
            mRecycler.setVisibility(View.VISIBLE);
            Items list = new Items();
            // The header is always at position 0, ahead of the patients in scan order.
            list.add(new Title("Patient ID", "Name"));
            list.addAll(data);
            mTypeAdapter.setItems(list);
            mTypeAdapter.notifyDataSetChanged();
        }
    }

    public void showError(String msg) {
        Snackbar.make(mContainer, msg, Snackbar.LENGTH_SHORT).show();
    }
}
