/*
 * Dialog without a title bar that shows the storageframework layout. Its checkbox stores the
 * inverse of its state through updateSAFtutorial, and its continue button dismisses the dialog and
 * then calls the registered ContinueListener. onContinues must register a listener before continue
 * is pressed, as the listener is called without a null check.
 */
package com.tormenix.forshared.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.tormenix.forshared.R;
import com.tormenix.forshared.utils.SmartPreferences;

@SuppressWarnings("unused")
public class StorageFramework extends DialogFragment {
    private ContinueListener continueListener;

    public void onContinues(ContinueListener continueListener) {
        this.continueListener = continueListener;
    }

    public interface ContinueListener {
        void onContinues();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog gets its content, which is
        // added later from onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.storageframework, container);
        final SmartPreferences smartPreferences = new SmartPreferences(getActivity());
        Button buttonContinue = v.findViewById(R.id.buttonContinue);
        final CheckBox dontshow = v.findViewById(R.id.dontshow);
        dontshow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The stored flag is the opposite of the checkbox: checked stores false, unchecked
                // stores true.
                if (dontshow.isChecked()) {
                    smartPreferences.updateSAFtutorial(false);
                } else {
                    smartPreferences.updateSAFtutorial(true);
                }
            }
        });
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, so the listener runs after dismissal has been
                // requested.
                dismiss();
                continueListener.onContinues();
            }
        });
        return v;
    }
}
