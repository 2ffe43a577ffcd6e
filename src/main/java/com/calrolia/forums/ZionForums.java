/*
 * Hosts a web forum inside a WebView and adds a native compose bar for new threads, replies and
 * edits, with an emoji picker, photo and synced-file attachments, and hold-to-record voice
 * messages. Each screen is one instance of this activity: links from the page either reload the
 * current view or start a new instance with a higher page depth, and a logout travels back down
 * that chain as a result code. The page talks to the activity through a script bridge; the
 * activity talks back by loading javascript: URLs that call page functions. Submitting first
 * uploads any pending attachment images on a background task, then hands the attachment URLs and
 * the typed text to the page's own submit functions. The current URL, input mode and record state
 * are shared fields that the WebView callbacks, the bridge and the UI handlers all read and
 * change.
 */
package com.calrolia.forums;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZionForums extends ActionBarActivity {
	protected Context context;
	protected Helper helper;
	/**
	 * Added as the skin query parameter to every forum URL that the activity builds or rewrites.
	 */
	protected final String SKIN = "android";
	protected final boolean ALLOW_VOICE_RECORD = false;
	
	/**
	 * Request codes passed to startActivityForResult and checked in onActivityResult; new forum
	 * screens are started with request code 0 instead.
	 */
	protected final int REQUEST_TAKE_PHOTO = 1;
	protected final int REQUEST_SELECT_PHOTO = 2;
	protected final int REQUEST_MESSAGE_DETAILS = 3;
	protected final int REQUEST_LOGIN = 4;
	protected final int REQUEST_RELOGIN = 5;
	/**
	 * Result code that a child screen returns so that each parent closes in turn until the root
	 * screen shows the login page.
	 */
	protected final int RESULT_LOGOUT = -99;
	/**
	 * Input modes decide which boxes the compose panel shows, how the text is read back, and which
	 * page function gets it on submit.
	 */
	protected final int INPUT_MODE_NONE = 0;
	protected final int INPUT_MODE_NEW_THREAD = 1;
	protected final int INPUT_MODE_REPLY = 2;
	protected final int INPUT_MODE_EDIT_THREAD = 3;
	protected final int INPUT_MODE_EDIT_REPLY = 4;
	/**
	 * The submit button either submits or acts as a hold-to-record microphone; the touch listener
	 * in initUI handles only the record mode.
	 */
	protected final int MODE_SUBMIT = 0;
	protected final int MODE_RECORD = 1;
	protected final int RECORD_MAX_SEC = 59;
	protected final int RECORD_HINTS_PADDING_RIGHT = 40;
	/**
	 * Record state is READY between recordings, RECORDING while the recorder runs, and STOPPING
	 * only inside stopVoiceRecord.
	 */
	protected final int RECORDING_STATE_READY = 0;
	protected final int RECORDING_STATE_RECORDING = 1;
	protected final int RECORDING_STATE_STOPPING = 2;
	
	/**
	 * Unfiltered thread lists switch between a digest page and a topic list page; this value
	 * tracks which one is loaded.
	 */
	protected final int THREAD_VIEW_DIGEST = 0;
	protected final int THREAD_VIEW_LIST = 1;
	/**
	 * Depth of this screen in the chain of forum screens: 0 is the root, and each child gets its
	 * parent's value plus one.
	 */
	protected int currentPage = 0;
	protected String currentURL = "";
	protected String currentTitle = "";
	protected boolean inputPanelExpanded = false;
	protected int currentInputMode = INPUT_MODE_NONE;
	protected int currentThreadView = THREAD_VIEW_DIGEST;
	
	/**
	 * Cached list of previously uploaded files; null means it must be fetched again, and a
	 * successful upload sets it back to null.
	 */
	protected ArrayList< SyncFileItem > syncFileItemList = null;
	
	protected CustomizedWebView webView = null;
	/**
	 * Initial WebView scale in percent, chosen so that a page 640 pixels wide fills the screen
	 * width.
	 */
	protected int webViewScale = 1;
	protected EmojiEditText inputBox1 = null;
	protected EmojiEditText inputBox2 = null;
	protected AttachmentDialog attachmentOptionDialog = null;
	protected SyncFileDialog syncFileDialog = null;
	protected ProgressDialog progressDialog = null;
	/**
	 * Holds the pending attachments by integer id, each with a bitmap and, once uploaded, its URL,
	 * thumbnail URL and filename.
	 */
	protected AttachmentItem attachmentItems = new AttachmentItem( this );
	protected boolean emojiPanelState = false;
	protected int submitButtonMode = MODE_SUBMIT;
	protected int recordingState = RECORDING_STATE_READY;
	/**
	 * Lets background work ask the UI thread to show an error alert: a message with what set to 1
	 * carries the text in obj.
	 */
	private Handler mHandler;
	
	protected GestureDetectorCompat gestureDetector;
	protected DisplayMetrics dm;
	protected EmojiGridViewAdapter emojiAdapter;
	protected GridView emojiGridView;
	
	protected Button emojiGroupBtn0;
	protected Button emojiGroupBtn1;
	protected Button emojiGroupBtn2;
	protected Button emojiGroupBtn3;
	protected Button emojiGroupBtn4;
	protected ImageView emojiBackspace;
	protected ImageView emojiEnter;
	protected Button attachmentButton;
	protected Drawable plusIcon;
	protected Button cancelEditButton;
	protected Button submitButton;
	/**
	 * Touch position where recording began; later moves are measured from this X to detect the
	 * slide-to-cancel gesture.
	 */
	protected float submitButtonOriX;
	protected float submitButtonOriY;
	protected Animation animation;
	protected ImageView recordingIcon;
	protected TextView recordTime;
	protected TextView recordHints;
	protected Button noticeButton;
	protected LinearLayout attachmentPreviewPanel;
	protected SoundPool soundPool = null;
	protected int soundStart;
	protected int soundCancel;
	protected int soundSave;
	/**
	 * Created when a recording starts and cancelled and set to null when it stops, because a
	 * cancelled Timer cannot schedule new tasks.
	 */
	protected Timer recordTimer = null;
	protected MediaRecorder recorder = null;
	protected File audiofile = null;
	protected String audioFilePath = "";
	/**
	 * Whole seconds recorded so far, updated by the timer task; submit and record-release logic
	 * treat values of 0 or 1 as no usable recording.
	 */
	protected long recordedDuration = 0;
	/**
	 * Seconds left out of RECORD_MAX_SEC, shown in the record timer label.
	 */
	protected int recordRemainSec = RECORD_MAX_SEC;
	protected long recordStartTime;
	
	/**
	 * App folder and cache folder on external storage; the cache path stays null when storage is
	 * not mounted or the folder cannot be created.
	 */
	protected File extStorageAppBasePath;
	protected File extStorageAppCachePath;
	
	/**
	 * Counters pushed in by the page; only indexes 0 to 4 are written, and index 0 is shown beside
	 * the personal feed menu item.
	 */
	protected int[] stat = new int[10];
	/**
	 * Count pushed in by the page and shown beside the zionhk notice menu item when it is above 0.
	 */
	protected int zionhkBadge = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zion_forums);
        context = this;
        helper = new Helper( this );
        // Background tasks cannot touch the UI, so they post here; the handler is created on the
        // main thread, and so its alerts run on the main thread too.
        mHandler = new Handler() {
        	public void handleMessage( Message msg ) {
        		if ( msg.what == 1 )
        			showAlert( getString( R.string.GENERAL_ERROR_TITLE ), ( String ) msg.obj );
        	}
        };
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        
        // A screen started by another screen gets its URL, title and depth from the extras; the
        // root screen has none and keeps the defaults.
        if ( bundle != null ) {
        	currentURL = bundle.getString( "url" );
        	currentTitle = bundle.getString( "title" );
        	currentPage = bundle.getInt( "page" );
        }
        if ( currentTitle != null && !currentTitle.equals( "" ) )
        	setTitle( currentTitle );
        else
        	setTitle( getString( R.string.app_name ) );
        // An empty URL means the root screen, which loads the home page with the installed version
        // code (or -1 if it can't be read); otherwise the page name in the URL sets the compose
        // mode: a thread list allows new threads and a thread view allows replies.
        if ( currentURL.equals( "" ) ){
        	int versionCode = -1;
        	try {
        	    PackageManager manager = context.getPackageManager();
        	    PackageInfo info = manager.getPackageInfo( context.getPackageName(), 0 );
        	    versionCode = info.versionCode;
        	} catch (Exception e) {}
        	currentURL = "http://forumx.example/phpForum/" + "home.php?skin=" + SKIN + "&app_version=" + versionCode;
        }
        else if ( currentURL.indexOf( "thread_list.php" ) > 0 )
            currentInputMode = INPUT_MODE_NEW_THREAD;
        else if ( currentURL.indexOf( "thread_view.php" ) > 0 )
            currentInputMode = INPUT_MODE_REPLY;
        
        // The order matters: initWebView reads currentInputMode, set just above, to choose the
        // background, and initUI attaches a focus listener to the WebView, so the WebView must
        // exist first.
        checkSDCard();
        initWebView();
        initRecorder();
        initUI();
        
        debug( "[[[[[[[ current page ]]]]]]] " + currentPage );
        debug( "[[[[[[[ Webview URL ]]]]]] " + currentURL );
        
        // The page is loaded only after the script bridge and URL handler are installed, so the
        // first page can already use them.
        webView.loadUrl( currentURL );
    }
    
    /**
     * On API levels before Honeycomb the WebView has no onPause, so a blank page is loaded instead
     * to stop the page's activity; onResume then reloads currentURL to undo it.
     */
    @SuppressLint("NewApi")
    @Override public void onPause() {
        super.onPause();
        if ( webView != null ){
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
                webView.onPause();
            else
                webView.loadUrl( "file:///android_asset/blank.html" );
        }
    }
    
    @SuppressLint("NewApi")
    @Override public void onResume() {
        super.onResume();
        if ( webView != null ){
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
                webView.onResume();
            else
                webView.loadUrl( currentURL );
        }
    }
    
    /**
     * Overrides only to pass the event on; touches on the page are handled by the WebView's own
     * touch listener set in initWebView.
     */
    public boolean onTouchEvent( MotionEvent e ){
        return super.onTouchEvent(e);
    }
    
    /**
     * Sets up the WebView: zoom is disabled, JavaScript is on, the script bridge is named
     * JSInterface, and link navigation goes to mWebViewClient. It also adds a two-finger tap that
     * jumps to the top or bottom and a horizontal fling that switches thread views.
     */
    @SuppressLint( "SetJavaScriptEnabled" )
    private void initWebView()
    {
        webView = ( CustomizedWebView ) findViewById( R.id.webView );
		webView.getSettings().setSupportZoom( false );
		webView.getSettings().setBuiltInZoomControls( false );
		webView.getSettings().setLoadsImagesAutomatically( true );
		webView.getSettings().setLoadWithOverviewMode( true );
		webView.getSettings().setUseWideViewPort( true );
		webView.getSettings().setJavaScriptEnabled( true );
		webView.setScrollBarStyle( WebView.SCROLLBARS_OUTSIDE_OVERLAY );
		webView.setScrollbarFadingEnabled( true );
		webView.setHorizontalScrollBarEnabled( false );
		
		// add JS interface
		webView.addJavascriptInterface( new JavaScriptInterface( this ), "JSInterface" );
		
        // A plain WebChromeClient is set so that the page's script dialogs and other
        // browser-chrome events have a handler.
        webView.setWebChromeClient( new WebChromeClient() );
		webView.setWebViewClient( mWebViewClient );
		
		dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( dm );
		// Example: a screen 1080 pixels wide gives 1080 * 100 / 640 = 168.75, cut to 168 percent.
		webViewScale = (int)( dm.widthPixels * 100.0 / 640 );
		webView.setInitialScale( webViewScale );
		
		// Long press stays on so that the gesture detector sees the whole gesture; only flings and
		// double taps are acted on in MyGestureListener.
		gestureDetector = new GestureDetectorCompat( this, new MyGestureListener() );
		gestureDetector.setIsLongpressEnabled( true );
		
		// Returning true from this listener consumes the event, so the WebView does not handle it
		// itself.
		webView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch( View v, MotionEvent event ) {
            	final int action = event.getAction();
            	final int fingersCount = event.getPointerCount();
            	boolean consumed;
	        	// When the second of two fingers lifts, the tap position picks the target: below
	        	// half the screen height scrolls to the end of the page and above it scrolls to
	        	// the top.
	        	if ( action == MotionEvent.ACTION_POINTER_UP && fingersCount == 2 ){
	        		if ( event.getY() > dm.heightPixels / 2 ){
	        			System.out.println( "[two finger tap] lower screen" );
	        			webView.scrollTo( 0, webView.getContentHeight() * webViewScale );
	        		}
	        		else{
	        			System.out.println( "[two finger tap] upper screen" );
	        			webView.scrollTo( 0, 0 );
	        		}
	        		consumed = true;
	        	}
	        	else
	        		consumed = gestureDetector.onTouchEvent( event );
	            return consumed;
	        }
        });
		
		// Downloads are not handled here; the file URL is handed to whatever app can view it.
		webView.setDownloadListener(new DownloadListener() {
		    public void onDownloadStart( String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		    	Intent i = new Intent( Intent.ACTION_VIEW );
		        i.setData( Uri.parse( url ) );
                startActivity( i );
		    }
		});
		
		// On a thread list the page sits on a grey background; on other screens, when no member id
		// is stored (not logged in), the background is transparent.
		if ( currentInputMode == INPUT_MODE_NEW_THREAD )
			webView.setBackgroundColor( Color.parseColor("#cccccc") );
		else if ( helper.getSession().getMID().equals( "" ) )
			webView.setBackgroundColor( Color.TRANSPARENT );
    }
    
    /**
     * Handles every link the page navigates to and returns true for all of them, so the WebView
     * never follows a link by itself. Links with the fnc scheme are commands, and the host or
     * user-info part picks the action; any other scheme opens in an outside app.
     */
    protected WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url ) {
            System.out.println( "url loading: " + url );
            // A URL that cannot be parsed, or an alert text that cannot be decoded, is only
            // logged, and the link is still reported as handled.
            try {
                URI uri = new URI(url);

                System.out.println( "1: " + uri.getUserInfo() );
                System.out.println( "2: " + uri.getHost() );
                System.out.println( "3: " + uri.getPath() );
                System.out.println( "4: " + uri.getQuery() );
                System.out.println( "5: " + uri.getFragment() );
                if ( uri.getScheme().equals( "fnc" ) ) {
                    if ( uri.getHost().equals( "alert" ) )
                            showAlert( getString( R.string.GENERAL_ALERT_TITLE ),
                            		URLDecoder.decode( uri.getRawQuery(), "UTF-8" ) );
                    else if ( uri.getHost().equals( "update" ) ) {
                    	// Opens the app's store page through the market scheme, and falls back to
                    	// the store's web page when no app can handle that scheme.
                    	String appPackageName = getPackageName();
                    	try {
                    		startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + appPackageName ) ) );
                        } catch (ActivityNotFoundException anfe) {
                        	startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "http://play.google.com/store/apps/details?id=" + appPackageName ) ) );
                        }
                    }
                    else if ( uri.getHost().equals( "re-login" ) ) {
                        showLoginPage( true );
                    }
                    else if( uri.getHost().equals( "home" ) ){
                        // After login the page sends the member id as the user-info part and the
                        // session id as the query; they are saved before the home page loads so
                        // that later screens see the new session.
                        System.out.println( "[redirect to home from login.php]" );
                        helper.getSession().setMID( uri.getUserInfo() );
                        helper.getSession().setSessionID( uri.getQuery() );
                        helper.getSession().save();
                        int versionCode = -1;
                        try {
                            PackageManager manager = context.getPackageManager();
                            PackageInfo info = manager.getPackageInfo( context.getPackageName(), 0 );
                            versionCode = info.versionCode;
                        } catch (Exception e) {}
                        view.loadUrl( helper.getSession().getServerHost() + "/home.php?skin=" + SKIN +
                        		"&app_version=" + versionCode );
                    }
                    else if ( uri.getUserInfo() != null && uri.getUserInfo().equals( "open" ) ) {
                        /* pattern for open in current view: fnc://open@<URL>#<TITLE> */
                        int pos = url.indexOf( "@" );
                        String redirectURL = url.substring( pos + 1 ).replaceFirst( "#.*", "" );
                        if ( !uri.getHost().equals( "" ) ) {
                            redirectURL = "http://" + redirectURL;
                        }
                        // append parameter(s) into redirectURL
                        if ( redirectURL.indexOf( "?" ) == -1 )
                            redirectURL += "?skin=" + SKIN;
                        else
                            redirectURL = redirectURL.replace( "?", "?skin=" + SKIN + "&" );
                        
                        // The title after '#' replaces the screen title, but currentURL and
                        // currentTitle are not updated for an in-place load.
                        setTitle( uri.getFragment() );
                        webView.loadUrl( redirectURL );
                    }
                    else if ( uri.getUserInfo() != null && uri.getUserInfo().equals( "popup" ) ) {
                        /* pattern for open in popup view: fnc://popup@<URL>#<TITLE> */
                        int pos = url.indexOf( "@" );
                        // Builds the target URL in the same way as the open command above.
                        String redirectURL = url.substring( pos + 1 ).replaceFirst( "#.*", "" );
                        if ( !uri.getHost().equals( "" ) ) {
                            redirectURL = "http://" + redirectURL;
                        }
                        // append parameter(s) into redirectURL
                        if ( redirectURL.indexOf( "?" ) == -1 )
                            redirectURL += "?skin=" + SKIN;
                        else
                            redirectURL = redirectURL.replace( "?", "?skin=" + SKIN + "&" );
                        
                        // moving between the personal feed and filtered lists loads in the current view
                        if ( ( redirectURL.indexOf( "filter=" ) > 0 && currentURL.indexOf( "filter=" ) > 0 ) ||
                        	 ( redirectURL.indexOf( "personal_feed.php" ) > 0 && currentURL.indexOf( "personal_feed.php" ) > 0 ) ||
                        	 ( redirectURL.indexOf( "filter=" ) > 0 && currentURL.indexOf( "personal_feed.php" ) > 0 ) ||
                        	 ( redirectURL.indexOf( "personal_feed.php" ) > 0 && currentURL.indexOf( "filter=" ) > 0 ) ) {
                        	// The in-place case covers moves between filtered lists and the
                        	// personal feed in any combination, so these pages do not stack new
                        	// screens.
                        	setTitle( uri.getFragment() );
                            webView.loadUrl( redirectURL );
                        }
                        else {
	                        // open URL in new activity
	                        Bundle bundle = new Bundle();
	                        // The child screen's depth is this one's plus one, which keeps the
	                        // logout chain and the per-depth menus right.
	                        bundle.putString( "url", redirectURL );
	                        bundle.putString( "title", uri.getFragment() );
	                        bundle.putInt( "page", currentPage + 1 );
	                        Intent intent = new Intent( ZionForums.this, ZionForums.class );
	                        intent.putExtras( bundle );
	                        // Started for a result so that a RESULT_LOGOUT from the child reaches
	                        // onActivityResult here.
	                        startActivityForResult( intent, 0 );
                        }
                    }

                } else {
                    // Non-command links, including plain web links, leave the app through an
                    // ACTION_VIEW intent.
                    Intent i = new Intent( Intent.ACTION_VIEW );
                    i.setData( Uri.parse( url ) );
                    startActivity( i );
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        // Always true: the WebView itself never navigates to a clicked link.
        return true;
        }
    };
    
    /**
     * Called from the page through the bridge; with mode NONE, later calls to onWebViewShowTop and
     * onWebViewHideTop do nothing, so the top panel stays hidden.
     */
    protected void disableInputBox(){
    	currentInputMode = INPUT_MODE_NONE;
 		findViewById( R.id.TopPanel ).setVisibility( View.GONE );
    }
	
	/**
	 * The hardware volume keys control the music stream, the same stream the start, cancel and
	 * save sounds play on. Up to 10 sounds can play at once.
	 */
	private void initRecorder() {
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		soundPool = new SoundPool( 10, AudioManager.STREAM_MUSIC, 0 );
		soundStart = soundPool.load( this, R.raw.beep, 1 );
		soundCancel = soundPool.load( this, R.raw.cancel, 1 );
		soundSave = soundPool.load( this, R.raw.save, 1 );
	}
    
    /**
     * Looks up and wires the compose panel views: emoji grid and group buttons, record indicators,
     * the submit button's record gestures and the focus rules between the input box and the page.
     * All record indicators, the second input box, the cancel button and the submit button start
     * hidden.
     */
    private void initUI() {
    	emojiPanelState = false;
		findViewById( R.id.EmojiPanel ).setVisibility( View.GONE );
		emojiAdapter = new EmojiGridViewAdapter( context );
		emojiGridView = ( GridView ) findViewById( R.id.emojiGridView );
		emojiGridView.setAdapter( emojiAdapter );
		emojiGridView.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			public void onItemClick( AdapterView<?> parentView, final View v, int position, long id )
			{
				// The tapped cell is shown yellow for 500 ms and then set back to white, as
				// feedback for the tap.
				v.setBackgroundColor( Color.YELLOW );
				String emojiCode = ( String ) emojiAdapter.getItem( position );
				addEmojiAtCurrentPosition( emojiCode );
				
				Handler handler = new Handler();
		        handler.postDelayed(new Runnable(){
		            public void run(){
		            	v.setBackgroundColor( Color.WHITE );
		            }
		        }, 500);
			}
		});
		
		emojiGroupBtn0 = ( Button ) findViewById( R.id.EmojiGroupButton0 );
		emojiGroupBtn1 = ( Button ) findViewById( R.id.EmojiGroupButton1 );
		emojiGroupBtn2 = ( Button ) findViewById( R.id.EmojiGroupButton2 );
		emojiGroupBtn3 = ( Button ) findViewById( R.id.EmojiGroupButton3 );
		emojiGroupBtn4 = ( Button ) findViewById( R.id.EmojiGroupButton4 );
		emojiGroupBtn0.setOnClickListener( new View.OnClickListener(){
        	public void onClick( View v ) { onEmojiGroupButton( 0 ); }
        } );
		emojiGroupBtn1.setOnClickListener( new View.OnClickListener(){
        	public void onClick( View v ) { onEmojiGroupButton( 1 ); }
        } );
		emojiGroupBtn2.setOnClickListener( new View.OnClickListener(){
        	public void onClick( View v ) { onEmojiGroupButton( 2 ); }
        } );
		emojiGroupBtn3.setOnClickListener( new View.OnClickListener(){
        	public void onClick( View v ) { onEmojiGroupButton( 3 ); }
        } );
		emojiGroupBtn4.setOnClickListener( new View.OnClickListener(){
        	public void onClick( View v ) { onEmojiGroupButton( 4 ); }
        } );
		
		emojiBackspace = ( ImageView ) findViewById( R.id.EmojiBackspace );
		emojiBackspace.setOnClickListener( new View.OnClickListener(){
        	public void onClick( View arg0 ) { onBackspace(); }
        } );
		emojiEnter = ( ImageView ) findViewById( R.id.EmojiEnter );
		emojiEnter.setOnClickListener( new View.OnClickListener(){
        	public void onClick( View arg0 ) { onEnter(); }
        } );
		
		// Fades the recording icon from opaque to clear over 500 ms and back, repeating until
		// stopVoiceRecord clears it.
		animation = new AlphaAnimation( 1.0f, 0.0f );
        animation.setDuration( 500 );
        animation.setInterpolator( new LinearInterpolator() );
        animation.setRepeatCount( Animation.INFINITE );
        animation.setRepeatMode( Animation.REVERSE );
		
		recordingIcon = ( ImageView ) findViewById( R.id.RecordingIcon );
		recordingIcon.setVisibility( View.GONE );
		
		recordTime = ( TextView ) findViewById( R.id.RecordTimer );
		recordTime.setVisibility( View.GONE );
		
		recordHints = ( TextView ) findViewById( R.id.RecordHints );
		recordHints.setVisibility( View.GONE );
		
		// The plus icon's own size is used as the bounds for the voice icon that stopVoiceRecord
		// puts on the attachment button.
		plusIcon = getResources().getDrawable( R.drawable.plus );
		plusIcon.setBounds( 0, 0, plusIcon.getMinimumWidth(), plusIcon.getMinimumHeight() );
		attachmentButton = ( Button ) findViewById( R.id.AttachmentButton );
		
		cancelEditButton = ( Button ) findViewById( R.id.CancelEditButton );
		cancelEditButton.setVisibility( View.GONE );
		
		submitButton = ( Button ) findViewById( R.id.SubmitButton );
		// In record mode this listener drives hold-to-record: press starts, sliding left far
		// enough cancels, and release saves or cancels. In submit mode it returns false, so the
		// button's normal click handling runs.
		submitButton.setOnTouchListener( new View.OnTouchListener() {
			public boolean onTouch( View v, MotionEvent event ) {
				boolean result = true;
				if ( submitButtonMode == MODE_RECORD ) {
					// A new press while still recording first discards the running recording, so
					// the recorder is never started twice.
					if( event.getActionMasked() == MotionEvent.ACTION_DOWN ){
						System.out.println( "[touch] down 1" );
						if ( recordingState == RECORDING_STATE_RECORDING )
							stopVoiceRecord( event, false );
						startVoiceRecord( event );
						System.out.println( "[touch] down 2" );
	                }
					else if ( event.getActionMasked() == MotionEvent.ACTION_MOVE &&
							  recordingState == RECORDING_STATE_RECORDING ) {
						System.out.println( "[touch] move 1" );
						// A slide counts only once the finger is more than 40 px left of where it
						// pressed. The distance becomes the hint's right padding, so the hint
						// moves with the finger, and passing half the hint's width cancels: with a
						// 300 px hint, a slide of over 150 px cancels.
						if ( submitButtonOriX - event.getX() > RECORD_HINTS_PADDING_RIGHT ) {
							int padding = (int)( submitButtonOriX - event.getX() );
							recordHints.setPadding( 0, 0, padding, 0 );
							if ( padding > ( recordHints.getRight() - recordHints.getLeft() ) / 2 ) {
								stopVoiceRecord( event, false );
							}
						}
						System.out.println( "[touch] move 2" );
					}
					else if ( event.getActionMasked() == MotionEvent.ACTION_UP &&
							  recordingState == RECORDING_STATE_RECORDING ) {
						System.out.println( "[touch] up 1" );
						// Only recordings of at least 2 whole seconds are kept and submitted;
						// shorter ones are discarded, and a tip is shown.
						if ( recordedDuration > 1 ) {
							stopVoiceRecord( event, true );
						}
						else {
							stopVoiceRecord( event, false );
							Toast toast = Toast.makeText( getApplicationContext(), 
									getString( R.string.RECORD_TIPS ), Toast.LENGTH_LONG );
			        		toast.show();
						}
						System.out.println( "[touch] up 2" );
					}
				}
				else
					result = false;
				return result;
			}
	    });
		
		submitButton.setVisibility( View.GONE );
		
		inputBox1 = ( EmojiEditText ) findViewById( R.id.InputBox1 );
		inputBox1.addTextChangedListener( new TextWatcher() {
			public void afterTextChanged( Editable arg0 ) {}
	        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
	        public void onTextChanged( CharSequence s, int start, int before, int count ) {}
	    });
		// Focus on the input box opens the compose panel, and focus on the page closes it.
		inputBox1.setOnFocusChangeListener( new View.OnFocusChangeListener(){
			public void onFocusChange( View v, boolean hasFocus ){
				if( hasFocus )
					toggleInputPanel( true );
			}			
		} );
		
		webView.setOnFocusChangeListener( new View.OnFocusChangeListener(){
			public void onFocusChange( View v, boolean hasFocus ){
				if ( hasFocus )
					toggleInputPanel( false );
			}			
		} );
		
		inputBox2 = ( EmojiEditText ) findViewById( R.id.InputBox2 );
		inputBox2.setVisibility( View.GONE );
		attachmentPreviewPanel = ( LinearLayout ) findViewById( R.id.AttachmentPreview );
		
		// The reply hint is used only in reply mode; every other mode shows the new-post hint.
		if ( currentInputMode == INPUT_MODE_REPLY )
			inputBox1.setHint( getString( R.string.TEXT_REPLY_HINT ) );
		else
			inputBox1.setHint( getString( R.string.TEXT_NEW_POST_HINT ) );
		
		// Screens that allow no posting hide the whole compose bar.
		if ( currentInputMode == INPUT_MODE_NONE )
			findViewById( R.id.TopPanel ).setVisibility( View.GONE );
		
		// When logged in, the message list background is made transparent.
		if ( !helper.getSession().getMID().equals( "" ) )
			findViewById( R.id.messageListLayout ).setBackgroundColor( Color.TRANSPARENT );
    }
    
    /**
     * Works out the app's cache folder on external storage (Android/data/<package>/cache),
     * creating it when needed. getCacheDir then returns it instead of the internal cache.
     */
    private void checkSDCard() {
    	// use external storage only when it is mounted
    	if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
	    	File externalStorageDir = Environment.getExternalStorageDirectory();
	    	
	    	if( externalStorageDir != null ) {
	    		// get Application Data Folder
	    		extStorageAppBasePath = new File( externalStorageDir.getAbsolutePath() + File.separator +
	                    "Android" + File.separator +
	                    "data" + File.separator +
	                    getPackageName() );
	    	}
	
	    	if( extStorageAppBasePath != null ) {
	    		// get cache dir
	    		extStorageAppCachePath = new File( extStorageAppBasePath.getAbsolutePath() + File.separator + "cache" );
	
	        	// An existing folder counts as a success; only a failed mkdirs leaves the path
	        	// null, so getCacheDir falls back to internal storage.
	        	boolean mkDirSuccess = true;
	        	if( !extStorageAppCachePath.exists() ) {
	        		mkDirSuccess = extStorageAppCachePath.mkdirs();
	        	}
	
	        	if( !mkDirSuccess ) {
	        		extStorageAppCachePath = null;
	        	}
	        }
    	}
    }
    
    /**
     * Flips the panel; exitEditingMode and the back key use this form.
     */
    public void toggleInputPanel(){
    	toggleInputPanel( !inputPanelExpanded );
    }
    
    /**
     * Expanding shows the compose bar, shows the second box in thread modes, and hides the page so
     * the inputs take the screen; edit modes also show the cancel button and an editing title.
     * Collapsing hides the keyboard, emoji panel and buttons, brings the page back with focus, and
     * restores the title.
     */
    public void toggleInputPanel( boolean expand ) {
    	if ( expand ){
    		onWebViewShowTop();
    		if ( currentInputMode == INPUT_MODE_NEW_THREAD || currentInputMode == INPUT_MODE_EDIT_THREAD ) {
        		inputBox1.setVisibility( View.VISIBLE );
        		inputBox2.setVisibility( View.VISIBLE );
    		}
    		submitButton.setVisibility( View.VISIBLE );
    		webView.setVisibility( View.GONE );
    		if ( currentInputMode == INPUT_MODE_EDIT_THREAD || currentInputMode == INPUT_MODE_EDIT_REPLY ) {
                setTitle( getString( R.string.TEXT_EDITING_TITLE ) );
                cancelEditButton.setVisibility( View.VISIBLE );
            }
        }
    	else{
    		// Only the focused box's window token can close the soft keyboard, so the token is
    		// taken from whichever box has focus.
    		InputMethodManager imm = ( InputMethodManager ) getSystemService( INPUT_METHOD_SERVICE );
    		if ( inputBox1.isFocused() )
    			imm.hideSoftInputFromWindow( inputBox1.getWindowToken(), 0 );
    		else if ( inputBox2.isFocused() )
    			imm.hideSoftInputFromWindow( inputBox2.getWindowToken(), 0 );
    		hideEmojiPanel();
    		inputBox2.setVisibility( View.GONE );
    		cancelEditButton.setVisibility( View.GONE );
    		submitButton.setVisibility( View.GONE );
    		webView.setVisibility( View.VISIBLE );
    		webView.requestFocus();
    		setTitle( currentTitle );
    		// When the page is scrolled so that its top is hidden, the compose bar is hidden
    		// again, as onWebViewHideTop would do on scroll.
    		if ( webView.getState() == CustomizedWebView.STATE_HIDE_TOP )
    			onWebViewHideTop();
        }
    	inputPanelExpanded = expand;
    }
    
    /**
     * Asks for confirmation; only the positive button leaves editing mode, and the negative button
     * just closes the dialog.
     */
    public void cancelEdit( View v ) {
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder( ZionForums.this );
    	alertDialog.setTitle( getString( R.string.CONFIRM_CANCEL_EDIT_TITLE ) );
    	alertDialog.setMessage( getString( R.string.CONFIRM_CANCEL_EDIT_MESSAGE ) );
    	alertDialog.setIcon( android.R.drawable.ic_dialog_alert );
    	alertDialog.setPositiveButton( R.string.CONFIRM, new DialogInterface.OnClickListener(){
    		public void onClick( DialogInterface dialog, int whichButton ){
    			exitEditingMode();
            }
        } );    	
    	alertDialog.setNegativeButton( R.string.CANCEL, null );
    	alertDialog.show();
    }
    
    public void exitEditingMode(){
    	// Leaving an edit returns to the mode implied by the page: new threads on a thread list,
    	// replies anywhere else.
    	if ( currentURL.indexOf( "thread_list.php" ) > 0 )
    		currentInputMode = INPUT_MODE_NEW_THREAD;
    	else
    		currentInputMode = INPUT_MODE_REPLY;
    	inputBox1.setText( "" );
    	inputBox2.setText( "" );
    	clearAttachment( null );
    	// Tells the page to undo its own edit state, then collapses the panel through the flip
    	// form, which assumes the panel is expanded at this point.
    	webView.loadUrl( "javascript:forumEditRevert()" );
    	toggleInputPanel();
    }
    
    /**
     * Works only on unfiltered thread lists. It swaps the page name between the digest and the
     * topic list and reloads, so currentURL always names the loaded view.
     */
    public void toggleThreadView() {
    	if ( currentURL.indexOf( "thread_list" ) > 0 &&
    		 currentURL.indexOf( "filter" ) < 0 ) {
    		if ( currentThreadView == THREAD_VIEW_DIGEST ){
    			currentThreadView = THREAD_VIEW_LIST;
    			currentURL = currentURL.replace( "thread_list.php", "thread_list_topics.php" );
    			webView.loadUrl( currentURL );
    		}
    		else{
    			currentThreadView = THREAD_VIEW_DIGEST;
    			currentURL = currentURL.replace( "thread_list_topics.php", "thread_list.php" );
    			webView.loadUrl( currentURL );
    		}
    	}
    }
    
    /**
     * Code that asks the activity for its cache folder gets the external one when checkSDCard
     * prepared it.
     */
    @Override
    public File getCacheDir() {
    	if( extStorageAppCachePath != null ) {
    		return extStorageAppCachePath;
    	}
    	return super.getCacheDir();
    }
    
    /**
     * Called when the page shows its top; the compose bar comes back only on screens that allow
     * posting.
     */
    public void onWebViewShowTop(){
    	if ( currentInputMode != INPUT_MODE_NONE )
    		findViewById( R.id.TopPanel ).setVisibility( View.VISIBLE );
    }
    
    /**
     * Called when the page scrolls its top out of view; the second box is hidden along with the
     * bar.
     */
    public void onWebViewHideTop(){
    	if ( currentInputMode != INPUT_MODE_NONE ){
    		inputBox2.setVisibility( View.GONE );
        	findViewById( R.id.TopPanel ).setVisibility( View.GONE );
    	}
    }
    
    /**
     * Gestures from the WebView's touch listener. A return of true consumes the touch so the
     * WebView does not see it.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown( MotionEvent evt ) {
            return false;
        }

        /**
         * Double taps are consumed, so the WebView does not act on them.
         */
        @Override
        public boolean onDoubleTap( MotionEvent evt ) {
            return true;
        }
        
        @Override
        public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
        {
        	System.out.println( "[Fling] velocity: " + velocityX + ", xOffx: " + Math.abs(e1.getX() - e2.getX()) );
        	// A fling counts as a view switch only when it is mostly horizontal: under 80 px of
        	// vertical travel, over 200 px of horizontal travel, and a horizontal speed above 1400
        	// pixels per second.
        	if ( Math.abs( e1.getY() - e2.getY() ) < 80 &&
    			 Math.abs( e1.getX() - e2.getX() ) > 200 &&
    			 Math.abs( velocityX ) > 1400 )
        	{
        		toggleThreadView();
        		return true;
        	}
        	return false;
        }
    }
    
    /**
     * Methods the page calls by the name JSInterface. The WebView calls them off the main thread,
     * so any that touch views post their work with runOnUiThread.
     */
    private class JavaScriptInterface {
    	public JavaScriptInterface( Activity activity ) { parent = ( ZionForums ) activity; }
    	private ZionForums parent;
    	@JavascriptInterface
    	public void callbackStartEdit( String jsonStr ) {
    		if ( currentInputMode == INPUT_MODE_EDIT_THREAD || currentInputMode == INPUT_MODE_EDIT_REPLY )
    			showAlert( getString( R.string.GENERAL_ALERT_TITLE ), getString( R.string.TEXT_ALREADY_EDITING ) );
    		else{
    			try{
    				final JSONObject json = new JSONObject( jsonStr );
        			runOnUiThread( new Runnable() {
        				public void run() {
        					try {
                        		// count_in_thread equal to 1 marks the thread's first post, which
                        		// is edited with a title and body in the two boxes; any other post
                        		// is a reply edit with only the body in the first box.
                        		if ( json.getInt( "count_in_thread" ) == 1 ){
                        			currentInputMode = INPUT_MODE_EDIT_THREAD;
                        			inputBox1.setText( json.getString( "title" ) );
                        			inputBox2.setText( json.getString( "content" ) );
                        		}
                        		else{
                        			currentInputMode = INPUT_MODE_EDIT_REPLY;
                        			inputBox1.setText( json.getString( "content" ) );
                        		}
                    			// Each of the post's attachments is added through
                    			// setExternalAttachment, which shows a loading image until its
                    			// thumbnail arrives.
                    			for ( int i = 0; i < json.getInt( "num_attachment" ); i++ ){
                    				JSONObject attachment = json.getJSONArray( "attachment" ).getJSONObject( i );
                    				setExternalAttachment( attachment.getString( "url" ),
                    					attachment.getString( "thumbnail" ),
                    					attachment.getString( "filename" ) );
                    			}
                    			toggleInputPanel( true );
                    		} catch (JSONException e) {
                    			e.printStackTrace();
                        		helper.showAlert( getString( R.string.GENERAL_ERROR_TITLE ),
                        				getString( R.string.TEXT_ERROR_CANNOT_START_EDIT ) );
                    		}
        				}
        			} );
        		} catch (JSONException e) {
        			e.printStackTrace();
        			helper.showAlert( getString( R.string.GENERAL_ERROR_TITLE ),
        					getString( R.string.TEXT_ERROR_CANNOT_START_EDIT ) );
        		}
        	}
    	}
    	@JavascriptInterface
    	public void callbackEditSubmitted( final String jsonStr ) {
    		debug( "[callback edit submitted]" );
    		runOnUiThread( new Runnable() {
				public void run() {
					exitEditingMode();
				}
			});
    	}
    	/**
    	 * After the page posts a new thread: clear the attachments and both boxes, then flip the
    	 * panel closed.
    	 */
    	@JavascriptInterface
    	public void callbackSubmitPost() {
    		runOnUiThread( new Runnable() {
				public void run() {
					parent.clearAttachment( null );
		    		parent.inputBox1.setText( "" );
		    		parent.inputBox2.setText( "" );
		    		toggleInputPanel();
				}
    		});
    	}
    	/**
    	 * After a reply posts, the page is scrolled to its end, where the new reply appears;
    	 * content height times scale gives that end in pixels.
    	 */
    	@JavascriptInterface
    	public void callbackSubmitReply() {
    		runOnUiThread( new Runnable() {
				public void run() {
					parent.clearAttachment( null );
		    		parent.inputBox1.setText( "" );
		    		toggleInputPanel();
		    		parent.webView.scrollTo( 0, (int) ( parent.webView.getContentHeight() * parent.webView.getScale() ) );
				}
    		});
    	}
    	/**
    	 * Only stored here; the new count shows up the next time onPrepareOptionsMenu rebuilds the
    	 * menu.
    	 */
    	@JavascriptInterface
    	public void callbackUpdateZionhkNoticeBadge( int num ) {
    		zionhkBadge = num;
    	}
    	/**
    	 * Only stored here; stat[0] is read when the menu is rebuilt.
    	 */
    	@JavascriptInterface
    	public void callbackUpdateStat( final int num1, final int num2, final int num3, final int num4, final int num5 ) {
    		debug( "[callback update stat] " + num1 );
    		stat[ 0 ] = num1;
    		stat[ 1 ] = num2;
    		stat[ 2 ] = num3;
    		stat[ 3 ] = num4;
    		stat[ 4 ] = num5;
    	}
    	@JavascriptInterface
    	public void focusInputBox() {
    		runOnUiThread( new Runnable() {
				public void run() {
		    		parent.webView.scrollTo( 0, 0 );
		    		parent.inputBox1.requestFocus();
		    		InputMethodManager imm = ( InputMethodManager ) getSystemService( INPUT_METHOD_SERVICE );
		    		imm.showSoftInput( parent.inputBox1, InputMethodManager.SHOW_IMPLICIT );
				}
    		} );
    	}
    	@JavascriptInterface
    	public void disableInputBox() {
    		runOnUiThread( new Runnable() {
				public void run() {
					parent.disableInputBox();
				}
    		} );
    	}
    	@JavascriptInterface
		public void logout() {
    		// A logout on the root screen goes straight to login; a child screen returns
    		// RESULT_LOGOUT and closes, and each parent repeats this in onActivityResult.
    		if ( currentPage == 0 ) {
    			showLoginPage( false );
    		}
    		else {
		        setResult( RESULT_LOGOUT );
		        finish();
    		}
		}
    }
    
    /**
     * Runs every 200 ms on the timer's own thread and posts to the UI thread to update the
     * countdown; at zero it stops and saves the recording.
     */
    private class RecordTimerTask extends TimerTask {
    	public void run() {
    		runOnUiThread( new Runnable() {
    			public void run() {
    				// Elapsed whole seconds: after 12.4 s this is 12, so 59 - 12 = 47 remains and
    				// the label reads 0:47.
    				recordedDuration = ( System.currentTimeMillis() - recordStartTime  ) / 1000;
    				long remainSec = RECORD_MAX_SEC - recordedDuration;
					// The clamp keeps the label from going negative if a tick comes late, and it
					// makes the check below fire at the limit.
					remainSec = Math.max( 0, remainSec );
					recordTime.setText( "0:" + remainSec );
					if ( remainSec == 0 )
						stopVoiceRecord( null, true );
    			}
    		});
		}
    }
    
    /**
     * Marks exactly one of the five group buttons as on and points the emoji grid at that group;
     * the grid is redrawn afterwards.
     */
    public void onEmojiGroupButton( int group ) {
    	if ( group == 0 )
    		emojiGroupBtn0.setBackgroundDrawable( getResources().getDrawable( R.drawable.emoji_group_0_on ) );
    	else
    		emojiGroupBtn0.setBackgroundDrawable( getResources().getDrawable( R.drawable.emoji_group_0_off ) );
    	
    	if ( group == 1 )
    		emojiGroupBtn1.setBackgroundDrawable( getResources().getDrawable( R.drawable.emoji_group_1_on ) );
    	else
    		emojiGroupBtn1.setBackgroundDrawable( getResources().getDrawable( R.drawable.emoji_group_1_off ) );
    	
    	if ( group == 2 )
    		emojiGroupBtn2.setBackgroundDrawable( getResources().getDrawable( R.drawable.emoji_group_2_on ) );
    	else
    		emojiGroupBtn2.setBackgroundDrawable( getResources().getDrawable( R.drawable.emoji_group_2_off ) );
    	
    	if ( group == 3 )
    		emojiGroupBtn3.setBackgroundDrawable( getResources().getDrawable( R.drawable.emoji_group_3_on ) );
    	else
    		emojiGroupBtn3.setBackgroundDrawable( getResources().getDrawable( R.drawable.emoji_group_3_off ) );
    	
    	if ( group == 4 )
    		emojiGroupBtn4.setBackgroundDrawable( getResources().getDrawable( R.drawable.emoji_group_4_on ) );
    	else
    		emojiGroupBtn4.setBackgroundDrawable( getResources().getDrawable( R.drawable.emoji_group_4_off ) );
    	
    	emojiAdapter.setEmojiGroup( group );
    	emojiAdapter.notifyDataSetChanged();
    }
    
    /**
     * With a selection, the selected text is deleted; with only a caret, the one character before
     * it is deleted, and nothing happens at the start of the text.
     */
    public void onBackspace() {
    	int start = Math.min( inputBox1.getSelectionStart(), inputBox1.getSelectionEnd() );
	    int end = Math.max( inputBox1.getSelectionStart(), inputBox1.getSelectionEnd() );
	    // The selection ends are ordered first because the selection can be made in either
	    // direction.
	    if ( end != start )
	    	inputBox1.getEditableText().replace( start, end, "" );
	    else if ( start > 0 )
	    	inputBox1.getEditableText().replace( start - 1, start, "" );
    }
    
    /**
     * Replaces the selection, or inserts at the caret, with the line break that Html.fromHtml
     * makes from a br tag.
     */
    public void onEnter() {
    	int start = Math.min( inputBox1.getSelectionStart(), inputBox1.getSelectionEnd() );
	    int end = Math.max( inputBox1.getSelectionStart(), inputBox1.getSelectionEnd() );
	    inputBox1.getEditableText().replace( start, end, Html.fromHtml( "<br>" ) );
    }
    
    /**
     * Inserts into the second box only when it has focus; otherwise it uses the first box and
     * gives it focus, so later taps keep going there.
     */
    public void addEmojiAtCurrentPosition( String emoji ) {
    	if ( inputBox2.isFocused() )
    		inputBox2.insertEmojiText( emoji );
    	else{
	    	inputBox1.insertEmojiText( emoji );
	    	inputBox1.requestFocus();
    	}
    }
    
    /**
     * The background is changed only when the mode actually changes, which avoids loading the
     * drawable again for the same mode.
     */
    public void setSubmitButtonMode( int mode ) {
    	if ( submitButtonMode != mode ) {
    		submitButtonMode = mode;
	    	if ( submitButtonMode == MODE_RECORD )
	    		submitButton.setBackgroundDrawable( getResources().getDrawable( R.drawable.mic ) );
	    	else
	    		submitButton.setBackgroundDrawable( getResources().getDrawable( R.drawable.submit ) );
    	}
    }
    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )  {
        // Back closes the emoji panel first, then the compose panel, and only then goes back as
        // usual.
        if ( keyCode == KeyEvent.KEYCODE_BACK && emojiPanelState ) {
        	toggleEmojiPanel( null );
        	return false;
        }
        else if ( keyCode == KeyEvent.KEYCODE_BACK && inputPanelExpanded ) {
        	toggleInputPanel();
        	return false;
        }
        else
          return super.onKeyDown( keyCode, event );
    }
    
    /**
     * The menu is built by setupMenu, which picks a layout from the current page and adds the
     * badge counts.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
    	return super.onCreateOptionsMenu( setupMenu( menu ) );
    }
    
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
    	// The menu is cleared and built again each time it is shown, so counts and view-specific
    	// items match the current state.
    	menu.clear();
    	return super.onPrepareOptionsMenu( setupMenu( menu ) );
    }
    
    /**
     * Picks the menu layout by screen. The root uses one layout for logged-in users and another
     * for everyone else; the zionhk pages, unfiltered thread lists (digest or list view) and all
     * other pages each get their own. Counts above 0 are then appended in brackets to the feed and
     * notice items when those items are present.
     */
    public Menu setupMenu( Menu menu ) {
    	MenuInflater inflater = getMenuInflater();
    	if ( currentPage == 0 ) {
    		if ( helper.getSession().getMID().equals( "" ) )
    			inflater.inflate( R.menu.main_activity_actions_none, menu );
    		else
    			inflater.inflate( R.menu.main_activity_actions_home, menu );
    	}
    	else if ( currentURL.indexOf( "zionhk" ) != -1 ) {
    		inflater.inflate( R.menu.main_activity_actions_setting, menu );
        }
    	else if ( currentURL.indexOf( "thread_list" ) > 0 &&
    		 currentURL.indexOf( "filter" ) < 0 ) {
    		 if ( currentThreadView == THREAD_VIEW_DIGEST )
                 inflater.inflate( R.menu.main_activity_actions_digest, menu );
             else
                 inflater.inflate( R.menu.main_activity_actions_list, menu );
    	}
    	else
    		inflater.inflate( R.menu.main_activity_actions, menu );
        // Only some layouts have these items, hence the null checks.
        MenuItem personalFeed = menu.findItem( R.id.action_my_feed );
        if ( personalFeed != null )
        {
        	String menuTitle = ( String ) personalFeed.getTitle();
        	menuTitle.replaceAll( "\\(.*\\)", "" );
        	if ( stat[ 0 ] > 0 )
        		menuTitle += " (" + stat[ 0 ] + ")";
        	personalFeed.setTitle( menuTitle );
        }
        MenuItem zionhkNotice = menu.findItem( R.id.action_zionhk_notice );
        if ( zionhkNotice != null )
        {
        	String menuTitle = ( String ) zionhkNotice.getTitle();
        	menuTitle.replaceAll( "\\(.*\\)", "" );
        	if ( zionhkBadge > 0 )
        		menuTitle += " (" + zionhkBadge + ")";
        	zionhkNotice.setTitle( menuTitle );
        }
        return menu;
    }
    
    // handle when menu buttons pressed
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
    	// The bundle and intent are filled only for items that open a page; login and view
    	// switching return early.
    	Bundle bundle = new Bundle();
    	Intent intent = new Intent( ZionForums.this, ZionForums.class );
    	int itemID = item.getItemId();
        if ( itemID == R.id.action_login ) {
        	showLoginPage( false );
        	return super.onOptionsItemSelected( item );
        }
        else if ( itemID == R.id.action_list_mode ){
        	toggleThreadView();
        	return super.onOptionsItemSelected( item );
        }
        // The filter values 1 to 4 choose the page: my posts, my replies, new and hot.
        if ( itemID == R.id.action_my_feed ) {
        	bundle.putString( "title", getString( R.string.TITLE_MY_FEED ) );
        	bundle.putString( "url", helper.getSession().getServerHost() +
            		"/personal_feed.php?skin=" + SKIN );
        }
        else if ( itemID == R.id.action_my_post ) {
        	bundle.putString( "title", getString( R.string.TITLE_MY_POST ) );
        	bundle.putString( "url", helper.getSession().getServerHost() +
            		"/thread_list_topics.php?skin=" + SKIN + "&filter=1" );
        }
        else if ( itemID == R.id.action_my_reply ) {
        	bundle.putString( "title", getString( R.string.TITLE_MY_REPLY ) );
        	bundle.putString( "url", helper.getSession().getServerHost() +
            		"/thread_list_topics.php?skin=" + SKIN + "&filter=2" );
        }
        else if ( itemID == R.id.action_new ) {
        	bundle.putString( "title", getString( R.string.TITLE_NEW ) );
        	bundle.putString( "url", helper.getSession().getServerHost() +
            		"/thread_list_topics.php?skin=" + SKIN + "&filter=3" );
        }
        else if ( itemID == R.id.action_hot ) {
        	bundle.putString( "title", getString( R.string.TITLE_HOT ) );
        	bundle.putString( "url", helper.getSession().getServerHost() +
            		"/thread_list_topics.php?skin=" + SKIN + "&filter=4" );
        }
        else if ( itemID == R.id.action_zionhk_notice ) {
        	bundle.putString( "title", getString( R.string.TITLE_ZIONHK_NOTICE ) );
        	bundle.putString( "url", "http://forumx.example/phpForum/zionhk_notice.php?skin=" + SKIN );
        }
        else if ( itemID == R.id.action_setting ) {
        	bundle.putString( "title", getString( R.string.TITLE_SETTING ) );
        	bundle.putString( "url", "http://forumx.example/phpForum/account.php?skin=" + SKIN );
        }
        
        // feed, account and filtered list pages load in the current view
        if ( currentURL.indexOf( "personal_feed.php" ) > 0 ||
               currentURL.indexOf( "account.php" ) > 0 ||
        	 ( currentURL.indexOf( "thread_list_topics.php" ) > 0 &&
               currentURL.indexOf( "filter" ) > 0 ) ) {
        	// On feed, account or filtered list screens the chosen page replaces this one and
        	// updates its URL and title, so a chain of such picks does not stack screens.
        	currentTitle = bundle.getString( "title" );
        	currentURL = bundle.getString( "url" );
        	setTitle( currentTitle );
        	webView.loadUrl( currentURL );
        }
        else {
	        // open in new activity
	        bundle.putInt( "page", currentPage + 1 );
	        // Other screens open the page as a child one level deeper, started for a result so
	        // that logouts can come back.
	        intent.putExtras( bundle );
	      
	        startActivityForResult( intent, 0 );
        }
        return super.onOptionsItemSelected( item );
    }
    
    /**
     * Alerts go through the helper so that all dialogs look the same.
     */
    public void showAlert( String title, String content ){
    	helper.showAlert( title, content );
    }
    
    @Override
    protected void onDestroy() {
    	// The recorder is stopped only while recording, then released; the timer, sound pool and
    	// animation are freed too, so nothing runs after the activity is gone.
    	if ( recorder != null ) {
    		if ( recordingState == RECORDING_STATE_RECORDING )
    			recorder.stop();
    		recorder.release();
    		recorder = null;
    	}
    	if ( recordTimer != null ) {
    		recordTimer.cancel();
    		recordTimer = null;
    	}
    	if ( soundPool != null ) {
    		soundPool.release();
    		soundPool = null;
    	}
    	if ( animation != null ){
    		animation.cancel();
    		animation = null;
    	}
        super.onDestroy();
    }
    
    /**
     * Sets up and starts an AAC recording into a fixed voice file on external storage, swaps the
     * input box for the record indicators, and starts the countdown timer. An IOException,
     * typically from storage, shows a storage error; any other failure shows its message; both
     * leave the state READY.
     */
    protected void startVoiceRecord( MotionEvent event ) {
		try {
			// The same file is used for every recording, so each new one writes over the last.
			audiofile = getVoiceFile();
			audioFilePath = audiofile.getAbsolutePath();
			// The recorder is kept between recordings; stopVoiceRecord resets it, so it is set up
			// again fully here each time.
			if ( recorder == null )
				recorder = new MediaRecorder();
			recorder.setAudioSource( MediaRecorder.AudioSource.MIC );
			recorder.setAudioSamplingRate( 44100 );
			recorder.setAudioEncodingBitRate( 96000 );
			recorder.setOutputFormat( MediaRecorder.OutputFormat.MPEG_4 );
			recorder.setAudioEncoder( MediaRecorder.AudioEncoder.AAC );
			recorder.setOutputFile( audioFilePath );
			recorder.prepare();
			attachmentButton.setVisibility( View.GONE );
			inputBox1.setVisibility( View.GONE );
			recordingIcon.setVisibility( View.VISIBLE );
			recordingIcon.startAnimation( animation );
			recordTime.setVisibility( View.VISIBLE );
			recordHints.setVisibility( View.VISIBLE );
			// The hint starts with the slide threshold as padding, the value the move handler
			// measures against.
			recordHints.setPadding( 0, 0, RECORD_HINTS_PADDING_RIGHT, 0 );
			// Stores the press position, which is needed to measure the slide-to-cancel distance.
			submitButtonOriX = event.getX();
			submitButtonOriY = event.getY();
			recordedDuration = 0;
			recordRemainSec = RECORD_MAX_SEC;
			recordTime.setText( "0:" + recordRemainSec );
			// A new Timer is made when the last one was cancelled, because a cancelled Timer
			// cannot be reused.
			if ( recordTimer == null )
				recordTimer = new Timer();
			if ( recorder != null && recordTimer != null ){
				recordStartTime = System.currentTimeMillis();
				// The start time is taken just before scheduling, so the first tick after 200 ms
				// computes elapsed time from this moment.
				recordTimer.schedule( new RecordTimerTask(), 200, 200 ); // period: 0.2 sec
				recorder.start();
				// The start beep plays only when moving from a non-recording state.
				if ( recordingState != RECORDING_STATE_RECORDING ){
					AudioManager mgr = ( AudioManager ) getSystemService( Context.AUDIO_SERVICE );
					float streamVolumeMax = mgr.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
					soundPool.play( soundStart, streamVolumeMax, streamVolumeMax, 1, 0, 1f );
				}
				recordingState = RECORDING_STATE_RECORDING;
			}
			else
				recordingState = RECORDING_STATE_READY;
		} catch ( java.io.IOException e ) {
    		// Shows the storage error message defined for recording.
    		Toast toast = Toast.makeText( this, getString( R.string.RECORD_SD_CARD_ERROR ), Toast.LENGTH_LONG );
    		toast.show();
    		recordingState = RECORDING_STATE_READY;
    	} catch ( Exception e ) {
    		Toast toast = Toast.makeText( this, e.getMessage(), Toast.LENGTH_LONG );
    		toast.show();
    		recordingState = RECORDING_STATE_READY;
    	}
	}
    
    /**
     * Stops the recorder and timer and restores the input row. With save false it plays the cancel
     * sound; with save true it marks the attachment button with a voice icon, plays the save sound
     * and submits the message at once.
     */
    protected void stopVoiceRecord( MotionEvent event, boolean save ) {
    	System.out.println( "[stop voice record]" );
		// STOPPING blocks the move and release handlers while the teardown runs, and the state
		// becomes READY at the end.
		recordingState = RECORDING_STATE_STOPPING;
    	if ( recorder != null ) {
    		// stop can throw when too little was recorded, so the error is only logged and the
    		// reset still happens.
    		try {
    			recorder.stop();
    		} catch ( Exception e ) {
    			debug( "[stop voice record] stop error: " + e.getMessage() );
    		}
    		// reset puts the recorder back to its idle state so that startVoiceRecord can set it
    		// up again without making a new one.
    		recorder.reset();
    	}
    	// Cancelling here stops the countdown from calling this method a second time.
    	if ( recordTimer != null ) {
    		recordTimer.cancel();
    		recordTimer = null;
    	}
    	attachmentButton.setVisibility( View.VISIBLE );
    	inputBox1.setVisibility( View.VISIBLE );
    	recordingIcon.clearAnimation();
		recordingIcon.setVisibility( View.GONE );
    	recordTime.setVisibility( View.GONE );
    	recordHints.setVisibility( View.GONE );
    	AudioManager mgr = ( AudioManager ) getSystemService( Context.AUDIO_SERVICE );
		float streamVolumeMax = mgr.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
    	if ( !save ) {
    		soundPool.play( soundCancel, streamVolumeMax, streamVolumeMax, 1, 0, 1f );
    	}
    	else {
    		// The voice icon takes the plus icon's size so the button keeps its layout.
    		Drawable micIcon = getResources().getDrawable( R.drawable.attachment_voice );
			micIcon.setBounds( 0, 0, plusIcon.getMinimumWidth(), plusIcon.getMinimumHeight() );
			attachmentButton.setCompoundDrawables( micIcon, null, null, null );
    		soundPool.play( soundSave, streamVolumeMax, streamVolumeMax, 1, 0, 1f );
    		// Submission runs straight away; submitMessage sees recordedDuration above 0, so an
    		// empty text with no attachments still passes the content check.
    		submitMessage( null );
    	}
    	recordingState = RECORDING_STATE_READY;
	}
	
	/**
	 * Hides the emoji panel without touching the compose panel.
	 */
	public void hideEmojiPanel(){
    	emojiPanelState = false;
		findViewById( R.id.EmojiPanel ).setVisibility( View.GONE );
	}
    
    /**
     * Closes the attachment dialog if it is open. Opening the emoji panel also expands the compose
     * panel, so the emojis have a box to go into.
     */
    public void toggleEmojiPanel( View view ) {
    	if ( attachmentOptionDialog != null )
    		attachmentOptionDialog.dismiss();
    	if ( emojiPanelState ) {
    		emojiPanelState = false;
    		findViewById( R.id.EmojiPanel ).setVisibility( View.GONE );
    	}
    	else {
    		toggleInputPanel( true );
    		emojiPanelState = true;
    		findViewById( R.id.EmojiPanel ).setVisibility( View.VISIBLE );
    	}
    }
    
    /**
     * The dialog is made once and reused; any error while showing it is reported in an alert.
     */
    public void showAttachmentOptions( View view ) {
    	try{
    		if ( attachmentOptionDialog == null )
    			attachmentOptionDialog = new AttachmentDialog( this );
    		attachmentOptionDialog.show();
    	} catch (Exception e) {
    		e.printStackTrace();
    		showAlert( "Error", e.getMessage() );
    	}
    }
    
    /**
     * A fixed file under an app folder on external storage; takePhoto asks the camera to write
     * here, and onActivityResult reads the same file back.
     */
    private File getCameraFile() {
    	File path = new File( Environment.getExternalStorageDirectory(), getPackageName() );
    	if ( !path.exists() )
    		path.mkdir();
    	return new File( path, "camera.jpg" );
    }
    
    private File getVoiceFile() {
    	File path = new File( Environment.getExternalStorageDirectory(), getPackageName() );
    	if ( !path.exists() )
    		path.mkdir();
    	return new File( path, "voice.m4a" );
    }
    
    /**
     * Closes the attachment dialog and starts the camera with an output file, so the full-size
     * photo is written to the camera file; the result comes back as REQUEST_TAKE_PHOTO.
     */
    public void takePhoto( View view ) {
    	if ( attachmentOptionDialog != null )
    		attachmentOptionDialog.dismiss();
    	try{
    		Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
	    	intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( getCameraFile() ) );
	        
	        startActivityForResult( intent, REQUEST_TAKE_PHOTO );
    	} catch ( Exception e ) {
    		e.printStackTrace();
    		debug( "[take photo] error: " + e.getMessage() );
    		showAlert( "Error", e.getMessage() );
    	}
    }
    
    /**
     * Lets the user pick from the gallery; onActivityResult reads the picked image's file path
     * from the media store.
     */
    public void selectPhoto( View view ) {
    	if ( attachmentOptionDialog != null )
    		attachmentOptionDialog.dismiss();
    	Intent intent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
    	startActivityForResult( intent, REQUEST_SELECT_PHOTO );
    }
    
    /**
     * Shows the synced-file dialog at once when the list is cached. Otherwise it shows a progress
     * dialog and fetches the list on a background task, which opens the dialog when done.
     */
    public void selectSyncfile( View view ) {
    	if ( attachmentOptionDialog != null )
    		attachmentOptionDialog.dismiss();
    	
    	if ( syncFileItemList != null ) {
    		if ( syncFileDialog == null )
	    		syncFileDialog = new SyncFileDialog( this, android.R.style.Theme_Light );
			syncFileDialog.show();
		}
		else {
			progressDialog = ProgressDialog.show( this, getString( R.string.PROGRESS_DIALOG_HEADING ),
					getString( R.string.SYNC_FILE_LOADING ) );
			SyncFileBrowserTask task = new SyncFileBrowserTask();
			task.execute();
		}
    }
    
    /**
     * Clears the native attachments and any voice recording, then tells the page to clear its
     * copy, using the reply or general function to match the mode.
     */
    public void clearAttachment( View view ) {
    	if ( attachmentOptionDialog != null )
    		attachmentOptionDialog.dismiss();
    	attachmentItems.clear();
    	recordedDuration = 0;
    	if ( currentInputMode == INPUT_MODE_REPLY )
			webView.loadUrl( "javascript:clearReplyAttachment();" );
    	else
    		webView.loadUrl( "javascript:clearAttachment();" );
    }
    
    /**
     * Handles results from child forum screens, re-login, the camera and the gallery. A logout
     * result is passed down the chain; results that are not OK and not logout are ignored.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
    	helper.debug( "[onActivityResult] request: " + requestCode + ", result: " + resultCode );
    	if ( resultCode == RESULT_LOGOUT ) {
    		// check if it is the root Activity
    		if ( currentPage == 0 ) {
    			helper.getSession().clear();
    			showLoginPage( false );
    		}
    		else {
    			setResult( RESULT_LOGOUT );
    			finish();
    		}
    	}
    	else if ( resultCode == RESULT_OK ) {
    		if ( requestCode == REQUEST_RELOGIN ) {
    			Toast toast = Toast.makeText( this, getString( R.string.RELOGIN_SUCCESS ), Toast.LENGTH_SHORT );
	    		toast.show();
	    		// The old session id must be removed before load() replaces it with the new one,
	    		// or the text to remove would no longer be known.
	    		currentURL = currentURL.replace( "phpsessionid=" + helper.getSession().getSessionID(), "" );
	    		helper.getSession().load();
	    		helper.debug( "[RELOAD] " + currentURL );
	    		webView.loadUrl( currentURL );
    		}
	    	else if ( requestCode == REQUEST_TAKE_PHOTO ) {
	    		try {
					// Reads back the full-size photo the camera wrote into the camera file.
					Bitmap image = MediaStore.Images.Media.getBitmap( this.getContentResolver(), Uri.fromFile( getCameraFile() ) );
					addAttachment( image );
				} catch ( Exception e ) {
					e.printStackTrace();
		    		helper.debug( "[take photo] error: " + e.getMessage() );
	    			helper.showAlert( getString( R.string.TEXT_ERROR_OPEN_PHOTO ),e.getMessage() );
				}
			} 
			else if ( requestCode == REQUEST_SELECT_PHOTO ) {
				// The picked image is found by its file path in the media store's DATA column and
				// decoded from that file.
				Uri selectedImage = intent.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query( selectedImage, filePathColumn, null, null, null );
				try {
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex( filePathColumn[ 0 ] );
					String filePath = cursor.getString( columnIndex );
					Bitmap image = BitmapFactory.decodeFile( filePath );
					addAttachment( image );
				} catch ( Exception e ) {
					e.printStackTrace();
					helper.showAlert( getString( R.string.TEXT_ERROR_OPEN_PHOTO ), e.getMessage() );
				} finally {
					cursor.close();
				}
			}
    	}
    	super.onActivityResult( requestCode, resultCode, intent );
    }
    
    /**
     * Adds an attachment already stored on the server, as when editing a post. A loading image
     * takes its slot at once, the thumbnail is fetched on a new thread, and the slot's bitmap is
     * replaced on the UI thread by id.
     */
    public void setExternalAttachment( final String url, final String thumbnail, String filename ) {
    	// Replies hold one attachment, so any earlier one is cleared first.
    	if ( currentInputMode == INPUT_MODE_REPLY || currentInputMode == INPUT_MODE_EDIT_REPLY )
			clearAttachment( null );
		Bitmap loading = BitmapFactory.decodeResource( getResources(), R.drawable.small_loading );
		final int id = addAttachment( loading, url, thumbnail, filename );
		setSubmitButtonMode( MODE_SUBMIT );
		if ( syncFileDialog != null )
			syncFileDialog.dismiss();
		
		try{
			final URL attachmentURL = new URL( thumbnail );
			// Network reads are not allowed on the main thread, so the download runs on its own
			// thread; a failure leaves the loading image in place.
			Thread thread = new Thread( new Runnable(){
				public void run( ) {
					HttpURLConnection conn = null;
					try {
						conn = ( HttpURLConnection ) attachmentURL.openConnection();
						conn.setDoInput( true );
						conn.connect();
						InputStream is = conn.getInputStream();
						final Bitmap resizedBitmap = resizePhoto( BitmapFactory.decodeStream( is ) );
						is.close();
						runOnUiThread( new Runnable(){
							public void run() {
								attachmentItems.setBitmap( id, resizedBitmap );
							}
						} );
					} catch ( Exception e ) {
						debug( e.getMessage() );
						e.printStackTrace();
					} finally {
						if ( conn != null )
							conn.disconnect();
					}
				}
			});
			thread.start();
		} catch ( Exception e ) {
			debug( e.getMessage() );
			e.printStackTrace();
		}
    }
    
    /**
     * Adds a local image, such as a photo, with no server URL yet; SubmitMessageTask uploads it
     * later.
     */
    public int addAttachment( Bitmap bitmap ) {
    	return addAttachment( bitmap, "", "", "" );
    }
    
    /**
     * Resizes the bitmap, stores it with the given server fields and returns its id, or -1 if
     * resizing or storing failed. Adding switches the button back to submit mode.
     */
    public int addAttachment( Bitmap bitmap, String url, String thumbnail, String filename ) {
    	// In reply mode a new attachment replaces the old one.
    	if ( currentInputMode == INPUT_MODE_REPLY )
			clearAttachment( null );
    	int id = -1;
    	try{
    		id = attachmentItems.add( resizePhoto( bitmap ), url, thumbnail, filename );
    		setSubmitButtonMode( MODE_SUBMIT );
    	} catch ( Exception e ) {
    		e.printStackTrace();
    		helper.debug( "[take photo] error: " + e.getMessage() );
	    	helper.showAlert( getString( R.string.TEXT_ERROR_RESIZE_PHOTO ), e.getMessage() );
	    }
    	return id;
    }
    
    /**
     * Shrinks a bitmap so that neither side is over 800 px while keeping its shape, and returns
     * the same bitmap when it is already small enough.
     */
    public Bitmap resizePhoto( Bitmap rawBitmap ) {
    	int width = rawBitmap.getWidth();
		int height = rawBitmap.getHeight();
		boolean resizeFlag = false;
		
		// check width
		if ( width > 800 ) {
			// Example: 1000x2000 becomes 800x1600 here, and the height check below then gives
			// 400x800.
			resizeFlag = true;
			height = (int) ( height * 800.0 / width );
			width = 800;
		}
		// check height
		if ( height > 800 ) {
			// Example: 1600x1200 becomes 800x600 at the width check and passes this one without
			// change.
			resizeFlag = true;
			width = (int) ( width * 800.0 / height );
			height = 800;
		}
		
		if ( resizeFlag ) {
			return Bitmap.createScaledBitmap( rawBitmap, width, height, true ); 
		}
		else
			return rawBitmap;
    }
    
    /**
     * Reads the text from the boxes, checks it, and starts the upload and submit task with a
     * progress dialog. Thread modes read a title and a body; other modes read only the body from
     * the first box.
     */
    public void submitMessage( View view ) {
    	String title = "", content;
    	// retrieve message
    	if ( currentInputMode == INPUT_MODE_NEW_THREAD || currentInputMode == INPUT_MODE_EDIT_THREAD ) {
    		// The styled text goes to HTML so that Emoji.decode can turn emoji spans back into
    		// codes, and then back to plain text, trimmed.
    		title = Emoji.decode( Html.toHtml( ( ( EmojiEditText ) findViewById( R.id.InputBox1 ) ).getEditableText() ) );
    		content = Emoji.decode( Html.toHtml( ( ( EmojiEditText ) findViewById( R.id.InputBox2 ) ).getEditableText() ) );
    	}
    	else
    		content = Emoji.decode( Html.toHtml( ( ( EmojiEditText ) findViewById( R.id.InputBox1 ) ).getEditableText() ) );
    	title = Html.fromHtml( title ).toString().trim();
    	content = Html.fromHtml( content ).toString().trim();
    	
    	// validate title and content
    	debug( "title: " + title );
    	debug( "content: " + content );
    	// A new thread needs a title, and a message needs text, an attachment or a recording.
    	if ( currentInputMode == INPUT_MODE_NEW_THREAD && title.equals( "" ) ) {
    		showAlert( getString( R.string.PROMPT_FOR_POST_TITLE ), getString( R.string.PROMPT_FOR_POST_TITLE ) );
    	}
    	else if ( recordedDuration == 0 && attachmentItems.size() == 0 && content.equals( "" ) ) {
    		showAlert( getString( R.string.ALERT_NO_CONTENT_HEADING ), getString( R.string.ALERT_NO_CONTENT_TEXT ) );
    	}
    	else {
    		progressDialog = ProgressDialog.show( this, getString( R.string.PROGRESS_DIALOG_HEADING ),
					getString( R.string.UPLOADING_MESSAGE ) );
    		// The title is an empty string in reply modes.
    		new SubmitMessageTask().execute( title, content );
    	}
    }
    
    /**
     * Uploads pending attachment images in the background, then, on the main thread, passes
     * attachments and text to the page's own submit functions. Errors found in the background are
     * shown through mHandler.
     */
    private class SubmitMessageTask extends AsyncTask< String, Integer, Boolean > {
    	private String title;
    	private String content;
    	/**
    	 * Returns false if any upload failed or anything threw, and in that case nothing is sent
    	 * to the page.
    	 */
    	@SuppressLint("SimpleDateFormat")
		protected Boolean doInBackground( String... args ) {
    		try {
    			title = args[ 0 ];
    			content = args[ 1 ];
    			
	    		// upload attachments if any
				boolean uploadAttachmentFailed = false;
				// Only attachments without a server URL are uploaded, so edit attachments and ones
				// uploaded by an earlier attempt are skipped.
				Iterator< Map.Entry< Integer, String > > it = attachmentItems.iterator();
    			while( it.hasNext() ){
    				Map.Entry< Integer, String > pairs = it.next();
    			    int id = pairs.getKey();
    			    debug( "[iterator] key: " + id );
    			    if ( !attachmentItems.isUploaded( id ) ) {
    			    	ArrayList< NameValuePair > nameValuePairs = new ArrayList< NameValuePair >();
				    	nameValuePairs.add( new BasicNameValuePair( "domain", "forum.example" ) );
				    	nameValuePairs.add( new BasicNameValuePair( "mid", helper.getSession().getMID() ) );
				    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    		        // Each image is sent as JPEG at quality 95, Base64-encoded in a
	    		        // URL-encoded form post, with a filename built from the current date and
	    		        // time.
	    		        attachmentItems.getBitmap( id ).compress( Bitmap.CompressFormat.JPEG, 95, stream );
	    		        SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMdd-Hms");
	    		        String filename = sdf.format( new Date() ) + ".jpg";
	    		        nameValuePairs.add( new BasicNameValuePair( "attachment_data",
	    		        		Base64.encodeToString( stream.toByteArray(), Base64.DEFAULT ) ) );
	    		        nameValuePairs.add( new BasicNameValuePair( "attachment_filename", filename ) );
	    		        
	    		        debug( "[sync file] uploading..." );
				        String serverURL = "http://syncfiles.example/upload.php";
				        HttpPost httpPost = new HttpPost( serverURL );
				        httpPost.setEntity( new UrlEncodedFormEntity( nameValuePairs, "UTF-8" ) );
				        HttpResponse response = new DefaultHttpClient().execute(httpPost);
				        HttpEntity result = response.getEntity();
				        try {
				        	JSONObject jsonResult = new JSONObject( EntityUtils.toString( result ) );
				        	debug( "[sync file] geting upload result...." );
							// A result of 1 means success: the returned URL and thumbnail are
							// stored under the same id, which marks the item as uploaded.
							if ( jsonResult.getInt( "result" ) == 1 ) {
								attachmentItems.setURL( id, jsonResult.getString( "url" ) );
		    		    		attachmentItems.setThumbnailURL( id, jsonResult.getString( "thumbnail" ) );
		    		    		attachmentItems.setFilename( id, filename );
		    		    		debug( "[sync file] upload success" );
		    		    		// The upload history has changed, so the next synced-file browse
		    		    		// must fetch it again.
		    		    		syncFileItemList = null; // clear cache
				        	}
							else {
								// A server-side failure sends the server's error text to the main
								// thread. The loop goes on, but the task as a whole will report
								// failure.
								uploadAttachmentFailed = true;
				        		Message message = new Message();
				        		message.what = 1;
				        		message.obj = jsonResult.getString( "error_msg" ); 
				        		mHandler.sendMessage( message );
							}
				        } catch ( Exception e ) {
				        	e.printStackTrace();
				        	uploadAttachmentFailed = true;
			        		Message message = new Message();
			        		message.what = 1;
			        		message.obj = getString( R.string.TEXT_ERROR_UPLOAD_ATTACHMENT );
			        		mHandler.sendMessage( message );
				        }
    			    }
    			}
    			if ( uploadAttachmentFailed ) {
    				debug( "upload failed!" );
    				return false;
    			}
    			else {
    				debug( "proceed message upload." );
    				return true;
    			}
    		} catch ( Exception e ) {
        		// Any other failure, such as no network, shows the exception's message and reports
        		// failure.
        		e.printStackTrace();
        		Message message = new Message();
        		message.what = 1;
        		message.obj = e.getMessage(); 
        		mHandler.sendMessage( message );
        		return false;
    		}
        }
        protected void onProgressUpdate( Integer... progress ) {}
        /**
         * On success every uploaded attachment is pushed to the page first, then the text is
         * written into the page's form for the current mode and the page's submit is called. The
         * page later calls back through the bridge to clear the inputs.
         */
        protected void onPostExecute( Boolean result ) {
        	if ( result ) {
        		try {
	    			Iterator< Map.Entry< Integer, String > > it = attachmentItems.iterator();
	    			while( it.hasNext() ){
	    				Map.Entry< Integer, String > pairs = it.next();
	    			    int id = pairs.getKey();
	    			    // Filenames are wrapped in decodeURIComponent so that any character
	    			    // survives inside the single-quoted script string.
	    			    if ( attachmentItems.isUploaded( id ) ) {
			        		debug( "[set attachment into javascript side] url: " + attachmentItems.getURL( id ) );
		    	    		if ( currentInputMode == INPUT_MODE_REPLY )
		    	    			webView.loadUrl( "javascript:setReplyAttachment('" + attachmentItems.getURL( id ) + "', '" +
		    	    				attachmentItems.getThumbnailURL( id ) + "', decodeURIComponent('" +
		    	    				encodeURIComponent( attachmentItems.getFilename( id ) ) + "'))" );
		    	    		else
		    	    			webView.loadUrl( "javascript:setAttachment('" + attachmentItems.getURL( id ) + "', '" +
		    	    				attachmentItems.getThumbnailURL( id ) + "', decodeURIComponent('" +
		    	    				encodeURIComponent( attachmentItems.getFilename( id ) ) + "'))" );
	    		    	}
	    			}
	    			// Edit modes fill the page's edit fields and call its edit submit, replies
	    			// fill the reply box, and any other mode posts a new thread in the page's
	    			// current forum.
	    			if ( currentInputMode == INPUT_MODE_EDIT_THREAD ) {
	    				debug( "[submit edit thread] encoded content: " + encodeURIComponent( content ) );
		    			webView.loadUrl( "javascript: $('#forumEditTitle').val(decodeURIComponent('" + encodeURIComponent( title ) + "'))" );
		    			webView.loadUrl( "javascript: $('#forumEditContent').val(decodeURIComponent('" + encodeURIComponent( content ) + "'))" );
		    			webView.loadUrl( "javascript: forumEditSubmit()" );
		    		}
	        		else if ( currentInputMode == INPUT_MODE_EDIT_REPLY ) {
	        			debug( "[submit edit reply] encoded content: " + encodeURIComponent( content ) );
		    			webView.loadUrl( "javascript: $('#forumEditContent').val(decodeURIComponent('" + encodeURIComponent( content ) + "'))" );
		    			webView.loadUrl( "javascript: forumEditSubmit()" );
		    		}
	        		else if ( currentInputMode == INPUT_MODE_REPLY ) {
	    		    	debug( "[submit reply] encoded content: " + encodeURIComponent( content ) );
	    		    	webView.loadUrl( "javascript: $('.replyTextarea').val(decodeURIComponent('" + encodeURIComponent( content ) + "'))" );
	    		    	webView.loadUrl( "javascript: submitReply($('.replyBox'));" );
	    		    }
	        		else {
	        			debug( "[submit new post] " + title + ", " + content );
	    		    	webView.loadUrl( "javascript: forumSubmitNewPost(currentForumID, " +
	    		    		"decodeURIComponent('" + encodeURIComponent( title ) + "'), " +
	    		    		"decodeURIComponent('" + encodeURIComponent( content ) + "'));" );
	    		    }
    			} catch ( Exception e ) {
    				showAlert( getString( R.string.TEXT_ERROR_SUBMIT_MESSAGE ), e.getMessage() );
    			}
            }
            if ( progressDialog != null )
        		progressDialog.dismiss();
        }
        /**
         * A cancelled task only closes the progress dialog.
         */
        protected void onCancelled() {
        	super.onCancelled();
            if ( progressDialog != null )
        		progressDialog.dismiss();
        }
    }
    
    /**
     * Makes a string that can sit between single quotes in a javascript: URL and, after one
     * decodeURIComponent on the page, gives back the original text.
     */
    public static String encodeURIComponent ( String s ) {
    	String result;
    	try {
	    	// Spaces become %20, a few safe characters are restored, a quote becomes \' for the
	    	// script string, and every % is then written as %25, so "a b" ends as a%2520b.
	    	result = URLEncoder.encode( s, "UTF-8" )
	    		.replaceAll( "\\+" ,   "%20" )
	    		.replaceAll( "\\%21" , "!" )
	    		.replaceAll( "\\%27" , "\\\\'" )
	    		.replaceAll( "\\%28" , "(" )
	    		.replaceAll( "\\%29" , ")" )
	    		.replaceAll( "\\%7E" , "~" )
	    		.replaceAll( "\\n" , "%0A" ) // handle break line
	    		.replaceAll( "\\%" ,   "%25" );
    	}
	    catch ( UnsupportedEncodingException e ) { result = s; }
    	return result;
    }
    
    /**
     * Writes debug text to standard output with a fixed prefix.
     */
    protected void debug( String msg ) {
		System.out.println( "DEBUG MSG: " + msg );
    }
    
    /**
     * Fetches the member's upload history for the synced-file dialog. On success it replaces
     * syncFileItemList; it shows an error only when nothing was loaded and nothing is cached.
     */
    private class SyncFileBrowserTask extends AsyncTask< Void, Integer, Boolean > {
    	protected Boolean doInBackground( Void... args ) {
    		JSONArray jsonResult;
	    	try {
	    		// The request is signed with an MD5 checksum of the member id, the current Unix
	    		// time in seconds and a fixed word, and the time is sent alongside it.
	    		long time = System.currentTimeMillis() / 1000;
	    		String mid = helper.getSession().getMID();
		    	String seed = mid.concat( "" + time ).concat( "syncfile" );
		        String cs = MD5.MD5Encode( seed.getBytes() );
		    	HashMap<String, String> params = new HashMap< String, String >();
		    	params.put( "domain", "forum.example" );
		    	params.put( "mid", mid );
		    	params.put( "t", "" + time );
		    	params.put( "cs", cs );
		    	debug( "Sync file mid: " + mid );
	    		// The response is expected to be a JSON array of three-string arrays, each turned
	    		// into a SyncFileItem.
	    		jsonResult = ( JSONArray ) helper.getJsonFromWebAPI( "http://syncfiles.example/ajax_get_upload_history.php", params, true, false );
				// A cancelled task or an empty response leaves the cache as it was and reports
				// false.
				if ( !this.isCancelled() && jsonResult != null ) {
					int numItem = jsonResult.length();
					helper.debug( "[parse sync file data] num: " + numItem);
					syncFileItemList = new ArrayList< SyncFileItem >();
					for ( int index = 0; index < numItem; index++ ) {
						JSONArray jsonItemInfo = jsonResult.getJSONArray( index );
		                helper.debug( "[parse sync file data] " + jsonItemInfo.getString( 0 ) + ", " + jsonItemInfo.getString( 1 ) + ", " + jsonItemInfo.getString( 2 ) );
		                syncFileItemList.add( new SyncFileItem( jsonItemInfo.getString( 0 ),
		                		jsonItemInfo.getString( 1 ),
		                		jsonItemInfo.getString( 2 ) ) );
					}
					return true;
				}
	    	} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
    	}
        protected void onProgressUpdate( Integer... progress ) {
        	helper.debug( "[get sync file history] thread progress: " + progress[ 0 ] );
        }
        protected void onPostExecute( Boolean updated ) {
            if ( progressDialog != null )
        		progressDialog.dismiss();
        	// When the fetch failed but a list is still cached, the dialog opens with that list.
        	if ( !updated && syncFileItemList == null ) {
	    		new AlertDialog.Builder( ZionForums.this )
				.setTitle( getResources().getString( R.string.SYNC_FILE_ERROR_HEADING ) )
				.setMessage( getResources().getString( R.string.SYNC_FILE_ERROR_REMARK ) )
				.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface arg0, int arg1) {}
				} )
				.show();
	    	}
	    	else {
	    		if ( syncFileDialog == null )
	        		syncFileDialog = new SyncFileDialog( ZionForums.this, android.R.style.Theme_Light );
	    		syncFileDialog.show();
	    	}
        }
        protected void onCancelled() {
        	super.onCancelled();
        	if ( progressDialog != null )
        		progressDialog.dismiss();
        }
    }
    
    /**
     * Starts the login screen. A re-login waits for its result so the current page can be reloaded
     * with the new session; a plain login clears the screen stack and closes this screen.
     */
    public void showLoginPage( boolean autoReLogin ) {
    	Intent intent = new Intent( this, Login.class );
    	intent.putExtra( "autoReLogin", autoReLogin );
    	// REQUEST_RELOGIN tells onActivityResult to strip the old session id from the URL and
    	// reload.
    	if ( autoReLogin ) 
    		startActivityForResult( intent, REQUEST_RELOGIN );
    	else {
	    	// CLEAR_TOP and NEW_TASK, along with finish(), leave the login screen as the only
	    	// screen, so Back cannot return to pages of the old session.
	    	intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
	    	intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	    	startActivity( intent );
	    	finish();
    	}
    }
}
