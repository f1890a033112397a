/*
 * Shows a full-screen dialog where the user picks one inventory or sales report, with optional
 * numeric bounds, and passes the choice to the rest of the app through the application-wide
 * GlobalClass. onCreateView first resets every report flag to "0" and every bound to "#". It then
 * wires six buttons, each of which raises one flag, may store one bound, calls
 * MainActivity.setMyView and dismisses the dialog. The reset runs every time the view is built and
 * each button dismisses, so one use of the dialog leaves at most one flag and one bound set. A
 * static helper asks for storage permissions.
 */
package com.teldetro.pos.ui.inventory;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.teldetro.pos.R;
import com.teldetro.pos.ui.MainActivity;
import com.teldetro.pos.ui.component.GlobalClass;

public class MyReportFragment extends DialogFragment {
    /**
     * main is the activity whose setMyView every button calls; the edit texts are looked up in
     * onCreateView and read later inside the click handlers, so they must be assigned before any
     * click.
     */
    private EditText editTextMachineId;private EditText editTextStockLess;private EditText editTextStockMore;private EditText editTextSaleLess;private EditText editTextSaleMore;private CheckBox icheck;private ClipData myClip;private ClipboardManager myClipboard;private MainActivity main;

    /**
     * The MainActivity is kept so the click handlers can switch its view once a report is chosen.
     */
    public MyReportFragment(MainActivity _main) {
        main = _main;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // getDialog() is null when the fragment is added as an ordinary view rather than shown as
        // a dialog, so the window call is guarded.
        Dialog d = getDialog();
        if (d != null) {
            // Both dimensions are set in onStart, when the dialog's window exists, so the dialog
            // fills the screen.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            d.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialogFullscreen);
        View v = inflater.inflate(R.layout.activity_myreport, container, false);
        getDialog().setTitle(R.string.other_reports);
        try {
        editTextStockLess =(EditText) v.findViewById(R.id.editTextStockLess);
        editTextStockMore=(EditText) v.findViewById(R.id.editTextStockMore);
        editTextSaleLess=(EditText) v.findViewById(R.id.editTextSaleLess);
        editTextSaleMore=(EditText) v.findViewById(R.id.editTextSaleMore);

          try {
            // The reset reaches GlobalClass through the application context, which is the same
            // Application object the click handlers get from getActivity().getApplication(), so
            // values written here and there land in one place.
            final GlobalClass globalClass = (GlobalClass) v.getContext().getApplicationContext();
            // Every flag starts at "0" and every bound at "#", so a choice from an earlier visit
            // to the dialog cannot stay selected.
            globalClass.setViewcancel("0");
            globalClass.setViewsalegood("0");
            globalClass.setViewstock("0");
            globalClass.setStockmore("#");globalClass.setStockless("#");
            globalClass.setViewsale("0");
            globalClass.setSalemore("#");globalClass.setSaleless("#");
        }catch (Exception ex)
        {
            // A failed reset is only printed; the buttons below are still wired.
            System.out.println(ex.getMessage());
        }

         Button buttonstockview1  =(Button) v.findViewById(R.id.buttstockview1);
         buttonstockview1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalClass globalClass = (GlobalClass) getActivity().getApplication();
                globalClass.setViewstock("1");
                // A blank field stores "#"; otherwise the text goes through parseInt and back to a
                // string, so "007" is stored as "7" and "-5" stays "-5".
                if (!editTextStockLess.getText().toString().equals(""))
                {
                    int _stockless = Integer.parseInt(editTextStockLess.getText().toString());
                    globalClass.setStockless(""+_stockless);
                }else
                {
                    globalClass.setStockless("#");
                }
                // setMyView(2) runs before dismiss(), after the GlobalClass values are already
                // written, so the activity sees the new selection.
                main.setMyView(2);
                dismiss();
            }
        });
        Button buttstockview2  =(Button) v.findViewById(R.id.buttstockview2);
        buttstockview2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalClass globalClass = (GlobalClass) getActivity().getApplication();
                // Here the bound is stored before the flag, the reverse order of the first stock
                // button; both end in the same state.
                if (!editTextStockMore.getText().toString().equals(""))
                {
                    int _stockmore = Integer.parseInt(editTextStockMore.getText().toString());
                    globalClass.setStockmore(""+_stockmore);
                }else
                {
                    globalClass.setStockmore("#");
                }
                globalClass.setViewstock("1");
                main.setMyView(2);
                dismiss();
            }
        });
        Button buttsaleview1  =(Button) v.findViewById(R.id.buttsaleview1);
        buttsaleview1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalClass globalClass = (GlobalClass) getActivity().getApplication();
                globalClass.setViewsale("1");
                // Same pattern for the sales lower bound: a blank field gives "#", "15" gives
                // "15".
                if (!editTextSaleLess.getText().toString().equals(""))
                {
                    int _saleless = Integer.parseInt(editTextSaleLess.getText().toString());
                    globalClass.setSaleless(""+_saleless);
                }else
                {
                    globalClass.setSaleless("#");
                }
                main.setMyView(2);
                dismiss();
            }
        });
        Button buttsaleview2  =(Button) v.findViewById(R.id.buttsaleview2);
        buttsaleview2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalClass globalClass = (GlobalClass) getActivity().getApplication();
                globalClass.setViewsale("1");
                // The upper sales bound follows the same rule; the lower bound keeps the "#" from
                // the reset.
                if (!editTextSaleMore.getText().toString().equals(""))
                {
                    int _salemore = Integer.parseInt(editTextSaleMore.getText().toString());
                    globalClass.setSalemore(""+_salemore);
                }else
                {
                    globalClass.setSalemore("#");
                }
                main.setMyView(2);
                dismiss();
            }
        });

        Button buttonviewsalegood  =(Button) v.findViewById(R.id.buttonviewsalegood);
        buttonviewsalegood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalClass globalClass = (GlobalClass) getActivity().getApplication();
                // This report takes no bound, so only its flag is raised.
                globalClass.setViewsalegood("1");
                main.setMyView(2);
                dismiss();
            }
        });

        Button buttoncancelview  =(Button) v.findViewById(R.id.buttoncancelview);
        buttoncancelview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalClass globalClass = (GlobalClass) getActivity().getApplication();
                globalClass.setViewcancel("1");
                // Unlike the other five buttons, the cancel report calls setMyView(0) instead of
                // 2.
                main.setMyView(0);
                dismiss();
            }
        });

        }catch (Exception ex)
        {

        }
        // The view is returned even if wiring stopped part way, so the dialog still opens; buttons
        // after the failure simply have no listener.
        return v;
    }


    /**
     * Request code 1 comes back with the user's answer to the activity's
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    /**
     * Only WRITE_EXTERNAL_STORAGE is checked; when it is missing, read and write are requested
     * together, and nothing is asked when it is already granted.
     */
    public static void verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }
}
