/*
 * Plays one remote audio track, taken either from single intent extras or from a JSON playlist
 * plus a position. onCreate reads the intent, shows the title and a default image, then loads the
 * thumbnail. Only when that load finishes is the URL handed to MediaPlayer for asynchronous
 * preparation, and onPrepared starts playback and attaches the on-screen controller. Moving to
 * another playlist track, by the next or previous buttons, by completion or after an error,
 * finishes this instance and relaunches the activity with the same playlist and a new position, so
 * each instance plays one track.
 */
package com.tormenix.forshared.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tormenix.forshared.R;
import com.tormenix.forshared.utils.GoogleLibs;
import com.tormenix.forshared.utils.SmartBitmap;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the controller's MediaPlayerControl: the controller's buttons and seek bar call
 * the overrides below, which forward to the single MediaPlayer field. The activity also receives
 * that player's prepare, buffering, completion and error callbacks.
 */
public class MusicPlayer extends AppCompatActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaController.MediaPlayerControl {

    private Context context;
    private Resources res;

    private TextView trackName;
    private ImageView trackImage;
    private LinearLayout mediaContent;
    private MediaController controller;
    private ImageView backgroundImage;
    private ProgressBar progressBar;
    private ActionBar actionBar;

    /**
     * Zero-based index of the current track in the playlist's list, compared against playCount to
     * detect the first and last track.
     */
    private int playNow;
    /**
     * Number of entries in the playlist's list. A position equal to playCount - 1 is the last
     * track: with 3 tracks, playNow 2 gives playCount == playNow+1.
     */
    private int playCount;
    /**
     * Raw playlist JSON as received; it is put back into the intent unchanged on each relaunch so
     * the next instance can parse it again.
     */
    private String playlist;
    /**
     * Set as soon as a playlist extra is found. It makes completion and errors advance to the next
     * track instead of closing.
     */
    private boolean isPlaylist = false;

    private String audioUrl;
    private MediaPlayer mediaPlayer;
    /**
     * Latest buffering percentage from onBufferingUpdate, handed to the controller through
     * getBufferPercentage; it stays 0 until the first update.
     */
    private int bufferupdate = 0;

    // ----------------------------------------------
    // onCreate
    // ----------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_player);

