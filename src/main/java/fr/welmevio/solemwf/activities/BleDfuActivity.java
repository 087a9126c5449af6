/*
 * Runs a DFU session with the product returned by mApp.getOrgProduct(). It first makes sure coarse
 * location permission is granted and, on Android M and later, that the GPS provider is on; any
 * refusal finishes the activity. Each path that clears those checks calls startDfu, which builds
 * the progress dialog, recreates the product's DFU file, puts colons into its address and hands
 * mDfuHandler to a new BLDFU. Messages on mDfuHandler move the dialog through its states and set
 * mResultCode, while a two-minute timeout, re-armed after each accepted step, covers silence.
 * endDfu then stops the BLE manager, returns mResultCode to the caller and drops the DFU file only
 * on success.
 */
package fr.welmevio.solemwf.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.BLDFU;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblshared.Product;

import java.io.InputStream;
import java.text.NumberFormat;

public class BleDfuActivity extends BaseActivity
{
    public static final int BLE_DFU_ACTIVITY = 4641;
    /**
     * Passed to setResult when a step reports failure or the end arrives below 100 percent. Its
     * value 1 differs from RESULT_OK (-1) and from the 0 that startDfu stores, which is how
     * mDfuHandler tells a finished run from one in progress.
     */
    public static final int RESULT_DFU_BLE_ERROR = 1;

    /**
     * Request code for the location settings screen; onActivityResult checks the GPS provider
     * again when the user comes back.
     */
    private static final int GPS_REQ = 5555;
    /**
     * Request code for the content picker launched by onSelectFileClicked.
     */
    private static final int SELECT_FILE_REQ = 4444;

