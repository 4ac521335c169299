/*
 * Runs the startup sequence that leads to MainPage. The stages run in order: an online check, the
 * native validSign result, a server update check, a blocking probe of the ping URL, a token
 * request through SmartLogin, and a storage permission request. Each stage calls the next on
 * success. Otherwise it shows a non-cancelable dialog whose buttons retry that stage, skip ahead
 * or call exitApp. The static fields hold objects shared with other screens. The broadcast
 * receiver relays DownloadService progress and stop broadcasts to whichever of them are currently
 * non-null.
 */
package com.tormenix.forshared.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tormenix.forshared.R;
import com.tormenix.forshared.adapter.DownloadListAdapter;
import com.tormenix.forshared.db.DownloadDB;
import com.tormenix.forshared.dm.DownloadService;
import com.tormenix.forshared.utils.GlobalUtils;
import com.tormenix.forshared.utils.GoogleLibs;
import com.tormenix.forshared.utils.SmartConnection;
import com.tormenix.forshared.utils.SmartLogin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Menu {

    private Context context;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only runs its grant
     * checks for results that carry this value.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Set only on API 23 and above, where it records whether WRITE_EXTERNAL_STORAGE is already
     * granted; below 23 it stays false, but getPermittion's version test skips the request anyway.
     */
    private boolean getPermission = false;

    private Resources res;
    private GlobalUtils globalUtils;
    /**
     * Data URI of the launching intent, captured only when the device is online.
     */
    private Uri intentData;
    private ProgressBar progressBar;

    static {
        // Runs once when the class is loaded, before onCreate, so the native validSign method is
        // available when onCreate calls it.
        System.loadLibrary("nganjuk");
    }

    /**
     * Assigned in onCreate only on the online path; MainPage reads this field directly, so it is
     * filled only after this activity has taken that path.
     */
    public static GoogleLibs googleLibs;
    /**
     * These three are set by other screens; the broadcast receiver null-checks each before
     * forwarding, so any of them may be null at any time.
     */
    public static ViewFiles viewFiles = null;
    public static DownloadProgress downloadProgress = null;
    public static DownloadListAdapter downloadListAdapter = null;

    /**
     * Probed by checkBlocked and opened in an external app by the Check button of
     * dialogRetryBlocked.
     */
    private String urlShared = "http://api.4shared.com/dev/ping.jsp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = this;

        DownloadDB downloadDB = new DownloadDB(this);

        // Registered before the online branch, so the unregisterReceiver call in onDestroy has a
        // matching registration whichever path onCreate takes.
        initBroadcastReceiver();

        res = getResources();
        globalUtils = new GlobalUtils(this);
        progressBar = findViewById(R.id.progressBar);

        TextView appVer = findViewById(R.id.appVer);

        String versionName = "2";
        appVer.setText(res.getString(R.string.app_name) + " v" + versionName);

        // When offline, the sequence stops here with an exit-only dialog and none of the later
        // stages run.
        if (!globalUtils.isOnline()) {
            dialogNotOnline();
        } else {
            // @ - Google Libraries
            googleLibs = new GoogleLibs(this);
            googleLibs.analistycs();

            Intent intent = getIntent();
            if (intent != null) {
                intentData = intent.getData();
            }

            // The native result gates everything that follows: false leads to an exit-only dialog,
            // and true starts the update check.
            boolean validSign = validSign(this);
            if (!validSign) {
                dialogUnauthorized();
            } else {
                // @ - Check Update
                checkUpdate();
            }
        }
    }

    // @ - check for update
    private void checkUpdate() {
        // Compares the installed versionCode with the one the server returns; a failed package
        // lookup or JSON build ends in the retryable error dialog.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Final so the anonymous response handler below can read it when the reply arrives.
            final int verCode = pInfo.versionCode;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "checkUpdate");
            // The request body is the JSON text with action set to checkUpdate; the reply is
            // handed to onConnectionFinish, which treats a null reply as a failed check.
            SmartConnection smartConnection = new SmartConnection(this, jsonObject.toString(),
                    new SmartConnection.SmartResponse() {
                        @Override
                        public void onConnectionStart() {

                        }

                        @Override
                        public void onConnectionFinish(JSONObject smartContent) {
                            try {
                                String msg;

                                if (smartContent != null) {
                                    // A missing or null versionCode counts as a failure. Once it
                                    // is present, versionName, info and forceupdate must also
                                    // exist, or getString or getBoolean throws and the catch shows
                                    // the same failure dialog.
                                    if (smartContent.has("versionCode") && !smartContent.isNull("versionCode")) {
                                        int versionCode = smartContent.getInt("versionCode");
                                        String versionName = smartContent.getString("versionName");
                                        String updateinfo = smartContent.getString("info");
                                        boolean forceupdate = smartContent.getBoolean("forceupdate");

                                        // Example: installed 5 and server 6 shows the update
                                        // dialog; installed 6 or higher goes straight to the
                                        // blocking check.
                                        if (verCode < versionCode) {
                                            msg = "NEW VERSION IS AVAILABLE..!!\nApp Version " + versionName + "\n" + updateinfo + "\nPlease Click Update to update apps";
                                            dialogUpdate(false, msg, forceupdate);
                                        } else {
                                            // @ - check blocked
                                            new checkBlocked().execute();
                                        }
                                    } else {
                                        msg = "Check for update failed, please try again";
                                        dialogUpdate(true, msg, false);
                                    }
                                } else {
                                    msg = "Check for update failed, please try again";
                                    dialogUpdate(true, msg, false);
                                }
                            } catch (JSONException e1) {
                                String msg = "Check for update failed, please try again";
                                dialogUpdate(true, msg, false);
                            }
                        }
                    });
            smartConnection.execute();
        } catch (JSONException e) {
            String msg = "Check for update failed, please try again";
            dialogUpdate(true, msg, false);
        } catch (PackageManager.NameNotFoundException e) {
            String msg = "Check for update failed, please try again";
            dialogUpdate(true, msg, false);
        }
    }

    /**
     * With error true it builds Retry and Skip buttons. With error false it builds Update plus,
     * unless forceupdate is set, Skip. Because the dialog can't be cancelled, a forced update
     * leaves Update as the only button.
     */
    private void dialogUpdate(boolean error, String msg, boolean forceupdate) {
        // Stops the spinner while the dialog waits for input; each button turns it back on before
        // resuming the sequence.
        progressBar.setIndeterminate(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(msg);

        if (error) {
            builder.setPositiveButton(res.getString(R.string.retry), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    progressBar.setIndeterminate(true);
                    checkUpdate();
                }
            });
            builder.setNegativeButton(res.getString(R.string.skip), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Skipping after a failed check still runs the blocking probe, so an
                    // unreachable update server alone never halts startup.
                    dialog.dismiss();
                    progressBar.setIndeterminate(true);

                    // @ - check blocked
                    new checkBlocked().execute();
                }
            });
        } else {
            builder.setPositiveButton(res.getString(R.string.update), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    progressBar.setIndeterminate(true);

                    try {
                        // Tries the store app's market scheme first; if no activity handles it,
                        // the catch opens the https store page for the same package id instead.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getPackageName())));

                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id="
                                        + getPackageName())));
                    }
                }
            });

            if (!forceupdate) {
                builder.setNegativeButton(res.getString(R.string.skip), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        progressBar.setIndeterminate(true);

                        // @ - check blocked
                        new checkBlocked().execute();
                    }
                });
            }
        }
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        // A network callback can arrive after the activity is finishing or destroyed; showing a
        // dialog then has no live window to attach to, so it is skipped.
        if (!isDestroyed() && !isFinishing())
            alert.show();
    }

    private void dialogUnauthorized() {
        progressBar.setIndeterminate(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.unauthorized));

        builder.setPositiveButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                exitApp();
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        if (!isDestroyed() && !isFinishing())
            alert.show();
    }

    private void dialogNotOnline() {
        progressBar.setIndeterminate(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.noinet));
        builder.setPositiveButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                exitApp();
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        if (!isDestroyed() && !isFinishing())
            alert.show();
    }

    /**
     * Retry reruns checkBlocked, Check opens urlShared in whatever app handles it, and Exit quits;
     * this dialog leaves the spinner state unchanged.
     */
    private void dialogRetryBlocked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.shared_blocked));

        builder.setPositiveButton(res.getString(R.string.retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new checkBlocked().execute();
            }
        });

        builder.setNegativeButton(res.getString(R.string.check), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlShared));
                    startActivity(intent);
                } catch (Exception e) {
                    // Any failure to start the viewer, not only a missing handler, ends in this
                    // toast naming the URL.
                    Toast.makeText(context, res.getString(R.string.noapphandle, urlShared), Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setNeutralButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                exitApp();
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        if (!isDestroyed() && !isFinishing())
            alert.show();
    }

    /**
     * Runs the probe off the main thread and returns true for blocked. Only a 2xx response whose
     * body contains PONG counts as not blocked. Any other status, an I/O error or a timeout (15 s
     * to connect, 10 s to read) returns true.
     */
    private class checkBlocked extends AsyncTask<String, String, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                URL url = new URL(urlShared);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.connect();

                // Both branches yield UTF-8; on API 19 and above the constant just avoids a name
                // lookup.
                Charset utf8 = Charset.forName("UTF-8");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    utf8 = StandardCharsets.UTF_8;
                }

                int httpCode = conn.getResponseCode();
                // Tests the text prefix of the status code: 200 and 204 pass, while 301 or 404
                // skip the body read and fall through to return true.
                boolean appCheck = StringUtils.startsWith(String.valueOf(httpCode), "20");
                if (appCheck) {
                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, utf8), 8192);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are rejoined with newlines; only whether PONG occurs anywhere in
                        // the body matters.
                        sb.append(line).append("\n");
                    }
                    is.close();

                    return !StringUtils.contains(sb.toString(), "PONG");
                }
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            }

            // Reached for non-2xx responses and after either caught exception, so failing to reach
            // the server is treated the same as a blocked reply.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean blocked) {
            super.onPostExecute(blocked);

            if (blocked) {
                dialogRetryBlocked();
            } else {
                getTokenServer();
            }
        }
    }

    // @ - GET TOKEN TO SERVER
    private void getTokenServer() {
        // An error reply shows reloadServer, whose Reload button calls this method again; success
        // moves on to the permission stage.
        SmartLogin smartLogin = new SmartLogin(this, false);
        smartLogin.getLoginResponse(new SmartLogin.LoginResponse() {
            @Override
            public void onConnectionFinish(boolean error, String errorInfo) {
                if (error) {
                    reloadServer();
                } else {
                    getPermittion();
                }
            }
        });
    }

    // @ - GET PERMITTION
    private void getPermittion() {
        // Below API 23 permissions are granted at install, so the second test sends those devices
        // straight to MainPage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !getPermission) {
            requestPermition();
        } else {
            goToMainPage();
        }
    }

    /**
     * Starts MainPage without calling finish, so this activity stays beneath it on the back stack.
     */
    private void goToMainPage() {
        Intent intent = new Intent(MainActivity.this, MainPage.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
    }

    private void reloadServer() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.errorserver));

        builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                getTokenServer();
            }
        });

        builder.setNeutralButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                exitApp();
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        // Neither outside touches nor the Back key cancel it, so a start never stops here.
        alert.setCancelable(false);
        if (!isDestroyed() && !isFinishing())
            alert.show();
    }

    /**
     * Only intents with an action and a non-null fileid extra are handled. UPDATE refreshes the
     * progress views, STOP_RESULT passes the info text to the list and file views, and FINISH is
     * sent back to DownloadService. PAUSE, RESUME, STOP and START are registered but match no
     * branch here.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction() != null) {
                    String action = intent.getAction();
                    String fileid = intent.getStringExtra("fileid");

                    if (fileid == null) return;

                    if (StringUtils.equals(action, DownloadService.DOWNLOAD_UPDATE)) {
                        if (downloadProgress != null) {
                            downloadProgress.setProgressUpdate(fileid);
                        }
                        if (downloadListAdapter != null) {
                            downloadListAdapter.updateProgress(fileid);
                        }
                    }
                    if (StringUtils.equals(action, DownloadService.DOWNLOAD_STOP_RESULT)) {
                        String info = intent.getStringExtra("info");
                        if (downloadListAdapter != null) {
                            downloadListAdapter.reportRemove(fileid, info);
                        }
                        if (viewFiles != null) {
                            viewFiles.downloadStop(fileid, info);
                        }
                    }
                    if (StringUtils.equals(action, DownloadService.DOWNLOAD_FINISH)) {
                        // Returns the finish event to the service as a command intent carrying the
                        // same fileid.
                        Intent intents = new Intent(context, DownloadService.class);
                        intents.setAction(DownloadService.DOWNLOAD_FINISH);
                        intents.putExtra("fileid", fileid);
                        startService(intents);
                    }
                }
            }
        }
    };

    /**
     * Registered on this activity's context, so broadcasts are received only until onDestroy
     * unregisters it.
     */
    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadService.DOWNLOAD_UPDATE);
        intentFilter.addAction(DownloadService.DOWNLOAD_PAUSE);
        intentFilter.addAction(DownloadService.DOWNLOAD_RESUME);
        intentFilter.addAction(DownloadService.DOWNLOAD_STOP);
        intentFilter.addAction(DownloadService.DOWNLOAD_START);
        intentFilter.addAction(DownloadService.DOWNLOAD_FINISH);
        intentFilter.addAction(DownloadService.DOWNLOAD_STOP_RESULT);
        registerReceiver(broadcastReceiver, intentFilter);
    }

    // @ - Request Permittion
    private void requestPermition() {
        // Requests write and read storage together; the outcome arrives in
        // onRequestPermissionsResult under REQUEST_WRITE_STORAGE.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                REQUEST_WRITE_STORAGE);
    }

    // @ - PERMITTION LISTENER
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] grantResults) {
        // The loop stops at the first denied entry, shows dialogPermittion and sets the flag.
        // Example: for results GRANTED and DENIED, the second entry triggers the dialog, and
        // MainPage is not opened.
        super.onRequestPermissionsResult(requestCode, permission, grantResults);

        boolean permittion_error = false;
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        if (result == PackageManager.PERMISSION_DENIED) {
                            dialogPermittion();
                            permittion_error = true;
                            break;
                        }
                    }
                } else {
                    // An interrupted request comes back empty and grants nothing.
                    dialogPermittion();
                    permittion_error = true;
                }
            }
            break;
            default:
                break;
        }

        // Any other request code leaves the flag false, so it also proceeds to MainPage.
        if (!permittion_error) {
            goToMainPage();
        }
    }

    /**
     * Retry reissues the same permission request and Exit quits; the dialog can't be cancelled, so
     * the user must pick one.
     */
    private void dialogPermittion() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.permittionerror));

        builder.setPositiveButton(res.getString(R.string.retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                requestPermition();
            }
        });

        builder.setNeutralButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                exitApp();
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        if (!isDestroyed() && !isFinishing())
            alert.show();
    }

    // @ - native
    private native boolean validSign(Context context);

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate so the receiver stops getting broadcasts once
        // the activity is gone.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Pressing Back at any startup stage quits through exitApp instead of returning anywhere.
        exitApp();
    }
}
