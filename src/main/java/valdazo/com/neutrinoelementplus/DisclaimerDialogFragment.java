package valdazo.com.neutrinoelementplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/*
 * Disclaimer shown by SplashActivity on a first run. The user must accept or decline; the dialog
 * cannot be cancelled, and each answer goes to the activity that shows it.
 */
public class DisclaimerDialogFragment extends DialogFragment
{
	public interface NoticeDialogListener
	{
		void onDialogPositiveClick(DialogFragment dialog);

		void onDialogNegativeClick(DialogFragment dialog);
	}

	private NoticeDialogListener listener;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		listener = (NoticeDialogListener) context;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		setCancelable(false);

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.disclaimerTitle)
				.setMessage(R.string.disclaimerText)
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						listener.onDialogPositiveClick(DisclaimerDialogFragment.this);
					}
				})
				.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						listener.onDialogNegativeClick(DisclaimerDialogFragment.this);
					}
				})
				.create();
	}
}