    private ProgressDialog mProgressDialog;
    /**
     * Progress values are kept in fields so that the runnables posted to the UI thread read the
     * values from the latest message.
     */
    private int mProgress;
    private int mCurrentPart;
    private int mTotalParts;
    private BLDFU mBlDfu;
    private InputStream is;
    /**
     * Carries both the timeout and the end runnables, so endDfu can cancel whichever is still
     * pending with removeCallbacks.
     */
    private Handler mEndDfuHandler;
    private Runnable mEndDfuRunnable;
    private Runnable mTimeoutRunnable;
    /**
     * Holds the state of the run: 0 while it is going (set by startDfu), RESULT_OK after a
     * complete end message, RESULT_DFU_BLE_ERROR after a failed step. It is also the value handed
     * to setResult.
     */
    private int mResultCode;
    private Product mProduct;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The product is read once here; startDfu later rewrites its address with separators, and
        // endDfu uses its type and address to find the DFU file.
        mProduct = mApp.getOrgProduct();
        mEndDfuHandler = new Handler();
        mEndDfuRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                endDfu();
            }
        };

        mTimeoutRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                timeout();
            }
        };

        // Check location service permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // In the rationale branch, the request is only made after the user taps OK; in either
            // branch the answer arrives in onRequestPermissionsResult.
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                new AlertDialog.Builder(mThisActivity).setMessage(R.string.locationPermissionInfo).setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, CtesWFBL.MY_PERMISSIONS_REQUEST);
                    }
                }).create().show();
            }
            else
            {
                ActivityCompat.requestPermissions(mThisActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, CtesWFBL.MY_PERMISSIONS_REQUEST);
            }
        }
        else //Location permission is granted
        {
            // Check GPS provider if Marshmallow or later
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (mLocationManager != null))
            {
                if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                    // GPS is off. Non finishes the activity without calling setResult, and Oui
                    // opens location settings, with the check resuming in onActivityResult under
                    // GPS_REQ.
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setMessage(getResources().getString(R.string.locationPermissionInfo) + " " + getResources().getString(R.string.locationRequest));
                    adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            finish();
                        }
                    });
                    adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Intent enableLocationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            mThisActivity.startActivityForResult(enableLocationIntent, GPS_REQ);
                        }
                    });
                    AlertDialog alert = adb.show();
                    // The dialog cannot be dismissed by back or outside taps, so one of the two
                    // buttons must be picked; getButton is called after show because the buttons
                    // only exist once the dialog is created.
                    alert.setCancelable(false);
                    Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                    nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                    Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                }
                else
                {
                    startDfu();
                }
            }
            else
            {
                startDfu();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            // The settings screen's resultCode is not used; only the provider state on return
            // decides. If it is still off, the activity finishes; if it is on, the DFU starts.
            // Below M, or without a location manager, the DFU starts directly.
            case GPS_REQ:
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (mLocationManager != null))
                {
                    if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    {
                        finish();
                    }
                    else
                    {
                        // With the provider on, this check leads to startDfu.
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (mLocationManager != null))
                        {
                            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                            {
                                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                                adb.setMessage(getResources().getString(R.string.locationPermissionInfo) + " " + getResources().getString(R.string.locationRequest));
                                adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        finish();
                                    }
                                });
                                adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        Intent enableLocationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        mThisActivity.startActivityForResult(enableLocationIntent, GPS_REQ);
                                    }
                                });
                                AlertDialog alert = adb.show();
                                alert.setCancelable(false);
                                Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                                nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                                Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                            }
                            else
                            {
                                startDfu();
                            }
                        }
                        else
                        {
                            startDfu();
                        }
                    }
                }
                else
                {
                    startDfu();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case CtesWFBL.MY_PERMISSIONS_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Check GPS provider if Marshmallow or later
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (mLocationManager != null))
                    {
                        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                        {
                            // This is the same GPS dialog as in onCreate; Oui leads back through
                            // onActivityResult with GPS_REQ.
                            AlertDialog.Builder adb = new AlertDialog.Builder(this);
                            adb.setMessage(getResources().getString(R.string.locationPermissionInfo) + " " + getResources().getString(R.string.locationRequest));
                            adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    finish();
                                }
                            });
                            adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    Intent enableLocationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    mThisActivity.startActivityForResult(enableLocationIntent, GPS_REQ);
                                }
                            });
                            AlertDialog alert = adb.show();
                            alert.setCancelable(false);
                            Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                            nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                            Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                            pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                        }
                        else
                        {
                            startDfu();
                        }
                    }
                    else
                    {
                        startDfu();
                    }
                }
                else
                {
                    // When the permission is refused or the request is cancelled, the activity
                    // finishes with no DFU started and no result set.
                    finish();
                }
            break;
            default:
            break;
        }
    }

    /**
     * Must run before any updateProgress method, since it creates mProgressDialog. The dialog
     * starts indeterminate, with no number or percent text, until message 5 switches it to a bar.
     */
    private void setWidgets()
    {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        updateProgressTitle(mProduct.mGD.getName());
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressPercentFormat(null);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.connecting));
        mProgressDialog.show();
    }

    private void updateProgressTitle(String msg)
    {
        mProgressDialog.setTitle(msg);
    }

    /**
     * Inserts sep after every second character except the last. For example, "A1B2C3D4E5F6" with
     * ':' gives "A1:B2:C3:D4:E5:F6", an empty string returns empty, and odd length "ABC" gives
     * "AB:C".
     */
    private String macAdrWithSeparator(String macAdr, char sep)
    {

        String macAdrResult = "";
        if (macAdr.length() != 0)
        {
            for (int i = 0; i < macAdr.length() - 1; i++)
            {
                macAdrResult = macAdrResult + macAdr.charAt(i);
                if (((i + 1) % 2) == 0)
                {
                    macAdrResult = macAdrResult + sep;
                }
            }
            // The last character is appended outside the loop so that no separator follows it.
            macAdrResult = macAdrResult + macAdr.charAt(macAdr.length() - 1);
        }
        return macAdrResult;

    }


    /**
     * Ends the run whichever way it finished: timeout, failed step or end message.
     */
    private void endDfu()
    {
        mBlDfu = null;
        mApp.stopBleManager();
        // Cancels both pending runnables, so a timeout or a second end cannot run after the
        // activity finishes.
        mEndDfuHandler.removeCallbacks(mTimeoutRunnable);
        mEndDfuHandler.removeCallbacks(mEndDfuRunnable);

        // If DFU is ok: We no longer need DFU file
        if (mResultCode == RESULT_OK)
        {
            DataManager.dropDfuFile(mProduct.mMD.getType(), mProduct.mMD.getAddress());
        }

        // The caller receives RESULT_OK, RESULT_DFU_BLE_ERROR, or the 0 set by startDfu if the
        // timeout fired first.
        setResult(mResultCode);

        // The null check guards a dialog that is created only in setWidgets.
        if (mProgressDialog != null) mProgressDialog.dismiss();
        finish();
    }

    private void startDfu()
    {
        setWidgets();

        // Clean old DFU files if any
        if (DataManager.isDfuFileExist(mProduct.mMD.getType(), mProduct.mMD.getAddress()))
        {
            DataManager.dropDfuFile(mProduct.mMD.getType(), mProduct.mMD.getAddress());
        }

        // Create DFU file
        DataManager.createDfuFile(mProduct.mMD.getType(), mProduct.mMD.getAddress());

        try
        {
            // RAZ parameters
            mProgress = 0;
            mBlDfu = null;
            // 0 is neither RESULT_OK nor RESULT_DFU_BLE_ERROR, so the guard in mDfuHandler accepts
            // messages for this run.
            mResultCode = 0;

            String macAdr = null;

            // Addresses already holding a colon are kept. Others get one inserted every two
            // characters, and the result is written back into the product before BLDFU is built
            // from it.
            if (mProduct.mMD.getAddress().contains(":"))
            {
                macAdr = mProduct.mMD.getAddress();
            }
            else
            {
                macAdr = macAdrWithSeparator(mProduct.mMD.getAddress(), ':');
            }
            mProduct.mMD.setAddress(macAdr);

            // Start DFU
            mBlDfu = new BLDFU(mApp, this, mProduct, mDfuHandler);

        } catch (Exception e)
        {
        }

        // Timeout
        mEndDfuHandler.postDelayed(mTimeoutRunnable, 120000L);

    }

    //**********************************************************************************************
    //********************************** INTENT FILE MANAGER FOR DFU ********************************
    //**********************************************************************************************
    public void onSelectFileClicked(View view)
    {
        // Asks for any openable binary content. resolveActivity returns null when no app handles
        // ACTION_GET_CONTENT, and then nothing is launched.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/octet-stream");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (intent.resolveActivity(getPackageManager()) != null)
        {
            startActivityForResult(intent, SELECT_FILE_REQ);
        }
    }


    //**********************************************************************************************
    //******************************************** HANDLER CALLBACK CODE *******************************
    //**********************************************************************************************
    private void timeout()
    {
        // Update UI
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Fired by the two-minute timeout. The title switches to the failure text and
                // endDfu follows two seconds later; mResultCode is left as is.
                updateProgressTitle(getString(R.string.echectransmit));
            }
        });

        // Leave
        mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000L);
    }

    /**
     * Message 5 leaves the indeterminate connecting state for a determinate bar with the update
     * message.
     */
    private void updateProgressOnDfuStart()
    {
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMessage(getString(R.string.majencours));
    }


    /**
     * Used for message 8, which always passes 100; it shows a plain percent with no part counter.
     */
    private void updateProgressOnDfuProgression(int progress)
    {
        mProgressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgress(progress);
    }

    /**
     * Maps one part's percent onto the whole run. With totalParts 3, currentPart 2 and progress
     * 50, integer division gives 50/3 + 1*100/3 = 16 + 33 = 49, shown with "2/3". With one part or
     * fewer, the raw percent is shown and the number format is left as it was.
     */
    private void updateProgressOnDfuProgression(int progress, int currentPart, int totalParts)
    {
        mProgressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
        if (totalParts > 1)
        {
            progress = progress / totalParts + (currentPart - 1) * 100 / totalParts;
            mProgressDialog.setProgressNumberFormat(String.format("%d/%d", currentPart, totalParts));

        }
        mProgressDialog.setProgress(progress);
    }


    /**
     * Message 10 returns the dialog to the indeterminate connecting state, clearing both text
     * formats.
     */
    private void updateProgressOnDfuAdvI()
    {
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressPercentFormat(null);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.connecting));
    }

    /**
     * Runs after case 11 has set mResultCode, so the message reflects the outcome just decided.
     */
    private void updateProgressOnDfuEnd()
    {
        mProgressDialog.setProgressPercentFormat(null);
        mProgressDialog.setProgressNumberFormat(null);
        if (mResultCode == RESULT_OK)
        {
            mProgressDialog.setMessage(getString(R.string.majterminee));
        }
        else
        {
            mProgressDialog.setMessage(getString(R.string.majechouee));
        }

    }


    /**
     * Created in a field initializer without a Looper, so it is bound to the thread that builds
     * the activity. BLDFU receives it, and each message carries the step in msg.what plus a bundle
     * with the result and parameters.
     */
    protected Handler mDfuHandler = new Handler()
    {

        public void handleMessage(Message msg)
        {

            // Ignore messages once the DFU has failed or succeeded
            if (mResultCode != RESULT_DFU_BLE_ERROR && mResultCode != RESULT_OK)
            {
                // Bundle.getInt returns 0 for a missing key, so a message without this entry is
                // treated as a failed step.
                int result = msg.getData().getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT");

                // Remove timeout
                mEndDfuHandler.removeCallbacks(mTimeoutRunnable);

                if (result != 1)
                {
                    // From here on the guard above drops all later messages. The failure title
                    // shows and endDfu runs two seconds later, with no new timeout armed.
                    mResultCode = RESULT_DFU_BLE_ERROR;
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateProgressTitle(getString(R.string.majechouee));
                        }
                    });
                    mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000L);
                }
                else
                {
                    switch (msg.what)
                    {
                        case 5:
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    updateProgressOnDfuStart();
                                }
                            });
                            break;

                        case 8:
                        {
                            mProgress = 100;
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    updateProgressOnDfuProgression(mProgress);
                                }
                            });
                        }
                        break;
                        case 9:
                        {
                            // These keys carry the part's percent, its index and the part count.
                            // They are copied to fields for the UI runnable, and mProgress keeps
                            // the raw part percent, not the scaled one.
                            int progress = msg.getData().getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE");
                            int currentPart = msg.getData().getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE2");
                            int totalParts = msg.getData().getInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE3");
                            mProgress = progress;
                            mCurrentPart = currentPart;
                            mTotalParts = totalParts;
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    updateProgressOnDfuProgression(mProgress, mCurrentPart, mTotalParts);
                                }
                            });
                        }
                        break;
                        case 10:
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    updateProgressOnDfuAdvI();
                                }
                            });
                            break;

                        case 11:
                        {
                            // Success needs the last stored percent to be 100, from message 8 or
                            // from a message 9 carrying 100. Otherwise the end is reported as failed.
                            if (mProgress == 100)
                            {
                                // RESULT_OK makes endDfu drop the DFU file and makes the guard
                                // above ignore further messages.
                                mResultCode = RESULT_OK;
                            }
                            else
                            {
                                mResultCode = RESULT_DFU_BLE_ERROR;
                            }

                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    updateProgressOnDfuEnd();
                                }
                            });

                            mEndDfuHandler.postDelayed(mEndDfuRunnable, 2000L);
                        }
                        break;
                        default:
                            break;
                    }

                    // Add 2mn timeout for triggering of next step
                    if (mResultCode != RESULT_OK)
                    {
                        // Each accepted step except a successful end re-arms the timeout, so the
                        // run fails if the next step is late. After a failed end, endDfu clears it
                        // before it can fire.
                        mEndDfuHandler.postDelayed(mTimeoutRunnable, 120000L);
                    }
                }
            }
        }
    };
}
