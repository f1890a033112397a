/*
 * Shows a full-screen registration dialog where the user reads this device's machine ID, enters a
 * license code, and installs it through LicenseManager. The code can be typed, pasted, or scanned
 * as a QR code in SCActivity. Every entry path ends in validateAndRegister, which installs the
 * code, refreshes the status and details text through updateStatus, shows a toast, and on success
 * opens a confirmation dialog that can close the app's task. The dialog can be dismissed only
 * while the stored license validates at creation; clearing the license or a successful install
 * makes it non-cancelable. Two flags, registrationInProgress and successDialogVisible, drop a new
 * install attempt while one is running or while the success dialog is up.
 */
package com.teldetro.pos.ui.inventory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teldetro.pos.R;
import com.teldetro.pos.license.LicenseManager;
import com.teldetro.pos.license.LicensePayload;
import com.teldetro.pos.license.LicenseValidationResult;
import com.teldetro.pos.license.MachineIdProvider;
import com.teldetro.pos.ui.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RegFragment extends DialogFragment {
    /**
     * Request code passed to startActivityForResult for the scanner; onActivityResult ignores
     * results carrying any other code.
     */
    private static final int REQUEST_SCAN_LICENSE = 4102;
    private EditText licenseCode;
    private TextView statusView;
    private TextView detailsView;
    private Button confirmButton;
    private Button clearButton;
    private MainActivity main;
    /**
     * True only for the duration of LicenseManager.install, so a repeated tap or scan during that
     * call is dropped.
     */
    private boolean registrationInProgress;
    /**
     * True from the moment the success dialog is shown until its negative button is pressed; while
     * true, validateAndRegister does nothing.
     */
    private boolean successDialogVisible;

    /**
     * Keeps the activity so the clear button can report that the license was removed; if main is
     * null that callback is skipped.
     */
    public RegFragment(MainActivity mainActivity) {
        this.main = mainActivity;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Stretches the dialog window to the full screen; the null checks cover a fragment shown
        // without a dialog or whose window does not exist yet.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialogFullscreen);
        View view = inflater.inflate(R.layout.activity_reg, container, false);
        getDialog().setTitle(R.string.register);

        // Read once and shared by the read-only field and the copy button, so both always use the
        // same value.
        final String machineId = MachineIdProvider.getMachineId();
        EditText machineIdText = view.findViewById(R.id.txtsname);
        machineIdText.setText(machineId);
        // A null key listener makes the field non-editable while it still shows the ID.
        machineIdText.setKeyListener(null);
        licenseCode = view.findViewById(R.id.txtsname4);
        statusView = view.findViewById(R.id.txtsname2);
        detailsView = view.findViewById(R.id.license_details);
        confirmButton = view.findViewById(R.id.buttonsave);
        clearButton = view.findViewById(R.id.buttoncancel);

        Button copyButton = view.findViewById(R.id.buttoncopy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard(machineId);
                Toast.makeText(getActivity(), R.string.copied_success, Toast.LENGTH_SHORT).show();
            }
        });

        Button scanButton = view.findViewById(R.id.buttonscan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SCActivity.class);
                // Asks the scanner to accept QR codes only; because the fragment starts the
                // activity, the result comes back to this fragment's onActivityResult.
                intent.putExtra(SCActivity.EXTRA_QR_ONLY, true);
                startActivityForResult(intent, REQUEST_SCAN_LICENSE);
            }
        });

        Button pasteButton = view.findViewById(R.id.buttonpaste);
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pasteLicenseCode();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A code that is empty after trimming is rejected here with a toast and never
                // reaches LicenseManager. Typed codes pass fromQrScan false, so install errors
                // keep their own message.
                String code = licenseCode.getText().toString().trim();
                if (code.length() == 0) {
                    Toast.makeText(getContext(), R.string.registration_code_required, Toast.LENGTH_SHORT).show();
                    return;
                }
                validateAndRegister(code, false);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is computed again from LicenseManager after clearing rather than
                // assumed, and from here on the dialog cannot be dismissed with back or an outside
                // tap.
                LicenseManager.clear(getContext());
                licenseCode.setText("");
                LicenseValidationResult result = LicenseManager.validate(getContext());
                updateStatus(result);
                setCancelable(false);
                Toast.makeText(getContext(), R.string.license_cleared, Toast.LENGTH_SHORT).show();
                if (main != null) {
                    main.onLicenseCleared();
                }
            }
        });

        // A dialog opened while the stored license validates can be dismissed; otherwise it
        // cannot.
        LicenseValidationResult status = LicenseManager.validate(getContext());
        setCancelable(status.valid);
        updateStatus(status);
        return view;
    }

    /**
     * Takes a code delivered from outside the fragment. Null is ignored, and the code is treated
     * as scanned, so an EMPTY or INVALID_FORMAT result gets the QR-specific message.
     */
    public void SetBarcode(String code) {
        if (code != null) {
            licenseCode.setText(code);
            licenseCode.requestFocus();
            validateAndRegister(code, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SCAN_LICENSE) {
            return;
        }
        // A cancelled scan leaves the field unchanged. A missing text extra becomes an empty
        // string, which still goes through validateAndRegister so the attempt runs and its result
        // is shown.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String factoryId = data.getStringExtra(SCActivity.EXTRA_SCAN_TEXT);
            if (factoryId == null) {
                factoryId = "";
            }
            licenseCode.setText(factoryId);
            licenseCode.requestFocus();
            validateAndRegister(factoryId, true);
        }
    }

    /**
     * Installs code and reports the result. The try/finally clears registrationInProgress even
     * when install throws. updateStatus re-enables the confirm button, so on success it is
     * disabled again afterwards. The QR message override also comes after updateStatus because it
     * replaces the status line that call just wrote. Example: a scanned text that install reports
     * as INVALID_FORMAT shows the fixed QR message in both the status line and the toast, while
     * the same text typed in shows result.thaiMessage.
     */
    private void validateAndRegister(String code, boolean fromQrScan) {
        if (registrationInProgress || successDialogVisible) {
            return;
        }

        registrationInProgress = true;
        confirmButton.setEnabled(false);
        LicenseValidationResult result;
        try {
            result = LicenseManager.install(getContext(), code);
        } finally {
            registrationInProgress = false;
        }

        updateStatus(result);
        String message = result.thaiMessage;
        if (fromQrScan && (result.error == LicenseValidationResult.Error.EMPTY
                || result.error == LicenseValidationResult.Error.INVALID_FORMAT)) {
            message = "QR Code ไม่ใช่ License ที่ถูกต้อง";
            statusView.setText("สถานะ: " + message);
        }

        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();

        if (result.valid) {
            setCancelable(false);
            confirmButton.setEnabled(false);
            showRegistrationSuccessDialog();
        }
    }

    /**
     * Shows a modal dialog that back and outside taps cannot cancel; nothing is shown once the
     * fragment is detached. The positive button calls finishAffinity, closing this activity and
     * those below it in its task. The negative button clears successDialogVisible and re-enables
     * confirm so another code can be installed, while the fragment stays non-cancelable.
     */
    private void showRegistrationSuccessDialog() {
        if (successDialogVisible || getActivity() == null) {
            return;
        }
        successDialogVisible = true;

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("ลงทะเบียนสำเร็จ")
                .setMessage("ต้องปิดและเปิดแอปใหม่เพื่อเริ่มใช้งาน License")
                .setCancelable(false)
                .setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.finishAffinity();
                        }
                    }
                })
                .setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        successDialogVisible = false;
                        confirmButton.setEnabled(true);
                        setCancelable(false);
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Copies only the first clip item into the field, coerced to text and trimmed. It does not
     * validate, so the user still presses confirm. A missing or empty clipboard leaves the field
     * as it was.
     */
    private void pasteLicenseCode() {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() <= 0) {
            return;
        }
        CharSequence text = clip.getItemAt(0).coerceToText(getContext());
        if (text != null) {
            licenseCode.setText(text.toString().trim());
        }
    }

    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The label is only the clip's description; the machine ID is the clip's text.
            clipboard.setPrimaryClip(ClipData.newPlainText("Machine ID", text));
        }
    }

    /**
     * Refreshes the status line, buttons and details for a result. The clear button is enabled
     * only while a non-empty code is stored, whatever the result says. Details list the payload
     * only when the result is valid and carries one; otherwise they show just this device's
     * machine ID.
     */
    private void updateStatus(LicenseValidationResult result) {
        statusView.setText(result.valid ? "สถานะ: ใช้งานได้" : "สถานะ: " + result.thaiMessage);
        confirmButton.setEnabled(true);
        clearButton.setEnabled(LicenseManager.storedCode(getContext()).length() > 0);
        if (result.valid && result.payload != null) {
            LicensePayload payload = result.payload;
            // Sorting a copy leaves payload.features unchanged; for example [reports, cashier] is
            // shown as "cashier, reports".
            List<String> features = new ArrayList<>(payload.features);
            Collections.sort(features);
            detailsView.setText(
                    "ลูกค้า: " + payload.customer + "\n"
                    + "Machine ID: " + payload.machineId + "\n"
                    + "Product: " + payload.product + "\n"
                    + "Type: " + payload.licenseType + "\n"
                    + "Features: " + join(features) + "\n"
                    + "Issued UTC: " + payload.issuedAt + "\n"
                    + "Expires UTC: " + (payload.expiresAt == null ? "ไม่หมดอายุ" : payload.expiresAt) + "\n"
                    + "Key ID: " + payload.keyId);
        } else {
            detailsView.setText("Machine ID: " + MachineIdProvider.getMachineId());
        }
    }

    /**
     * Joins with ", " and no trailing separator; an empty list gives an empty string.
     */
    private static String join(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(values.get(i));
        }
        return builder.toString();
    }
}
