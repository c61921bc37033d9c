/*
 * Filters the folder list handed over by RemoteListActivity into patient rows, matching the typed
 * ID and name as substrings of each folder name. The list is read from the intent once, in init,
 * and is not refreshed while the screen is open. The search button builds Patient objects from the
 * folder names, and setData shows them under a title row. Tapping a row finds the folder whose
 * name the patient's three parts rebuild, opens RemoteGalleryActivity with it and closes the
 * search screen.
 */
package cn.ixvolia.photoimaging.module.view.remote;

import android.content.Intent;
import android.os.Bundle;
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
import cn.ixvolia.photoimaging.data.entity.RemoteFolder;
import cn.ixvolia.photoimaging.data.entity.Title;
import cn.ixvolia.photoimaging.util.Constants;
import cn.ixvolia.photoimaging.util.SoftKeyboardUtil;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

public class RemoteSearchActivity extends BaseActivity {

  /**
   * layout
   */
  private EditText mSearchId;
  private EditText mSearchName;
  private MultiTypeAdapter mTypeAdapter;
  private RecyclerView mRecycler;
  private LinearLayout mContainer;
  private ArrayList<RemoteFolder> mRemoteFolders;

  @Override
  protected void init(Bundle savedInstanceState) {
    super.init(savedInstanceState);
    // Null when the extra is absent; the search button then reports that nothing was found.
    this.mRemoteFolders = getIntent().getParcelableArrayListExtra(Constants.EXTRA_PATIENT_LIST);
  }

  @Override
  protected void initView() {
    TextView backBtn = findViewById(R.id.toolbar_left);
    backBtn.setOnClickListener(v -> finish());

    mSearchId = findViewById(R.id.search_id);
    mSearchName = findViewById(R.id.search_name);

    ImageButton searchBtn = findViewById(R.id.search_button);
    searchBtn.setOnClickListener(v -> {
      // At least one field must hold text. With both empty the snackbar asks for input, and the
      // early return leaves the keyboard open.
      if (mSearchId.getText().length() != 0 || mSearchName.getText().length() != 0) {

        if (mRemoteFolders != null) {
          List<Patient> patients = new ArrayList<>();
          for (RemoteFolder r : mRemoteFolders) {
            // Folder names are taken as "ID_First_Last". For example, "P01_A_B" becomes
            // Patient("P01", "A", "B"), and "P01_A_B_C" Patient("P01", "A", "B_C"). A name with
            // fewer than two underscores is no patient's folder and is skipped.
            String[] s = r.getName().split("_", 3);
            // The ID text is looked for in the whole name, the name text in "First_Last", as the
            // rows show it; an empty field matches every folder.
            if (s.length == 3 && r.getName().contains(mSearchId.getText().toString())
                && (s[1] + "_" + s[2]).contains(mSearchName.getText().toString())) {
              patients.add(new Patient(s[0], s[1], s[2]));
            }
          }
          setData(patients);
        } else {
          showError("not found search patient info");
        }
      } else {
        Snackbar.make(v, "Please enter 'PatientID' or 'Name'", Snackbar.LENGTH_SHORT).show();
        return;
      }

      // Reached after every search that ran, with or without results.
      SoftKeyboardUtil.hideSoftKeyboard(RemoteSearchActivity.this);

    });

    mRecycler = findViewById(R.id.recycler);
    mRecycler.setLayoutManager(new LinearLayoutManager(this));
    mTypeAdapter = new MultiTypeAdapter();
    PatientViewBinder patientViewBinder = new PatientViewBinder();
    // Rejoining the three parts with underscores gives back the name split in the search, so
    // "P01_A_B_C" finds its folder again. The first match wins, and finish means Back from the
    // gallery does not return to this screen.
    patientViewBinder.setOnTouchListener((v, t) -> {
      for (RemoteFolder ph : mRemoteFolders) {
        if (ph.getName().equals(t.getPatientID() + "_" + t.getPatientFirstName() + "_" + t.getPatientLastName())) {
          Intent gallery = new Intent(RemoteSearchActivity.this, RemoteGalleryActivity.class);
          gallery.putExtra(Constants.EXTRA_IMAGE, ph);
          startActivity(gallery);
          finish();
          break;
        }
      }
    });
    // Both binders are needed because setData puts one Title ahead of the Patient items.
    mTypeAdapter.register(Patient.class, patientViewBinder);
    mTypeAdapter.register(Title.class, new TitleViewBinder());
    mRecycler.setAdapter(mTypeAdapter);
    mContainer = findViewById(R.id.container);
  }

  /**
   * A later non-empty result makes the list visible again after an empty one hid it.
   */
  public void setData(List<Patient> list) {
    // An empty result shows a message and hides earlier results.
    if (list.isEmpty()) {
      mRecycler.setVisibility(View.GONE);
      Snackbar.make(mContainer, "not found search patient info", Snackbar.LENGTH_SHORT).show();
    } else {
      mRecycler.setVisibility(View.VISIBLE);
      Items items = new Items();
      items.add(new Title("Patient ID", "Name"));
      items.addAll(list);
      mTypeAdapter.setItems(items);
      mTypeAdapter.notifyDataSetChanged();
    }
  }

  public void showError(String msg) {
    Snackbar.make(mContainer, msg, Snackbar.LENGTH_SHORT).show();
  }

  @Override
  protected int setLayoutResourceID() {
    return R.layout.activity_search;
  }
}
