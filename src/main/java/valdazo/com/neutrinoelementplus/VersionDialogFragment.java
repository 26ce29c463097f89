/*
 * Shows an alert with one OK button and passes the tap back to the hosting activity through
 * NoticeDialogListener. The listener is captured in onAttach, before onCreateDialog builds the
 * AlertDialog, and the button's click handler calls it with this fragment.
 */
package valdazo.com.neutrinoelementplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/*
 * Tells that the connected unit's version is not supported by this app.
 * Its button goes to the activity that shows it.
 */
public class VersionDialogFragment extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
    }

    private NoticeDialogListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host context that does not implement NoticeDialogListener throws ClassCastException
        // here, when the fragment attaches, rather than later when the button is tapped.
        listener = (NoticeDialogListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.versionTitle)
                .setMessage(R.string.versionText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogPositiveClick(VersionDialogFragment.this);
                    }
                })
                .create();
    }
}
