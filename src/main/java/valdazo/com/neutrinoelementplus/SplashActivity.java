/*
 * Shows an animated splash screen and keeps HomeActivity closed until the user accepts a
 * disclaimer. A one-shot Timer fires after four seconds and posts to a Handler, so checkTimeout
 * runs on the main thread. It stops the animation and reads the JSON list DISTIData.nbbArray from
 * private storage. It then opens the home screen or shows the disclaimer dialog. The dialog
 * callbacks write the accept or decline string into index 0 of that shared list and save it to the
 * same file.
 */
package valdazo.com.neutrinoelementplus;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends FragmentActivity implements DisclaimerDialogFragment.NoticeDialogListener
{

	//Global class variables
	private static final String TAG = "Neutrino Splash";

	/**
	 * Fetched once when the activity is constructed; onResume and showAlert use it with the same
	 * tag, so onResume can find the dialog that showAlert added.
	 */
	private final FragmentManager fragMan = getSupportFragmentManager();

	boolean disclaimerAcceptance;

	private FileInputStream fileIn;

	private FileOutputStream fileOut;

	private AnimationDrawable neutrinoAnimation;

	private Handler timeHandler;

	private Timer updateTimer;
	private TimerTask updateTask;

	private static String arrayString;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		//Animate the start of the application
		final ImageView view = findViewById(R.id.imageViewSplash);

		view.setBackgroundResource(R.drawable.splash);

		// Seeds index 0 with the declined string, so the dialog callbacks have a slot to overwrite
		// and a first-run save records a refusal.
		if (DISTIData.nbbArray == null)
		{
			DISTIData.nbbArray = new ArrayList<>();
			DISTIData.nbbArray.add(0, getResources().getString(R.string.disclaimerNO));
		}



		neutrinoAnimation = (AnimationDrawable) view.getBackground();

		//Animation startup
		neutrinoAnimation.start();

		// animation timer
		timeHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				checkTimeout();
			}
		};
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Cancelling here stops a pending four-second check from firing while the activity is
		// hidden; onResume schedules a fresh one.
		if (updateTimer != null)
		{
			updateTimer.cancel();
			updateTimer.purge();
			updateTimer = null;

		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		//Start animation timer, unless the disclaimer is already showing
		if (fragMan.findFragmentByTag("Alert Dialog Fragment") == null)
			startTimer();

		disclaimerAcceptance = false;

	}

	private void startTimer()
	{

		//Timer for animation
		updateTask = new TimerTask()
		{
			@Override
			public void run()
			{
				timeHandler.sendEmptyMessage(0);
			}
		};

		updateTimer = new Timer();

		updateTimer.schedule(updateTask, 4000L);
	}

	private void checkTimeout()
	{

		neutrinoAnimation.stop();

		if (updateTimer != null)
		{
			updateTimer.cancel();
			updateTimer.purge();
			updateTimer = null;

		}


		fileCheck();

		if (disclaimerAcceptance)
		{
			goHome();
		}

	}

	private void showAlert()
	{
		DialogFragment newFragment = new DisclaimerDialogFragment();

		newFragment.show(fragMan, "Alert Dialog Fragment");

	}

	private void fileCheck()
	{
		boolean readFail = false;
		try
		{
			fileIn = openFileInput(DISTIData.fileName);

			if (fileIn !=null)
			{
				arrayString = null;

				byte[] input = new byte[fileIn.available()];

				fileIn.read(input);

				arrayString = new String(input, StandardCharsets.UTF_8);

				Gson gson = new Gson();

				// Gson decodes the JSON array into a raw ArrayList that replaces the shared list;
				// acceptance is then a membership test for the accepted string anywhere in it, not
				// only at index 0.
				ArrayList stored = gson.fromJson(arrayString, ArrayList.class);

				//An empty file keeps the list as it is
				if (stored != null)
					DISTIData.nbbArray = stored;

				if (!DISTIData.nbbArray.contains(getResources().getString(R.string.disclaimerYES)))
				{
					disclaimerAcceptance = false;

					showAlert();
				}
				else
					disclaimerAcceptance = true;

				fileIn.close();
			}
			else
			{
				Log.i(TAG, "File Empty");
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();

			readFail = true;
		}

		//File operation failed
		if (readFail)
		{
			fileWrite();

			showAlert();
		}


	}

	private void fileWrite()
	{

		if (DISTIData.nbbArray != null)
		{
			try
			{
				arrayString = null;

				Gson gson = new Gson();

				arrayString = gson.toJson(DISTIData.nbbArray);


				fileOut = openFileOutput(DISTIData.fileName, Context.MODE_PRIVATE);

				fileOut.write(arrayString.getBytes(Charset.forName("UTF-8")));

				fileOut.close();

			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}


	private void goHome()
	{
		Intent intent = new Intent(SplashActivity.this, HomeActivity.class);

		startActivity(intent);

		//Close activity
		finish();
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog)
	{
		// Index 0 is the slot seeded in onCreate; once the accepted string is saved there, the
		// next fileCheck finds it and skips the dialog.
		DISTIData.nbbArray.set(0, getResources().getString(R.string.disclaimerYES));

		disclaimerAcceptance = true;

		fileWrite();

		goHome();
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog)
	{
		// Saves the refusal to disk, then shows the dialog again, so the home screen stays out of
		// reach until the user accepts.
		DISTIData.nbbArray.set(0, getResources().getString(R.string.disclaimerNO));

		disclaimerAcceptance = false;

		fileWrite();

		//Disclaimer is not accepted, force decision
		Toast.makeText(this, getResources().getString(R.string.mustAccept), Toast.LENGTH_LONG).show();

		//Show the disclaimer dialog
		showAlert();
	}

}
