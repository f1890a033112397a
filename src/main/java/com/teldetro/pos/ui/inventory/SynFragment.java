/*
 * This full-screen dialog lets the user edit the single saved server connection record (id 1),
 * test it, and control the shared BackgroundSyncManager. From it the user can switch background
 * sync on or off, compare and resend sale data, export local data as an SQL script and view the
 * image sync log. Before any action that reaches the server, readAndValidateInput checks the text
 * fields and configureConnection applies them to ConnectionManager. Long work runs in AsyncTasks.
 * For the sale and export tasks, the syncRunning flag and setButtonsEnabled stop a second task
 * from starting, and finishSaleTask or onPostExecute resets both. While the dialog is resumed, a
 * Handler refreshes the status text every three seconds.
 */
package com.teldetro.pos.ui.inventory;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.teldetro.pos.R;
import com.teldetro.pos.domain.inventory.Config;
import com.teldetro.pos.domain.inventory.DBserver;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.ConnectionManager;
import com.teldetro.pos.techicalservices.Database;
import com.teldetro.pos.techicalservices.MyService;
import com.teldetro.pos.techicalservices.sale.SaleDao;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.techicalservices.sync.BackgroundSyncManager;
import com.teldetro.pos.techicalservices.sync.ImageSyncDiagnosticLog;
import com.teldetro.pos.techicalservices.sync.LocalSqlScriptExporter;
import com.teldetro.pos.techicalservices.sync.SyncStatus;
import com.teldetro.pos.ui.component.UpdatableFragment;
import com.zj.btsdk.BluetoothService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class SynFragment extends DialogFragment {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so that
     * a granted storage permission resumes the SQL export.
     */
    private static final int REQUEST_EXPORT_STORAGE = 6403;
    private UpdatableFragment fragment;
    private EditText txtservername,txtdbname,txtuser,txtpassword,editTextTextPersonName,editTextMachineId;
    private Button button,buttonsave,buttontest,buttonExportSql;
    private Button buttonImageSyncLog;
    private Button buttonCheckSaleSync,buttonResendMissingSales;
    private Button buttonForceResendSales;
    private RadioButton radioButton1,radioButton2;
    private Config config;
    private BluetoothService mService=null;
    private ClipboardManager myClipboard;
    private ClipData myClip;
    private Switch switchSyncEnabled,mySwitch;
    /**
     * Kept so refreshSyncStatus can detach this exact listener while it corrects the switch, then
     * attach it again.
     */
    private CompoundButton.OnCheckedChangeListener syncSwitchListener;
    private TextView textSyncStatus,textSyncLast,textSyncPending,textSyncError,textExportStatus,textSyncPushed,textSyncPulled,
            textSchemaVersion,textSchemaReady,textSchemaSkipped,textSchemaError,textSaleSyncStatus;
    /**
     * Progress dialog of the sale task that is running. It is kept here so onDestroyView can
     * dismiss it if the view goes away while the task is still working.
     */
    private ProgressDialog saleProgressDialog;
    private BackgroundSyncManager syncManager;
    /**
     * True while a sale inspection, sale resend or SQL export runs. Those entry points return
     * early when it is set, so two such tasks never overlap.
     */
    private boolean syncRunning = false;
    private final Handler statusHandler=new Handler();
    /**
     * Reschedules itself 3000 ms after each refresh, which makes a loop. onResume starts the loop
     * and onPause removes it.
     */
    private final Runnable statusRefreshRunnable=new Runnable(){@Override public void run(){refreshSyncStatus();statusHandler.postDelayed(this,3000);}};
    public SynFragment(BluetoothService mService) {
        this.mService=mService;
    }

    /**
     * Stretches the dialog window to fill the screen in both directions. The window exists by
     * onStart, and getDialog is null when the fragment is not shown as a dialog, hence the check.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            d.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialogFullscreen);
        View v= inflater.inflate(R.layout.activity_syn, container, false);
        getDialog().setTitle(R.string.sync_data);
        try {
            // Loads saved server record id 1, the same id readAndValidateInput assigns, so saving
            // always edits that one row. The sync manager is a shared instance obtained from the
            // context.
            final Database database = new AndroidDatabase(v.getContext());
            final SaleDao saleDao = new SaleDaoAndroid(database);
            final DBserver _myserver = saleDao.getDBserverById(1);syncManager=BackgroundSyncManager.getInstance(v.getContext());
            txtservername= v.findViewById(R.id.txtservername);
            txtdbname= v.findViewById(R.id.txtdbname);
            txtuser= v.findViewById(R.id.txtuser);
            txtpassword= v.findViewById(R.id.txtpassword);
            // With no saved record, the fields start empty and the user must type every value
            // before saving, testing or enabling sync.
            if (_myserver != null) {
                txtservername.setText(_myserver.getServername());
                txtdbname.setText(_myserver.getDbname());
                txtuser.setText(_myserver.getPuser());
                txtpassword.setText(_myserver.getPpassword());
            }else {
                txtservername.setText("");
                txtdbname.setText("");
                txtuser.setText("");
                txtpassword.setText("");
            }
            buttonsave= v.findViewById(R.id.buttonsave);
            buttonsave.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Validates the fields and stores them. Only when the store succeeds are the
                    // values applied to ConnectionManager and the sync manager told the
                    // configuration changed. On failure a connection_failed toast is shown and the
                    // live connection settings stay as they were.
                    DBserver input=readAndValidateInput();if(input==null)return;boolean result=saleDao.updatedbserver(input.getServername(),input.getDbname(),input.getPuser(),input.getPpassword());if(result){configureConnection(input);syncManager.onConnectionConfigChanged();Toast.makeText(v.getContext(), R.string.save_complete, Toast.LENGTH_SHORT).show();}else Toast.makeText(v.getContext(),R.string.connection_failed,Toast.LENGTH_SHORT).show();
                }
            });
            buttontest= v.findViewById(R.id.buttontest);
            buttontest.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Applies the typed values to ConnectionManager without saving them, so the
                    // test checks exactly what is on screen even if it was never saved.
                    DBserver input=readAndValidateInput();if(input==null)return;configureConnection(input);runTestConnectionTask();
                }
            });
            bindBackgroundSyncControls(v);
        } catch (Exception ex) {
            Log.e("POS_SALE_SYNC","Open sync screen failed: "+ConnectionManager.describeRootCause(ex),ex);
            if(isAdded())Toast.makeText(getContext(),"เปิดหน้าซิงก์ไม่สำเร็จ: "+ConnectionManager.describeRootCause(ex),Toast.LENGTH_LONG).show();
        }
        return v;
    }

    @Override
    public void onResume(){super.onResume();statusHandler.post(statusRefreshRunnable);if(syncManager!=null)syncManager.startIfEnabled();}
    @Override
    public void onPause(){statusHandler.removeCallbacks(statusRefreshRunnable);super.onPause();}

    private void bindBackgroundSyncControls(View v){
        switchSyncEnabled=v.findViewById(R.id.switch_sync_enabled);textSyncStatus=v.findViewById(R.id.text_sync_status);
        textSyncLast=v.findViewById(R.id.text_sync_last);textSyncPending=v.findViewById(R.id.text_sync_pending);
        textSyncError=v.findViewById(R.id.text_sync_error);
        textSyncPushed=v.findViewById(R.id.text_sync_pushed);
        textSyncPulled=v.findViewById(R.id.text_sync_pulled);textSchemaVersion=v.findViewById(R.id.text_schema_version);textSchemaReady=v.findViewById(R.id.text_schema_ready);textSchemaSkipped=v.findViewById(R.id.text_schema_skipped);textSchemaError=v.findViewById(R.id.text_schema_error);textSaleSyncStatus=v.findViewById(R.id.text_sale_sync_status);buttonCheckSaleSync=v.findViewById(R.id.button_check_sale_sync);buttonResendMissingSales=v.findViewById(R.id.button_resend_missing_sales);buttonForceResendSales=v.findViewById(R.id.button_force_resend_sales);
        buttonExportSql=v.findViewById(R.id.button_export_sql);buttonImageSyncLog=v.findViewById(R.id.button_image_sync_log);textExportStatus=v.findViewById(R.id.text_export_status);
        buttonExportSql.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View view){requestStorageAndExport();}});
        buttonImageSyncLog.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View view){showImageSyncLog();}});
        buttonCheckSaleSync.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View view){runSaleInspection();}});
        buttonResendMissingSales.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View view){prepareSaleRecovery(false);}});
        buttonForceResendSales.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View view){prepareSaleRecovery(true);}});

        // The listener is cleared before setChecked so the manager's starting state does not
        // trigger validation. Turning sync on with invalid fields sets the switch back off. That
        // fires this listener again with false and null input, so it only calls setEnabled(false)
        // and refreshes. Turning sync off still applies the fields when they are valid.
        switchSyncEnabled.setOnCheckedChangeListener(null);switchSyncEnabled.setChecked(syncManager.getStatus().enabled);switchSyncEnabled.setOnCheckedChangeListener(syncSwitchListener=new CompoundButton.OnCheckedChangeListener(){@Override public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
            DBserver input=readAndValidateInput();if(isChecked&&input==null){buttonView.setChecked(false);return;}if(input!=null)configureConnection(input);
            syncManager.setEnabled(isChecked);refreshSyncStatus();
        }});refreshSyncStatus();
    }

    private void refreshSyncStatus(){
        // Returns early when the views were never bound or the manager was never obtained.
        if(syncManager==null||textSyncStatus==null)return;SyncStatus status=syncManager.getStatus();
        // Brings the switch back in line with the manager's state, with the listener removed so
        // the change does not loop back. The same listener is then put back, so turning sync on
        // still validates and applies the connection fields.
        if(switchSyncEnabled!=null&&switchSyncEnabled.isChecked()!=status.enabled){switchSyncEnabled.setOnCheckedChangeListener(null);switchSyncEnabled.setChecked(status.enabled);switchSyncEnabled.setOnCheckedChangeListener(syncSwitchListener);}
        // A status text starting with "Initial Sync" is treated as outdated. It is shown as
        // stopped with a hint to use Export SQL, and the error line shows its empty form instead
        // of the stored error.
        boolean obsoleteInitialStatus=status.status!=null&&status.status.startsWith("Initial Sync");
        textSyncStatus.setText(getString(R.string.sync_status_format,obsoleteInitialStatus?"Stopped - ใช้ Export SQL สำหรับ Server":status.status));
        // An empty lastSyncAt shows the placeholder string. lastSyncAt, lastError and the schema
        // strings are read with length(), so they are expected to be non-null.
        textSyncLast.setText(status.lastSyncAt.length()==0?getString(R.string.sync_last_empty):getString(R.string.sync_last_format,status.lastSyncAt));
        textSyncPending.setText(getString(R.string.sync_pending_format,status.pendingCount));
        textSyncError.setText(obsoleteInitialStatus||status.lastError.length()==0?getString(R.string.sync_error_empty):getString(R.string.sync_error_format,status.lastError));
        // These views are null-checked one by one because binding may have stopped partway through
        // onCreateView.
        if(textSyncPushed!=null)textSyncPushed.setText("Pushed Last: "+status.pushedCount);
        if(textSyncPulled!=null)textSyncPulled.setText("Pulled Last: "+status.pulledCount);
        if(textSchemaVersion!=null)textSchemaVersion.setText("Schema Version: "+status.schemaVersion);
        if(textSchemaReady!=null)textSchemaReady.setText("Ready Tables: "+(status.schemaReadyTables.length()==0?"-":status.schemaReadyTables));
        if(textSchemaSkipped!=null)textSchemaSkipped.setText("Skipped Tables: "+(status.schemaSkippedTables.length()==0?"-":status.schemaSkippedTables));
        if(textSchemaError!=null)textSchemaError.setText("Migration Error: "+(status.schemaLastError.length()==0?"-":status.schemaLastError));
        // Shows the manager's last reconciliation, so results from earlier runs stay visible after
        // reopening.
        updateSaleSyncStatus(syncManager.getLastSaleReconciliation());
    }

    /**
     * Read-only comparison of client and server sale data. The result only updates the status
     * text, and a null result means failure, shown with the error captured in doInBackground.
     */
    private void runSaleInspection(){
        if(syncRunning)return;
        new AsyncTask<Void,Void,BackgroundSyncManager.SaleReconciliation>(){
            // The dialog is stored both in the task and in saleProgressDialog. finishSaleTask can
            // then dismiss this task's own dialog and clear the shared field only when it still
            // points to it.
            String error="";ProgressDialog progress;@Override protected void onPreExecute(){syncRunning=true;setButtonsEnabled(false);saleProgressDialog=progress=ProgressDialog.show(getActivity(),"ตรวจสอบข้อมูลขาย","กำลังเปรียบเทียบ Client/Server",true);}
            // Exceptions become a root-cause message plus a null return, which onPostExecute reads
            // as failure.
            @Override protected BackgroundSyncManager.SaleReconciliation doInBackground(Void... params){try{return syncManager.inspectSaleData();}catch(Exception ex){error=ConnectionManager.describeRootCause(ex);Log.e("POS_SALE_SYNC","Sale sync inspection failed: "+error,ex);return null;}}
            @Override protected void onPostExecute(BackgroundSyncManager.SaleReconciliation result){finishSaleTask(progress);if(result==null)Toast.makeText(getContext(),"ตรวจสอบไม่สำเร็จ: "+error,Toast.LENGTH_LONG).show();else updateSaleSyncStatus(result);}
            // Without this the flag would stay set and the buttons disabled after a cancel.
            @Override protected void onCancelled(){finishSaleTask(progress);}
        }.execute();
    }


    /**
     * Two-step resend. It first counts client and server rows in the background, then asks for
     * confirmation with those counts, and only then calls runSaleRecovery. forceAll chooses
     * between resending everything and resending only what the server lacks.
     */
    private void prepareSaleRecovery(final boolean forceAll){
        if(syncRunning)return;
        new AsyncTask<Void,Void,BackgroundSyncManager.SaleReconciliation>(){
            ProgressDialog progress;String error="";
            @Override protected void onPreExecute(){syncRunning=true;setButtonsEnabled(false);saleProgressDialog=progress=ProgressDialog.show(getActivity(),"ตรวจสอบก่อนส่งข้อมูล","กำลังนับข้อมูล Client/Server",true);}
            @Override protected BackgroundSyncManager.SaleReconciliation doInBackground(Void... params){try{return syncManager.inspectSaleData();}catch(Exception ex){error=ConnectionManager.describeRootCause(ex);Log.e("POS_SALE_SYNC","Sale sync recovery preflight failed: "+error,ex);return null;}}
            @Override protected void onPostExecute(BackgroundSyncManager.SaleReconciliation result){
                // Clears syncRunning before the confirmation dialog opens, so the guard in
                // runSaleRecovery lets the confirmed resend start.
                finishSaleTask(progress);
                if(result==null){Toast.makeText(getContext(),"ตรวจสอบไม่สำเร็จ: "+error,Toast.LENGTH_LONG).show();return;}
                updateSaleSyncStatus(result);
                String message="Client sale = "+result.clientSaleCount
                    +"\nClient sale_lineitem = "+result.clientLineItemCount
                    +"\nServer sale = "+result.serverSaleCount
                    +"\nServer sale_lineitem = "+result.serverLineItemCount
                    +"\nClient-only sale = "+result.clientOnlySaleCount
                    +"\nClient-only lineitem = "+result.clientOnlyLineItemCount
                    +"\n\n"+(forceAll?"ยืนยันส่งข้อมูลขายทั้งหมดขึ้น Server ใหม่?":"ยืนยันส่งเฉพาะเอกสาร/รายการที่ Server ขาด?");
                // The title and prompt follow forceAll. Cancel does nothing, and confirm starts
                // the push with the same mode.
                new AlertDialog.Builder(getActivity()).setTitle(forceAll?"Force Re-Sync ข้อมูลขาย":"ส่งข้อมูลขายที่ขาด").setMessage(message)
                    .setNegativeButton("ยกเลิก",null).setPositiveButton("ยืนยัน",new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface dialog,int which){runSaleRecovery(forceAll);}}).show();
            }
            @Override protected void onCancelled(){finishSaleTask(progress);}
        }.execute();
    }

    private void runSaleRecovery(final boolean forceAll){
        if(syncRunning)return;
        new AsyncTask<Void,Void,BackgroundSyncManager.SaleReconciliation>(){
            ProgressDialog progress;String error="";
            @Override protected void onPreExecute(){syncRunning=true;setButtonsEnabled(false);saleProgressDialog=progress=ProgressDialog.show(getActivity(),"ส่งข้อมูลขาย","กรุณารอซักครู่",true);}
            @Override protected BackgroundSyncManager.SaleReconciliation doInBackground(Void... params){
                // forceAll true pushes all sale data again. False pushes only the documents and
                // line items found missing.
                try{return forceAll?syncManager.forceResendAllSaleData():syncManager.resendMissingSaleData();}
                catch(Exception ex){error=ConnectionManager.describeRootCause(ex);Log.e("POS_SALE_SYNC","Sale sync push failed: "+error,ex);return null;}
            }
            @Override protected void onPostExecute(BackgroundSyncManager.SaleReconciliation result){finishSaleTask(progress);
                // On success, the toast reports pushed sales and line items, failed sales and line
                // items, and incomplete documents, all taken from the returned reconciliation.
                if(result==null)Toast.makeText(getContext(),"ส่งข้อมูลไม่สำเร็จ: "+error,Toast.LENGTH_LONG).show();
                else{updateSaleSyncStatus(result);Toast.makeText(getContext(),"สำเร็จ sale "+result.pushedSales+" / lineitem "+result.pushedLineItems+" / sale ล้มเหลว "+result.pushFailed+" / lineitem ล้มเหลว "+result.lineItemsFailed+" / เอกสารไม่ครบ "+result.documentsIncomplete,Toast.LENGTH_LONG).show();}
            }
            @Override protected void onCancelled(){finishSaleTask(progress);}
        }.execute();
    }

    /**
     * Shared cleanup for the three sale tasks. It reopens the buttons and dismisses the task's
     * dialog if it is still showing. It clears the shared field only when it is the same object,
     * so a newer dialog is not lost.
     */
    private void finishSaleTask(ProgressDialog progress){
        syncRunning=false;setButtonsEnabled(true);if(progress!=null&&progress.isShowing())progress.dismiss();if(saleProgressDialog==progress)saleProgressDialog=null;
    }

    @Override
    public void onDestroyView() {
        if (saleProgressDialog != null && saleProgressDialog.isShowing()) saleProgressDialog.dismiss();
        saleProgressDialog = null;
        syncRunning = false;
        super.onDestroyView();
    }

    private void updateSaleSyncStatus(BackgroundSyncManager.SaleReconciliation result){
        // Null results and results not marked inspected are ignored, so the last good summary
        // stays on screen after a failure.
        if(textSaleSyncStatus==null||result==null||!result.inspected)return;
        textSaleSyncStatus.setText("Client sale: "+result.clientSaleCount+" | Server sale: "+result.serverSaleCount+"\n"+"Client lineitem: "+result.clientLineItemCount+" | Server lineitem: "+result.serverLineItemCount+"\n"+"Client-only sale: "+result.clientOnlySaleCount+" | lineitem: "+result.clientOnlyLineItemCount+"\nServer-only sale: "+result.serverOnlySaleCount+"\nข้อมูลไม่ตรง sale: "+result.mismatchSaleCount+" | lineitem: "+result.mismatchLineItemCount+"\nPending push: "+result.pendingPush+"\nSale inserted/updated success: "+result.saleHeadersSucceeded+" | Sale push failed: "+result.pushFailed+"\nLineitem push success: "+result.pushedLineItems+" | Lineitem push failed: "+result.lineItemsFailed+"\nLineitem skipped (parent missing): "+result.lineItemsSkipped+"\nDocument complete: "+result.documentsCompleted+" | Document incomplete: "+result.documentsIncomplete);
    }

    /**
     * Returns a DBserver with id 1 built from the fields, or null after putting an error on the
     * first bad field. The server address is normalized first, and an IllegalArgumentException
     * message becomes the field error. The database name and user are trimmed; the password is
     * not. For example, database "  pos " becomes "pos", while a one-space password has length 1
     * and is accepted.
     */
    private DBserver readAndValidateInput(){
        String server;
        try{server=ConnectionManager.normalizeServerAddress(txtservername.getText().toString());}catch(IllegalArgumentException ex){txtservername.setError(ex.getMessage());return null;}
        String databaseName=txtdbname.getText().toString().trim();String user=txtuser.getText().toString().trim();String password=txtpassword.getText().toString();
        // Checks run in the order server, database, user, password. Only the first empty field
        // gets an error, showing that field's label string.
        if(server.length()==0){txtservername.setError(getString(R.string.server_name));return null;}if(databaseName.length()==0){txtdbname.setError(getString(R.string.database_name));return null;}if(user.length()==0){txtuser.setError(getString(R.string.database_user));return null;}if(password.length()==0){txtpassword.setError(getString(R.string.database_password));return null;}
        // The normalized address is written back into the field, so the user sees what will
        // actually be used and saved.
        DBserver config=new DBserver();config.setId(1);config.setServername(server);config.setDbname(databaseName);config.setPuser(user);config.setPpassword(password);txtservername.setText(server);return config;
    }

    /**
     * Sets the process-wide connection settings in ConnectionManager without saving them.
     * Persisting happens only in the save handler.
     */
    private void configureConnection(DBserver config){ConnectionManager.configure(config.getServername(),config.getDbname(),config.getPuser(),config.getPpassword());}

    /**
     * Runs testConnect off the UI thread. It disables the buttons but does not check or set
     * syncRunning.
     */
    private void runTestConnectionTask(){
        new AsyncTask<Void, Void, Boolean>() {
            ProgressDialog progressDialog = null;
            String errorMessage = "";
            @Override
            protected void onPreExecute() {
                setButtonsEnabled(false);
                progressDialog = ProgressDialog.show(getActivity(),
                        getString(R.string.test_connection), getString(R.string.please_wait), true);
            }
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    MyService myService = new MyService();
                    return myService.testConnect();
                } catch (Exception e) {
                    // getMessage may be null. The value is only logged.
                    errorMessage = e.getMessage();
                    Log.e("POS_SYNC", "test connection failed: " + e.getMessage(), e);
                    return false;
                }
            }
            @Override
            protected void onPostExecute(Boolean result) {
                setButtonsEnabled(true);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The result is false both when testConnect returns false and when it throws, so
                // the toast cannot tell the two apart.
                Toast.makeText(getContext(), result ? R.string.connected : R.string.not_connected, Toast.LENGTH_SHORT).show();
                // Logs the JDBC URL built from the configuration applied just before the test.
                Log.d("POS_SYNC", "test connection result=" + result + ", jdbcUrl=" + ConnectionManager.buildJdbcUrl() + ", error=" + errorMessage);
            }
        }.execute();
    }

    private void requestStorageAndExport(){
        // The fields are validated and applied before the export, and nothing happens while a sale
        // or export task is running.
        if(syncRunning)return;DBserver input=readAndValidateInput();if(input==null)return;configureConnection(input);
        // On API 23 and above without WRITE_EXTERNAL_STORAGE, it asks for the permission and
        // returns. The export then resumes from onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_EXPORT_STORAGE);return;}
        runLocalSqlExport();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Only the first result is checked because only one permission is requested. Empty
        // results, as from a cancelled request, count as denied and put a no-permission line in
        // the export status.
        if(requestCode==REQUEST_EXPORT_STORAGE){if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)runLocalSqlExport();else{setExportStatus("ตาราง: -\nExport: 0/0\nไฟล์: 0\nError ล่าสุด: ไม่มีสิทธิ์เขียน Downloads");Toast.makeText(getContext(),"กรุณาอนุญาต Storage เพื่อสร้างไฟล์ SQL",Toast.LENGTH_LONG).show();}}
    }

    private void runLocalSqlExport(){
        new AsyncTask<Void,LocalSqlScriptExporter.Progress,LocalSqlScriptExporter.Result>(){
            String errorMessage="";
            @Override protected void onPreExecute(){syncRunning=true;setButtonsEnabled(false);setExportStatus("ตาราง: เตรียมข้อมูล\nExport: 0/0\nไฟล์: 0\nError ล่าสุด: -");}
            @Override protected LocalSqlScriptExporter.Result doInBackground(Void... params){
                try{
                    // The exporter reports progress on the background thread. publishProgress
                    // hands each Progress to onProgressUpdate on the UI thread.
                    LocalSqlScriptExporter exporter=new LocalSqlScriptExporter(getContext(),new LocalSqlScriptExporter.ProgressListener(){@Override public void onProgress(LocalSqlScriptExporter.Progress progress){publishProgress(progress);}});
                    return exporter.export();
                }catch(Exception ex){errorMessage=ex.getMessage()==null?ex.getClass().getSimpleName():ex.getMessage();Log.e("POS_SQL_EXPORT","Export failed: "+errorMessage,ex);return null;}
            }
            @Override protected void onProgressUpdate(LocalSqlScriptExporter.Progress... values){
                // Only the first Progress in a batch is shown.
                if(values.length==0)return;LocalSqlScriptExporter.Progress p=values[0];setExportStatus("ตาราง: "+p.table+"\nExport: "+p.exported+"/"+p.total+"\nไฟล์: "+p.filesCreated+"\nError ล่าสุด: "+p.lastError);
            }
            @Override protected void onPostExecute(LocalSqlScriptExporter.Result result){
                // This task has no onCancelled, so the flag and buttons are reset only here.
                syncRunning=false;setButtonsEnabled(true);
                if(result==null){setExportStatus("ตาราง: -\nExport: ล้มเหลว\nไฟล์: -\nError ล่าสุด: "+errorMessage);Toast.makeText(getContext(),"Export SQL ไม่สำเร็จ: "+errorMessage,Toast.LENGTH_LONG).show();}
                else{
                    // The summary shows exported against total rows, skipped rows, a single file,
                    // and its absolute path.
                    setExportStatus("ตาราง: เสร็จแล้ว\nExport: "+result.exportedRows+"/"+result.totalRows+"\nข้าม: "+result.skippedRows+" รายการ\nไฟล์: 1\nError ล่าสุด: -\nตำแหน่ง: "+result.file.getAbsolutePath());
                    Toast.makeText(getContext(),"Export SQL สำเร็จ: "+result.file.getAbsolutePath(),Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private void setExportStatus(String text){if(textExportStatus!=null)textExportStatus.setText(text);}

    private void showImageSyncLog(){
        // The log is read once when the dialog opens. Padding of 12 is scaled by screen density,
        // so a density of 2.0 gives 24 pixels on each side.
        if(getActivity()==null)return;final String log=ImageSyncDiagnosticLog.read(getActivity());TextView view=new TextView(getActivity());view.setText(log);view.setTextIsSelectable(true);view.setTextSize(12);int padding=(int)(12*getResources().getDisplayMetrics().density);view.setPadding(padding,padding,padding,padding);ScrollView scroll=new ScrollView(getActivity());scroll.addView(view);
        new AlertDialog.Builder(getActivity()).setTitle("Image Sync Log").setView(scroll)
            .setPositiveButton("Copy",new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface dialog,int which){ClipboardManager clipboard=(ClipboardManager)getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);clipboard.setPrimaryClip(ClipData.newPlainText("Image Sync Log",log));Toast.makeText(getActivity(),"Copy Image Sync Log แล้ว",Toast.LENGTH_SHORT).show();}})
            .setNeutralButton("ล้าง Log",new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface dialog,int which){ImageSyncDiagnosticLog.clear(getActivity());Toast.makeText(getActivity(),"ล้าง Image Sync Log แล้ว",Toast.LENGTH_SHORT).show();}})
            .setNegativeButton("ปิด",null).show();
    }

    /**
     * Every button is null-checked, so this is harmless to call even when onCreateView stopped
     * before binding some of them.
     */
    private void setButtonsEnabled(boolean enabled){if(buttonsave!=null)buttonsave.setEnabled(enabled);if(buttontest!=null)buttontest.setEnabled(enabled);if(buttonExportSql!=null)buttonExportSql.setEnabled(enabled);if(buttonImageSyncLog!=null)buttonImageSyncLog.setEnabled(enabled);if(buttonCheckSaleSync!=null)buttonCheckSaleSync.setEnabled(enabled);if(buttonResendMissingSales!=null)buttonResendMissingSales.setEnabled(enabled);if(buttonForceResendSales!=null)buttonForceResendSales.setEnabled(enabled);}
    /**
     * Appends one line to Logs_pos_file.txt at the root of external storage. A failure to create
     * the file is only logged, and the write is still tried; FileWriter also creates a missing
     * file. Write errors are logged and not thrown.
     */
    public static void appendLog(String text){
        Log.e("appendLog","appendLog call");
        File logFile=new File(Environment.getExternalStorageDirectory()+"/Logs_pos_file.txt");
        if(!logFile.exists()){
            try {
                logFile.createNewFile();
            }catch (IOException e) {
                Log.e("appendLog",e.getMessage());
                e.printStackTrace();
            }
        }
        // true opens the file in append mode; the writer is closed even when the write fails
        try (BufferedWriter buf=new BufferedWriter(new FileWriter(logFile,true))) {
            buf.append(text);
            buf.newLine();
        }catch (IOException e) {
            Log.e("appendLog",e.getMessage());
            e.printStackTrace();
        }
    }

    public void onClick(View v) {

    }

    /**
     * Builds a repeatable device id. A prefix of "35" is followed by the last digit of the length
     * of seven build properties; for example, a BRAND of length 6 adds "6" and a MODEL of length
     * 12 adds "2". The prefix hash and the SERIAL hash form the UUID's two halves, and the literal
     * "serial" is used when SERIAL cannot be read.
     */
    public static String getUniquePsuedoID() {
        String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10);
        String serial;
        try {
            // SERIAL is read through reflection. Any exception, including a missing field or a
            // null value, falls through to the fallback below.
            serial = Build.class.getField("SERIAL").get(null).toString();
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            serial = "serial";
        }
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }
 }
