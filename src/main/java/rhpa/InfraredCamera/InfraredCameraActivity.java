/*
 * Runs a fullscreen, title-less screen that stays on and hosts the SurfView camera view declared
 * in its layout. At creation it picks language 1 for a Korean locale ("ko") and 2 otherwise, then
 * hands itself, that language and the layout's target ImageView to the view, which does all
 * camera, drawing and saving work. It adds a banner AdView to the layout's container and forwards
 * pause, resume and destroy to it. The options menu holds one item, id 1, which opens a usage
 * dialog in the chosen language.
 */
package rhpa.InfraredCamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

public class InfraredCameraActivity extends Activity {
	private static final String MY_AD_UNIT_ID="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private static final String TAG = "HelloCamera";
	private AdView adView=null;
	private static final int IN_SAMPLE_SIZE = 8;
	private float[] mValues;
	private ImageView mFaceImage;
	private boolean mInProgress=false;
	SurfView m_myview;
	ImageView targetImage;
	public RelativeLayout layout;
	private int width_c=370;
	private int height_c=300;
	long lastTime;
	int language=1;
	
	private static Camera mCamera = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		   // These window calls come before setContentView because the platform throws if a window
		   // feature such as FEATURE_NO_TITLE is requested after content is set.
		   getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		   requestWindowFeature( Window.FEATURE_NO_TITLE );
		   // Volume keys then adjust the music stream, the same stream the view's SoundPool plays
		   // its click and shutter sounds on.
		   setVolumeControlStream(AudioManager.STREAM_MUSIC);
		   Locale l = getResources().getConfiguration().locale;
		   String lancode=l.getLanguage(); // language code
		   setContentView(R.layout.main);
		   
		   // Every language code except "ko" maps to 2, and the menu, the dialog and the view only
		   // test for language==1.
		   if(lancode.equals("ko")){
			   language=1;
		   }else{
			   language=2;
		   }
		   getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		   
		   m_myview=findViewById(R.id.cameraView);
		   // The view uses the activity as the Context for its toasts and its media-scan
		   // broadcast, and uses the language for its own messages.
		   m_myview.mInfraredCameraActivity=InfraredCameraActivity.this;
		   m_myview.language=language;
		   targetImage=findViewById(R.id.targetImage);
		   // Frames are drawn into a bitmap shown by this ImageView rather than onto the
		   // SurfaceView itself.
		   m_myview.setTargetImageView(targetImage);	
		   
		   adView=new AdView(this);     
	       adView.setAdSize(AdSize.BANNER);
	       adView.setAdUnitId(MY_AD_UNIT_ID);
	       // The banner goes into the RelativeLayout with id benner, so that container must exist
	       // in the main layout.
	       layout=findViewById(R.id.benner);
	       layout.addView(adView);
	       AdRequest adRequest = new AdRequest.Builder().build();
	       adView.loadAd(adRequest);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is the value onOptionsItemSelected switches on; both branches create the same
		// item and differ only in its title.
		if(language==1)
			menu.add(0,1,0,"\uc815\ubcf4").setIcon(android.R.drawable.ic_menu_help);
		else
			menu.add(0,1,0,"Infomation").setIcon(android.R.drawable.ic_menu_help);
		super.onCreateOptionsMenu(menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Only id 1 is handled; any other id returns false so the framework continues its normal
		// handling.
		switch(item.getItemId()){
	    case 1 :
	        AlertDialog.Builder dialog=new AlertDialog.Builder(this);
	        if(language==1){
	        		dialog.setTitle("\uc0ac\uc6a9\uc815\ubcf4");
	        		dialog.setMessage( "\uc88c\uce21 \ubc84\ud2bc\uc740 \uc804\uba74 \ud50c\ub808\uc26c \uc785\ub2c8\ub2e4.(\uc77c\ubd80 \uae30\uc885 \uc0ac\uc6a9\ubd88\uac00)\n"
		        			+ "\uc6b0\uce21 \ubc84\ud2bc\uc740 \uc561\uc815 \ud50c\ub808\uc26c \uc785\ub2c8\ub2e4.\n"
		        			+ "\uac00\uc6b4\ub370 \ubc84\ud2bc\uc73c\ub85c \uac10\ub3c4\ub97c \uc870\uc808\ud558\uba70 \uc0ac\uc6a9\ud558\uc138\uc694.\n"
		        			+ "\ud654\uba74\uc744 \ud130\uce58 \ud558\uba74 \uc800\uc7a5\ub429\ub2c8\ub2e4.");
	        		}
	        else{
	        		dialog.setTitle("Use Infomation");
	        		dialog.setMessage( "Left button is Front flash.\n"
		        			+ "Right button is Screen flash.\n"
		        			+ "Center button is Adjust sensitivity.\n"
		        			+ "Screen touch is save screen.");
	        		}
	        dialog.setNeutralButton("OK",new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
	        dialog.show();
	        return true;
		}
		return false;
	}
	@Override
	public void onDestroy() {
		// adView is assigned only in onCreate, so these lifecycle methods check it before
		// forwarding to it.
		if(adView!=null){
			adView.destroy();
			}		
		super.onDestroy();
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(adView!=null){
			adView.resume();
			}
	}
	public void doStop(View view) {
		 super.onStop();
		}
	@Override
	public void onPause() {
		if(adView!=null){
			adView.pause();
			}
		super.onPause();
	}
}
