/*
 * Shows a full-screen settings dialog that loads the stored config, payday and two printer records
 * through SaleDao and fills switches, radio groups, text fields and a language spinner from them.
 * Each change handler rebuilds all five config values (camera, layout, sound, mlayout, language)
 * from the current widget state and passes them to saveConfig, because updateConfig takes the
 * whole set at once. Radio clicks set ischange, which the back-key handler installed in onResume
 * reads to choose between a restart prompt and a plain dismiss. A language chosen by the user also
 * switches the locale and offers restartApp at once. The two print buttons open PrintFragment and
 * PrintBCFragment with the BluetoothService given to the constructor.
 */
package com.teldetro.pos.ui.inventory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.teldetro.pos.R;
import com.teldetro.pos.domain.LanguageController;
import com.teldetro.pos.domain.inventory.Config;
import com.teldetro.pos.domain.inventory.Payday;
import com.teldetro.pos.domain.inventory.Printer;
import com.teldetro.pos.techicalservices.AndroidDatabase;
import com.teldetro.pos.techicalservices.Database;
import com.teldetro.pos.techicalservices.sale.SaleDao;
import com.teldetro.pos.techicalservices.sale.SaleDaoAndroid;
import com.teldetro.pos.ui.component.UpdatableFragment;
import com.teldetro.pos.utils.LocaleHelper;
import com.zj.btsdk.BluetoothService;

import java.util.Calendar;
import java.util.UUID;

public class ConfigFragment extends DialogFragment {

    private UpdatableFragment fragment;
    /**
     * Set only by the five radio-button listeners, not by the switches or the spinner, so on back
     * only a layout or mlayout change leads to the restart prompt.
     */
    private boolean ischange = false;
	private Button button;
	private Switch mySwitch;
	private Switch mySwitch2;
	private EditText editTextMachineId;
	private EditText editTextTextPersonName;
	private EditText editTextTextPersonNamebarcode;
	private EditText paydayno;
	private RadioButton radioButton1;
	private RadioButton radioButton2;
	private RadioButton radioButton3;
	private RadioButton LradioButton1;
	private RadioButton LradioButton2;
     /**
      * Not used here beyond being handed on to PrintFragment and PrintBCFragment when their
      * buttons are pressed.
      */
     private BluetoothService mService=null;
     private Spinner spinner;
    private Config config;

     	private ClipboardManager myClipboard;
		private ClipData myClip;
		private Resources res;