        context = this;
        res = getResources();
        backgroundImage = findViewById(R.id.backgroundImage);
        mediaContent = findViewById(R.id.mediaContent);
        trackImage = findViewById(R.id.trackImage);
        trackName = findViewById(R.id.trackName);
        LinearLayout adView = findViewById(R.id.adView);
        progressBar = findViewById(R.id.progressBar);
        actionBar = getSupportActionBar();
        if ( actionBar != null ) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The listeners are registered before any data source is set, so the prepare, error and
        // completion callbacks all reach this activity.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        // The check looks only at the key code, not the action, so both the down and the up event
        // of one back press run this block. The super call still lets the controller handle the
        // event.
        controller = new MediaController(this){
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // back key while the controller has focus closes the player
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (controller != null && controller.isShowing()) {
                        controller.hide();
                    }
                    if ( mediaPlayer != null ) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.reset();
                    }
                    finish();
                }
                return super.dispatchKeyEvent(event);
            }
        };

        // googletools
        GoogleLibs googleLibs = MainActivity.googleLibs;
        // When the shared GoogleLibs instance from MainActivity is null, ads and analytics are
        // skipped and playback still proceeds.
        if ( googleLibs != null ) {
            // admob
            googleLibs.admob(adView);
            // analistycs
            googleLibs.analistycs();
        }

        // get data
        Intent intent = getIntent();
        if ( intent != null ) {
            playlist = intent.getStringExtra("playlist");
            if ( playlist != null ) {
                // for playlist
                int position = intent.getIntExtra("position", 0);
                try {
                    isPlaylist = true;
                    JSONObject json = new JSONObject(playlist);
                    JSONArray list = json.getJSONArray("list");
                    playCount = list.length();
                    playNow = position;

                    // getJSONObject and getString throw JSONException for an out-of-range position
                    // or a missing key. That lands in the catch below, which closes the activity
                    // with a toast.
                    JSONObject data = list.getJSONObject(position);
                    audioUrl = data.getString("audioUrl");
                    if ( audioUrl != null && !audioUrl.isEmpty() ) {
                        String audioThumb = data.getString("audioThumb");
                        String audioTitle = data.getString("audioTitle");
                        setInfo(audioTitle);
                        setThumb(audioThumb);
                    }else{
                        playerError( res.getString(R.string.general_error, "audioUrl null") );
                    }

                    // set listener
                    controller.setPrevNextListeners(
                            new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    // Next on the last track (for example playCount 3, playNow 2)
                                    // closes the player instead of wrapping around.
                                    if(playCount == playNow+1){
                                        if (controller != null && controller.isShowing()) {
                                            controller.hide();
                                        }
                                        if (mediaPlayer.isPlaying()) {
                                            mediaPlayer.stop();
                                            mediaPlayer.reset();
                                        }
                                        mediaPlayer.release();
                                        finish();
                                    }else{
                                        if (controller != null && controller.isShowing()) {
                                            controller.hide();
                                        }
                                        if (mediaPlayer.isPlaying()) {
                                            mediaPlayer.stop();
                                            mediaPlayer.reset();
                                        }
                                        mediaPlayer.release();

                                        // To advance, the launching intent is reused with the
                                        // position overwritten. This instance finishes and a new
                                        // one runs onCreate for the next track.
                                        playNow = playNow +1;
                                        Intent intent =  getIntent();
                                        intent.putExtra("playlist", playlist);
                                        intent.putExtra("position", playNow);
                                        finish();
                                        startActivity(intent);
                                    }
                                }
                            },
                            new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    // Previous on the first track (playNow 0) closes the player.
                                    if(playNow <= 0){
                                        if (controller != null && controller.isShowing()) {
                                            controller.hide();
                                        }
                                        if (mediaPlayer.isPlaying()) {
                                            mediaPlayer.stop();
                                        }
                                        mediaPlayer.release();
                                        finish();
                                    }else{
                                        if (controller != null && controller.isShowing()) {
                                            controller.hide();
                                        }
                                        if (mediaPlayer.isPlaying()) {
                                            mediaPlayer.stop();
                                            mediaPlayer.reset();
                                        }
                                        mediaPlayer.release();

                                        // Same relaunch as the next button, one position back, for
                                        // example from 2 to 1.
                                        playNow = playNow -1;
                                        Intent intent =  getIntent();
                                        intent.putExtra("playlist", playlist);
                                        intent.putExtra("position", playNow);
                                        finish();
                                        startActivity(intent);
                                    }
                                }
                            }
                    );
                } catch (JSONException e) {
                    playerError( res.getString(R.string.general_error, e.toString()) );
                }
            }else{
                // Single-track mode reads the URL, thumbnail and title directly from the intent.
                // The default image is shown at once, so the screen is filled before any thumbnail
                // arrives.
                audioUrl = intent.getStringExtra("audioUrl");
                if ( audioUrl != null && !audioUrl.isEmpty() ) {
                    setUI( getBitmapLogo() );
                    String audioThumb = intent.getStringExtra("audioThumb");
                    String audioTitle = intent.getStringExtra("audioTitle");
                    setInfo(audioTitle);
                    setThumb(audioThumb);
                }else{
                    playerError( res.getString(R.string.general_error, "audioUrl null") );
                }
            }
        }else{
            playerError( res.getString(R.string.general_error, "intent null") );
        }
    }

    /**
     * An empty or missing title hides the track name view and leaves the action bar title
     * unchanged.
     */
    private void setInfo(String infoText){
        if ( infoText != null && !infoText.isEmpty() ) {
            trackName.setText(infoText);
            actionBar.setTitle(infoText);
        }else{
            trackName.setVisibility(View.GONE);
        }
    }

    /**
     * Playback waits for the thumbnail. mediaPlayer() is called from the SmartBitmap callback
     * whether or not a bitmap came back, so a failed image load still plays the track over the
     * default image.
     */
    private void setThumb(String thumb){
        if ( thumb != null && !thumb.isEmpty() ) {
            setUI( getBitmapLogo() );
            SmartBitmap smartBitmap = new SmartBitmap(context, thumb, new SmartBitmap.onBitmapResponse() {
                @Override
                public void onBitmapComplete(Bitmap bitmap, String error) {
                    if (bitmap != null) {
                        // setup UI
                        setUI(bitmap);
                    }
                    // run mediaplayer, unless the player was closed while the thumbnail loaded
                    if (!isFinishing()) {
                        mediaPlayer();
                    }
                }
            });
            smartBitmap.execute();
        }else{
            setUI( getBitmapLogo() );
            // run mediaplayer
            mediaPlayer();
        }
    }

    // ----------------------------------------------
    // MediaPlayer
    // ----------------------------------------------
    private void mediaPlayer(){
        // Runs once per instance while the player is still idle, the only state in which
        // setDataSource is valid. prepareAsync returns at once; the outcome arrives in onPrepared
        // or onError, and until then the progress bar stays visible.
        try {
            mediaPlayer.setDataSource(audioUrl);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            playerError( res.getString(R.string.general_error, e.toString()) );
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // show(0) keeps the controller up until it is hidden. Any exception is printed instead of
        // propagated, and the touch is always reported as consumed.
        try{
            controller.show(0);
        } catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void start() {
        // This and the following overrides forward the controller's play, pause, seek and position
        // queries straight to the MediaPlayer.
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int i) {
        mediaPlayer.seekTo(i);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return bufferupdate;
    }

    @Override
    public boolean canPause() {
        // All three capability checks return true, so the controller enables pause and both seek
        // controls for every track.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        bufferupdate = percent;
    }

    // ----------------------------------------------
    // onCompletion
    // ----------------------------------------------
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // In playlist mode a finished track either ends the activity, when it was the last, or
        // relaunches it at the next position. A single track always closes when done.
        if( isPlaylist ){
            if(playCount == playNow+1){
                if (controller != null && controller.isShowing()) {
                    controller.hide();
                }
                if (mediaPlayer != null) {
                    // stop is valid after playback completes, and reset returns the player to idle
                    // before the activity finishes.
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                finish();
            }else{
                playNow = playNow +1;
                if (controller != null && controller.isShowing()) {
                    controller.hide();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }

                Intent intent =  getIntent();
                intent.putExtra("playlist", playlist);
                intent.putExtra("position", playNow);
                finish();
                startActivity(intent);
            }
        }else{
            if (controller != null && controller.isShowing()) {
                controller.hide();
            }
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            finish();
        }
    }

    // ----------------------------------------------
    // onError
    // ----------------------------------------------
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Only the extra code is inspected. It is matched against the MediaPlayer error constants,
        // plus Integer.MIN_VALUE, which has its own message; a code matching none leaves errorMsg
        // null.
        String errorMsg = null;
        if (extra == MediaPlayer.MEDIA_ERROR_IO)
            errorMsg = res.getString(R.string.media_error_io);
        else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED)
            errorMsg = res.getString(R.string.media_error_malformed);
        else if (extra == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK )
            errorMsg = res.getString(R.string.media_error_not_valid_for_progressive_playback);
        else if (extra == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
            errorMsg = res.getString(R.string.media_error_server_died);
        else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT )
            errorMsg = res.getString(R.string.media_error_timed_out);
        else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED)
            errorMsg = res.getString(R.string.media_error_unsupported);
        else if (extra == MediaPlayer.MEDIA_ERROR_UNKNOWN)
            errorMsg = res.getString(R.string.media_error_unknown);
        else if (extra == Integer.MIN_VALUE)
            errorMsg = res.getString(R.string.media_error_2147483648);

        // In playlist mode the message is dropped and the failing track is skipped like a
        // completed one. An error on the last track just closes the activity.
        if( isPlaylist ){
            // skip to next
            if(playCount == playNow+1){
                if (controller != null && controller.isShowing()) {
                    controller.hide();
                }
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                }
                finish();
            }else{
                playNow = playNow +1;
                if (controller != null && controller.isShowing()) {
                    controller.hide();
                }
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                }

                Intent intent =  getIntent();
                intent.putExtra("playlist", playlist);
                intent.putExtra("position", playNow);
                finish();
                startActivity(intent);
            }
        }else{
            // error
            if ( errorMsg != null)
                playerError(errorMsg);
        }
        // Returning true marks the error as handled, so MediaPlayer does not follow up with
        // onCompletion. In single mode an unmatched code therefore shows nothing and leaves the
        // activity open.
        return true;
    }

    // ----------------------------------------------
    // onPrepared
    // ----------------------------------------------
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Runs once preparation succeeds. The spinner is hidden, and the controller is bound to
        // this activity and anchored to the media content view before playback starts and the
        // controls are shown.
        progressBar.setVisibility(View.GONE);
        controller.setMediaPlayer(this);
        controller.setAnchorView(mediaContent);
        controller.setEnabled(true);
        mediaPlayer.start();
        try{
            // show(0) keeps the controls visible with no timeout.
            controller.show(0);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    // ----------------------------------------------
    // onKeyDown
    // ----------------------------------------------
    @Override
    public boolean onKeyDown ( int keyCode, KeyEvent event ) {
        // Back is consumed here without calling super, using the same teardown as the controller's
        // own back handling.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            if (controller != null && controller.isShowing()) {
                controller.hide();
            }
            if (mediaPlayer != null) {
                // Only a playing player is stopped: stop() throws while the track is still
                // preparing. Reset returns the player to idle before the activity closes.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
            }
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // ----------------------------------------------
    // onBackPressed
    // ----------------------------------------------
    @Override
    public void onBackPressed() {
        // Same teardown as the back key: hide the controls, stop only if playing, reset, then
        // finish.
        if (controller != null && controller.isShowing()) {
            controller.hide();
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
        }
        finish();
    }

    // ----------------------------------------------
    // onOptionsItemSelected
    // ----------------------------------------------
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow, enabled in onCreate, closes the player the same way as
            // back.
            case android.R.id.home:
                if (controller != null && controller.isShowing()) {
                    controller.hide();
                }
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                }
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ----------------------------------------------
    // onDestroy
    // ----------------------------------------------
    @Override
    protected void onDestroy() {
        // Releases the player's native resources when the activity is destroyed, after whichever
        // path called finish.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    // ----------------------------------------------
    // playerError
    // ----------------------------------------------
    public void playerError(String errorMsg){
        // Shows the message for a long duration, then closes the activity. When reached from
        // onCreate, the screen ends before playback ever starts.
        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
        finish();
    }

    // ----------------------------------------------
    // UI
    // ----------------------------------------------
    public void setUI(Bitmap bitmap){
        // backgroundImage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later the background is a blurred copy at radius 25; earlier versions
            // show the image unblurred.
            Bitmap backgroundBitmap = blurImage(bitmap, 25f);
            backgroundImage.setImageBitmap(backgroundBitmap);
        } else {
            backgroundImage.setImageBitmap(bitmap);
        }
        // Fades from full to half opacity over one second, and fillAfter keeps the final 0.5
        // alpha, dimming the background behind the content.
        AlphaAnimation alpha = new AlphaAnimation(1f, 0.5f);
        alpha.setDuration(1000);
        alpha.setFillAfter(true);
        backgroundImage.startAnimation(alpha);

        // trackImage
        trackImage.setImageBitmap( circleCroop(bitmap) );

        // getcolor
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @SuppressWarnings("deprecation")
            public void onGenerated(Palette palette) {
                // Palette generates asynchronously. The muted swatch colors the action bar,
                // falling back to black when the image yields none.
                int defaulColor = ContextCompat.getColor(context, android.R.color.black);
                int dominantColor = palette.getMutedColor(defaulColor);
                // The one-argument setTextAppearance exists only from M; older versions need the
                // deprecated context form, hence the suppression.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    trackName.setTextAppearance(android.R.style.TextAppearance_Material_Large_Inverse);
                } else {
                    trackName.setTextAppearance(context, android.R.style.TextAppearance_Large_Inverse);
                }

                // The system bars use the same color with alpha scaled by 0.9: an opaque alpha of
                // 255 becomes Math.round(229.5) = 230.
                float factor = 0.9f;
                int barColor = Color.argb( Math.round(Color.alpha(dominantColor) * factor), Color.red(dominantColor), Color.green(dominantColor), Color.blue(dominantColor) );

                actionBar.setBackgroundDrawable(new ColorDrawable(dominantColor));
                // Status and navigation bar colors can only be set from Lollipop on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(barColor);
                    getWindow().setNavigationBarColor(barColor);
                }
            }
        });
    }

    /**
     * Decodes the bundled default background anew on each call.
     */
    public Bitmap getBitmapLogo(){
        return BitmapFactory.decodeResource(res, R.drawable.default_background);
    }

    // ----------------------------------------------
    // blurImage
    // ----------------------------------------------
    @SuppressWarnings("deprecation")
    private Bitmap blurImage(Bitmap src, float radius) {
        // The output bitmap matches the source size. U8_4 treats each pixel as four 8-bit
        // channels, matching the ARGB_8888 config.
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        // A RenderScript context is created and destroyed within each call, so nothing is held
        // between images.
        RenderScript renderScript = RenderScript.create(this);
        Allocation input = Allocation.createFromBitmap(renderScript, src);
        Allocation output = Allocation.createFromBitmap(renderScript, result);
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        script.setInput(input);
        // ScriptIntrinsicBlur accepts radii above 0 up to 25, so 25 is the strongest blur it
        // allows.
        script.setRadius(radius);
        script.forEach(output);
        output.copyTo(result);
        renderScript.destroy();
        return result;
    }

    // ----------------------------------------------
    // circleCroop
    // ----------------------------------------------
    public Bitmap circleCroop(Bitmap bitmap) {
        // Draws a circle whose radius is half the width, centred on the image, then SRC_IN paints
        // the bitmap only where that circle is opaque. A square 200x200 image gets a full
        // inscribed circle. For 200x100 the circle (radius 100, centre 100,50) overflows top and
        // bottom, and only the corners turn transparent, for example (0,0) at a distance of about
        // 112.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent so pixels outside the circle stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
