/*
 * Shows the details of one remote audio file and lets the user play or download it. onCreate
 * checks connectivity and the stored OAuth tokens, then getDataServer asks the app's backend for
 * API URLs and credentials, which getFileInfo uses to fetch the file metadata, fill the text
 * panels and wire the play and download buttons. When a thumbnail exists, setThumb or getThumb
 * loads it into the collapsing header and then offers the rating dialog. The metadata fields set
 * in getFileInfo are shared state read later by the button listeners, filePath and fileExist, and
 * failures end in setError, often followed by the reload dialog.
 */
package com.tormenix.forshared.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.tormenix.forshared.R;
import com.tormenix.forshared.db.DownloadDB;
import com.tormenix.forshared.dm.DownloadService;
import com.tormenix.forshared.utils.Facebook;
import com.tormenix.forshared.utils.GlobalUtils;
import com.tormenix.forshared.utils.GoogleLibs;
import com.tormenix.forshared.utils.ImageResize;
import com.tormenix.forshared.utils.MD5File;
import com.tormenix.forshared.utils.ProgressInfo;
import com.tormenix.forshared.utils.Smart4shared;
import com.tormenix.forshared.utils.SmartBitmap;
import com.tormenix.forshared.utils.SmartConnection;
import com.tormenix.forshared.utils.SmartLogin;
import com.tormenix.forshared.utils.SmartPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewFiles extends Menu {

    /**
     * Read from the launching intent's fileid extra; it keys the backend request, the download
     * database record and the service intents, so it must be set before getDataServer runs.
     */
    private String fileid;
    /**
     * Both tokens come from SmartPreferences and must be non-empty, otherwise onCreate shows the
     * error and starts SmartLogin instead of contacting the server.
     */
    private String oauth_token;
    private String oauth_token_secret;
    private String dataName;
    private String dataDesc;
    private String dataExt;
    /**
     * Stays null unless the API reports audio/mpeg (ignoring case); once the file is accepted it
     * is set to audio/mpeg if still null, so the download record gets a type.
     */
    private String dataMimeType;
    private String dataDate;
    /**
     * Size in bytes from the metadata; shown in readable form and stored with the download record.
     */
    private long dataSize;
    private String dataDownloadUrl;
    private String dataPreviewUrl;
    /**
     * Starts empty rather than null so the banner choice can call isEmpty and the play intent can
     * pass it when the metadata has no thumbnail.
     */
    private String dataThumbnailUrl = "";
    private int dataDownloads;
    /**
     * Non-null only when the metadata carries an id3 object; together with dataThumbnailUrl it
     * picks the large or small banner.
     */
    private JSONObject dataID3;
    private ImageView thumbPicture;
    private TextView fileTitle;
    private LinearLayout info;
    private TextView textinfo;
    private NestedScrollView nestedScroll;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private RelativeLayout fileContent;
    private TextView fileinfo;
    private TextView exifTitle;
    private TextView exifContent;
    private FloatingActionButton menuPlay;
    private FloatingActionButton menuDownload;
    private LinearLayout fblarge;
    private LinearLayout fbsmall;
    /**
     * Read once in onCreate; fileExist looks here for a finished copy and new download records are
     * given this folder.
     */
    private String savePath;
    /**
     * When true, downloadStop deletes the copy in tmpPath instead of the file at the recorded
     * path.
     */
    private boolean copyFile;
    private Facebook facebook;
    private Toolbar toolbar;
    private Resources res;
    private ProgressInfo progressInfo;
    private Context context;
    private Activity activity;
    private LinearLayout layoutinfoexif;

    private DownloadDB downloadDB;
    private SmartPreferences smartPreferences;
    private GlobalUtils globalUtils;
    private AppBarLayout appbarLayout;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Empty until the metadata supplies an md5; filePath and fileExist compare local files against
     * it.
     */
    private String dataMd5 = "";
    /**
     * The file name with each character of the pattern replaced by an underscore and cut to 100
     * characters; used as the saved file name.
     */
    private String legalName;
    /**
     * The public Downloads directory; only downloadStop uses it, and only when copyFile is set.
     */
    private String tmpPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_files);
        context = this;
        activity = this;
        res = getResources();
        globalUtils = new GlobalUtils(this);
        downloadDB = new DownloadDB(this);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.viewfile_title));
        setSupportActionBar(toolbar);
        //Now get the support action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            //Action bar button
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // One progress dialog is shared by every loading step; each asynchronous step sets its own
        // message, and getThumb, the no-thumbnail branch or setError dismisses it.
        progressInfo = new ProgressInfo(this);
        smartPreferences = new SmartPreferences(this);
        facebook = new Facebook(this);
        // Publishes this instance through a static field of MainActivity so code outside this
        // activity can reach it; onDestroy clears it only if it still points here.
        MainActivity.viewFiles = this;

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        appbarLayout = findViewById(R.id.appbarLayout);
        // The header starts collapsed with its title off; getThumb expands it and enables the
        // title only once a bitmap has loaded.
        appbarLayout.setExpanded(false, false);
        collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbarLayout.setTitleEnabled(false);
        thumbPicture = findViewById(R.id.thumbPicture);
        LinearLayout noinet = findViewById(R.id.noinet);
        info = findViewById(R.id.info);
        textinfo = findViewById(R.id.textinfo);
        nestedScroll = findViewById(R.id.nestedScroll);
        nestedScroll.setNestedScrollingEnabled(true);
        fileTitle = findViewById(R.id.title);
        fbsmall = findViewById(R.id.fbsmall);
        fileinfo = findViewById(R.id.fileinfo);
        layoutinfoexif = findViewById(R.id.layoutinfoexif);
        exifTitle = findViewById(R.id.exifTitle);
        exifContent = findViewById(R.id.exifContent);
        fblarge = findViewById(R.id.fblarge);
        menuPlay = findViewById(R.id.menuPlay);
        menuDownload = findViewById(R.id.menuDownload);
        fileContent = findViewById(R.id.fileContent);

        LinearLayout adView = findViewById(R.id.adView);

        // Preferences are read once here, so a change made while this screen is open applies the
        // next time it is opened.
        savePath = smartPreferences.getSavePath();
        copyFile = smartPreferences.getCopyFile();
        tmpPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        // Offline, only the no-connection panel shows and nothing is requested, so the metadata
        // fields stay null and the buttons stay hidden.
        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        } else {
            // Ads and analytics run only when MainActivity already holds a GoogleLibs instance.
            GoogleLibs googleLibs = MainActivity.googleLibs;
            if (googleLibs != null) {
                googleLibs.admob(adView);
                googleLibs.LoadAds();
                googleLibs.analistycs();
                googleLibs.displayInterstitial();
            }
            Intent intent = getIntent();
            if (intent != null) {
                fileid = intent.getStringExtra("fileid");
                // A missing or empty id only shows the error panel; no reload dialog is offered.
                if (fileid != null && !fileid.isEmpty()) {
                    oauth_token = smartPreferences.get_oauth_token();
                    oauth_token_secret = smartPreferences.get_oauth_token_secret();
                    // If either token is missing, the error panel and reload dialog appear and a
                    // SmartLogin is started instead of the request.
                    if (oauth_token != null && !oauth_token.isEmpty() && oauth_token_secret != null && !oauth_token_secret.isEmpty()) {
                        getDataServer();
                    } else {
                        setError("token null");
                        reload("token null", false);
                        new SmartLogin(this, true);
                    }
                } else {
                    setError("fileid null");
                }
            } else {
                setError("intent null");
            }
        }
    }

    /**
     * Sends a JSON request naming the viewFiles action with the file id and both tokens, and on
     * success hands the returned API URL, credentials, client value and thumbnail URL pair to
     * getFileInfo. Each failure, including a JSON error while building the request, goes to
     * setError and a reload dialog without the check-file button.
     */
    private void getDataServer() {
        try {
            JSONObject json = new JSONObject();
            json.put("action", "viewFiles");
            json.put("fileid", fileid);
            json.put("oauth_token", oauth_token);
            json.put("oauth_token_secret", oauth_token_secret);
            SmartConnection smartConnection = new SmartConnection(this, json.toString(), new SmartConnection.SmartResponse() {
                @Override
                public void onConnectionStart() {
                    if (progressInfo != null) {
                        progressInfo.setMsg(res.getString(R.string.getdatafromserver));
                        progressInfo.showing();
                    }
                }

                @Override
                public void onConnectionFinish(JSONObject smartContent) {
                    try {
                        if (smartContent != null) {
                            // A reply without an error key counts as a failure, so the backend
                            // must send error set to false explicitly.
                            boolean error = true;
                            if (smartContent.has("error")) {
                                error = smartContent.getBoolean("error");
                            }
                            if (!error) {
                                // All six keys must be present and the five values read here must
                                // be non-empty before getFileInfo is called.
                                if (smartContent.has("xclient") && smartContent.has("url") && smartContent.has("oauth") && smartContent.has("url_thumb") && smartContent.has("oauth_thumb") && smartContent.has("url_qrcode")) {
                                    String xclient = smartContent.getString("xclient");
                                    String url = smartContent.getString("url");
                                    String oauth = smartContent.getString("oauth");
                                    String url_thumb = smartContent.getString("url_thumb");
                                    String oauth_thumb = smartContent.getString("oauth_thumb");
                                    if (xclient != null && !xclient.isEmpty() && url != null && !url.isEmpty() && oauth != null && !oauth.isEmpty() && url_thumb != null && !url_thumb.isEmpty() && oauth_thumb != null && !oauth_thumb.isEmpty()) {
                                        getFileInfo(xclient, url, oauth, url_thumb, oauth_thumb);
                                    } else {
                                        setError("smartContent data null or empty");
                                        reload("smartContent data null or empty", false);
                                    }
                                } else {
                                    setError("smartContent data not complete");
                                    reload("smartContent data not complete", false);
                                }
                            } else {
                                // The backend's msg, when present, replaces the generic text in
                                // both the panel and the dialog.
                                String msg = "getDataServer Unknow error";
                                if (smartContent.has("msg")) {
                                    msg = smartContent.getString("msg");
                                }
                                setError(msg);
                                reload(msg, false);
                            }
                        } else {
                            setError("smartContent null");
                            reload("smartContent null", false);
                        }
                    } catch (JSONException e) {
                        setError("getDataServer " + e.getMessage());
                        reload("getDataServer " + e.getMessage(), false);
                    }
                }
            });
            smartConnection.execute();
        } catch (JSONException e) {
            setError("getDataServer " + e.getMessage());
            reload("getDataServer " + e.getMessage(), false);
        }
    }

    /**
     * Calls the file API with the backend-supplied URL and credentials and, if the reply describes
     * an acceptable audio file, fills the fields, text panels, ID3 block and banner and attaches
     * the play and download listeners. The thumbnail URL and credentials are passed on to setThumb
     * when the HD preference is on. Failures here start SmartLogin and offer the reload dialog
     * with a check-file button.
     */
    private void getFileInfo(final String xclient, final String url, final String oauth, final String url_thumb, final String oauth_thumb) {
        Smart4shared smart4shared = new Smart4shared(this, url, oauth, xclient, new Smart4shared.ApiResponse() {
            @Override
            public void onApiStart() {
                if (progressInfo != null) {
                    progressInfo.setMsg(res.getString(R.string.getdatafrom4shared));
                    progressInfo.showing();
                }
            }

            @Override
            public void onApiFinish(JSONObject jsonData) {
                try {
                    if (jsonData != null) {
                        // A reply holding error or redirectUrl is handled as a failure, not as
                        // metadata.
                        if (!jsonData.has("error") && !jsonData.has("redirectUrl")) {
                            String mimeType = null;
                            if (jsonData.has("mimeType") && !jsonData.isNull("mimeType")) {
                                mimeType = jsonData.getString("mimeType");
                                // Only audio/mpeg, in any letter case, is stored; any other type
                                // leaves dataMimeType null so the extension decides below.
                                if (StringUtils.equalsIgnoreCase(mimeType, "audio/mpeg")) {
                                    dataMimeType = mimeType;
                                }
                            }
                            // name is required; a missing key throws JSONException and ends in the
                            // failure handler below.
                            dataName = jsonData.getString("name");
                            dataExt = FilenameUtils.getExtension(dataName);
                            // The file is accepted when the API type is audio/mpeg or the
                            // extension is mp3 in any case: song.MP3 typed
                            // application/octet-stream passes, clip.wav typed audio/wav is
                            // rejected with both values in the message, and a missing type shows
                            // as Unknow.
                            if (dataMimeType == null && !StringUtils.equalsIgnoreCase(dataExt, "mp3")) {
                                setError(res.getString(R.string.filenotmusic, (mimeType != null) ? mimeType : "Unknow", dataExt));
                            } else {
                                fileContent.setVisibility(View.VISIBLE);
                                String infofile = "";
                                // Each character in the bracket set becomes an underscore, e.g.
                                // a:b?.mp3 becomes a_b_.mp3.
                                legalName = dataName.replaceAll("[|?*<\":>+\\[\\]/']", "_");
                                //limitamos a 100 caracteres
                                if(legalName.length()> 100){
                                    // A 130-character name keeps its first 100 characters plus
                                    // .mp3, giving 104; whatever extension sat in the cut part is
                                    // dropped and .mp3 is added.
                                    legalName = legalName.substring(0, 100) + ".mp3";
                                }
                                toolbar.setTitle(dataName);
                                fileTitle.setText(dataName);
                                if (jsonData.has("description") && !jsonData.isNull("description")) {
                                    dataDesc = jsonData.getString("description");
                                    infofile += dataDesc + "\n";
                                }
                                infofile += "File ID : " + fileid + "\n";
                                // The modified value is parsed by Joda as an ISO-format string,
                                // shown in the device's default zone and printed day first with a
                                // 24-hour clock.
                                dataDate = jsonData.getString("modified");
                                DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
                                DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
                                DateTime datetime = new DateTime(dataDate, timeZone);
                                String dateoutput = formatter.print(datetime);
                                infofile += "Date : " + dateoutput + "\n";
                                // size is required too; getLong throws JSONException when it is
                                // missing.
                                dataSize = jsonData.getLong("size");
                                String filesize = globalUtils.readableFileSize(dataSize);
                                infofile += "Size : " + filesize + "\n";
                                // With a thumbnail, loading continues asynchronously and getThumb
                                // later dismisses the progress and offers the rating dialog;
                                // without one both happen here.
                                if (jsonData.has("thumbnailUrl") && !jsonData.isNull("thumbnailUrl")) {
                                    dataThumbnailUrl = jsonData.getString("thumbnailUrl");
                                    // The HD preference routes through setThumb, which asks the
                                    // thumb API first; otherwise the standard thumbnail URL is
                                    // loaded directly.
                                    if (smartPreferences.getHDThumb()) {
                                        setThumb(url_thumb, oauth_thumb, xclient); // Obtenemos thumb en HD
                                    } else {
                                        getThumb(dataThumbnailUrl);
                                    }
                                } else {
                                    if (progressInfo != null) {
                                        progressInfo.diss();
                                    }
                                    rateDialog();
                                }
                                // Each button appears only if its URL is present; the listeners
                                // below are attached either way.
                                if (jsonData.has("previewUrl") && !jsonData.isNull("previewUrl")) {
                                    dataPreviewUrl = jsonData.getString("previewUrl");
                                    menuPlay.setVisibility(View.VISIBLE);
                                }
                                if (jsonData.has("downloadUrl") && !jsonData.isNull("downloadUrl")) {
                                    dataDownloadUrl = jsonData.getString("downloadUrl");
                                    menuDownload.setVisibility(View.VISIBLE);
                                }
                                // The File Type line appears only when the API named the type;
                                // otherwise the default is set with no line added.
                                if (dataMimeType != null) {
                                    infofile += "File Type : " + dataMimeType + "\n";
                                } else {
                                    dataMimeType = "audio/mpeg";
                                }
                                if (jsonData.has("downloads") && !jsonData.isNull("downloads")) {
                                    dataDownloads = jsonData.getInt("downloads");
                                    infofile += "Hist : " + dataDownloads + "\n";
                                }
                                if (jsonData.has("md5") && !jsonData.isNull("md5")) {
                                    dataMd5 = jsonData.getString("md5");
                                    infofile += "Md5 : " + dataMd5 + "\n";
                                }
                                // Builds one line per non-empty tag in the JSON key order, keys
                                // capitalized by WordUtils: bitrate 320 gives Bitrate : 320 kbps,
                                // a year shorter than four characters is dropped, samplerate is
                                // labelled Sample Rate, and length is read as seconds and
                                // formatted by ConvertSecondToHHMMString.
                                if (jsonData.has("id3") && !jsonData.isNull("id3")) {
                                    dataID3 = jsonData.getJSONObject("id3");
                                    layoutinfoexif.setVisibility(View.VISIBLE);
                                    String exifinfo = "";
                                    exifTitle.setText("ID3 Tag Info");
                                    Iterator<String> keys = dataID3.keys();
                                    while (keys.hasNext()) {
                                        String currentDynamicKey = keys.next();
                                        String currentDynamicValue = dataID3.getString(currentDynamicKey);
                                        if (currentDynamicValue.length() != 0) {
                                            String currentKey = WordUtils.capitalize(currentDynamicKey);
                                            String currentValue = currentDynamicValue;
                                            if ("bitrate".equals(currentDynamicKey)) {
                                                currentValue = currentDynamicValue + " kbps";
                                            }
                                            if ("year".equals(currentDynamicKey)) {
                                                if (currentDynamicValue.length() < 4) {
                                                    currentValue = "";
                                                }
                                            }
                                            if ("samplerate".equals(currentDynamicKey)) {
                                                currentKey = "Sample Rate";
                                            }
                                            if ("length".equals(currentDynamicKey)) {
                                                // The length value must be a plain integer count of
                                                // seconds for Integer.parseInt.
                                                currentValue = globalUtils.ConvertSecondToHHMMString(Integer.parseInt(currentValue));
                                            }
                                            // Values blanked above, such as a short year, are
                                            // skipped here.
                                            if (!TextUtils.isEmpty(currentValue)) {
                                                exifinfo += currentKey + " : " + currentValue + "\n";
                                            }
                                        }

                                    }
                                    exifContent.setText(exifinfo);
                                }
                                // With neither a thumbnail URL nor ID3 data the 250-high rectangle
                                // banner is shown; if either exists, the 50-high banner.
                                if (dataThumbnailUrl.isEmpty() && dataID3==null) {
                                    fbLarge();
                                }else{
                                    fbSmall();
                                }
                                fileinfo.setText(infofile);
                                menuPlay.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // A local copy that filePath verifies takes priority;
                                        // otherwise the preview URL is streamed.
                                        String filePath = filePath();
                                        String playPath;
                                        if (filePath != null) {
                                            playPath = filePath;
                                        } else {
                                            playPath = dataPreviewUrl;
                                        }
                                        Intent intent = new Intent(context, MusicPlayer.class);
                                        intent.putExtra("audioUrl", playPath);
                                        intent.putExtra("audioTitle", dataName);
                                        intent.putExtra("audioThumb", dataThumbnailUrl);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                                    }
                                });
                                menuDownload.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Four cases, keyed by fileid: a record whose file still
                                        // verifies only has its URL refreshed when the state is
                                        // neither FINISHED nor DOWNLOADING; a record whose file is
                                        // gone or fails MD5 is removed, re-added and downloaded
                                        // again; with no record but a matching file in savePath, a
                                        // record is added, marked FINISHED and DOWNLOAD_UPDATE
                                        // sent; otherwise a new record is added and DOWNLOAD_START
                                        // sent. The progress dialog opens in every case.
                                        if(dataDownloadUrl != null && legalName != null ) {
                                            Boolean dwlFinish = false;
                                            Boolean fileFinish = false;
                                            if (downloadDB.check(fileid)) {
                                                if (filePath() == null) {
                                                    downloadDB.removeDownload(fileid);
                                                } else {
                                                    dwlFinish = true;
                                                }
                                            } else {
                                                if (fileExist()) {
                                                    fileFinish = true;
                                                }
                                            }
                                            if (!dwlFinish) {
                                                downloadDB.add(fileid, dataDownloadUrl, legalName,
                                                        dataThumbnailUrl, dataSize, "", savePath, dataMimeType, dataMd5);
                                                if (fileFinish) {
                                                    // The file is already complete locally, so the
                                                    // record is marked finished and the service is told
                                                    // to update rather than to download.
                                                    downloadDB.updateState("FINISHED", fileid);
                                                    Intent intent = new Intent(context, DownloadService.class);
                                                    intent.setAction(DownloadService.DOWNLOAD_UPDATE);
                                                    intent.putExtra("fileid", fileid);
                                                    startService(intent);
                                                } else {
                                                    Intent intent = new Intent(context, DownloadService.class);
                                                    intent.setAction(DownloadService.DOWNLOAD_START);
                                                    intent.putExtra("fileid", fileid);
                                                    startService(intent);
                                                }
                                            } else {
                                                String state = downloadDB.getState(fileid);
                                                // A finished or running download keeps its record
                                                // untouched; any other state has its URL replaced
                                                // with the one just fetched.
                                                if (!StringUtils.equals(state, "FINISHED") && !StringUtils.equals(state, "DOWNLOADING")) {
                                                    downloadDB.updateUrl(fileid, dataDownloadUrl);
                                                }
                                            }
                                            DownloadProgress downloadProgress = new DownloadProgress(context, fileid);
                                            if (downloadProgress != null && !downloadProgress.isShowing()) {
                                                downloadProgress.show();
                                            }
                                        }else{
                                            Toast.makeText(context, res.getString(R.string.viewfile_downloadurlnull), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        } else {
                            // An API error or redirect lands here: SmartLogin is started and the
                            // dialog also offers the file's web page.
                            new SmartLogin(context, true);
                            String msg = "getFileInfo unknow error";
                            if (jsonData.has("msg")) {
                                msg = jsonData.getString("msg");
                            }
                            reload("getFileInfo " + msg, true);
                            setError("getFileInfo " + msg);
                        }
                    } else {
                        new SmartLogin(context, true);
                        reload("getFileInfo jsonData null", true);
                        setError("getFileInfo jsonData null");
                    }
                } catch (JSONException e) {
                    new SmartLogin(context, true);
                    reload("getFileInfo " + e.getMessage(), true);
                    setError("getFileInfo " + e.getMessage());
                }
            }
        });
        smart4shared.execute();
    }

    /**
     * Finds a finished copy that has no record: a file named legalName in savePath counts only if
     * its computed MD5 equals dataMd5, so a name match with different content returns false.
     */
    private boolean fileExist() {
        File file = new File(savePath+"/"+legalName);
        if(file.exists()){
            String md5File = MD5File.calculateMD5(file);
            return StringUtils.equals(dataMd5, md5File);
        }
        return false;
    }

    /**
     * Returns the recorded download's full path only when the record exists, the file is on disk
     * and MD5File.checkMD5 accepts it against dataMd5; otherwise null. The play button and the
     * download listener both rely on it to decide whether a local copy is usable.
     */
    @Nullable
    private String filePath() {
        if (downloadDB.check(fileid)) {
            HashMap<String, String> dataFile = downloadDB.getDataDownload(fileid);
            String dataFilename = dataFile.get("filename");
            String dataFilepath = dataFile.get("filepath");
            File file = new File(dataFilepath + "/" + dataFilename);
            if (file.exists() && MD5File.checkMD5(dataMd5, file)) {
                return dataFilepath + "/" + dataFilename;
            }
        }
        return null;
    }

    /**
     * Shows the small container and has the Facebook helper load a 50-high banner into it.
     */
    private void fbSmall() {
        fbsmall.setVisibility(View.VISIBLE);
        facebook.setBanner(fbsmall, AdSize.BANNER_HEIGHT_50);
    }

    /**
     * Shows the large container and has the Facebook helper load a 250-high rectangle into it.
     */
    private void fbLarge() {
        fblarge.setVisibility(View.VISIBLE);
        facebook.setBanner(fblarge, AdSize.RECTANGLE_HEIGHT_250);
    }

    /**
     * Asks the API for the HD thumbnail. A non-empty redirect URL is loaded. An empty or missing
     * one, or no reply, falls back to the standard thumbnail URL.
     */
    private void setThumb(String url_thumb, String oauth_thumb, String xclient) {
        Smart4shared smart4shared = new Smart4shared(this, url_thumb, oauth_thumb, xclient, new Smart4shared.ApiResponse() {
            @Override
            public void onApiStart() {
                // setThumb is only called while the HD preference is on, so normally the HD
                // message is the one set here.
                if (progressInfo != null) {
                    if (smartPreferences.getHDThumb()) {
                        progressInfo.setMsg(res.getString(R.string.getdatafromimagehd));
                    } else {
                        progressInfo.setMsg(res.getString(R.string.getdatafromimage));
                    }
                    progressInfo.showing();
                }
            }

            @Override
            public void onApiFinish(JSONObject jsonData) {
                if (jsonData != null) {
                    // A reply without a redirect URL also falls back to the standard thumbnail.
                    if (jsonData.has("redirectUrl") && !jsonData.isNull("redirectUrl")) {
                        try {
                            String redirectUrl = jsonData.getString("redirectUrl");
                            if(redirectUrl != null && !redirectUrl.isEmpty()){
                                getThumb(redirectUrl);
                            }else{
                                getThumb(dataThumbnailUrl);
                            }
                        } catch (JSONException ignore) {
                        }
                    }else{
                        getThumb(dataThumbnailUrl);
                    }
                }else{
                    getThumb(dataThumbnailUrl);
                }
            }
        });
        smart4shared.execute();
    }

    /**
     * Loads the image at thumbUrl through SmartBitmap and shows it in the collapsing header with
     * the file name as title. A null bitmap only dismisses the progress, leaving the header
     * collapsed. Either way it ends by offering rateDialog.
     */
    private void getThumb(String thumbUrl) {
        if (progressInfo != null) {
            if (smartPreferences.getHDThumb()) {
                progressInfo.setMsg(res.getString(R.string.getdatafromimagehd));
            } else {
                progressInfo.setMsg(res.getString(R.string.getdatafromimage));
            }
            progressInfo.showing();
        }
        SmartBitmap smartBitmap = new SmartBitmap(this, thumbUrl, new SmartBitmap.onBitmapResponse() {
            @Override
            public void onBitmapComplete(Bitmap bitmap, String errorMsg) {
                if (progressInfo != null) {
                    progressInfo.diss();
                }
                if (bitmap != null) {
                    // From KitKat on the bitmap is shown as received; older versions first scale
                    // it with ImageResize.matchWidth, and the size check uses the scaled copy.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        thumbPicture.setImageBitmap(bitmap);
                        collapsingToolbarLayout.setTitleEnabled(true);
                        collapsingToolbarLayout.setTitle(dataName);
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        // Portrait or square images, e.g. 300x400, get an app bar offset from
                        // GlobalUtils, posted so it runs after the layout pass for the new image;
                        // a 400x300 image skips it.
                        if (width <= height) {
                            appbarLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    globalUtils.setAppBarOffset(coordinatorLayout, appbarLayout);
                                }
                            });
                        }
                        appbarLayout.setExpanded(true, true);
                    } else {
                        Bitmap newbitmap = new ImageResize(context).matchWidth(bitmap);
                        thumbPicture.setImageBitmap(newbitmap);
                        collapsingToolbarLayout.setTitleEnabled(true);
                        collapsingToolbarLayout.setTitle(dataName);
                        int width = newbitmap.getWidth();
                        int height = newbitmap.getHeight();
                        if (width <= height) {
                            appbarLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    globalUtils.setAppBarOffset(coordinatorLayout, appbarLayout);
                                }
                            });
                        }
                        appbarLayout.setExpanded(true, true);
                    }
                }
                rateDialog();
            }
        });
        smartBitmap.execute();
    }

    /**
     * Replaces the content with the info panel: progress dismissed, header collapsed, scroll view
     * hidden and msg inserted into the general_error text. Nothing here restores the content, so
     * the screen stays this way until reloaded.
     */
    private void setError(String msg) {
        if (progressInfo != null) {
            progressInfo.diss();
        }
        info.setVisibility(View.VISIBLE);
        appbarLayout.setExpanded(false, false);
        nestedScroll.setVisibility(View.GONE);
        textinfo.setText(res.getString(R.string.general_error, msg));
    }

    /**
     * Shows the error panel and a dialog with Reload and Close, plus a check-file button when
     * checkfile is true. Reload finishes this instance and starts a new one from the same intent,
     * so the whole onCreate sequence runs again. The dialog is created but not shown if the
     * activity is already finishing.
     */
    private void reload(String msg, boolean checkfile) {
        if (progressInfo != null) {
            progressInfo.diss();
        }
        setError(msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.general_error, msg));
        builder.setPositiveButton(res.getString(R.string.reload), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
                Intent intent = getIntent();
                // Puts the id back on the same intent so the new instance reads it from the fileid
                // extra.
                intent.putExtra("fileid", fileid);
                startActivity(intent);
            }
        });
        if (checkfile) {
            builder.setNegativeButton(res.getString(R.string.checkfile), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Opens the file's web page built from its id; if starting the activity
                    // throws, a toast shows the URL instead. The catch takes any Exception.
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://www.4shared.com/file/" + fileid + "/file.html"));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, res.getString(R.string.noapphandle, "http://www.4shared.com/file/" + fileid + "/file.html"), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        if (!isFinishing()) {
            alert.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button only closes this screen; no parent activity is started here.
            case android.R.id.home: // Respond to the action bar's Up/Home button
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back only finishes; the superclass handler is not called.
        finish();
    }

    @Override
    protected void onDestroy() {
        // A new instance started by reload may already have replaced the static reference, so it
        // is cleared only when it still points here.
        if (MainActivity.viewFiles == this) {
            MainActivity.viewFiles = null;
        }
        // The progress dialog and the Facebook helper are released before the superclass teardown.
        if (progressInfo != null) {
            progressInfo.diss();
        }
        if (facebook != null) {
            facebook.destroy();
        }
        super.onDestroy();
    }

    /**
     * Deletes the file behind a download record, removes the record, then toasts inf followed by
     * one status line. With copyFile set the file is looked up by name in tmpPath, otherwise in
     * the recorded folder. Example: inf Stopped and a deleted song.mp3 give Stopped followed by
     * Delete song.mp3 Success. The fileid parameter shadows the field, so any record can be
     * stopped, not only the one on screen.
     */
    public void downloadStop(String fileid, String inf) {
        String info = inf;
        if (downloadDB.check(fileid)) {
            HashMap<String, String> dataFile = downloadDB.getFilePathSize(fileid);
            String dataFilename = dataFile.get("filename");
            String dataFilepath = dataFile.get("filepath");
            File file;
            if (copyFile) {
                file = new File(tmpPath + "/" + dataFilename);
            } else {
                file = new File(dataFilepath + "/" + dataFilename);
            }
            if (file.exists()) {
                if (file.delete()) {
                    info += "Delete " + dataFilename + " Success\n";
                } else {
                    info += "Delete " + dataFilename + " Failed\n";
                }
            } else {
                info += "File " + dataFilename + " not exists\n";
            }
            downloadDB.removeDownload(fileid);
        } else {
            info += "Data " + fileid + " not founnd\n";
        }
        Toast.makeText(context, info, Toast.LENGTH_LONG).show();
    }

    /**
     * Offered at most once per hour. The time is stamped whenever the dialog is built, so it also
     * waits an hour after a close.
     */
    private void rateDialog() {
        // Tapping Rate calls updateRateShow(false), which this check reads back through
        // getRateShow.
        if (smartPreferences.getRateShow()) {
            Long timeNow = System.currentTimeMillis();
            Long timeLimit = smartPreferences.getRateTime();
            // Example: with the last stamp at 10:00, a call at 10:59 does nothing and one at 11:01
            // builds the dialog.
            if (timeNow > (timeLimit + DateUtils.HOUR_IN_MILLIS)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
                builder.setMessage(res.getString(R.string.ratemsg));
                builder.setPositiveButton(res.getString(R.string.rate), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        smartPreferences.updateRateShow(false);
                        try {
                            // The market scheme opens the store app; if none handles it,
                            // ActivityNotFoundException falls back to the store's web page.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                        }
                    }
                });
                builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                if (!isFinishing()) {
                    alert.show();
                }
                smartPreferences.updateRateTime();
            }
        }
    }
}
