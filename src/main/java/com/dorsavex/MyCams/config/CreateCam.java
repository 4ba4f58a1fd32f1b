/*
 * Lets the user enter a new camera's settings and stores them through CamSqlLite. onCreate loads
 * the layout, focuses the name field and pre-fills the step and refresh-rate fields. onPostCreate
 * then fills the two spinners from the Cam enums and wires the selection and button listeners.
 * Choosing a type shows or hides the HTTPS and stream-type rows, and saveNewCam checks the same
 * type name again, so those values only count for FOSCAM_HD. The OK button runs saveNewCam, which
 * validates fields in a fixed order, builds a Cam, and finishes the activity only after a
 * successful insert.
 */
package com.dorsavex.MyCams.config;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.dorsavex.MyCams.R;
import com.dorsavex.MyCams.dao.CamSqlLite;
import com.dorsavex.MyCams.exception.CamDuplactedException;
import com.dorsavex.MyCams.vo.Cam;

import java.util.ArrayList;

/**
 * Class for creating a new cam
 */
public class CreateCam extends Activity {

    /** TAG. */
    public final String TAG = "MY_CAMS";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_cam);

        EditText edit = (EditText) findViewById(R.id.name);
        // The name field gets focus first because it is the first value saveNewCam checks.
        edit.requestFocus();

        // Default values
        ((EditText) findViewById(R.id.shortstep)).setText("10");
        ((EditText) findViewById(R.id.longstep)).setText("30");
        ((EditText) findViewById(R.id.snapRefreshRate)).setText("30");

    }

    @Override
    /**
     * Set up the cam entry form, once, so that coming back to it keeps what was typed
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Manage the cam list
        Spinner spinner = (Spinner) findViewById(R.id.cam_type_list);
        // Holds every SupportedCamTypes value as a string, in enum order; these strings are what
        // the listener and saveNewCam compare with "FOSCAM_HD".
        ArrayList<String> camTypesList = addItemsOnSpinnerCamTypes();

        // Adding the content to the Spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner,
                camTypesList);
        // The closed spinner uses R.layout.spinner, while the open dropdown rows use the
        // platform's standard dropdown layout.
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
            }

            // The comparison is case-insensitive on the selected item's string, the same check
            // saveNewCam uses. GONE removes the rows from the layout instead of leaving blank
            // space. Android also reports the initial selection, so the rows start in the state
            // that matches the default type.
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                // Show https entry and streamtype entry only for the
                // FOSCAM_HD
                if (!adapter.getSelectedItem().toString().equalsIgnoreCase("FOSCAM_HD")) {
                    findViewById(R.id.tableRow_streamtype).setVisibility(View.GONE);
                    findViewById(R.id.tableRow_https).setVisibility(View.GONE);

                } else {
                    findViewById(R.id.tableRow_streamtype).setVisibility(View.VISIBLE);
                    findViewById(R.id.tableRow_https).setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }

        });

        // Manage the cam stream type
        Spinner spinnerCamStreamType = (Spinner) findViewById(R.id.cam_streamtype);
        // Built from Cam.StreamTypes; the chosen value is only used when the cam type is
        // FOSCAM_HD.
        ArrayList<String> camStreamTypesList = addItemsOnSpinnerStreamType();
        // Adding the content to the Spinner
        ArrayAdapter<String> dataAdapterStreamTypes = new ArrayAdapter<String>(this,
                R.layout.spinner, camStreamTypesList);
        dataAdapterStreamTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCamStreamType.setAdapter(dataAdapterStreamTypes);

        // The callbacks do nothing; saveNewCam reads the current selection straight from the
        // spinner.
        spinnerCamStreamType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
            }

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }

        });

        // Save button
        ImageButton button_ok = (ImageButton) findViewById(R.id.ib_ok);
        // Saving runs on ACTION_DOWN, when the finger touches the button rather than when it
        // lifts. Returning true consumes every touch event, so a click listener on this button
        // would never fire.
        button_ok.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    saveNewCam();
                }
                return true;
            }
        });

        // Cancel button
        ImageButton button_cancel = (ImageButton) findViewById(R.id.ib_cancel);
        // Same touch handling as OK; finish() closes the form and discards what was typed without
        // saving.
        button_cancel.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    finish();
                }
                return true;
            }
        });

    } // onResume

    /**
     * Save the entered cam params
     */
    protected void saveNewCam() {

        // Check name is set
        if (((EditText) findViewById(R.id.name)).getText().toString().equals("")) {
            // Checks run in this order: name, type, ip, port present, port integer, short step,
            // long step, refresh rate. The first failure shows its toast, moves focus to that
            // field and stops, so each press reports at most one problem.
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.toast_cam_name_empty), Toast.LENGTH_SHORT)
                    .show();
            findViewById(R.id.name).requestFocus();
        }
        // Check cam type is set
        else if (((Spinner) findViewById(R.id.cam_type_list)).getAdapter().getCount() == 0) {
            // Only an empty adapter fails here; once the enum has values the spinner normally has
            // an item selected, so the choice itself is not checked.
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.toast_cam_type_empty), Toast.LENGTH_SHORT)
                    .show();
            findViewById(R.id.cam_type_list).requestFocus();
        }
        // Check ip is set
        else if (((EditText) findViewById(R.id.ip)).getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.toast_cam_ip_empty), Toast.LENGTH_SHORT)
                    .show();
            findViewById(R.id.ip).requestFocus();
        }
        // Check port is set
        else if (((EditText) findViewById(R.id.port)).getText().toString().equals("")) {
            // An empty port would also fail isInteger, but testing it separately first gives the
            // more specific "empty" message.
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.toast_cam_port_empty), Toast.LENGTH_SHORT)
                    .show();
            findViewById(R.id.port).requestFocus();
        }
        // Check port is integer
        else if (!isInteger(((EditText) findViewById(R.id.port)).getText().toString())) {
            // For example "8080" passes, while "80a" or "99999999999" (beyond int range) fail.
            // Because of this check, the parseInt on the port below cannot throw.
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.toast_cam_port_integer), Toast.LENGTH_SHORT)
                    .show();
            findViewById(R.id.port).requestFocus();
        }
        // Check shortstep is integer
        else if (!isInteger(((EditText) findViewById(R.id.shortstep)).getText().toString())) {
            // The step and refresh fields start at 10, 30 and 30 from onCreate, so these checks
            // only fail after the user edits them. Any int passes, including 0 or negatives.
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.toast_cam_shortstep_integer),
                    Toast.LENGTH_SHORT).show();
            findViewById(R.id.shortstep).requestFocus();
        }
        // Check longstep is integer
        else if (!isInteger(((EditText) findViewById(R.id.longstep)).getText().toString())) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.toast_cam_longstep_integer),
                    Toast.LENGTH_SHORT).show();
            findViewById(R.id.longstep).requestFocus();
        }
        // Check refresh rate is integer
        else if (!isInteger(((EditText) findViewById(R.id.snapRefreshRate)).getText().toString())) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.toast_cam_snaprefreshrate_integer),
                    Toast.LENGTH_SHORT).show();
            findViewById(R.id.snapRefreshRate).requestFocus();
        } else {
            // Create the new cam
            Cam cam = new Cam();
            // Reaching this branch means every check passed, so each parseInt below works on text
            // that isInteger already accepted.
            cam.setName(((EditText) findViewById(R.id.name)).getText().toString());
            Spinner mySpinner = (Spinner) findViewById(R.id.cam_type_list);
            String camTypeName = mySpinner.getSelectedItem().toString();
            mySpinner.getSelectedItemPosition();
            cam.setType(camTypeName);
            cam.setIp(((EditText) findViewById(R.id.ip)).getText().toString());
            cam.setPort(Integer.parseInt(((EditText) findViewById(R.id.port)).getText().toString()));
            // Login and password are stored exactly as typed and may be empty.
            cam.setLogin(((EditText) findViewById(R.id.login)).getText().toString());
            cam.setPassword(((EditText) findViewById(R.id.password)).getText().toString());
            cam.setPrefered(((CheckBox) findViewById(R.id.prefered_cam)).isChecked());

            // https is only for FOSCAM_HD
            if (camTypeName.equalsIgnoreCase("FOSCAM_HD"))
                cam.setHttps(((CheckBox) findViewById(R.id.https)).isChecked());
            else
                cam.setHttps(false);

            // Hidden rows still keep their values, so the type test keeps a leftover stream choice
            // or https tick from reaching other cam types. Those types always get https false and
            // stream type "MAIN".
            Spinner mySpinnerStreamType = (Spinner) findViewById(R.id.cam_streamtype);
            String camStreamType = "MAIN";
            if (camTypeName.equalsIgnoreCase("FOSCAM_HD"))
                camStreamType = mySpinnerStreamType.getSelectedItem().toString();

            cam.setStreamType(camStreamType);
            // No field on this form sets H264, so new cams always start with it off.
            cam.setH264(false);
            cam.setLongStep(Integer.parseInt(((EditText) findViewById(R.id.longstep)).getText()
                    .toString()));
            cam.setShortStep(Integer.parseInt(((EditText) findViewById(R.id.shortstep)).getText()
                    .toString()));
            cam.setForceSnapshot(((CheckBox) findViewById(R.id.forceSnap)).isChecked());
            cam.setSnapshotRefreshRate(Integer
                    .parseInt(((EditText) findViewById(R.id.snapRefreshRate)).getText().toString()));

            Log.d(TAG, "save " + cam);

            Toast.makeText(this.getApplicationContext(), "Saving cam ! ", Toast.LENGTH_SHORT)
                    .show();

            // Add to database
            CamSqlLite camDb = new CamSqlLite(getApplicationContext());
            try {
                // A cam that already exists is reported by CamDuplactedException rather than a
                // return value.
                camDb.createCam(cam);
                Toast
                        .makeText(
                                getApplicationContext(),
                                "Cam " + cam.getName() + " "
                                        + getResources().getString(R.string.toast_added),
                                Toast.LENGTH_SHORT)
                        .show();
            } catch (CamDuplactedException e) {
                // The early return skips finish(), so the form stays open with all its values and
                // the user can change the name and retry.
                Toast.makeText(
                        getApplicationContext(),
                        "Cam " + cam.getName()
                                + getResources().getString(R.string.toast_already_exists),
                        Toast.LENGTH_SHORT).show();

                return;
            }
            // Reached only after createCam succeeds. Closing the activity returns the user to the
            // previous screen.
            finish();
        }

    }

    /**
     * Returns the list of supported cam types
     * 
     * @return
     */
    public ArrayList<String> addItemsOnSpinnerCamTypes() {
        ArrayList<String> list = new ArrayList<String>();
        // values() gives the constants in declaration order, and toString gives their names as the
        // spinner shows them.
        for (int i = 0; i < Cam.SupportedCamTypes.values().length; i++) {
            list.add(Cam.SupportedCamTypes.values()[i].toString());
        }
        return list;
    }

    /**
     * Returns the list of supported stream types
     * 
     * @return
     */
    public ArrayList<String> addItemsOnSpinnerStreamType() {
        ArrayList<String> list = new ArrayList<String>();
        // Same pattern for Cam.StreamTypes; the order here is the spinner's order.
        for (int i = 0; i < Cam.StreamTypes.values().length; i++) {
            list.add(Cam.StreamTypes.values()[i].toString());
        }
        return list;
    }

    /**
     * Test if an input string is an integer
     * 
     * @param numberToTest
     * @return
     */
    private boolean isInteger(String numberToTest) {
        // isValid becomes true only if parseInt returns without throwing. For example "42" and
        // "-7" give true, while "", " 5", "4.5" and "2147483648" give false.
        boolean isValid = false;

        try {
            Integer.parseInt(numberToTest);
            isValid = true;
        } catch (NumberFormatException e) {
            // Nothing to do
        }

        return isValid;

    }

}
