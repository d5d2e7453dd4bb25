/*
 * Runs a scanner workflow on top of a device library: it searches for scanners, lists them,
 * connects when a row's button is tapped, scans with the current settings, and ends the session
 * when the scan finishes. The library reports progress only through local broadcasts. onCreate
 * registers for twelve actions, MyBroadcastReceiver routes each action to one on* handler, and
 * onDestroy unregisters. The handlers chain the session: a connect notice begins a session and a
 * scan, a finish notice ends the session and disconnects, and a multifeed pause or scan error asks
 * the user before going on. ScannerAdapter holds the latest device list, and the settings dialog
 * edits the shared m_scanSetting.
 */
package com.fendefen.captureit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fujitsu.pfu.mobile.device.PFUDevice;
import com.fujitsu.pfu.mobile.device.PFUDeviceError;
import com.fujitsu.pfu.mobile.device.PFUDeviceManager;
import com.fujitsu.pfu.mobile.device.PFUSSDevice;
import com.fujitsu.pfu.mobile.device.PFUSSDeviceManager;
import com.fujitsu.pfu.mobile.device.SSDeviceConnectionError;
import com.fujitsu.pfu.mobile.device.SSDeviceError;
import com.fujitsu.pfu.mobile.device.SSDevicePageInfo;
import com.fujitsu.pfu.mobile.device.SSDeviceScanSettings;
import com.fujitsu.pfu.mobile.device.SSDeviceScanStatus;
import com.fujitsu.pfu.mobile.device.SSDeviceScanningError;
import com.fendefen.captureit.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ScanSnapActivity extends Activity {

    private static final String LOG_TAG = "ScanSnapAPITP";

    /**
     * Id that the settings dialog passes to doPositiveClick and doNegativeClick, so they can tell
     * which dialog answered. Any other id falls through to the empty default case.
     */
    private static final int SCAN_SETTINGS_DLG = 1;
    /**
     * Row index of the device whose Scan button was tapped last. Because the field is static, it
     * is shared by every instance of the activity. onPFUDeviceFailToConnect reads it to choose the
     * device to ask a password for, so it must be set before connect() is called.
     */
    static int m_nCurPosition = 0;

    private LocalBroadcastManager mLocalBroadcastManager = null;
    private BroadcastReceiver mReceiver = null;

    private ListView m_lvDevices = null;
    /**
     * Backs m_lvDevices. Its list is replaced whole by onListOfDevicesDidChange and set to null by
     * the Search button.
     */
    private ScannerAdapter m_adpDevices = null;

    private Button m_btnSearch = null;
    private Button m_btnSetting = null;
    private ScrollView m_scrollView = null;
    private TextView m_status = null;

    /**
     * Created once in onCreate. Every handler asks it for the connected device instead of keeping
     * its own reference.
     */
    private PFUDeviceManager m_mng = null;
    /**
     * One settings object shared by every scanDocuments call, by onSSDeviceDidScanPage and by the
     * settings dialog, which reads it through getScanSettings and writes it through
     * doPositiveClick. A change therefore applies to the next scan started.
     */
    private SSDeviceScanSettings m_scanSetting = null;
    /**
     * Holds all text ever shown in m_status. printLog only appends to it and nothing clears it, so
     * the status view shows the full history.
     */
    private StringBuffer m_strLog = new StringBuffer();
    /**
     * Collects the notification actions that mReceiver listens for. It is filled in onCreate
     * before registration.
     */
    IntentFilter m_filter = new IntentFilter();

    @SuppressLint("SdCardPath")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the size bits of screenLayout are compared. Extra-large screens are locked to
        // landscape. All other sizes are locked to portrait.
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) !=  Configuration.SCREENLAYOUT_SIZE_XLARGE){
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else{
            this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.scan_snap_activity);
        // get LocalBroadcast object
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // register LocalBroadcast ID
        m_filter.addAction("com.fujitsu.pfu.mobile.device.notify.PfuConnectedDeviceDidChange.msg");
        m_filter.addAction("com.fujitsu.pfu.mobile.device.notify.PfuListOfDeviceDidChange.msg");
        m_filter.addAction("com.fujitsu.pfu.mobile.device.notify.PfuDeviceDidConnect.msg");
        m_filter.addAction("com.fujitsu.pfu.mobile.device.notify.PfuDeviceDidDisconnect.msg");
        m_filter.addAction("com.fujitsu.pfu.mobile.device.notify.PfuDeviceFailToConnect.msg");
        m_filter.addAction("com.fujitsu.pfu.mobile.device.notify.SSDeviceDidErrorDuringScan.msg");
        m_filter.addAction("com.fujitsu.pfu.mobile.device.notify.SSDeviceDidFinishMakePDF.msg");
        m_filter.addAction("com.fujitsu.pfu.mobile.device.notify.SSDeviceDidFinishScan.msg");
        m_filter.addAction("com.fujitsu.pfu.mobile.device.notify.SSDeviceDidPauseForMultifeed.msg");
        m_filter.addAction("com.fujitsu.pfu.mobile.device.notify.SSDeviceDidPowerOff.msg");
        m_filter.addAction("com.fujitsu.pfu.mobile.device.notify.SSDeviceDidScanPage.msg");
        m_filter.addAction("com.fujitsu.pfu.mobile.device.notify.SSDeviceScanStatusDidChange.msg");

        // The receiver is registered before the manager is created and before the first
        // searchDevice call. Notifications caused by the initial search therefore already have a
        // receiver.
        mReceiver = new MyBroadcastReceiver();
        mLocalBroadcastManager.registerReceiver(mReceiver, m_filter);

        // Every later m_mng call goes through the manager fetched here.
        m_mng = PFUDeviceManager.getDeviceManagerWithType(PFUSSDeviceManager.class, 0x1036, this);

        // Default settings: file format 1 and a fixed save folder. The dialog can later change
        // only the file format.
        m_scanSetting = new SSDeviceScanSettings();
        m_scanSetting.setFileFormat(1);
        m_scanSetting.setSaveFolderPath("/mnt/sdcard/scansnap");

        m_btnSearch = (Button)findViewById(R.id.search_btn);
        m_btnSetting = (Button)findViewById(R.id.setting_btn);
        m_status = (TextView)findViewById(R.id.status_txt);
        // A scrolling movement method lets the status text scroll by itself, in addition to the
        // enclosing ScrollView.
        m_status.setMovementMethod(ScrollingMovementMethod.getInstance());
        m_scrollView = (ScrollView)findViewById(R.id.status_scroll);
        // Keeps the soft keyboard hidden when the screen opens and pans the window instead of
        // resizing it.
        this.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        m_btnSearch.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                // Empties the list first, so old rows disappear until the list-change broadcast
                // triggered by the new search fills it again.
                m_adpDevices.setPFUDeviceList(null);
                m_adpDevices.notifyDataSetChanged();
                searchDevice();
            }});

        m_btnSetting.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                // The fragment builds the scan settings dialog, and its OK button writes back into
                // m_scanSetting.
                DialogFragment dialogFragment = Fragment.newInstance ("");
                dialogFragment.show(getFragmentManager(), "");
            }});

        m_lvDevices = (ListView)this.findViewById(R.id.ListView01);
        // The adapter must exist before searchDevice runs, because onListOfDevicesDidChange writes
        // into it when the device list changes.
        m_adpDevices = new ScannerAdapter(this);
        m_lvDevices.setAdapter(m_adpDevices);
        searchDevice();
    }

    /**
     * Starts a search and checks only the immediate result. Found devices are not returned here;
     * onListOfDevicesDidChange reads them from the manager when the list-change broadcast arrives.
     * A nonzero code is logged in hex, for example 255 becomes "ff".
     */
    private void searchDevice() {
        PFUDeviceError devError = m_mng.searchForDevices(0);
        int errCode = devError.getErrorCode();
        if (errCode != 0){
            String strLog = String.format("device.searchForDevices() API error: %s\r\n", Integer.toHexString(errCode));
            Log.i(LOG_TAG, strLog);
        }
    }

    /**
     * Applies an OK from the settings dialog. For SCAN_SETTINGS_DLG, info is the format TextView,
     * and its text is parsed as the new file format. Example: the text "0" gives setFileFormat(0).
     * The Fragment sets that text only from an integer, so the parse gets digits.
     */
    private void doPositiveClick(int id, Object info) {
        switch(id){
            case SCAN_SETTINGS_DLG:
                TextView txt = (TextView)info;
                int nFileFormat = Integer.parseInt(txt.getText().toString());
                m_scanSetting.setFileFormat(nFileFormat);
                break;
            default:
                break;
        }

    }

    /**
     * Cancel in the settings dialog calls this with no data. It does nothing, so m_scanSetting
     * stays as it was.
     */
    private void doNegativeClick(int id, Object info) {

    }

    /**
     * Returns the live field itself, so the dialog shows the current format, including changes
     * made earlier in the same run.
     */
    private SSDeviceScanSettings getScanSettings(){
        return m_scanSetting;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate, so the receiver stops getting notifications
        // after the activity is gone.
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
    }

    /**
     * Disconnects any connected device before leaving. A disconnect error is only printed, and the
     * activity is finished and the process exited either way.
     */
    @Override
    public void onBackPressed() {
        PFUSSDevice device = (PFUSSDevice)m_mng.getConnectedDevice();
        if (device != null){
            SSDeviceError devError = device.disconnect();
            int errCode = devError.getErrorCode();
            if (errCode != 0){
                String strLog = String.format("device.disconnect() API error: %s\r\n", Integer.toHexString(errCode));
                System.out.println(strLog);
            }
        }
        this.finish();
        System.exit(0);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Can be called from any handler. The Handler is bound to the calling thread's looper, so the
     * append, the redraw and the scroll run later as one posted task on that thread. All text
     * gathered so far is shown, not just the new line.
     */
    void printLog(final String strLog){
        Handler handler = new Handler();
        handler.post(new Runnable(){
            public void run(){
                m_strLog.append(strLog);
                m_status.setText(m_strLog);
                // scroll to bottom
                scroll2Bottom(m_scrollView, m_status);
            }
        });
    }

    /**
     * Scrolls so the bottom of inner lines up with the bottom of the ScrollView. Example: inner
     * 1200 px and scroll 800 px give an offset of 400. Inner 500 px gives -300, which is clamped
     * to 0, so short content stays at the top. Both views must be non-null, or nothing happens.
     */
    private void scroll2Bottom(final ScrollView scroll, final View inner) {

        if (null != scroll && null != inner) {
            int offset = inner.getMeasuredHeight() - scroll.getMeasuredHeight();
            if (offset < 0) {
                offset = 0;
            }
            scroll.scrollTo(0, offset);
        }
    }


    /**
     * Replaces the adapter's list with the manager's current list and redraws. A null list is only
     * logged; the adapter then reports zero rows.
     */
    private void onListOfDevicesDidChange(){
        Log.i(LOG_TAG, "onListOfDevicesDidChange()............." );

        ArrayList<PFUDevice> list = (ArrayList<PFUDevice>)m_mng.getDeviceList();
        m_adpDevices.setPFUDeviceList(list);
        m_adpDevices.notifyDataSetChanged();
        String  strLog;
        if (list != null){
            strLog = "onListOfDevicesDidChange, m_list count: "+ list.size()+ "\r\n";
        }
        else{
            strLog = "onListOfDevicesDidChange, m_list == null \r\n";
        }
        Log.i(LOG_TAG, strLog);
    }

    private void onConnectedDeviceDidChange(){
        Log.i(LOG_TAG, "onConnectedDeviceDidChange()............." );

    }

    /**
     * Runs when a connect notice arrives: it begins a scan session and starts scanning with
     * m_scanSetting. If scanDocuments fails, the session it just began is ended, so no open
     * session is left. If beginScanSession fails, only the error is logged. Pages and the finish
     * arrive later as separate broadcasts.
     */
    private void onPFUDeviceDidConnect(){
        Log.i(LOG_TAG, "onPFUDeviceDidConnect()............." );
        PFUSSDevice device = (PFUSSDevice) m_mng.getConnectedDevice();

        SSDeviceError devError = device.beginScanSession();
        int errCode = devError.getErrorCode();
        if (errCode == 0){
            devError = device.scanDocuments(m_scanSetting);
            errCode = devError.getErrorCode();
            if (errCode != 0){
                Log.i(LOG_TAG, "scanDocuments() error: " + Integer.toHexString(errCode));
                devError = device.endScanSession();
                errCode = devError.getErrorCode();
                if (errCode != 0){
                    Log.i(LOG_TAG, "endScanSession() error: " + Integer.toHexString(errCode));
                }
            }
        }
        else{
            Log.i(LOG_TAG, "beginScanSession() error: " + Integer.toHexString(errCode));
        }
    }

    private void onPFUDeviceDidDisconnect(){
        Log.i(LOG_TAG, "onPFUDeviceDidDisconnect()............." );
        // Redraws the rows only. getView reads each device's status again, so the row buttons
        // follow the new state.
        m_adpDevices.notifyDataSetChanged();
    }

    private void onSSDeviceDidPowerOff(){
        Log.i(LOG_TAG, "onSSDeviceDidPowerOff()............." );

    }

    /**
     * Only error code 2 is handled: it shows a password prompt for the device at m_nCurPosition,
     * the row tapped last. Any other code is only logged by the line above.
     */
    private void onPFUDeviceFailToConnect(SSDeviceConnectionError conError){
        Log.i(LOG_TAG, "onPFUDeviceFailToConnect()............." );
        if (conError.getErrorCode() == 2){
            final PFUSSDevice device = (PFUSSDevice)m_adpDevices.getPFUDeviceList().get(m_nCurPosition);
            final EditText txtPwd = new EditText(this);
            new AlertDialog.Builder(this)
                    .setTitle("Please input password")  //title
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setView(txtPwd)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {

                            // clearing mShowing keeps the dialog open after the click
                            try {
                                // The field is looked up on the superclass of the dialog's runtime
                                // class. If it is not found there, the exception is printed and
                                // the flag is left unchanged.
                                Field field = arg0.getClass().getSuperclass()
                                        .getDeclaredField("mShowing");
                                field.setAccessible(true);
                                field.set(arg0, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The typed password is stored on the device, then connect() is tried
                            // again. After a failure, the prompt stays up for another attempt.
                            String strPwd = txtPwd.getText().toString();
                            device.setPassword(strPwd);
                            PFUDeviceError devErr = device.connect();
                            int errCode = devErr.getErrorCode();
                            if (errCode != 0){
                                Log.d (LOG_TAG, "connect() error: "+ Integer.toHexString(errCode) + "\r\n");
                            }
                            else{
                                // After a successful connect, the flag is set back to true, so the
                                // dialog closes as usual after this click.
                                try {
                                    Field field = arg0.getClass().getSuperclass()
                                            .getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    field.set(arg0, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Restores the flag in case an earlier failed OK cleared it, so Cancel
                            // always lets the dialog close.
                            try {
                                Field field = arg0.getClass().getSuperclass()
                                        .getDeclaredField("mShowing");
                                field.setAccessible(true);
                                field.set(arg0, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }).show();
                }
    }
    /**
     * Ends the scan session, then disconnects only if ending succeeded. An end error is logged and
     * the device stays connected. This is reached from the finish broadcast and from both buttons
     * of the multifeed dialog.
     */
    private void onSSDeviceDidFinishScan(){
        Log.i(LOG_TAG, "onSSDeviceDidFinishScan()............." );
        PFUSSDevice device = (PFUSSDevice)m_mng.getConnectedDevice();
        if (device != null){
            SSDeviceError devError = device.endScanSession();
            Log.i(LOG_TAG, "endScanSession()............." );
            int errCode = devError.getErrorCode();
            if (errCode != 0){
                Log.i(LOG_TAG, "endScanSession() error: " + Integer.toHexString(errCode));
            }
            else{
                devError = device.disconnect();
                Log.i(LOG_TAG, "disconnect()............." );
                errCode = devError.getErrorCode();
                if (errCode != 0){
                    Log.i(LOG_TAG, "disconnect() error: " + Integer.toHexString(errCode));
                }
            }
        }
        else{
            Log.d(LOG_TAG, "getConnectedDevice() == null");
        }

    }

    /**
     * Asks what to do with the page flagged for multifeed. Yes removes that page and then
     * finishes. No finishes straight away and keeps the page. In both cases
     * onSSDeviceDidFinishScan then closes the session and disconnects.
     */
    private void  onSSDeviceDidPauseForMultifeed(){
        Log.i(LOG_TAG, "onSSDeviceDidPauseForMultifeed()............." );
        new AlertDialog.Builder(this)
                .setTitle("MultiFeed Confirm")
                .setMessage("Are you sure to delete the multi feed page?")
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                PFUSSDevice device = (PFUSSDevice) m_mng.getConnectedDevice();
                                if (device != null) {
                                    SSDeviceError devError = device.removeMultifeedDetectedPage();
                                    Log.i(LOG_TAG, "removeMultifeedDetectedPage()............." );
                                    int errCode = devError.getErrorCode();
                                    if (errCode == 0) {
                                        onSSDeviceDidFinishScan();
                                    } else {
                                        Log.i(LOG_TAG, "removeMultifeedDetectedPage() error:" + Integer.toHexString(errCode) + "\r\n");
                                    }
                                } else {
                                    Log.d(LOG_TAG, "getConnectedDevice() == null");
                                }

                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                onSSDeviceDidFinishScan();

                            }
                        }).show();

    }

    /**
     * Logs the new status in hex and makes no other change.
     */
    private void onSSDeviceScanStatusDidChange(SSDeviceScanStatus status){
        Log.i(LOG_TAG, "onSSDeviceScanStatusDidChange()............." + "status: " + Integer.toHexString(status.getStatus()));

    }

    /**
     * Per-page file paths, front and back, are printed only when the file format is 0. With any
     * other format nothing is printed here; onSSDeviceDidFinishMakePDF prints the path it receives
     * instead.
     */
    private void onSSDeviceDidScanPage(SSDevicePageInfo pageInfo){
        Log.i(LOG_TAG, "onSSDeviceDidScanPage()............." );
        String strFrontFilePath = pageInfo.getFilePathFront();
        String strBackFilePath  = pageInfo.getFilePathBack();
        if (m_scanSetting.getFileFormat() == 0){
            printLog(strFrontFilePath + "\r\n");
            printLog(strBackFilePath + "\r\n");
        }
    }

    /**
     * Asks whether to go on after a scan error. Yes tries scanDocuments again with the current
     * settings. The dialog stays open while that fails and closes once it succeeds or no device is
     * connected. No ends the session and disconnects, but only disconnects after the end succeeds.
     */
    private void onSSDeviceDidErrorDuringScan(SSDeviceScanningError scanError){
        Log.i(LOG_TAG, "onSSDeviceDidErrorDuringScan()............." + "error: " + Integer.toHexString(scanError.getErrorCode()));
        new AlertDialog.Builder(this)
                .setTitle("Error occurs during scan")
                .setMessage("Are you sure to continue scan?")
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Clearing the flag first means a failed rescan leaves this dialog
                                // up, so the user can press Yes again.
                                try {
                                    Field field = dialog.getClass().getSuperclass()
                                            .getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    field.set(dialog, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                PFUSSDevice device = (PFUSSDevice) m_mng.getConnectedDevice();
                                if (device != null) {
                                    SSDeviceError devError = device.scanDocuments(m_scanSetting);
                                    int errCode = devError.getErrorCode();
                                    if (errCode != 0) {
                                        Log.i(LOG_TAG, "scanDocuments() error: " + Integer.toHexString(errCode) + "\r\n");
                                    } else {
                                        try {
                                            Field field = dialog.getClass().getSuperclass()
                                                    .getDeclaredField("mShowing");
                                            field.setAccessible(true);
                                            field.set(dialog, true);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    try {
                                        Field field = dialog.getClass().getSuperclass()
                                                .getDeclaredField("mShowing");
                                        field.setAccessible(true);
                                        field.set(dialog, true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Log.d(LOG_TAG, "getConnectedDevice == null");
                                }
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The flag is restored first, in case an earlier failed Yes
                                // cleared it, so No always closes the dialog.
                                try {
                                    Field field = dialog.getClass().getSuperclass()
                                            .getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    field.set(dialog, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                PFUSSDevice device = (PFUSSDevice) m_mng.getConnectedDevice();
                                if (device != null) {
                                    SSDeviceError devError = device.endScanSession();
                                    int errCode = devError.getErrorCode();
                                    if (errCode != 0) {
                                        Log.d(LOG_TAG, "endScanSession() error: " + Integer.toHexString(errCode) + "\r\n");
                                    } else {
                                        int errCode1 = device.disconnect().getErrorCode();
                                        if (errCode1 != 0) {
                                            Log.d(LOG_TAG, "disconnect() error: " + Integer.toHexString(errCode1) + "\r\n");
                                        }
                                    }
                                } else {
                                    Log.d(LOG_TAG, "getConnectedDevice == null");
                                }
                            }
                        }).show();
    }
    private void onSSDeviceDidFinishMakePDF(String pdfPath){
        Log.i(LOG_TAG, "onSSDeviceDidFinishMakePDF()............." );
        // Adds the received path to the status view. The path comes from the intent extra read in
        // MyBroadcastReceiver.
        printLog(pdfPath + "\r\n");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes each registered action to exactly one handler through an if/else chain. Actions that
     * carry data have their payload read from the extra key named with ".data" and cast to the
     * type that handler expects. An action that matches no branch is ignored.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.fujitsu.pfu.mobile.device.notify.PfuConnectedDeviceDidChange.msg")){
                onConnectedDeviceDidChange();
            }
            else if (intent.getAction().equals("com.fujitsu.pfu.mobile.device.notify.PfuListOfDeviceDidChange.msg")){
                onListOfDevicesDidChange();
            }
            else if (intent.getAction().equals("com.fujitsu.pfu.mobile.device.notify.PfuDeviceDidConnect.msg")){
                onPFUDeviceDidConnect();
            }
            else if (intent.getAction().equals("com.fujitsu.pfu.mobile.device.notify.PfuDeviceDidDisconnect.msg")){
                onPFUDeviceDidDisconnect();
            }
            else if (intent.getAction().equals("com.fujitsu.pfu.mobile.device.notify.PfuDeviceFailToConnect.msg")){
                SSDeviceConnectionError conErr = (SSDeviceConnectionError)intent.getSerializableExtra("com.fujitsu.pfu.mobile.device.notify.PfuDeviceFailToConnect.data");
                onPFUDeviceFailToConnect(conErr);
            }
            else if (intent.getAction().equals("com.fujitsu.pfu.mobile.device.notify.SSDeviceDidErrorDuringScan.msg")){
                SSDeviceScanningError error = (SSDeviceScanningError)intent.getSerializableExtra("com.fujitsu.pfu.mobile.device.notify.SSDeviceDidErrorDuringScan.data");
                onSSDeviceDidErrorDuringScan(error);
            }
            else if (intent.getAction().equals("com.fujitsu.pfu.mobile.device.notify.SSDeviceDidFinishMakePDF.msg")){
                String strPdfPath = intent.getStringExtra("com.fujitsu.pfu.mobile.device.notify.SSDeviceDidFinishMakPdf.data");
                onSSDeviceDidFinishMakePDF(strPdfPath);
            }
            else if (intent.getAction().equals("com.fujitsu.pfu.mobile.device.notify.SSDeviceDidFinishScan.msg")){
                onSSDeviceDidFinishScan();
            }
            else if (intent.getAction().equals("com.fujitsu.pfu.mobile.device.notify.SSDeviceDidPauseForMultifeed.msg")){
                onSSDeviceDidPauseForMultifeed();
            }
            else if (intent.getAction().equals("com.fujitsu.pfu.mobile.device.notify.SSDeviceDidPowerOff.msg")){
                onSSDeviceDidPowerOff();
            }
            else if (intent.getAction().equals("com.fujitsu.pfu.mobile.device.notify.SSDeviceDidScanPage.msg")){
                SSDevicePageInfo pageInfo = (SSDevicePageInfo)intent.getSerializableExtra("com.fujitsu.pfu.mobile.device.notify.SSDeviceDidScanPage.data");
                onSSDeviceDidScanPage(pageInfo);
            }
            else if (intent.getAction().equals("com.fujitsu.pfu.mobile.device.notify.SSDeviceScanStatusDidChange.msg")){
                SSDeviceScanStatus ssStatus = (SSDeviceScanStatus)intent.getSerializableExtra("com.fujitsu.pfu.mobile.device.notify.SSDeviceScanStatusDidChange.data");
                onSSDeviceScanStatusDidChange(ssStatus);
            }
        }
    }

    /**
     * Caches a row's views in its tag, so a recycled row skips findViewById.
     */
    public final class ViewHolder{
        public TextView txtScannerName;
        public TextView txtScannerIP;
        public Button	  btnScan;
    }

    /**
     * Shows the device list from the manager. A null list counts as zero rows and a null item, and
     * each item's id is just its position.
     */
    private class ScannerAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        private ArrayList<PFUDevice> m_list = null;

        public ScannerAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }

        public void setPFUDeviceList(ArrayList<PFUDevice> list){
            this.m_list = list;
        }

        public ArrayList<PFUDevice> getPFUDeviceList(){
            return this.m_list;
        }

        @Override
        public int getCount() {
            if (m_list != null)
                return m_list.size();
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (m_list != null)
                return m_list.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a new row or reuses a recycled one, then binds the device at position: its name,
         * its MAC address in the view named txtScannerIP, and a Scan listener chosen by the
         * device's current status.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            if (convertView == null){

                convertView = mInflater.inflate(R.layout.scanner_list_items, null);
                holder = new ViewHolder();
                holder.txtScannerName =(TextView) convertView.findViewById(R.id.scanner_name);
                holder.txtScannerIP = (TextView) convertView.findViewById(R.id.scanner_ip);
                holder.btnScan = (Button) convertView.findViewById(R.id.scan);
                convertView.setTag(holder);

            }
            else{
                holder = (ViewHolder)convertView.getTag();
            }
            // ListView calls getView only for positions below getCount, which is 0 when m_list is
            // null, so m_list is non-null here.
            PFUSSDevice device = (PFUSSDevice)m_list.get(position);
            holder.txtScannerName.setText(device.getDeviceName());
            holder.txtScannerIP.setText(device.getMacAddress());

            // set the listener

            SSDeviceScanStatus ssStatus = device.getScanStatus();
            int status = ssStatus.getStatus();
            String strMsg = String.format("device.getConnectionStatus()........................%s:%d", device.getDeviceName(), status);
            Log.d(LOG_TAG, strMsg);
            // Only the first case sets a click listener on btnScan. The other cases only log, and
            // a recycled row keeps no listener from the device it showed before.
            holder.btnScan.setOnClickListener(null);
            switch(status){
                case 4097:
                    Log.d (LOG_TAG, "PFUDevice.DEVICE_STATUS_DISCONNECTED.........................");
                    // Disconnects whatever device is connected, records this row in
                    // m_nCurPosition, then connects to this row's device. Unlike
                    // onPFUDeviceFailToConnect, any nonzero connect code here opens the password
                    // prompt, not just code 2.
                    holder.btnScan.setOnClickListener(new OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            int errCode = 0;

                            final PFUSSDevice conDev = (PFUSSDevice)m_mng.getConnectedDevice();
                            if (conDev != null){
                                SSDeviceError devError = conDev.disconnect();
                                errCode = devError.getErrorCode();
                                if (errCode != 0){
                                    Log.d (LOG_TAG, "disconnect() API error: "+ Integer.toHexString(errCode) + "\r\n");
                                }
                            }
                            else{
                                Log.d(LOG_TAG, "getConnectedDevice == null");
                            }
                            // The device is looked up again at click time by position, so it is
                            // whichever device fills that row in the list current at that moment.
                            final PFUSSDevice device = (PFUSSDevice)m_list.get(position);
                            m_nCurPosition = position;
                            PFUDeviceError devErr = device.connect();
                            errCode = devErr.getErrorCode();
                            if (errCode != 0){
                                final EditText txtPwd = new EditText(ScanSnapActivity.this);
                                new AlertDialog.Builder(ScanSnapActivity.this)
                                        .setTitle("Please input password")
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setView(txtPwd)
                                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                // Same pattern as the prompt in
                                                // onPFUDeviceFailToConnect: the flag is cleared so a
                                                // failed retry leaves the prompt open, and restored
                                                // after success or on Cancel.
                                                try {
                                                    Field field = arg0.getClass().getSuperclass()
                                                            .getDeclaredField("mShowing");
                                                    field.setAccessible(true);
                                                    field.set(arg0, false);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                String strPwd = txtPwd.getText().toString();
                                                device.setPassword(strPwd);
                                                PFUDeviceError devErr = device.connect();
                                                int errCode = devErr.getErrorCode();
                                                if (errCode != 0){
                                                    Log.d (LOG_TAG, "connect() error: "+ Integer.toHexString(errCode) + "\r\n");
                                                }
                                                else{
                                                    try {
                                                        Field field = arg0.getClass().getSuperclass()
                                                                .getDeclaredField("mShowing");
                                                        field.setAccessible(true);
                                                        field.set(arg0, true);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }

                                        })
                                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                try {
                                                    Field field = arg0.getClass().getSuperclass()
                                                            .getDeclaredField("mShowing");
                                                    field.setAccessible(true);
                                                    field.set(arg0, true);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        }).show();
                            }
                        }});
                    break;
                case 4100:
                    Log.d (LOG_TAG, "PFUDevice.DEVICE_STATUS_ATTEMPTING_CONNECTION.........................");
                    break;
                case 4099:
                    Log.d (LOG_TAG, "PFUDevice.DEVICE_STATUS_CONNECTED.........................");
                    break;
                case 4098:
                    Log.d (LOG_TAG, "PFUDevice.DEVICE_STATUS_DISCONNECTING.........................");
                    break;
                case 40961:
                    Log.d (LOG_TAG, "PFUDevice.DEVICE_STATUS_SCANNING.........................");
                    break;
                case 40962:
                    Log.d (LOG_TAG, "PFUDevice.DEVICE_STATUS_PAUSED_FOR_MULTIFEED.........................");
                    break;
                case 40963:
                    Log.d (LOG_TAG, "PFUDevice.DEVICE_STATUS_PAUSED_FOR_ERROR.........................");
                    break;
            }
            return convertView;
        }
    }
    /**
     * Scan settings dialog. Its only setting is the file format, which is held as digit text in
     * tvFileFormat until OK passes that view to doPositiveClick.
     */
    public static class Fragment extends DialogFragment
    {
        static Fragment newInstance(String title)
        {
            Fragment fragment = new Fragment();
            Bundle args = new Bundle();
            // The title is stored under an empty key. onCreateDialog below builds its title from a
            // string resource instead.
            args.putString("", title);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.scan_settings, null);
            final TextView tvFileFormat = (TextView) layout.findViewById(R.id.file_format_key);


            // Seeds the view with the current file format as digits, for example "1" for the
            // default set in onCreate.
            tvFileFormat.setText(""+((ScanSnapActivity)getActivity()).getScanSettings().getFileFormat());
            tvFileFormat.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The current text, parsed, becomes the checked option. Picking an option
                    // writes its index back as text. Example: tapping the first option gives which
                    // = 0 and the text "0", and OK then applies setFileFormat(0).
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.file_format_title))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setSingleChoiceItems(
                                    new String[] {
                                            getResources().getString(R.string.option_file_format_0),
                                            getResources().getString(R.string.option_file_format_1) },
                                    Integer.parseInt(tvFileFormat.getText().toString()), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int which) {
                                            tvFileFormat.setText(""+which);
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.cancel),null).show();
                }});

            builder.setTitle(getResources().getString(R.string.scan_settings));

            builder.setView(layout);
            // Only OK copies the choice into m_scanSetting. Closing the inner picker just changes
            // the text shown here.
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    ((ScanSnapActivity)getActivity()).doPositiveClick(SCAN_SETTINGS_DLG, tvFileFormat);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    ((ScanSnapActivity)getActivity()).doNegativeClick(SCAN_SETTINGS_DLG, null);
                }
            });
            AlertDialog customDialog = builder.create();
            // Uses the same soft-input mode as the activity, so the keyboard stays hidden when the
            // dialog opens.
            customDialog.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            return customDialog;
        }
    }
}
