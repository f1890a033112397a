package com.teldetro.pos.ui.inventory;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.teldetro.pos.R;
import com.teldetro.pos.techicalservices.Demo;
import com.teldetro.pos.ui.component.UpdatableFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Product search page of the pager; the search reruns on every resume and on every catalog-sync
 * broadcast while the fragment is started.
 */
public class InventoryFragment extends UpdatableFragment {

    private Resources res;
    private EditText searchBox;
    // Re-runs the search whenever the product catalog has been synced.
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast can arrive after the fragment is detached or before the search box
            // exists, so it is ignored then.
            if (!isAdded() || searchBox == null) return;
            search();
        }
    };
    /**
     * Keeps onStart and onStop paired, since unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    private boolean syncReceiverRegistered;
    private ViewPager viewPager;

	private void search() {
        int x = viewPager.getCurrentItem();
        // Only pages 0 and 1 trigger a search; any other page does nothing.
        if (x == 0 || x == 1) {
            System.out.println("xx");

            // ProgressDialog.show needs the hosting activity, so a detached fragment skips the
            // search.
            if (this.getActivity() == null) {
                return;
            }

            // Runs the search in the background while a progress dialog is shown.
            AsyncTask<Integer, Integer, Boolean> myTask = new AsyncTask<Integer, Integer, Boolean>() {
                ProgressDialog progressDialog = null;

                @Override
                protected void onPreExecute() {
                    progressDialog = ProgressDialog.show(InventoryFragment.this.getActivity(), getString(R.string.loading),

                            getString(R.string.please_wait), true);
                }

                @Override
                protected Boolean doInBackground(Integer... params) {
                    Boolean b = false;

                    if (params == null) return b;

                    try {
                        search2();

                    } catch (Exception e) {
                        // The task yields true even when search2 throws; it yields false only if
                        // logging that failure also throws.
                        try {
                            Date date = Calendar.getInstance().getTime();
                            // "hh" is a 12-hour clock with no AM/PM marker, so 14:05 is logged as
                            // 02:05.
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                            String strDate = dateFormat.format(date);
                            // This is the line of this logging statement, not the line where the
                            // exception was thrown.
                            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
                            String myclass = this.toString() + ", Line :" + currentLine;
                            appendLog(myclass + ":" + strDate + ":" + e.getMessage());
                            e.printStackTrace();
                        } catch (Exception e2) {
                            return b;
                        }
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // Runs on the UI thread and closes the dialog whatever the result.
                    progressDialog.dismiss();
                }
            };
            myTask.execute();
        }
    }

	/**
	 * Appends text as one line to a file at the root of external storage and creates the file
	 * first if needed; if creation fails, the write is still attempted.
	 */
	public static void appendLog(String text)
	{
        Log.e("appendLog","appendLog call");
		File logFile = new File(Environment.getExternalStorageDirectory() + "/Logs_pos_file.txt");
		if (!logFile.exists())
		{
			try
			{
				logFile.createNewFile();
			}
			catch (IOException e)
			{
                Log.e("appendLog", e.getMessage());
				e.printStackTrace();
			}
		}
		try
		{
			//BufferedWriter for performance, true to set append to file flag
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
			buf.append(text);
			buf.newLine();
			buf.close();
		}
		catch (IOException e)
		{
            Log.e("appendLog", e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		System.out.println("xx");
	    try {
	    	// Request 42 returns its text in the "text" extra; otherwise the result is read as a
	    	// barcode scan.
	    	if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
		    	searchBox.setText(intent.getStringExtra("text"));
			} else if (scanningResult != null) {
				String scanContent = scanningResult.getContents();
				searchBox.setText(scanContent);
			} else {
				Toast toast = Toast.makeText(getActivity().getBaseContext(), res.getString(R.string.fail), Toast.LENGTH_SHORT);
				toast.show();
			}
	    }
	    catch(Exception ex)
		{
			Date date = Calendar.getInstance().getTime();
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			String strDate = dateFormat.format(date);
			int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
			String myclass = this.toString()+", Line :"+currentLine;
			InventoryFragment.appendLog(myclass+":"+strDate+":" + ex.getMessage());

		}

	}

	protected void testAddProduct() {
		Demo.testProduct(getActivity());
		Toast toast = Toast.makeText(getActivity().getBaseContext(), res.getString(R.string.success), Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public void showPopup(View anchorView) {
		AddProductDialogFragment newFragment = new AddProductDialogFragment(this);
		
        newFragment.show(this.getFragmentManager(), "");
	}

	public void ST()
	{
		this.searchBox.setText("xx");
	}

	@Override
	public void update() {
        try
        {
            search();
        }
        catch(Exception ex)
        {
            Date date = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            String strDate = dateFormat.format(date);
            int currentLine = new Throwable().getStackTrace()[0].getLineNumber();
            String myclass = this.toString() + ", Line :" + currentLine;
            InventoryFragment.appendLog(myclass + ":" + strDate + ":" + ex.getMessage());
            System.out.println(ex.getMessage());
        }
	}

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the results every time the fragment comes back to the foreground.
        update();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!syncReceiverRegistered && getContext() != null) {
            getContext().registerReceiver(syncReceiver,
                    new IntentFilter("com.teldetro.pos.action.PRODUCT_CATALOG_SYNCED"));
            syncReceiverRegistered = true;
        }
    }

    @Override
    public void onStop() {
        if (syncReceiverRegistered && getContext() != null) {
            getContext().unregisterReceiver(syncReceiver);
            syncReceiverRegistered = false;
        }
        super.onStop();
    }
}