    /**
     * Keeps the Bluetooth service so the printer dialogs opened from this screen share it.
     */
    public ConfigFragment(BluetoothService _mService) {
              mService=_mService;
    }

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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialogFullscreen);
		View v = inflater.inflate(R.layout.activity_config, container, false);
		res = getResources();
		getDialog().setTitle(res.getString(R.string.action_settings));
        // All loading and listener wiring sits in this one try. If any step throws, the error is
        // logged and a toast is shown, and the view is still returned with only the steps before
        // the failure applied.
        try {
		Database database = new AndroidDatabase(v.getContext());
		SaleDao saleDao = new SaleDaoAndroid(database);
			// Config, payday and the two printers are each read by fixed id, so a single row of
			// each type is expected.
			Config _myconfig = saleDao.getConfigById(1);
			Payday _payday = saleDao.getPaydayById(1);
            int _camera=_myconfig.getPcamera();
	        int _sound=_myconfig.getPsound();
            _myconfig.getLang();
            Printer _myprinter = saleDao.getPrinterById(1);
            Printer _myprinterbarcode = saleDao.getPrinterById(2);

            			mySwitch = (Switch) v.findViewById(R.id.switch1);
            			// Only 0 and 1 are mapped. Any other stored value leaves the switch in the
            			// state set by the layout file.
            			if(_camera==0){
                            mySwitch.setChecked(false);
                        }else if(_camera==1) {
                            mySwitch.setChecked(true);
                        }
            			mySwitch2 = (Switch) v.findViewById(R.id.switch2);
            			if(_sound==0){
                            mySwitch2.setChecked(false);
                        }else if(_sound==1) {
                            mySwitch2.setChecked(true);
                        }
            			radioButton1 = (RadioButton) v.findViewById(R.id.radioButton1);
                        editTextTextPersonName = (EditText) v.findViewById(R.id.editTextTextPersonName);
					editTextTextPersonNamebarcode = (EditText) v.findViewById(R.id.editTextTextPersonNamebarcode);
                        paydayno = (EditText) v.findViewById(R.id.paydayno);
                        final TextView paydaynoday = (TextView) v.findViewById(R.id.paydaynoday);
				// The payday number and its day label are shown only when a payday row exists and
				// its paystart is non-empty. A missing row and an empty paystart are both treated
				// as not set.
				if(_payday==null) {
				paydayno.setText("");
				paydaynoday.setVisibility(View.GONE);
				}else{
				 if(_payday.getPaystart().equals("")){
                                 paydayno.setText("");
						paydaynoday.setVisibility(View.GONE);
				  }else{
                                 paydayno.setText(_payday.getPayno());
						paydaynoday.setVisibility(View.VISIBLE);
				}
				}
					radioButton2 = (RadioButton) v.findViewById(R.id.radioButton2);
                    radioButton3 = (RadioButton) v.findViewById(R.id.radioButton3);

            			int layout=_myconfig.getPlayout();

                        // Stored layout 0, 1 and 2 select the first, second and third radio
                        // button. The listeners below write the same mapping back.
                        if(layout==0){
                            radioButton1.setChecked(true);
                        }else if(layout==1) {
                            radioButton2.setChecked(true);
                        }else if(layout==2) {
                            radioButton3.setChecked(true);
                        }
                    LradioButton1 = (RadioButton) v.findViewById(R.id.LradioButton1);
                    LradioButton2 = (RadioButton) v.findViewById(R.id.LradioButton2);

                int mlayout=_myconfig.getMlayout();

                // mlayout uses the same scheme: 0 selects LradioButton1 and 1 selects
                // LradioButton2.
                if(mlayout==0){
				 LradioButton1.setChecked(true);
                }else if(mlayout==1) {
				 LradioButton2.setChecked(true);
                            }
            			// Printer 1 fills the receipt printer name and printer 2 fills the barcode
            			// printer name. An id of 0 leaves the field empty.
            			if(_myprinter.getId() != 0){
				editTextTextPersonName.setText(_myprinter.getPname());
			  }
			if(_myprinterbarcode.getId() != 0){
				editTextTextPersonNamebarcode.setText(_myprinterbarcode.getPname());
			  }

            spinner = (Spinner) v.findViewById(R.id.spinnerLanguage);

            // The spinner shows the language_names array. getLanguageCode and getLanguagePosition
            // use the same positions in language_codes, so both arrays must list the languages in
            // the same order.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    requireContext(),
                    android.R.layout.simple_spinner_item,
                    getResources().getStringArray(R.array.language_names)
            );

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            // Preselects the current locale. This happens before the selection listener is
            // attached, and the touch guard below keeps any later programmatic selection from
            // saving or prompting.
            spinner.setSelection(getLanguagePosition(LocaleHelper.getLanguage(requireContext())));

        button = (Button) v.findViewById(R.id.button);
		button.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {

                // Each press creates and shows a new dialog, passing on the shared Bluetooth
                // service.
                PrintFragment newFragment = new PrintFragment(mService);
                newFragment.show(getActivity().getSupportFragmentManager(), "");

		}
		});
		Button buttonbarcode = (Button) v.findViewById(R.id.buttonbarcode);
		buttonbarcode.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {


                PrintBCFragment newFragment = new PrintBCFragment(mService);
                newFragment.show(getActivity().getSupportFragmentManager(), "");

		}
		});
			final Button btnReg = (Button) v.findViewById(R.id.btnReg);
			btnReg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Toggles on the button's own label. One label fills the payday fields and
					// shows the day label, the other clears them, and any other label does
					// nothing. Only the on-screen fields change here; nothing in this handler
					// writes payday data.
					if(btnReg.getText().equals("เปิดใช้งาน")){
                        Calendar c1 = Calendar.getInstance();
                        c1.get(Calendar.DAY_OF_MONTH);
                        c1.get(Calendar.YEAR);
                        c1.get(Calendar.MONTH);
                        paydayno.setText("111");
				paydaynoday.setVisibility(View.VISIBLE);
                btnReg.setText("ปิดใช้งาน");
				Toast.makeText(getActivity(), "เปิดใช้งานเรียบร้อย", Toast.LENGTH_SHORT).show();
			}else if(btnReg.getText().equals("ปิดใช้งาน")){
                        paydayno.setText("");
				paydaynoday.setVisibility(View.GONE);
                btnReg.setText("เปิดใช้งาน");
				Toast.makeText(getActivity(), "ปิดใช้งานเรียบร้อย", Toast.LENGTH_SHORT).show();
			}
				}
	   		});
	   // Takes camera from the new isChecked value and reads the other four settings from the
	   // widgets before saving the whole set.
	   mySwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					String _camera="0";
					if(isChecked){
						_camera="1";
					}
                    String _layout = "0";

                    // The checks run in order, so if radioButton3 is checked the result is "2"
                    // even when radioButton2 also reports checked.
                    if (radioButton2.isChecked()) {
                        _layout = "1";
                    }
                    if (radioButton3.isChecked()) {
                        _layout = "2";
                    }
					String _sound="0";
					if(mySwitch2.isChecked()){
						_sound="1";
					}
                    String _mlayout = "0";

                    if (LradioButton2.isChecked()) {
                        _mlayout = "1";
                    }
                    String _lang = getSelectedLanguageCode();
                    saveConfig(saleDao, _camera, _layout, _sound, _mlayout, _lang);
					System.out.println("xxx");
        }

    });
       // Same as the camera switch, except that sound comes from isChecked and camera is read from
       // mySwitch.
       mySwitch2.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					String _sound="0";
					if(isChecked){
						_sound="1";
					}
					String _camera="0";
					if(mySwitch.isChecked()){
						_camera="1";
					}
                    String _layout = "0";

                    if (radioButton2.isChecked()) {
                        _layout = "1";
                    }
                    if (radioButton3.isChecked()) {
                        _layout = "2";
                    }
                    String _mlayout = "0";

                    if (LradioButton2.isChecked()) {
                        _mlayout = "1";
                    }
                    String _lang = getSelectedLanguageCode();
                    saveConfig(saleDao, _camera, _layout, _sound, _mlayout, _lang);
					System.out.println("xxx");
        }

    });
            // Each layout listener hard-codes its own value ("0", "1" or "2") and reads the rest
            // from the widgets, so the saved layout matches the clicked button.
            View.OnClickListener first_radio_listener1 = new View.OnClickListener()
            {
                public void onClick(View v)
                {

					String _camera="0";
					if(mySwitch.isChecked()){
						_camera="1";
					}
					String _sound="0";
					if(mySwitch2.isChecked()){
						_sound="1";
					}
                    String _mlayout = "0";

                    if (LradioButton2.isChecked()) {
                        _mlayout = "1";
                    }
                    String _lang = getSelectedLanguageCode();
                    saveConfig(saleDao, _camera, "0", _sound, _mlayout, _lang);
					ischange =true;
					System.out.println("xx");
                }
            };
            View.OnClickListener first_radio_listener2 = new View.OnClickListener()
            {
                public void onClick(View v)
                {
					String _camera="0";
					if(mySwitch.isChecked()){
						_camera="1";
					}
					String _sound="0";
					if(mySwitch2.isChecked()){
						_sound="1";
					}
                    String _mlayout = "0";

                    if (LradioButton2.isChecked()) {
                        _mlayout = "1";
                    }
                    String _lang = getSelectedLanguageCode();
                    saveConfig(saleDao, _camera, "1", _sound, _mlayout, _lang);
					ischange =true;
					System.out.println("xx");
                }
            };
            View.OnClickListener first_radio_listener3 = new View.OnClickListener()
            {
                public void onClick(View v)
                {
					String _camera="0";
					if(mySwitch.isChecked()){
						_camera="1";
					}
					String _sound="0";
					if(mySwitch2.isChecked()){
						_sound="1";
					}
                    String _mlayout = "0";

                    if (LradioButton2.isChecked()) {
                        _mlayout = "1";
                    }
                    String _lang = getSelectedLanguageCode();
                    saveConfig(saleDao, _camera, "2", _sound, _mlayout, _lang);
					ischange =true;
					System.out.println("xx");
                }
            };
            // The mlayout listeners work the same way, with "0" for LradioButton1 and "1" for
            // LradioButton2.
            View.OnClickListener first_radio_listenerL1 = new View.OnClickListener()
            {
                public void onClick(View v)
                {

					String _camera="0";
					if(mySwitch.isChecked()){
						_camera="1";
					}
					String _sound="0";
					if(mySwitch2.isChecked()){
						_sound="1";
					}
                    String _layout = "0";

                    if (radioButton2.isChecked()) {
                        _layout = "1";
                    }
                    if (radioButton3.isChecked()) {
                        _layout = "2";
                    }
                    String _lang = getSelectedLanguageCode();
                    saveConfig(saleDao, _camera, _layout, _sound, "0", _lang);
					ischange =true;
					System.out.println("xx");
                }
            };
            View.OnClickListener first_radio_listenerL2 = new View.OnClickListener()
            {
                public void onClick(View v)
                {
					String _camera="0";
					if(mySwitch.isChecked()){
						_camera="1";
					}
					String _sound="0";
					if(mySwitch2.isChecked()){
						_sound="1";
					}
                    String _layout = "0";

                    if (radioButton2.isChecked()) {
                        _layout = "1";
                    }
                    if (radioButton3.isChecked()) {
                        _layout = "2";
                    }
                    String _lang = getSelectedLanguageCode();
                    saveConfig(saleDao, _camera, _layout, _sound, "1", _lang);
					ischange =true;
					System.out.println("xx");
                }
            };
            // Click listeners are used rather than checked-change listeners, so setting the radio
            // buttons from stored config above triggers no save.
            radioButton1.setOnClickListener(first_radio_listener1);
            radioButton2.setOnClickListener(first_radio_listener2);
            radioButton3.setOnClickListener(first_radio_listener3);
            LradioButton1.setOnClickListener(first_radio_listenerL1);
            LradioButton2.setOnClickListener(first_radio_listenerL2);
            // A one-element array lets the lambda below change the flag, because captured locals
            // must be effectively final.
            final boolean[] isUserAction = {false};
            // track first manual interaction so the spinner does not auto-select and restart on screen open
            spinner.setOnTouchListener((v1, event) -> {
                isUserAction[0] = true;
                return false;
            });
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Before the first touch every selection event is ignored. After it, each
                    // selection saves and prompts.
                    if (isUserAction[0]) {
                        String selectedLang = getLanguageCode(position);
                        String _camera = "0";
                        if (mySwitch.isChecked()) {
                            _camera = "1";
                        }
                        String _layout = "0";

                        if (radioButton2.isChecked()) {
                            _layout = "1";
                        }
                        if (radioButton3.isChecked()) {
                            _layout = "2";
                        }
                        String _sound = "0";
                        if (mySwitch2.isChecked()) {
                            _sound = "1";
                        }
                        String _mlayout = "0";

                        if (LradioButton2.isChecked()) {
                            _mlayout = "1";
                        }
                        String _lang = selectedLang;
                        // The locale is switched before saving. A failure in LanguageController is
                        // printed and ignored, so the save and the prompt still happen.
                        LocaleHelper.setLanguage(requireContext(), _lang);
                        try {LanguageController.getInstance().setLanguage(_lang);}catch(Exception ex){ System.out.println(ex.getMessage());};
                        saveConfig(saleDao, _camera, _layout, _sound, _mlayout, _lang);
                        // Restart happens only on the positive button. Closing the alert any other
                        // way keeps the app running with the new language already saved.
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.alert)
                                .setMessage(R.string.restart_required)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        restartApp();
                                    }
                                })
                                .show();
					System.out.println("xxx");
                    }
                }

                @Override
                public void onNothingSelected(android.widget.AdapterView<?> parent) {
                           }

                                });
        } catch (Exception ex) {
            // Reached when loading or wiring throws, for example when a record lookup fails. The
            // toast is skipped if the fragment is no longer attached.
            Log.e("POS_SETTINGS_DB", "settings dialog failed", ex);
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.settings_save_failed, Toast.LENGTH_SHORT).show();
            }
        }
                return v;
	}

    /**
     * updateConfig reports success as a boolean. On false a toast is shown, unless the fragment
     * has no activity.
     */
    private void saveConfig(SaleDao saleDao, String camera, String layout, String sound, String mlayout, String lang) {
        boolean saved = saleDao.updateConfig(camera, layout, sound, mlayout, lang);
        if (!saved && getActivity() != null) {
            Toast.makeText(getActivity(), R.string.settings_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Falls back to the stored locale while the spinner is not yet assigned. Otherwise it maps the
     * spinner's current position.
     */
    private String getSelectedLanguageCode() {
        if (spinner == null) {
            return LocaleHelper.getLanguage(requireContext());
        }
        return getLanguageCode(spinner.getSelectedItemPosition());
    }

    /**
     * Positions outside the array, such as -1 when nothing is selected, give "th". Example:
     * position 1 with a three-entry code array returns the normalized second code.
     */
    private String getLanguageCode(int position) {
        String[] codes = getResources().getStringArray(R.array.language_codes);
        if (position >= 0 && position < codes.length) {
            return LocaleHelper.normalizeLanguage(codes[position]);
        }
        return "th";
    }

    /**
     * Compares normalized forms on both sides, so codes that differ only in their raw form still
     * match. With no match the first entry, position 0, is selected.
     */
    private int getLanguagePosition(String language) {
        String currentLanguage = LocaleHelper.normalizeLanguage(language);
        String[] codes = getResources().getStringArray(R.array.language_codes);
        for (int i = 0; i < codes.length; i++) {
            if (currentLanguage.equals(LocaleHelper.normalizeLanguage(codes[i]))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Does nothing if the fragment is detached. Otherwise it relaunches the app's launch activity
     * and finishes the current one.
     */
    private void restartApp() {
        if (getActivity() == null) {
            return;
        }

        Intent intent = getActivity()
                .getPackageManager()
                .getLaunchIntentForPackage(getActivity().getPackageName());

        if (intent != null) {
            // NEW_TASK with CLEAR_TASK starts the launcher activity in a fresh task and drops the
            // existing activity stack, so screens already built with the old language are not
            // kept.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        // Runs even when no launch intent was found, so in that case the activity just closes.
        getActivity().finish();
    }

    /**
     * Closes the dialog. No view in this file is wired to this method.
     */
    public void onClick(View v) {
		dismiss();
	}
    @Override
    public void onResume() {
        super.onResume();
        // Back button: ask for a restart if settings changed, otherwise dismiss the dialog
        getDialog().setOnKeyListener(new  DialogInterface.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {
                    if (ischange) {
                        new android.app.AlertDialog.Builder(getActivity())
                                .setTitle(R.string.alert)
                                .setMessage(R.string.restart_required)
                                .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    restartApp();
                                    }
                                })
                                .show();
                    } else {
                        dismiss();
                    }
                    // Returning true consumes the back key, so the dialog is not closed as well as
                    // the prompt being shown. Only the key's release acts, so one press acts once;
                    // its press and any other key return false and are handled as usual.
                    return true;
                } else {
                return false;
                }
            }
        });
    }
	/**
	 * Builds a device id from build properties. It joins "35" with seven digits, each being the
	 * length of a Build field modulo 10, and uses that string's hash as the high 64 bits of a
	 * UUID. The low bits come from the hash of the serial read by reflection, or of the fixed text
	 * "serial" if that read throws. Example: a 12-character BOARD adds the digit 2. The result
	 * depends only on these inputs, so the same device gives the same id each call.
	 */
	public static String getUniquePsuedoID() {
        String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10);
        String serial;
        try {
            // Reading the field by reflection means a missing SERIAL field, or a null value
            // causing an exception, takes the fallback branch.
            serial = Build.class.getField("SERIAL").get(null).toString();
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            serial = "serial";
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        }

    }

}
