/*
 * Drives the patient, search, eye-toggle and setup screens under Robolectric with native graphics,
 * then checks both the widgets and the preferences and folders they write. Most tests reset
 * through Host.setUp, launch MainActivity, click a main-screen item and take the started activity
 * from Screens.next. A finished screen's result is passed back by hand with receiveResult before
 * the caller is checked. Shared state is the main field plus the PrefUtils preferences and the
 * FileUtils folders, which the tests read directly after each click.
 */
package cn.ixvolia.photoimaging;

import static cn.ixvolia.photoimaging.Screens.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.ixvolia.photoimaging.module.view.AboutActivity;
import cn.ixvolia.photoimaging.module.view.GalleryActivity;
import cn.ixvolia.photoimaging.module.view.MainActivity;
import cn.ixvolia.photoimaging.module.view.PatientActivity;
import cn.ixvolia.photoimaging.module.view.SearchActivity;
import cn.ixvolia.photoimaging.module.view.SetupActivity;
import cn.ixvolia.photoimaging.util.FileUtils;
import cn.ixvolia.photoimaging.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatientSetupTest {
    /**
     * Holds the launched main screen, so a test can feed it a result and read its labels after
     * open has returned.
     */
    private MainActivity main;

    /**
     * Calls Host.setUp before launching, so every call starts from a fresh main screen. It then
     * clicks the given menu item and returns the activity of the requested class that Screens.next
     * takes from main.
     */
    private <T extends Activity> T open(int item, Class<T> screen) throws Exception {
        Host.setUp();
        main = (MainActivity) Host.launch().get();
        main.findViewById(item).performClick();
        return Screens.next(main, screen);
    }

    /**
     * Casts to EditText, so the id must name one. setText replaces the current text, and passing
     * "" empties the field.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Reads any TextView, including EditText fields and labelled buttons, as a plain String.
     */
    private static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    /**
     * Screens.idle runs first so that posted work settles before the snackbar text view is looked
     * up under the window's decor view. A null result means no snackbar is attached.
     */
    private static String snackbar(Activity screen) {
        Screens.idle();
        TextView snack = screen.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return snack == null ? null : snack.getText().toString();
    }

    /**
     * Tapping O.D disables that flag and leaves O.S enabled. Saving a complete form finishes with
     * RESULT_OK, sets App.isActived, creates the 42/Ann/Lee folder and stores the id.
     */
    @Test
    public void savedPatientIsShownOnMainAndGetsAFolder() throws Exception {
        PatientActivity patient = open(R.id.item_patient, PatientActivity.class);
        type(patient, R.id.patient_id, "42");
        type(patient, R.id.patient_first_name, "Ann");
        type(patient, R.id.patient_last_name, "Lee");
        patient.findViewById(R.id.flag_od).performClick();
        assertFalse(patient.findViewById(R.id.flag_od).isEnabled());
        assertTrue(patient.findViewById(R.id.flag_os).isEnabled());
        patient.findViewById(R.id.toolbar_right).performClick();
        assertTrue(patient.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(patient).getResultCode());
        assertTrue(App.isActived);
        assertTrue(new File(FileUtils.getPatientDir("42", "Ann", "Lee")).isDirectory());
        assertEquals("42", PrefUtils.getString(app(), "PREF_PATIENT_ID", ""));

        // Handing the saved result to main is what makes it refresh the patient label and the eye
        // text, which start at O.D after the O.D choice.
        shadowOf(main).receiveResult(new Intent(main, PatientActivity.class), Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_patient_id).getVisibility());
        assertEquals("Patient ID: 42", text(main, R.id.main_patient_id));
        assertEquals("O.D", text(main, R.id.main_eyes));
        main.findViewById(R.id.main_eyes).performClick();
        assertEquals("the first tap toggles", "O.S", text(main, R.id.main_eyes));
    }

    /**
     * With every field empty, save fills in placeholder values and stays open. Once the last name
     * is emptied, save refuses with the alert_patient_complete toast.
     */
    @Test
    public void emptyFormGetsPlaceholdersPartFormIsRefusedClearEmpties() throws Exception {
        PatientActivity patient = open(R.id.item_patient, PatientActivity.class);
        patient.findViewById(R.id.toolbar_right).performClick();
        assertEquals("MRN_ImagingSystem", text(patient, R.id.patient_id));
        assertEquals("fImagingSystem", text(patient, R.id.patient_first_name));
        assertEquals("lImagingSystem", text(patient, R.id.patient_last_name));
        assertFalse(patient.isFinishing());

        type(patient, R.id.patient_last_name, "");
        patient.findViewById(R.id.toolbar_right).performClick();
        assertEquals(app().getString(R.string.alert_patient_complete), Screens.toast());
        assertFalse(patient.isFinishing());

        // Screens.patient stores a patient, so clear_data has a stored id to wipe; both the field
        // and PREF_PATIENT_ID must end empty.
        Screens.patient("7", "Bo", "Li");
        patient.findViewById(R.id.clear_data).performClick();
        assertEquals("", text(patient, R.id.patient_id));
        assertEquals("", PrefUtils.getString(app(), "PREF_PATIENT_ID", ""));
    }

    /**
     * A fresh launch shows O.S. PREF_OS_OR_OD is true for O.S and false for O.D. Each read passes
     * the opposite default, so a key that was never written would fail the assertion.
     */
    @Test
    public void eyeButtonTogglesBetweenOsAndOd() throws Exception {
        Host.setUp();
        main = (MainActivity) Host.launch().get();
        View eyes = main.findViewById(R.id.main_eyes);
        assertEquals("O.S", text(main, R.id.main_eyes));
        eyes.performClick();
        assertEquals("O.D", text(main, R.id.main_eyes));
        assertFalse(PrefUtils.getBoolean(app(), "PREF_OS_OR_OD", true));
        eyes.performClick();
        assertTrue(PrefUtils.getBoolean(app(), "PREF_OS_OR_OD", false));
    }

    /**
     * Patient 42 gets an empty folder, while patient 7's folder holds one photo. The photo is what
     * the gallery lists after the switch.
     */
    @Test
    public void searchFindsPatientFoldersByIdAndNameAndSwitchesTheGallery() throws Exception {
        Host.setUp();
        Screens.patient("42", "Ann", "Lee");
        FileUtils.createPatientDir("42", "Ann", "Lee");
        Screens.photo(new File(FileUtils.getPatientDir("7", "Bo", "Li")), "a.jpg", 0);
        main = (MainActivity) Host.launch().get();
        // Set by hand because this test never goes through the patient save that sets it.
        App.isActived = true;
        main.findViewById(R.id.item_gallery).performClick();
        GalleryActivity gallery = Screens.next(main, GalleryActivity.class);
        gallery.findViewById(R.id.toolbar_search).performClick();
        SearchActivity search = Screens.next(gallery, SearchActivity.class);

        // An empty query gives the prompt snackbar, and id 99 matches no folder. The name "Li"
        // alone and the pair 7 plus "Li" both give an adapter count of 2.
        search.findViewById(R.id.search_button).performClick();
        assertEquals("Please enter 'PatientID' or 'Name'", snackbar(search));
        type(search, R.id.search_id, "99");
        search.findViewById(R.id.search_button).performClick();
        assertEquals("not found search patient info", snackbar(search));
        type(search, R.id.search_id, "");
        type(search, R.id.search_name, "Li");
        search.findViewById(R.id.search_button).performClick();
        Host.idle(100);
        assertEquals("only the name's folder", 2, ((RecyclerView) search.findViewById(R.id.recycler)).getAdapter().getItemCount());

        type(search, R.id.search_id, "7");
        search.findViewById(R.id.search_button).performClick();
        Host.idle(100);
        RecyclerView list = search.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        // Child 1 is the Bo_Li row. Tapping it finishes search, and its result intent, passed to
        // the gallery, switches the stored patient id to 7.
        assertEquals("Bo_Li", ((TextView) list.getChildAt(1).findViewById(R.id.patient_name)).getText().toString());
        list.getChildAt(1).performClick();
        assertTrue(search.isFinishing());
        shadowOf(gallery).receiveResult(new Intent(gallery, SearchActivity.class), Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertEquals("7", PrefUtils.getString(app(), "PREF_PATIENT_ID", ""));
        Host.idle(100);
        assertEquals(1, ((RecyclerView) gallery.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    /**
     * Of the four folders, only "1_a_b" is returned. "2_a" has two underscore-separated parts,
     * "3_a_b_c" has four and "4_a_" ends in an empty part, and all three are rejected.
     */
    @Test
    public void onlyThreePartFolderNamesArePatients() {
        File root = new File(FileUtils.getFilesImagePath());
        for (String name : new String[]{"1_a_b", "2_a", "3_a_b_c", "4_a_"}) {
            new File(root, name).mkdirs();
        }
        List<File> found = FileUtils.searchSubDirs(root);
        assertEquals(1, found.size());
        assertEquals("1_a_b", found.get(0).getName());
    }

    /**
     * The advanced flag swaps the basic layout for the advanced one. url stays disabled until
     * export_setting is on. extend_setting turns PREF_EXTRA_SETTING off and disables zoom, and
     * aiming_setting turns PREF_FLIP_SHOW on.
     */
    @Test
    public void setupSavesValuesAsHundredthsAndItsSwitches() throws Exception {
        SetupActivity setup = open(R.id.item_setup, SetupActivity.class);
        assertEquals(View.VISIBLE, setup.findViewById(R.id.layout_basic).getVisibility());
        setup.findViewById(R.id.flag_advanced).performClick();
        assertEquals(View.VISIBLE, setup.findViewById(R.id.layout_advanced).getVisibility());
        assertEquals(View.GONE, setup.findViewById(R.id.layout_basic).getVisibility());

        assertFalse(setup.findViewById(R.id.url).isEnabled());
        setup.findViewById(R.id.export_setting).performClick();
        assertTrue(PrefUtils.getBoolean(app(), "PREF_EXPORT_SETTING", false));
        assertTrue(setup.findViewById(R.id.url).isEnabled());
        setup.findViewById(R.id.extend_setting).performClick();
        assertFalse(PrefUtils.getBoolean(app(), "PREF_EXTRA_SETTING", true));
        assertFalse(setup.findViewById(R.id.zoom).isEnabled());
        setup.findViewById(R.id.aiming_setting).performClick();
        assertTrue(PrefUtils.getBoolean(app(), "PREF_FLIP_SHOW", false));

        // Values are stored as int hundredths: "0.5" becomes 50. In double arithmetic 0.29 times
        // 100 is just under 29, so the expected 29 shows the conversion does not simply truncate
        // that product. The disabled zoom and the non-numeric "abc" both store 0.
        type(setup, R.id.focus_position, "0.5");
        type(setup, R.id.brightness, "0.29");
        type(setup, R.id.zoom, "1.5");
        type(setup, R.id.awb, "abc");
        type(setup, R.id.url, "bucket/user");
        ((RadioButton) setup.findViewById(R.id.pdf)).setChecked(true);
        setup.findViewById(R.id.toolbar_right).performClick();
        assertTrue(setup.isFinishing());
        assertEquals(50, PrefUtils.getInt(app(), "PREF_FOCUS_EX", -1));
        assertEquals(29, PrefUtils.getInt(app(), "PREF_BRT_EX", -1));
        assertEquals(0, PrefUtils.getInt(app(), "PREF_ZOOM_EX", -1));
        assertEquals(0, PrefUtils.getInt(app(), "PREF_AWB_EX", -1));
        assertEquals("bucket/user", PrefUtils.getString(app(), "PREF_URL", ""));
        assertFalse(PrefUtils.getBoolean(app(), "PREF_FORMAT", true));
    }

    /**
     * The focus field starts as "0.00", formatted to two decimals. Tapping the all view closes
     * About.
     */
    @Test
    public void setupBackReturnsIsBreakAndAboutShowsTheVersion() throws Exception {
        SetupActivity setup = open(R.id.item_setup, SetupActivity.class);
        assertEquals("0.00", text(setup, R.id.focus_position));
        setup.findViewById(R.id.about).performClick();
        AboutActivity about = Screens.next(setup, AboutActivity.class);
        assertEquals(View.VISIBLE, about.findViewById(R.id.version).getVisibility());
        assertEquals("Version 1.0", text(about, R.id.version));
        assertEquals(View.VISIBLE, about.findViewById(R.id.des).getVisibility());
        about.findViewById(R.id.all).performClick();
        assertTrue(about.isFinishing());

        // Leaving through toolbar_left still finishes with RESULT_OK, and its result intent
        // carries isBreak as false.
        setup.findViewById(R.id.toolbar_left).performClick();
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertNotNull(shadowOf(setup).getResultIntent());
        assertFalse(shadowOf(setup).getResultIntent().getBooleanExtra("isBreak", false));
    }
}
