/*
 * Browses folders starting from "/sdcard/" so the user can pick firmware binaries, and returns the
 * chosen paths to the caller as a result intent. The request code held by App decides which names
 * are accepted and which result extras are filled. mTitreStr is the current folder path: it grows
 * when a folder entry is tapped and shrinks on back until the root is reached, and each change
 * reloads mFiles through OtafuUtils.getFiles into a new adapter.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.httplink.CtesHTTPWF;
import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.OtafuUtils;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.OtafuListAdapter;

import java.util.ArrayList;

public class OtafuListActivity extends AppCompatActivity {

	private boolean customTitleSupported;

	private OtafuListActivity mActivity;
	private String mTitreStr;
	private TextView tvTitleText;

	/**
	 * 1, 2 and 3 select the three kinds of update handled in onItemSelected; any other value
	 * rejects every file.
	 */
	private int requestcode;

	private ArrayList<String> mFiles;
	private OtafuListAdapter adapter;
	private ListView mList;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.otafu_listview);
		mActivity = this;

		mList = (ListView) findViewById(R.id.listotafu);
		mFiles = getIntent().getStringArrayListExtra("ListOfFiles");
		requestcode = ((App)getApplication()).getOtafuRequestCode();
		if (requestcode == 1) { //Fw updates
			// All three known codes keep only ".bin" entries from the list passed in
			// "ListOfFiles".
			mFiles = OtafuUtils.filterFilesWithExtension(mFiles,".bin");
		} else if (requestcode == 2) { // WLan firmware updates
			mFiles = OtafuUtils.filterFilesWithExtension(mFiles,".bin");
		} else if (requestcode == 3) { // WD fw
			mFiles = OtafuUtils.filterFilesWithExtension(mFiles,".bin");
		}

		tvTitleText = (TextView) findViewById(R.id.titleText);

		adapter = new OtafuListAdapter(this, mFiles);
		// Folder entries are appended to this path, so it must end with "/" for the joined paths
		// to be valid.
		mTitreStr = "/sdcard/";
		setTitle(mTitreStr);	
		mList.setAdapter(adapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String item = (String) mList.getAdapter().getItem(position);

				// Entries containing "/" are treated as folders: the path becomes, for example,
				// "/sdcard/" + "fw/" = "/sdcard/fw/" and that folder is listed.
				if (item.contains("/")) {
					// it is a directory
					mTitreStr = mTitreStr + item;

					mActivity.setTitle(mTitreStr);

					mFiles = OtafuUtils.getFiles(mTitreStr);
					adapter = new OtafuListAdapter(mActivity, mFiles);
					mList.setAdapter(adapter);
				} else {
					// it is a file
					onItemSelected(item, view);	
				}

			}
		});
	}

	@Override
	public void onBackPressed() {

		String parentPath = OtafuUtils.getParentPath(mTitreStr);
		// The root is matched by exact text, so back only finishes the activity from "/sdcard/"
		// itself.
		if(mTitreStr.equals("/sdcard/")){
			finish();
			return;
		}
		mFiles = OtafuUtils.getFiles(parentPath);

		mTitreStr = parentPath;
		setTitle(mTitreStr);

		adapter = new OtafuListAdapter(this, mFiles);

		mList.setAdapter(adapter);
	}

	/**
	 * Checks the tapped name against the current request code and, if accepted, returns its full
	 * path and finishes; otherwise it shows a toast and stays open.
	 */
	public void onItemSelected(String item, View v) {
		String tempFilePath = "";
		String path = mTitreStr;
		Intent resultIntent = new Intent();
		if (requestcode == 1) { //Fw update
			if (item.contains("app1") && item.endsWith(".bin")) {
				// get app2 path	
				String app2FilePath = OtafuUtils.checkFileExistsWithPath(OtafuUtils.replaceString(item, "app1", "app2"), path);
				// The app2 path stays empty when no matching file is found, and the app1 file is
				// still returned.
				if (OtafuUtils.isNotNullOREmpty(app2FilePath)) {
					tempFilePath = tempFilePath + path + app2FilePath;
				}
				// set app 1 path
				path = path + item;									
				// For item "x_app1.bin" in "/sdcard/fw/", APP1 becomes "/sdcard/fw/x_app1.bin".
				resultIntent.putExtra(CtesHTTPWF.APP1FILE_IDENTIFIER, path);
				resultIntent.putExtra(CtesHTTPWF.APP2FILE_IDENTIFIER, tempFilePath);
				setResult(RESULT_OK, resultIntent);
				finish();
			} else {
				OtafuUtils.showToast(this, "Please select the right binaries");
			}

		} else if (requestcode == 2) { //Wlan fw update
			// WLAN files must contain "wlan", "WFW" or "wfw" and end with ".bin".
			if (item.contains("wlan") || item.contains("WFW") || item.contains("wfw")) {
				if (item.endsWith(".bin")) {
					// get WLan path
					String WlanFilePath = OtafuUtils.checkFileExistsWithPath(item, path);
					if (OtafuUtils.isNotNullOREmpty(WlanFilePath)) {
						tempFilePath = tempFilePath + path + WlanFilePath;
					}
					resultIntent.putExtra(CtesHTTPWF.WLANFILE_IDENTIFIER,tempFilePath);					
					setResult(RESULT_OK, resultIntent);
					finish();
				} else {
					OtafuUtils.showToast(this, "Please select the right binaries");
				}

			} else {
				OtafuUtils.showToast(this, "Please select the right binaries");
			}
		}   else if (requestcode == 3) { // WD fw update
			// Any ".bin" file is accepted for this code; the path is left empty if
			// checkFileExistsWithPath returns null or an empty value.
			if (item.endsWith(".bin")) {
				if (item.endsWith(".bin")) {								
					String WebImageFilePath = OtafuUtils.checkFileExistsWithPath(item, path);									
					if (OtafuUtils.isNotNullOREmpty(WebImageFilePath)) {
						tempFilePath = tempFilePath + path + WebImageFilePath;
					}
					resultIntent.putExtra(CtesHTTPWF.WEBPACKAGE_IDENTIFIER, tempFilePath);		
					setResult(RESULT_OK, resultIntent);
					finish();
				} else {
					OtafuUtils.showToast(this, "Please select the right binaries");
				}           
			} else {
				OtafuUtils.showToast(this, "Please select the right binaries");
			}
		} else {
			// Reached when the request code is not 1, 2 or 3, so no file can be chosen.
			OtafuUtils.showToast(this, "Please select the right binaries");
		}

	}
}
