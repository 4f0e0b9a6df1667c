/*
 * Drives the device camera and shows a green-tinted, brightness-scaled grayscale version of the
 * preview in the activity's ImageView. The camera is opened in surfaceCreated and released in
 * surfaceDestroyed; in between, one reusable buffer carries each NV21 frame to draw, which
 * decodes, rotates and scales it and overlays a control strip and markers. Touches in the top
 * strip toggle the torch, set sensitivity to 3, 2 or 1, or start a white screen flash; a touch
 * below the strip saves the last frame as a JPEG under DCIM/Camera. Sensitivity, torch and
 * screen-flash flags persist as three ints in select.dat, read in init and rewritten after
 * touches, and touch handling locks on mHolder.
 */
package rhpa.InfraredCamera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SurfView extends SurfaceView implements SurfaceHolder.Callback   {
	public static final String TAG = "SurfaceView";
	File file;
	SoundPool pool;
	int s_click;
	int s_camera;
	String mFilePath;
	Bitmap Ghost;
	Bitmap bm_sensitivity;
	InfraredCameraActivity mInfraredCameraActivity;
	/**
	 * Multiplier applied to the gray level in decodeYUV420SP; touches set it to 1, 2 or 3, and the
	 * value read back from select.dat is not range-checked.
	 */
	int sensitivity=2;
	boolean FlashMode=false;
	boolean m_ScreenFlash=false;
	/**
	 * Horizontal offset added to every strip hit zone and marker position; it starts at 0.
	 */
	int m_adjust_screen_x=0;
	private int pixelformat;
	int[] RGBBitmap;
	Bitmap CameraBitmap;
    private SurfaceHolder mHolder;
    int language=0;
    private Camera mCamera = null;  
    /**
     * The single buffer the camera fills; it is queued again after each frame is drawn.
     */
    private byte[] previewBuffer = null;
    ImageView targetImage;
    Canvas targetCanvas;
    Bitmap targetBitmap;
    int faceCount;
    int oldFaceCount;
    int surfaceWidth;
    int surfaceHeight;
	Bitmap saveBitmap;
	Paint drawPaint;
	Paint ditherPaint;
    public SurfView(Context context) {
        super(context);
        init(context);
    }
    public SurfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    /**
     * Shared by both constructors, so a view inflated from XML and one built in code start with
     * the same bitmaps, sounds, saved settings and holder callback.
     */
    private void init(Context context) {
    	Ghost=BitmapFactory.decodeResource(getResources(), R.drawable.ghost);
    	bm_sensitivity=BitmapFactory.decodeResource(getResources(), R.drawable.sensitivity);
    	pool=new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    	s_click = pool.load(context, R.raw.click, 1);
    	s_camera = pool.load(context, R.raw.camera, 1);
    	mFilePath=SunUtil.makeDir("InfraredCamera");
        DataInputStream dis=null;
        try{
        // The file holds three ints in the order writeselect writes them: sensitivity, torch flag,
        // screen-flash flag. A missing or short file throws an IOException that is ignored, so
        // fields read before the failure keep their new values and the rest keep their defaults.
        file= new File(mFilePath, "select.dat");		
		InputStream is = new FileInputStream(file);
		BufferedInputStream bis=new BufferedInputStream(is);
		dis=new DataInputStream(bis);
		sensitivity=dis.readInt();
		if(dis.readInt()==0)
				FlashMode=false;
		else	FlashMode=true;
		if(dis.readInt()==0)
			m_ScreenFlash=false;
		else	m_ScreenFlash=true;
		}
		catch(IOException e){
			}
		finally{
			try{ if(dis!=null)dis.close(); }catch(IOException e){}
			}
        // Registering this view as the holder callback is what drives camera open, preview start
        // and release from the surface lifecycle.
        mHolder = getHolder();
        mHolder.addCallback(this);           
        // Older platforms need push buffers for a surface used as a camera preview display; newer
        // ones ignore this type.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    	
    	drawPaint=new Paint();
    	// Paint antialiases by default on newer platforms, which would leave the one-pixel rows of
    	// the screen flash grey.
    	drawPaint.setAntiAlias(false);
        drawPaint.setStrokeWidth(1.0f);
        drawPaint.setStyle(Style.STROKE);
        drawPaint.setTextSize(26);
        drawPaint.setColor(Color.GREEN);        
        drawPaint.setTextAlign(Align.CENTER);
    }
    /**
     * Rewrites the whole file each time; an I/O error is ignored, so the settings simply fail to
     * persist.
     */
    public void writeselect(){
    	try{
            file = new File(mFilePath, "select.dat");
            if(file.exists()) file.delete();
            file.createNewFile();
			OutputStream os = new FileOutputStream(file);
			BufferedOutputStream bos=new BufferedOutputStream(os);
			DataOutputStream dos=new DataOutputStream(bos);
			dos.writeInt(sensitivity);
			if(FlashMode)dos.writeInt(1);
			else dos.writeInt(0);
			if(m_ScreenFlash)dos.writeInt(1);
			else dos.writeInt(0);
			// Closing the DataOutputStream flushes the buffered bytes to the file; without it the
			// three ints could stay in the buffer.
			if(dos!=null)dos.close();
			if(bos!=null)bos.close();
		}catch (IOException e){
			}
    }
    public void surfaceCreated(SurfaceHolder holder) {
    	// enablePreviewCallback needs the open camera, since getBufferSize reads its preview format
    	// and size. The torch is reapplied because FlashMode may have been restored from file.
    	mCamera = Camera.open();
    	try{
    		   mCamera.setPreviewDisplay(mHolder);
    		  }
    		 catch (Exception ex) {
    		   // Only logged; the preview callback is still installed below, and surfaceChanged
    		   // sets the display again.
    		   Log.e(TAG, "Camera Preview setting failed.",ex);
    		  }
    	enablePreviewCallback();
    	if (FlashMode) {
            // getParameters returns a copy, so the torch takes effect only once setParameters
            // sends it back.
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(parameters);
    		}
    	}
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
    	// The stored size sets the drawn bitmap's size and all touch zones, which scale from a
    	// 480-pixel-wide design; at width 1080 the strip is 1080*80/480 = 180 pixels tall.
    	surfaceWidth=width;
    	surfaceHeight=height;
		try{
			// API 8 and later rotate the display itself; older versions only get the rotation
			// parameter.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) mCamera.setDisplayOrientation(90);
    		else{
    			Camera.Parameters parameters = mCamera.getParameters();
    			parameters.setRotation(90);
    			mCamera.setParameters(parameters);
    			}
			mCamera.setPreviewDisplay(holder);
		}catch(IOException e){
    		mCamera.release();
		}
		mCamera.startPreview();
    }

	/**
	 * Among sizes whose width/height ratio is within 0.05 of w/h, picks the one whose height is
	 * closest to h; if none qualifies, picks the closest height regardless of ratio. For w=480,
	 * h=800 (ratio 0.6) with 640x480 and 1280x720, neither ratio qualifies, so the fallback picks
	 * 1280x720 (height difference 80 against 320). A null list returns null.
	 */
	private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.05;
		double targetRatio = (double) w / h;
		if (sizes == null) return null;
		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int targetHeight = h;
		for (Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
				}
			}
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
					}
				}
			}
		Log.i("optimal size", optimalSize.width + " x " + optimalSize.height);
		return optimalSize;
	}
	public void surfaceDestroyed(SurfaceHolder holder ) {
		mCamera.stopPreview();
		// The callback is cleared before release, and setting mCamera to null lets draw and
		// ScreenFlash skip camera work once the surface is gone.
		mCamera.setPreviewCallback(null);  
		mCamera.release();
		mCamera = null;
		}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN is handled and consumed; other actions return false.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			synchronized(mHolder){
				// While the screen flash is on, any touch anywhere turns it off and saves the
				// settings, skipping the strip zones.
				if(m_ScreenFlash){
					ScreenFlash();
					writeselect();
					return true;
				}
				// The strip height matches the sensitivity bitmap drawn in draw, so touch zones
				// line up with the picture; at width 480 it is y 0 to 80.
				if((int)event.getY()>=0&&(int)event.getY()<=surfaceWidth*80/480){
					// The leftmost zone, up to 115/480 of the width, toggles the torch and records
					// the new state in FlashMode.
					if(m_adjust_screen_x+0<(int)event.getX()&&(int)event.getX()<=(m_adjust_screen_x+115)*surfaceWidth/480){
						Camera.Parameters parameters = mCamera.getParameters();
						if (FlashMode==false) {
				            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				            pool.play(s_click, 1, 1, 0, 0, 1);
				            FlashMode=true;
				    		}
				    		else {
				            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				            pool.play(s_click, 1, 1, 0, 0, 1);
				            FlashMode=false;
				    		}
						 mCamera.setParameters(parameters);
						}
					// The next zones run 115–200, 200–285 and 285–365 of 480 and set sensitivity
					// to 3, 2 and 1; the rest up to 480 starts the screen flash. At width 1080 the
					// bounds are 258, 450, 641 and 821 pixels.
					if(m_adjust_screen_x+surfaceWidth*115/480<(int)event.getX()&&(int)event.getX()<=(m_adjust_screen_x+surfaceWidth*200/480)){
						sensitivity=3;
						pool.play(s_click, 1, 1, 0, 0, 1);
						}
					if(m_adjust_screen_x+surfaceWidth*200/480<(int)event.getX()&&(int)event.getX()<=(m_adjust_screen_x+surfaceWidth*285/480)){
						sensitivity=2;
						pool.play(s_click, 1, 1, 0, 0, 1);
						}
					if(m_adjust_screen_x+surfaceWidth*285/480<(int)event.getX()&&(int)event.getX()<=(m_adjust_screen_x+surfaceWidth*365/480)){
						sensitivity=1;
						pool.play(s_click, 1, 1, 0, 0, 1);
						}
					if(m_adjust_screen_x+surfaceWidth*365/480<(int)event.getX()&&(int)event.getX()<=(m_adjust_screen_x+surfaceWidth*480/480))ScreenFlash();
				}
				else{
					// Any touch below the strip saves the current frame.
					SaveScreen();
					}
			}
			// Settings are written after every handled touch, even when nothing changed.
			writeselect();
			return true;
		}
		return false;
	}
	public void ScreenFlash(){
		pool.play(s_click, 1, 1, 0, 0, 1);
		// Turning the flash off restarts the preview and installs a fresh buffer and callback,
		// since both were removed when it was turned on.
		if(m_ScreenFlash){
			m_ScreenFlash=false;
			if(mCamera!=null){
				mCamera.startPreview();
				enablePreviewCallback();
				}
		}
		else{
			m_ScreenFlash=true;
			// The flag is already true, so draw takes the white branch and never reads the empty
			// array; draw does nothing if mCamera is null.
			draw(new byte[0]);
			if(mCamera!=null){ 
				// Stopping the preview keeps later frames from overwriting the white screen.
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
				}
			if(language==1)Toast.makeText(mInfraredCameraActivity, "\ud654\uba74\uc744 \ud130\uce58 \ud558\uba74 \ud50c\ub808\uc26c\ub97c \uc885\ub8cc\ud569\ub2c8\ub2e4.", Toast.LENGTH_LONG).show();
			else Toast.makeText(mInfraredCameraActivity, "If you touch the screen to Flash end.", Toast.LENGTH_LONG).show();
			}
		}
	/**
	 * Saves nothing until a preview frame has been drawn into CameraBitmap; the frame is scaled to
	 * the surface size before saving.
	 */
	void SaveScreen(){
		if(CameraBitmap==null)return;
		// doSaveFile reads the image from the saveBitmap field, so it is filled here and cleared
		// afterwards.
		saveBitmap = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
		Canvas c= new Canvas(saveBitmap);
		c.drawBitmap(CameraBitmap, null, new Rect(0, 0,surfaceWidth,surfaceHeight), drawPaint);
		doSaveFile();
		saveBitmap=null;
		}
	public void doSaveFile(){
		OutputStream out=null;
		try{
	        String sdcard = Environment.getExternalStorageState(); // check whether the SD card is mounted
	        File file;
	        // When external storage is not mounted, the system root directory is used as the base
	        // instead.
	        if( !sdcard.equals(Environment.MEDIA_MOUNTED) ){
	           file = Environment.getRootDirectory();
	        } else {
	           file = Environment.getExternalStorageDirectory();
	        }
	     String basedir= file.getAbsolutePath();
	     Date date = new Date();
	     // The name carries month, day and time but no year, and FileOutputStream overwrites any
	     // existing file of the same name.
	     SimpleDateFormat sdfCurTime = new SimpleDateFormat("MMdd_HHmmss");
	     String strCurTime = sdfCurTime.format(date.getTime());
	     String filename="Night_"+strCurTime+".jpg";
	     String path=basedir+File.separator+"DCIM"+File.separator+"Camera";
	     File file_path=new File(path);
	     if(!file_path.exists()) file_path.mkdirs();
	     File saveFile=new File(path,filename);
	     saveFile.createNewFile();
	     out=new FileOutputStream(saveFile);
	     saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	     // The media-scan broadcast lets the gallery index the new file.
	     mInfraredCameraActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path + File.separator + filename)));
		pool.play(s_camera, 1, 1, 0, 0, 1);
		if(language==1)Toast.makeText(mInfraredCameraActivity, "\uc0ac\uc9c4\uc774 \uc800\uc7a5\ub418\uc5c8\uc2b5\ub2c8\ub2e4!!!", Toast.LENGTH_LONG).show();
		else Toast.makeText(mInfraredCameraActivity, "Save OK!!!", Toast.LENGTH_LONG).show();
		}catch(Exception e){
	        e.printStackTrace();
			if(language==1)Toast.makeText(mInfraredCameraActivity, "\uc0ac\uc9c4\uc744 \uc800\uc7a5\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4!!!", Toast.LENGTH_LONG).show();
			else Toast.makeText(mInfraredCameraActivity, "Save failed!!!", Toast.LENGTH_LONG).show();
		}finally{
			try {
	            if(out!=null) out.close();
			}catch (IOException e) {
				e.printStackTrace();
			}
	    }
	}
	/**
	 * Bytes per frame are width*height*bitsPerPixel/8; for a 640x480 NV21 preview at 12 bits per
	 * pixel this is 460800.
	 */
	public int getBufferSize(){
		PixelFormat pixelInfo=new PixelFormat();
		pixelformat=mCamera.getParameters().getPreviewFormat();  
		PixelFormat.getPixelFormatInfo(pixelformat, pixelInfo);  
		Size previewSize=mCamera.getParameters().getPreviewSize();
		return previewSize.width*previewSize.height*pixelInfo.bitsPerPixel/8;
	}
	private void draw(byte[] data) {
		if(mCamera!=null){
				// A new target bitmap of surface size is created and attached to the ImageView on
				// every call.
				targetBitmap = Bitmap.createBitmap(surfaceWidth,surfaceHeight, Bitmap.Config.RGB_565); 
		        targetCanvas = new Canvas();
				targetCanvas.setBitmap(targetBitmap);
				targetImage.setImageBitmap(targetBitmap);
				if(!m_ScreenFlash)// normal mode
				{
					Size previewSize=mCamera.getParameters().getPreviewSize();
					// The array is sized width*height*3/2, but the decoder writes and setPixels
					// reads only the first width*height entries.
					int[] RGBBitmap = new int[previewSize.width * previewSize.height * 3 / 2];
					Bitmap previewBitmap=Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.RGB_565);
					decodeYUV420SP(RGBBitmap, data, previewSize.width, previewSize.height);
					previewBitmap.setPixels(RGBBitmap, 0,  previewSize.width, 0, 0, previewSize.width, previewSize.height);
					int curWidth = previewBitmap.getWidth();
					int curHeight = previewBitmap.getHeight();
					Matrix matrix = new Matrix();
					// Rotating by 90 degrees gives the portrait picture that matches the display
					// orientation set in surfaceChanged.
					matrix.postRotate(90);
					// CameraBitmap keeps the last rotated frame so SaveScreen can save it later.
					CameraBitmap= Bitmap.createBitmap(previewBitmap, 0, 0,  curWidth, curHeight, matrix, true);
					previewBitmap.recycle();
					targetCanvas.drawBitmap(CameraBitmap, null, new Rect(0, 0,surfaceWidth,surfaceHeight), drawPaint);
					targetCanvas.drawBitmap(bm_sensitivity, null,new Rect(0,0,surfaceWidth,surfaceWidth*80/480), drawPaint);
					// The marker's left edge is at 210+(2-sensitivity)*85 of 480 units: 125 for 3,
					// 210 for 2, 295 for 1, each inside its touch zone, with a width of 25 units.
					targetCanvas.drawBitmap(Ghost, null, new Rect((m_adjust_screen_x+210+(2-sensitivity)*85)*surfaceWidth/480,surfaceWidth*42/480,(m_adjust_screen_x+210+(2-sensitivity)*85+25)*surfaceWidth/480,surfaceWidth*67/480), drawPaint);
					// The torch marker sits at 12 to 37 units, inside the torch touch zone.
					if(FlashMode)targetCanvas.drawBitmap(Ghost, null, new Rect(m_adjust_screen_x+surfaceWidth*12/480,surfaceWidth*20/480,(m_adjust_screen_x+12+25)*surfaceWidth/480,surfaceWidth*45/480), drawPaint);
				}
				else{// screen flash: fill the screen white
					// One-pixel lines for each row from 0 to surfaceHeight fill the whole bitmap
					// white.
					drawPaint.setColor(Color.WHITE);
					for(int i=0;i<=surfaceHeight;i++)
						targetCanvas.drawLine(0, i, surfaceWidth,  i, drawPaint);
					}
				if (targetImage!=null) 
				targetImage.invalidate();
			}
		}
	public void setTargetImageView(ImageView target) {
		   targetImage = target;
		}
	/**
	 * With one buffer, the camera delivers a frame only after the previous one has been drawn and
	 * the buffer requeued; without requeueing, frames would stop.
	 */
	public void enablePreviewCallback() {
		int bufSize=getBufferSize();
		previewBuffer =new byte[bufSize];
		mCamera.addCallbackBuffer(previewBuffer);
		mCamera.setPreviewCallbackWithBuffer(new PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			if(data!=null){
				draw(data);
				mCamera.addCallbackBuffer(previewBuffer); 
				}
			}
		});
	}
	public void disablePreviewCallback() {
		mCamera.setPreviewCallbackWithBuffer(null);
		}
	// Decodes an NV21 frame into a green-tinted grayscale image scaled by the sensitivity
	public void decodeYUV420SP(int[] rgba, byte[] yuv420sp, int width,int height){ 
    	// The first frameSize bytes are the Y plane; chroma begins at frameSize, with one row of
    	// interleaved V,U pairs for every two pixel rows, hence j>>1.
    	final int frameSize = width * height; 
    	for (int j = 0, yp = 0; j < height; j++) { 
    	int uvp = frameSize + (j >> 1) * width, u = 0, v = 0; 
    	for (int i = 0; i < width; i++, yp++) { 
    	int y = (0xff & yuv420sp[yp]) - 16; 
    	if (y < 0)y = 0; 
    	// Each V,U pair serves two horizontal pixels, and NV21 stores V before U.
    	if ((i & 1) == 0) { 
    	v = (0xff & yuv420sp[uvp++]) - 128; 
    	u = (0xff & yuv420sp[uvp++]) - 128; 
    	} 
    	// Fixed-point conversion scaled by 1024; clamping to 262143 (2^18-1) keeps each channel
    	// within 0 to 255 after the shift by 10.
    	int y1192 = 1192 * y; 
    	int r = (y1192 + 1634 * v); 
    	int g = (y1192 - 833 * v - 400 * u); 
    	int b = (y1192 + 2066 * u); 
    	r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r); 
    	g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g); 
    	b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b); 
    	// The gray level is the average of the three channels.
    	r=((r>>10 & 0xff)+(g>>10 & 0xff)+(b>>10 & 0xff))/3;
    	// Level = gray*s + 20*s, capped at 255: gray 100 gives 240 at s=2, and 360 capped to 255
    	// at s=3.
    	r=r*sensitivity+sensitivity*20;
    	if(r>255)r=255; 
    	// Green gets the full level and red and blue a tenth of it, so level 240 gives red 24,
    	// green 240, blue 24.
    	rgba[yp] = 0xff000000 | ((r/10 << 16) & 0xff0000) | ((r << 8) & 0xff00) | (r/10 & 0xff); 
    	} 
    	} 
    	}

}
