/*
 * Lets the user search images by keyword, by image URL, or by uploading a picture, and opens the
 * result page in webActivity. Keyword and URL searches build a query from link or link2. Pictures
 * come from a share intent or the gallery picker; they are shrunk, PNG-encoded into imgdata, and
 * posted by the procall task, which reads a redirect target out of the response and opens it. The
 * search field's text "image upload" tells fn_search to upload instead of query, so imgdata must
 * be filled before that text is set. onCreate also compares the store page's version with the
 * installed one and may show an update dialog.
 */
package kr.bralevia.image_search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.smaato.soma.AdDimension;
import com.smaato.soma.BannerView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * The picker is asked to write its output to this file in the external storage root;
	 * onActivityResult decodes it by a literal path with the same name and then deletes it.
	 */
	private static final String TEMP_PHOTO_FILE = "temp.jpg"; // 선택한 이미지가 저장될 임시 파일명
	/**
	 * Request code that onActivityResult matches to recognise the picker's result.
	 */
	private static final int REQ_CODE_PICK_IMAGE = 0;
	private Button cropBtn, upBtn;	
	private ImageButton submitBtn,uploadBtn;	
	InputMethodManager Imm;
	/**
	 * Application object holding the crop flag read by user_img and the ad counter changed in
	 * onPause and on exit.
	 */
	MyApplication myapp;
	private EditText searchText;
	private ProgressDialog mDialog;	
	/**
	 * Prefix for searching by an image URL; fn_search appends the typed URL without encoding it.
	 */
	private String link = "https://www.google.com/searchbyimage?sbisrc=ff_1_1_1&image_url=";
	/**
	 * Prefix for a keyword image search; fn_search appends the text after Uri.encode.
	 */
	private String link2 = "https://www.google.com/search?site=imghp&tbm=isch&q=";
	/**
	 * PNG bytes of the last shared or picked picture; procall reads them on its background thread
	 * as the upload body.
	 */
	byte[] imgdata ;	
	/**
	 * Built by HttpFileUpload with +=, so it is reset to "" before each build; it is only logged.
	 */
	String timename = ""; 	
	procall uploadTask;	
	long startTime = System.currentTimeMillis();
	int picFlag = 0;	
	private URL connectUrl = null;	
	private static final String TAG = "MainActivity";
	/**
	 * Static, so the store page is kept for the life of the process and checkVer fetches it only
	 * while this holds fewer than 10 characters.
	 */
	public static String _chkVerData = "";
	String lineEnd = "\r\n";
    String twoHyphens = "--";
    String boundary = "*****";
    BannerView mBannerView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated by hand so views can be looked up on rootView before setContentView is called
		// near the end of onCreate.
		final RelativeLayout rootView = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_main, null);
		myapp = (MyApplication) getApplicationContext();
		if (Build.VERSION.SDK_INT > 9) {
	      // permitAll lets network calls run on the main thread, which the store-page fetch in
	      // checkVer relies on.
	      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	      StrictMode.setThreadPolicy(policy);
		}			
		// Ad setup is wrapped so that any failure is only logged and startup continues.
		try {
			mBannerView = (BannerView) rootView.findViewById(R.id.rtgbn);
			mBannerView.getAdSettings().setAdDimension(AdDimension.MEDIUMRECTANGLE);
			mBannerView.getAdSettings().setPublisherId(0L);
			mBannerView.getAdSettings().setAdspaceId(0L);
		    mBannerView.setAutoReloadFrequency(30);
		    mBannerView.asyncLoadNewBanner();
		} 
		catch (Exception e) {                       
			Log.e("ads error",e.toString());
		}       				
		// Runs a blocking fetch of the store page on the UI thread before any listeners are
		// attached, so startup is delayed by up to the connect and read timeouts.
		checkVer();
		Imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);					
		submitBtn = (ImageButton) rootView.findViewById(R.id.submitButton);
		uploadBtn = (ImageButton) rootView.findViewById(R.id.uploadButton);	
		cropBtn = (Button) rootView.findViewById(R.id.cropButton);
		upBtn = (Button) rootView.findViewById(R.id.upButton);
		searchText = (EditText) rootView.findViewById(R.id.searchText);
		// Enter on key-down runs the same search as the submit button; returning true consumes the
		// key.
		searchText.setOnKeyListener(new View.OnKeyListener() {					
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					fn_search();
					return true;
				}
				return false;
			}
		});		
		
		submitBtn.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {	
				fn_search();
			}
		});
		uploadBtn.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {							    	
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
	            alertDialog.setTitle("image search type");
	            alertDialog.setNeutralButton("image upload", new DialogInterface.OnClickListener() {	
	            	public void onClick(DialogInterface dialog, int id) {
	            		myapp.setImgFlag(false);	  
	            		user_img();
	            	} 
	            }); 
	            alertDialog.setNegativeButton("image url", new DialogInterface.OnClickListener() {	
	            	public void onClick(DialogInterface dialog, int id) {
	            		searchText.setText("http://");          
	            	}
	            });
	            alertDialog.show();				
			}
		});
		searchText.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {				
				searchText.setFocusableInTouchMode(true);
				searchText.requestFocus();
				Imm.showSoftInput(searchText, 0);
				if(searchText.getText().toString().equals("http://")) {		
					
				} else {								
					searchText.setText("");   
				}                
			}
		});				
		cropBtn.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {			
				// A true flag makes user_img add the "crop" extra to the picker intent.
				myapp.setImgFlag(true);	    		
				user_img();
			}
		});	
		upBtn.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
	    		myapp.setImgFlag(false);	    		
				user_img();
			}
		});	
		setContentView(rootView);	
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		// When launched by a share of an image, the shared stream is decoded and uploaded right
		// away.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if (type.startsWith("image/")) {	
				Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
				Bitmap bm = null;
				try {
					bm = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}					
				// If decoding failed above, bm is null and nothing is uploaded.
				if (bm == null) {
					Toast.makeText(this, "no image", Toast.LENGTH_SHORT).show();
				} else {
					try {
						int  width  = bm.getWidth();
						int  height = bm.getHeight();				
						Boolean chk = true;				
						// Each pass scales both sides by 4/5 with integer division until their sum
						// is at most 1500; for example, 2000x1500 goes to 1600x1200, 1280x960,
						// 1024x768, then 816x612 (sum 1428) and stops.
						while(chk) {						
							if(width+height>1500){
								width = width/5*4;
								height = height/5*4;
							} else {
								chk = false;
							}					
						}						
						// BitmapResize takes height before width; if resizing throws, the unscaled
						// bitmap is encoded instead.
						imgdata =  bitmapToByteArray(BitmapResize(bm,height,width));	
					}
					catch(Exception e) {
						imgdata =  bitmapToByteArray(bm);	
					}				
					// Setting the marker text makes fn_search take the upload branch.
					searchText.setText("image upload");
					fn_search();
				}
			}
		}
		
		// Makes links in this text view clickable; the null check skips this when the layout has
		// no view with that id.
		TextView link = ( TextView ) findViewById (R.id.link);
		if(link !=null) {
			link.setMovementMethod(LinkMovementMethod.getInstance());	
		}					
		 // Both callbacks only show a toast; granting or denying storage access does not change
		 // any other flow here.
		 PermissionListener permissionlistener = new PermissionListener() {
				 
		    @Override
		    public void onPermissionGranted() {
		       Toast.makeText(MainActivity.this, "permission", Toast.LENGTH_SHORT).show();
		    }
		 
		    @Override
		    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
		        Toast.makeText(MainActivity.this, "denial\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
		    }
		};
		 
		try{
		        TedPermission.with(this)
		                .setPermissionListener(permissionlistener)
		                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
		                .setPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
		                .check();
		}catch(IllegalStateException e){}
	}
	
	private void fn_search(){
		timename = "";	
		if(searchText.getText().toString().equals("")) {	
			Toast.makeText(this, "Please enter a keyword", Toast.LENGTH_SHORT).show();
		} else {
			if(searchText.getText().toString().equals("image upload")) {
				HttpFileUpload();			
			} else {									
				if(searchText.getText().toString().length()>20 && searchText.getText().toString().substring(0, 4).equals("http")) { 
					Intent intent = new Intent(MainActivity.this, webActivity.class);
					intent.putExtra("link", link+searchText.getText().toString());
					intent.putExtra("key", "url");
					Log.e("link",link+searchText.getText().toString());
					startActivity(intent);	
				} else { 
					Intent intent = new Intent(MainActivity.this, webActivity.class);
					intent.putExtra("link", link2+Uri.encode(searchText.getText().toString()));
					intent.putExtra("key", "url");
					Log.e("link",link2+Uri.encode(searchText.getText().toString()));
					startActivity(intent);	
				}
			}
		}	
	}
	/**
	 * PNG is lossless, so the quality value of 100 has no effect; the bytes are still sent under
	 * the part name "tmp.jpg".
	 */
	public byte[] bitmapToByteArray( Bitmap $bitmap ) {
	    ByteArrayOutputStream stream = new ByteArrayOutputStream() ;
	    $bitmap.compress( Bitmap.CompressFormat.PNG, 100, stream) ;
	    byte[] byteArray = stream.toByteArray() ;
	    return byteArray ;
	   }
	public void user_img() {
		// 임시 촬영사진 저장을 위한 파일 저장 정보
		if (isSDCARDMOUNTED()) {
			Intent photoPickIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			photoPickIntent.setType("image/*");
			if(myapp.isImgFlag()) {				
				photoPickIntent.putExtra("crop", "true");						
			}			
			photoPickIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,getTempUri());
			photoPickIntent.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());
			startActivityForResult(photoPickIntent, REQ_CODE_PICK_IMAGE);
		} else {
			Toast.makeText(this, "sdcard is required.", Toast.LENGTH_SHORT).show();
		}
	}

	private Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}

	private File getTempFile() {
		if (isSDCARDMOUNTED()) {
			File file = new File(Environment.getExternalStorageDirectory(),TEMP_PHOTO_FILE);
			try {
				// A failure to create the file is ignored and the File is returned anyway; an
				// existing file is left as it is.
				file.createNewFile();
			} catch (IOException e) {
			}			
			return file;
		} else {
			return null;
		}
	}
	/**
	 * True only for the exact MEDIA_MOUNTED state, so read-only media count as unmounted; any
	 * exception gives false.
	 */
	private boolean isSDCARDMOUNTED() {		
		try {
			String status = Environment.getExternalStorageState();			
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				return true;
			}
		}
		catch (Exception e) {
			return false;
		}		
		return false;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent imageReturnedIntent) {		
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch (requestCode) {
		case REQ_CODE_PICK_IMAGE:				
			if (resultCode == RESULT_OK) {				
				if (imageReturnedIntent != null) {
					// The temp file is tried first because the picker was asked to write there;
					// the returned content URI is the fallback.
					Bitmap bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/temp.jpg");
					if(bm==null) {
						Uri imageUri = imageReturnedIntent.getData();
						try {
							bm = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}						
					} 
					// bm is still null if both decoding attempts failed, and then nothing is uploaded.
					if (bm == null) {
						Toast.makeText(this, "no image", Toast.LENGTH_SHORT).show();
						return;
					}
					int  width  = bm.getWidth();
					int  height = bm.getHeight();					
					Boolean chk = true;				
					while(chk) {						
						if(width+height>1500){
							width = width/5*4;
							height = height/5*4;					
						} else {
							chk = false;
						}					
					}	// 이미지 리사이즈
					bm = BitmapResize(bm,height,width);						 
					imgdata =  bitmapToByteArray(bm);	// 배열변환
					searchText.setText("image upload");
					// Deleting the temp file after decoding keeps a later pick from decoding this
					// image again through the first attempt above.
					File file = new File(Environment.getExternalStorageDirectory(),TEMP_PHOTO_FILE);   				
					if(file.exists()) file.delete();   	
					// Reset because HttpFileUpload appends to timename.
					timename = "";
					HttpFileUpload(); // 파일업로드
				} else {
					Toast.makeText(this, "no image", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/**
	 * Width and height are scaled by separate factors, so the result takes the given size even if
	 * that changes the aspect ratio; 2000x1500 to 816x612 uses 0.408 for both. The log compares
	 * the actual size with the requested one, since createBitmap rounds.
	 */
	public static Bitmap BitmapResize(Bitmap $bitmap, int $newHeight, int $newWidth){
	    int width = $bitmap.getWidth();
	    int height = $bitmap.getHeight();
	    float scaleWidth = ((float) $newWidth) / width;
	    float scaleHeight = ((float) $newHeight) / height;
	    // CREATE A MATRIX FOR THE MANIPULATION
	    Matrix matrix = new Matrix();
	    // RESIZE THE BIT MAP
	    matrix.postScale(scaleWidth, scaleHeight);
	    // "RECREATE" THE NEW BITMAP
	    Bitmap resizedBitmap = Bitmap.createBitmap($bitmap, 0, 0, width, height, matrix, true);
	    int resizedheight = resizedBitmap.getHeight();
		int resizedwidth = resizedBitmap.getWidth(); 
		Log.i("ImageResize", "Image Resize Result : " +
		Boolean.toString($newHeight == resizedheight && $newWidth == resizedwidth));
	    return resizedBitmap;
	}	
	/**
	 * Math.random() is in [0,1), so the result runs from minNum to maxNum+minNum-1; with (99999,
	 * 1) that is 1 to 99999.
	 */
	public int getRandomMath(int maxNum, int minNum){
		return ( int )( Math.random() *maxNum ) + minNum;		
	}
	/**
	 * timename joins month+1 (Calendar months start at 0), date, hour, AM_PM (0 or 1), minute,
	 * second and the random number with no separators or padding. A fresh task and dialog are made
	 * each call; onPreExecute shows the dialog, and the "1" argument is not read by
	 * doInBackground.
	 */
	private void HttpFileUpload() {	
		int num = getRandomMath( 99999, 1 );
		Calendar todayCal = Calendar.getInstance();
		timename += (todayCal.get( Calendar.MONTH )+1);
		timename += todayCal.get( Calendar.DATE );		
		timename += todayCal.get( Calendar.HOUR_OF_DAY );
		timename += todayCal.get( Calendar.AM_PM );
		timename += todayCal.get( Calendar.MINUTE );
		timename += todayCal.get( Calendar.SECOND );
		timename += num;		
		Log.d("out", " timename = "+timename);
		uploadTask = new procall(); 
		mDialog = new ProgressDialog(this);
		mDialog.setMax(10);
		mDialog.setMessage("file uploading...");   			
		uploadTask.execute("1");
	}			
	/**
	 * Returns the "result" string, or "" when the data is not JSON or lacks that key.
	 */
	public String jsonParser(String data) {
		String Res = "";			
		try {
			JSONObject jObject = new JSONObject(data);	
			Res = jObject.getString("result");	// 서버에서사용하는 output key값
		} catch (Exception e) {
			Log.d("jsonParser error .. ", e.getMessage());
		}
		return Res;
	}
	@Override
	public void onResume() {			 
		super.onResume();
	}
	@Override
	public void onPause() {								
		// Each pause increments the shared counter. The log fires only on the pause that moves it
		// from 1 to 2.
		if(myapp.getAdViewCnt()==1){			
        	Log.d("ads","full screen");
		}			
		myapp.setAdViewCnt((myapp.getAdViewCnt()+1));     	        
		super.onPause();
		
	}
	@Override
	public void onDestroy() {					
		super.onDestroy();

	}	
	/**
	 * The stream buffer is sized to the reported content length; any exception in connecting,
	 * buffering or decoding is logged and null is returned.
	 */
	private Bitmap GetImageFromURL(String imgurl) {
		Log.d("bugg","url = "+ imgurl);
		Bitmap retBitmap = null;
		try {
			URLConnection con = new URL(imgurl).openConnection();
			con.connect();
			int size = con.getContentLength();
			BufferedInputStream bis = new BufferedInputStream(con.getInputStream(),size);
			retBitmap = BitmapFactory.decodeStream(bis);
			bis.close();
		} catch (Exception e) {
			Log.d("bugg", "error");
			e.printStackTrace();
		}
		return retBitmap;
	}	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back is consumed and asks for confirmation; "no" just closes the dialog.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			new AlertDialog.Builder(this).setTitle("image search").setMessage("Are you sure you want to exit?").setPositiveButton("yes",new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int whichButton){
			    	myapp.setAdViewCnt(0);
			    	// Confirming exit kills the whole process after the ad counter is reset.
			    	android.os.Process.killProcess(android.os.Process.myPid());
			    }
			}).setNegativeButton("no",null).show();		
			return true;
		}
		return super.onKeyDown(keyCode, event); 
	}
	/**
	 * Upload task: onPreExecute shows mDialog on the UI thread, doInBackground posts imgdata and
	 * stores the extracted link in serverResult, and onPostExecute opens it if it is longer than
	 * 10 characters, else reports failure. The Integer result is null on every path and not used.
	 */
	class procall extends AsyncTask<String, Integer, Integer> {
		String serverResult = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog.show();
		}				
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// 최종결과가 출력되는 함수입니다. 
			// 매개변수로 넘어오는 result 값은 doInBackground 에서 return 되는 값입니다.
			if(serverResult.length()>10){
				mDialog.dismiss();
				uploadTask.cancel(true);
				Intent intent = new Intent(MainActivity.this, webActivity.class);
				intent.putExtra("link", serverResult);
				intent.putExtra("key", "url");
				Log.e("link",serverResult);
				startActivity(intent);	
			}
			else {
				mDialog.dismiss();
				Toast.makeText(MainActivity.this, "file upload fail", Toast.LENGTH_SHORT).show();
			}	
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);						
		}
		@Override
		protected Integer doInBackground(String... params) {
			try {
	            // The endpoint can be overridden with the image_search.upload_url system property.
	            // Redirects are turned off below so the body is the redirect page holding the
	            // target link rather than the followed result.
	            HttpPost postRequest = new HttpPost(System.getProperty("image_search.upload_url", "https://images.google.com/searchbyimage/upload"));
	            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE );
	            reqEntity.addPart("encoded_image", new ByteArrayBody(imgdata, "tmp.jpg"));
	            postRequest.setEntity(reqEntity);
	            DefaultHttpClient client = new DefaultHttpClient();
	            HttpClientParams.setRedirecting(client.getParams(),false);
	            HttpResponse response = client.execute(postRequest);	            
	            BufferedReader serverresponse = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));	  
	            String strBuff = null;
	            while ((strBuff = serverresponse.readLine()) != null)
	            {
	                // For a line like <A HREF="U">here</A>., HREF sits at index 3 and index 9 is
	                // just past the opening quote, so the substring is "U"; when the closing
	                // marker is absent, lastIndexOf gives -1, substring throws, and serverResult
	                // is left as it was.
	                if (strBuff.indexOf("HREF") > 0)
	                {
	                	try {	                    		
	                		// A later matching line overwrites an earlier one.
	                		serverResult = strBuff.substring(9, strBuff.lastIndexOf("\">here</A>."));	                    		
	                	}   
	                	catch(Exception e){
	                		
	                		System.out.println("Ponka");
	                	}
	                
	                }
	            }
	        }
	        catch (Exception E)
	        {
	            // A network or I/O failure leaves serverResult at "", which onPostExecute treats
	            // as a failed upload.
	            Log.d("out", "debugg : " + E.toString());
	        }						
			return null;
		} 
	}
		
	public void checkVer(){
		// The store URL can be overridden with the image_search.store_url system property.
		String googlemarketURL = System.getProperty("image_search.store_url", "https://play.google.com/store/apps/details?id=kr.bralevia.image_search");
    	if(googlemarketURL==null || googlemarketURL.length()<3) return;
    	if(_chkVerData.length()<10) {
    		_chkVerData = getUrl2HtmlCode(googlemarketURL);
    	}    	
    	String appstoreVerData = _chkVerData; 
    	if(appstoreVerData==null || appstoreVerData.length()<10) return;    	    	    	
		/////최신버전과 현재버전비교하여 결과판단하는 부분 //////////////////////////////////////////////////    	    	
		// 구글에서 최신버전 가져오기.    	    	 
        StringTokenizer token;
        int idx = 0;
	    int[] v1 = new int[2];
        // The store version is the text after this marker up to the next "<", trimmed; for
        // example, softwareVersion"> 1.4 </div> gives "1.4". Without the marker googleVer stays
        // "0.0", which is never greater than the installed version.
        final String appVerFlag = "softwareVersion\">";
	    int appVerIndex;
	    String googleVer = "0.0";
	    appVerIndex = appstoreVerData.indexOf(appVerFlag); // 버전부분을 추출해내는 부분     	 
		if(appVerIndex!=-1){
			googleVer = appstoreVerData.substring(appVerIndex+appVerFlag.length(),appVerIndex+appVerFlag.length()+100); //전체문서에서 지정글자이후 버전만 추출		  	
			googleVer = googleVer.substring(0, googleVer.indexOf("<"));    
			googleVer = googleVer.trim(); // 공백제거
		}	 
	    if(googleVer.length()<1) return;
	    token = new StringTokenizer (googleVer, ".");  
	    idx = 0;    	    
	    while (token.hasMoreElements()) {
	      String data = token.nextToken() ;
	      // Only the first two version parts are kept. A version of "2.3.1" is compared as 2.3,
	      // and a part that is not a number leaves the check without a dialog.
	      if (data.length() > 0 && idx < v1.length)	    	            	  
	    	  try {
	    		  v1[idx] = Integer.valueOf(data);
	    	  } catch (NumberFormatException e) {
	    		  return;
	    	  }
	      idx++;
	    }
	    //설치된 현재버전 가져오기
	    int[] v2 = new int[2];
	    String currentVer = "";
		try {
			currentVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;							
		} catch (PackageManager.NameNotFoundException e) {				
			e.printStackTrace();
		}
		if(currentVer.length()<1) return;
		
		// The installed versionName is split the same way, keeping only its first two parts.
		token = new StringTokenizer (currentVer, ".");  
	    idx = 0;
	    while (token.hasMoreElements()) {
	      String data = token.nextToken() ;
	      if (data.length() > 0 && idx < v2.length)
	    	  v2[idx] = Integer.valueOf(data);    	                  
	      idx++;
	    }	     
	    boolean updateFlag = false; //업데이트여부판단
	    int i=0;
	    // Major parts are compared first and the first difference decides; equal versions leave
	    // updateFlag false. Store 1.5 against installed 1.4 decides at the minor part; 2.0 against
	    // 1.9 decides at the major part.
	    while(i<2) {	    	
	    	if(v1[i] > v2[i]) { // 주버전이 더크면 무조건 업데이트
	    		updateFlag = true;
	    		break;
	    	}
	    	else if(v1[i] < v2[i]) {// 주버전이 낮으면 무조건 업데이트 안함. 
	    		updateFlag = false;    		
	    		break;
	    	}
	    	else{ // 같으면 다음버전 비교
	    	}
	    	i += 1;
	    }
	    if(updateFlag == true) {
	    	UpdateView();
	    }
		//////////////////////////////////////////////////
	}
	
	/**
	 * Returns the body lines joined with "\n", or "" when the status is not 200 or any exception
	 * occurs; connect and read each time out after 10 seconds.
	 */
	String getUrl2HtmlCode (String urls) {
    	StringBuilder html = new StringBuilder();
		
		URLConnection conn = null;
		HttpURLConnection Hconn = null;
	    // URL 클래스의 객체를 생성
		try {
			final URL url = new URL(urls);
			// 리턴받은 URL 객체로 URLConnection 객체 얻기
			conn = url.openConnection(); // 외부서버에 접속하는 부분
			if(conn!=null){
				Hconn = (HttpURLConnection) conn;
		        Hconn.setConnectTimeout(10000); // 접속 타임아웃 설정
		        Hconn.setReadTimeout(10000);
				Hconn.setUseCaches(false); // 캐시 설정
				if (Hconn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 접속한 경우에만 데이터 읽기 시도
					final BufferedReader br = new BufferedReader(new InputStreamReader(Hconn.getInputStream()));
					while (true) {
						final String line = br.readLine();
						if (line == null) {
							break;
						}	         
						html.append(line + "\n");	
					}	        
					br.close();	        
				}	
				Hconn.disconnect();
			}
		}
		catch(Exception e){
			Log.e("::", "exception::"+e);
		}
	    return html.toString();
	}
	/**
	 * The dialog cannot be cancelled, and its only button finishes this activity and then opens
	 * the store page.
	 */
	private void UpdateView() { 
	    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);	 
	    alertDialog.setCancelable(false);
	    // 제목셋팅 
	    alertDialog.setTitle("app update");	    	    	
	    String update_msg ="image app update!";	 
	     
	    		alertDialog.setMessage(update_msg); 
	        	// OK 버튼 설정 
	            alertDialog.setPositiveButton("ff", new DialogInterface.OnClickListener() { 
	                public void onClick(DialogInterface dialog, int which) { 
	                    finish();                                                                               
	                    goMarket();                                                               
	                } 
	            }); 
	      
	            // Alert 다이얼로그 띄우기             
	        alertDialog.show(); 
	}
	void goMarket(){
		// 마켓이동
		String pkgurl = this.getPackageName();
		// A market: URI for this app's own package, handled by the device's installed store app.
		startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + pkgurl)));
	}
}
