/*
 * Lets the user edit one stored camera: the activity loads the camera named in the launching
 * intent from CamSqlLite, fills the form with it, and wires five image buttons to save, cancel,
 * delete, export to XML and mail that XML. onPostCreate must call fillForm first, because fillForm
 * stores the database copy in cam_to_edit and returns its row id. Delete, export and mail then act
 * on that stored copy, while save builds a new Cam from the form fields and keeps the same id.
 * Choosing FOSCAM_HD in the type spinner shows the HTTPS and stream-type rows, and saveCam checks
 * fields in a fixed order, stopping at the first bad one.
 */
package com.dorsavex.MyCams.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import com.dorsavex.MyCams.R;
import com.dorsavex.MyCams.dao.CamSqlLite;
import com.dorsavex.MyCams.exception.CamNotFoundException;
import com.dorsavex.MyCams.exception.CamRemovalException;
import com.dorsavex.MyCams.filemngt.XmlFileMngt;
import com.dorsavex.MyCams.vo.Cam;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class EditCam extends Activity   {

    /**
     * Log tag used by the delete dialog's success and failure messages.
     */
    public final String TAG = "MY_CAMS";

    /**
     * Database copy of the camera being edited, set by fillForm and read by the delete and export
     * buttons; it stays null until fillForm has run.
     */
    private Cam cam_to_edit;


    public Cam getCam_to_edit() {
        return cam_to_edit;
    }


    public void setCam_to_edit(Cam cam_to_edit) {
        this.cam_to_edit = cam_to_edit;
    }

    /**
     * Only inflates the layout and focuses the name field; the fields are filled later in
     * onPostCreate, which runs after onCreate, so the views already exist when fillForm looks them
     * up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_cam);

        EditText edit = (EditText) findViewById(R.id.name);
        edit.requestFocus();
    }




    // The form is filled once from the database, so coming back from the mail chooser keeps the
    // unsaved edits.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Intent intent = getIntent();

        // The Cam built from the intent extra serves only as the lookup key that fillForm passes
        // to getCamByName; the values shown in the form come from the database row.
        Cam camToEdit = new Cam(intent.getStringExtra("camtoedit"));

        // Kept final so the OK listener can pass the row id to saveCam; saving by id lets a
        // renamed camera still update its original row.
        final long camId = fillForm(camToEdit);

        // Captured once for the mail listener and the initial FOSCAM_HD check, so both use the
        // database copy, not the unsaved form values.
        final Cam cam = getCam_to_edit();

        ImageButton bt_ok= (ImageButton) findViewById(R.id.ib_ok);
        bt_ok.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Acting on ACTION_DOWN runs the save as soon as the finger touches; a failed
                    // validation leaves the activity open with focus on the bad field.
                    saveCam(camId);
                }
                return true; // consume the event so the following touch events keep coming
            }
        });

        ImageButton bt_cancel= (ImageButton) findViewById(R.id.ib_cancel);
        bt_cancel.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    finish();
                }
                return true;
            }
        });

        ImageButton bt_delete = (ImageButton) findViewById(R.id.ib_delete);
        bt_delete.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Opens a confirmation dialog; nothing is removed until the user answers yes.
                    deleteCam(getCam_to_edit());
                }
                return true;
            }
        });

        ImageButton bt_import_export = (ImageButton) findViewById(R.id.ib_import_export);
        bt_import_export.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Writes the stored camera, not the current form values, to the MyCams folder
                    // on external storage.
                    generate_export_one_cam("/MyCams",getCam_to_edit());
                }
                return true;
            }
        });

        ImageButton bt_send_mail = (ImageButton) findViewById(R.id.ib_mail);
        bt_send_mail.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Exports into a separate tmp folder, then rebuilds the same path below to
                    // find the file to attach.
                    generate_export_one_cam("/MyCams/tmp", cam);

                    // Must match the path and file name built in generate_export_one_cam, for
                    // example camera Garden gives MyCams/tmp/Cam_Garden.xml under the storage
                    // root, or the existence check below fails.
                    String pathname = "" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/MyCams/tmp";
                    String filename = "Cam_" + cam.getName() + ".xml";

                    File FileDir = new File(pathname+File.separator);
                    FileDir.mkdirs(); // If not already existing
                    File file = new File(pathname, filename);

                    // Export errors are only printed, so this check is what stops a mail without
                    // an attachment and shows a toast instead.
                    if(file.exists()){

                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.putExtra(Intent.EXTRA_SUBJECT, "Cam parameters from MyCams");
                        i.putExtra(Intent.EXTRA_TEXT   , getResources().getString(R.string.content_mail_send_cam));
                        // Attaches the exported XML as a file URI.
                        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

                        // The message/rfc822 type asks the chooser for mail-capable apps.
                        i.setType("message/rfc822");
                        startActivity(Intent.createChooser(i, getResources().getString(R.string.choose_email_client)));
                    } else {
                        Toast.makeText(EditCam.this, (filename + " " + getResources().getString(R.string.does_not_exist) ), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });

        // Sets the starting visibility of the HTTPS and stream-type rows from the stored type,
        // before the spinner listener below takes over.
        if(cam.getType().equalsIgnoreCase(Cam.SupportedCamTypes.FOSCAM_HD.name())){
            TableRow row_https = (TableRow) findViewById(R.id.tableRow_https);
            row_https.setVisibility(View.VISIBLE);

            TableRow row_streamtype = (TableRow) findViewById(R.id.tableRow_streamtype);
            row_streamtype.setVisibility(View.VISIBLE);
        }

        Spinner spinner = (Spinner) findViewById(R.id.cam_type_list);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,  int position, long id) {


                // Compares the selected label ignoring case with the same constant name used in
                // the check above, so switching the type away from FOSCAM_HD hides both rows with
                // GONE, freeing their space.
                if( parent.getSelectedItem().toString().equalsIgnoreCase("FOSCAM_HD")){
                    findViewById(R.id.tableRow_streamtype).setVisibility(View.VISIBLE);
                    findViewById(R.id.tableRow_https).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.tableRow_streamtype).setVisibility(View.GONE);
                    findViewById(R.id.tableRow_https).setVisibility(View.GONE);
                }

            }

            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }


    /**
     * Deletion only happens from the dialog's yes button; on success the activity finishes, and on
     * CamRemovalException it stays open and shows the exception message.
     */
    public void deleteCam(Cam cam) {

        // Final copy so the anonymous dialog listener can use the parameter.
        final Cam cam_to_delete = cam;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.confirm_deletion));
        builder.setMessage(getResources().getString(R.string.are_you_sure));

        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Closes the dialog before the database work, so it is already gone whether
                // removal succeeds or throws.
                dialog.dismiss();

                try{
                    CamSqlLite camDb = new CamSqlLite(getApplicationContext());
                    camDb.removeCam(cam_to_delete);
                    Log.d(TAG, ("deleting cam " + cam_to_delete + " OK"));
                    Toast.makeText(getApplicationContext(), ("Cam " + cam_to_delete.getName() + " " + getResources().getString(R.string.toast_deleted)), Toast.LENGTH_SHORT).show();
                    finish();

                } catch (CamRemovalException camRovEx){
                    Log.d(TAG, ("deleting cam " + cam_to_delete + " NOK"));
                    Toast.makeText(getApplicationContext(), ("Cam " + cam_to_delete.getName() + getResources().getString(R.string.toast_failed_to_delete) + " : " + camRovEx.getMessage()), Toast.LENGTH_SHORT).show();
                }

            }
        });

        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Looks up the row by the given camera, stores the result as cam_to_edit, copies each stored
     * value into its view, and returns the row id that saveCam later uses.
     */
    private long fillForm(Cam cam){
        CamSqlLite camBdd = new CamSqlLite(this);
        Cam cam_from_db = camBdd.getCamByName(cam);
        setCam_to_edit(cam_from_db);

        EditText et_name = (EditText) findViewById(R.id.name);
        et_name.setText(cam_from_db.getName());

        Spinner camTypeSpinner = (Spinner) findViewById(R.id.cam_type_list);
        ArrayList<String> camsList = addItemsOnSpinner();
        // The type spinner lists every SupportedCamTypes constant in declaration order, built by
        // addItemsOnSpinner.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner, camsList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        camTypeSpinner.setAdapter(dataAdapter);

        Spinner camTypeSpinnerRef = (Spinner) findViewById(R.id.cam_type_list);
        String camType = cam_from_db.getType();
        cam.setType(camType);
        // getPosition finds the stored type string in that list, so the stored text must match a
        // constant's toString exactly.
        camTypeSpinnerRef.setSelection(dataAdapter.getPosition(cam_from_db.getType()));

        EditText name = (EditText) findViewById(R.id.name);
        name.setText(cam_from_db.getName());

        EditText ip = (EditText) findViewById(R.id.ip);
        ip.setText(cam_from_db.getIp());

        EditText port = (EditText) findViewById(R.id.port);
        // Numbers are shown as text, for example port 8080 becomes "8080", and saveCam parses them
        // back.
        port.setText(String.valueOf(cam_from_db.getPort()));

        EditText login = (EditText) findViewById(R.id.login);
        login.setText(cam_from_db.getLogin());

        EditText pwd = (EditText) findViewById(R.id.password);
        pwd.setText(cam_from_db.getPassword());

        CheckBox prefered = (CheckBox) findViewById(R.id.prefered_cam);
        prefered.setChecked(cam_from_db.isPrefered());

        //HTTPS
        CheckBox https = (CheckBox) findViewById(R.id.https);
        // The HTTPS box is filled whatever the type; saveCam only keeps its value for FOSCAM_HD.
        https.setChecked(cam_from_db.isHttps());

        Spinner spinnerCamStreamType = (Spinner) findViewById(R.id.cam_streamtype);
        ArrayList<String> camStreamTypesList = addItemsOnSpinnerStreamType();
        ArrayAdapter<String> dataAdapterStreamTypes = new ArrayAdapter<String>(this, R.layout.spinner, camStreamTypesList );
        dataAdapterStreamTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCamStreamType.setAdapter(dataAdapterStreamTypes);

        cam.setStreamType(camType);
        // The stream-type spinner is selected from the stored stream type in the same way as the
        // type spinner.
        spinnerCamStreamType.setSelection(dataAdapterStreamTypes.getPosition(cam_from_db.getStreamType()));

        EditText shortStep = (EditText) findViewById(R.id.shortstep);
        shortStep.setText(String.valueOf(cam_from_db.getShortStep()));

        EditText longStep = (EditText) findViewById(R.id.longstep);
        longStep.setText(String.valueOf(cam_from_db.getLongStep()));

        //Force snapshot
        CheckBox forceSnap = (CheckBox) findViewById(R.id.forceSnap);
        forceSnap.setChecked(cam_from_db.isForceSnapshot());

        EditText snapRefreshRate = (EditText) findViewById(R.id.snapRefreshRate);
        snapRefreshRate.setText(String.valueOf(cam_from_db.getSnapshotRefreshRate()));

        return cam_from_db.getId();
    }


    /**
     * Checks the form field by field and stops at the first failure with a toast and focus on that
     * field; only when every check passes does it build and store the camera.
     */
    protected void saveCam(long id) {

        EditText et_name = (EditText) findViewById(R.id.name);
        String name = et_name.getText().toString();

        // An empty name is rejected before any other field is checked.
        if(name.equals("")){
            Toast.makeText(this, getResources().getString(R.string.toast_cam_name_empty),  Toast.LENGTH_SHORT).show();
            findViewById(R.id.name).requestFocus();
            return;
        }

        Spinner camType = (Spinner) findViewById(R.id.cam_type_list);
        // Guards against an empty type list, which would leave getSelectedItem below with nothing
        // to return.
        if(camType.getAdapter().getCount() == 0){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_cam_type_empty), Toast.LENGTH_SHORT).show();
            findViewById(R.id.cam_type_list).requestFocus();
            return;
        }

        et_name = (EditText) findViewById(R.id.ip);
        String ip = et_name.getText().toString();

        if(ip.equals("")){
            Toast.makeText(this, getResources().getString(R.string.toast_cam_ip_empty),  Toast.LENGTH_SHORT).show();
            findViewById(R.id.ip).requestFocus();
            return;
        }

        et_name = (EditText) findViewById(R.id.port);
        String port = et_name.getText().toString();

        // The empty-port check gives its own message; an empty step or refresh-rate field is
        // caught only by isInteger, with the integer message.
        if(port.equals("")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_cam_port_empty), Toast.LENGTH_SHORT).show();
            findViewById(R.id.port).requestFocus();
            return;
        }


        // Validating every numeric field here means the Integer.parseInt calls further down cannot
        // throw.
        if(!isInteger(((EditText) findViewById(R.id.port)).getText().toString())){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_cam_port_integer), Toast.LENGTH_SHORT).show();
            findViewById(R.id.port).requestFocus();
            return;
        }

        if(!isInteger(((EditText) findViewById(R.id.shortstep)).getText().toString())){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_cam_shortstep_integer), Toast.LENGTH_SHORT).show();
            findViewById(R.id.shortstep).requestFocus();
            return;
        }

        if(!isInteger(((EditText) findViewById(R.id.longstep)).getText().toString())){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_cam_longstep_integer), Toast.LENGTH_SHORT).show();
            findViewById(R.id.longstep).requestFocus();
            return;
        }

        if(!isInteger(((EditText) findViewById(R.id.snapRefreshRate)).getText().toString())){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_cam_snaprefreshrate_integer),  Toast.LENGTH_SHORT).show();
            findViewById(R.id.snapRefreshRate).requestFocus();
            return;
        }


        // A new Cam is filled from the form, so any field not set here keeps the Cam default
        // rather than the stored value.
        Cam cam = new Cam();
        CamSqlLite camDb = new CamSqlLite(this);

        cam.setId(id);
        cam.setName(name);

        Spinner mySpinner = (Spinner) findViewById(R.id.cam_type_list);
        String camTypeSelected = "";
        camTypeSelected = mySpinner.getSelectedItem().toString();
        cam.setType(camTypeSelected);

        cam.setIp(((EditText) findViewById(R.id.ip)).getText().toString());
        cam.setPort(Integer.parseInt(((EditText) findViewById(R.id.port)).getText().toString()));
        cam.setLogin(((EditText) findViewById(R.id.login)).getText().toString());
        cam.setPassword(((EditText) findViewById(R.id.password)).getText().toString());
        cam.setPrefered(((CheckBox) findViewById(R.id.prefered_cam)).isChecked());

        // HTTPS is saved as false for every other type, even if the hidden checkbox is still
        // ticked.
        if(camTypeSelected.equalsIgnoreCase("FOSCAM_HD"))
            cam.setHttps(((CheckBox) findViewById(R.id.https)).isChecked());
        else
            cam.setHttps(false);

        Spinner mySpinnerStreamType = (Spinner) findViewById(R.id.cam_streamtype);
        String streamtypeSelected = "MAIN";

        // Default to the MAIN stream when no stream type is selected
        if (mySpinnerStreamType.getSelectedItem() != null)
            streamtypeSelected = mySpinnerStreamType.getSelectedItem().toString();

        cam.setStreamType(streamtypeSelected);

        // H264 is always stored as false from this screen.
        cam.setH264(false);

        cam.setLongStep(Integer.parseInt(((EditText) findViewById(R.id.longstep)).getText().toString()));
        cam.setShortStep(Integer.parseInt(((EditText) findViewById(R.id.shortstep)).getText().toString()));

        //Force snapshot
        cam.setForceSnapshot(((CheckBox) findViewById(R.id.forceSnap)).isChecked());
        cam.setSnapshotRefreshRate(Integer.parseInt(((EditText) findViewById(R.id.snapRefreshRate)).getText().toString()));

        try{
            // On CamNotFoundException the activity stays open with the failure message; only a
            // successful update closes it.
            camDb.updateCam(cam);
            Toast.makeText(getApplicationContext(), ("Cam " + cam.getName() + " modified"), Toast.LENGTH_SHORT).show();
            finish();
        } catch (CamNotFoundException camNotFoundException){
            Toast.makeText(getApplicationContext(), ("Cam " + cam.getName() + " failed to update : " + camNotFoundException.getMessage()), Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Returns the toString of each SupportedCamTypes constant in declaration order, as the type
     * spinner items.
     */
    public ArrayList<String> addItemsOnSpinner() {

        ArrayList<String> list = new ArrayList<String>();
        for(int i =0; i < Cam.SupportedCamTypes.values().length ; i++)
            list.add(Cam.SupportedCamTypes.values()[i].toString());

        return list;
    }

    /**
     * Same as addItemsOnSpinner, for the StreamTypes constants.
     */
    public ArrayList<String> addItemsOnSpinnerStreamType() {

        ArrayList<String> list = new ArrayList<String>();
        for(int i =0; i < Cam.StreamTypes.values().length ; i++)
            list.add(Cam.StreamTypes.values()[i].toString());

        return list;
    }

    /**
     * Path is relative to the external storage root and the file is named Cam_ plus the camera
     * name, for example path /MyCams and camera Garden give MyCams/Cam_Garden.xml.
     */
    private void generate_export_one_cam(String path,Cam cam){
        String export_filename = Environment.getExternalStorageDirectory()+ path + "/Cam_"+cam.getName()+".xml";

        XmlSerializer xmlSerializer = Xml.newSerializer();
        // The whole document is built in memory first, so the file is only written once
        // serialization has finished.
        StringWriter writer = new StringWriter();

        try {
            xmlSerializer.setOutput(writer);
            // Writes the XML declaration with UTF-8 encoding and standalone set to yes.
            xmlSerializer.startDocument("UTF-8" , true);
            XmlFileMngt xfm = new XmlFileMngt(this);
            // XmlFileMngt writes the camera's elements between startDocument and endDocument, so
            // this call must stay between them.
            xfm.exportOneCam(xmlSerializer, cam);
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            String dataWrite = writer.toString();
            // Creates any missing folders; without them the FileWriter would throw IOException.
            new File(Environment.getExternalStorageDirectory() + path).mkdirs(); // If not already existing
            // The false append flag overwrites an earlier export of the same camera.
            FileWriter fw = new FileWriter(export_filename, false);
            fw.append(dataWrite);
            fw.flush();
            fw.close();
            Toast.makeText(this,
                            (cam.getName() + " " 
                            + getResources().getString(R.string.cam_exported) 
                            + " : " + export_filename), Toast.LENGTH_SHORT).show();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    
    /**
     * Integer.parseInt accepts an optional sign, so "-5" and "+3" pass, while "", "12.5" and
     * values beyond 2147483647 such as "3000000000" fail.
     */
    private boolean isInteger(String numberToTest) {
        boolean validTest = true;

        try {
            Integer.parseInt(numberToTest);
        } catch (NumberFormatException e) {
            validTest = false;
        }
        return validTest;
    }



}
