/*
 * Gives every screen built on it the options menu. One item opens the downloads list with a slide
 * animation. The other lets the user pick a download folder with the system tree picker, shown
 * after the StorageFramework dialog when getSAFtutorial is true. The picked tree comes back in
 * onActivityResult, is turned into a file path and is saved through SmartPreferences.
 */
package com.tormenix.forshared.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.tormenix.forshared.R;
import com.tormenix.forshared.fragment.StorageFramework;
import com.tormenix.forshared.utils.SmartPreferences;

/**
 * Base of the app's screens: leaving the app, and the options menu with the downloads screen and
 * the choice of the download folder.
 */
public class Menu extends AppCompatActivity {

    /**
     * Request code that tells the folder picker's result apart in onActivityResult.
     */
    private static final int REQUEST_FOLDER = 113;

    /**
     * Closes this screen; on the start screen that ends the app.
     */
    public void exitApp() {
        finish();
    }

    /**
     * Closes every screen of the app below and including this one.
     */
    public void exitApps() {
        finishAffinity();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_downloads) {
            startActivity(new Intent(this, DownloadList.class));
            overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
            return true;
        }
        if (item.getItemId() == R.id.menu_folder) {
            // With the dialog, the picker opens from its continue callback, so it appears only
            // once the user continues.
            if (new SmartPreferences(this).getSAFtutorial()) {
                StorageFramework storageFramework = new StorageFramework();
                storageFramework.onContinues(new StorageFramework.ContinueListener() {
                    @Override
                    public void onContinues() {
                        openFolderPicker();
                    }
                });
                storageFramework.show(getFragmentManager(), "storageframework");
            } else {
                openFolderPicker();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openFolderPicker() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER);
    }

    /**
     * The picked tree ("primary:Music/x", or "XXXX-XXXX:x" on a removable card) becomes the save
     * path; downloads then go to the Downloads folder first and are copied there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FOLDER && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // The tree document id is split at its first colon only: the volume comes before it
            // and the folder inside the volume after it. Example: "primary:Download" gives the
            // external storage root plus "/Download", while "primary:" gives the root itself. Any
            // other volume is looked for under /storage.
            String[] volumePath = DocumentsContract.getTreeDocumentId(uri).split(":", 2);
            String root = "primary".equals(volumePath[0])
                    ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/storage/" + volumePath[0];
            // An id without a colon, or with nothing after the colon, selects the whole volume.
            String path = (volumePath.length > 1 && !volumePath[1].isEmpty()) ? root + "/" + volumePath[1] : root;
            new SmartPreferences(this).updateSavePath(path, true);
            Toast.makeText(this, getString(R.string.download_folder_set, path), Toast.LENGTH_LONG).show();
        }
    }
}
