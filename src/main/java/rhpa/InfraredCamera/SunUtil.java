package rhpa.InfraredCamera;

import android.os.Environment;

import java.io.File;

public class SunUtil {
	// Makes the named folder on external storage when it is missing and returns its path.
	public static String makeDir(String name){
		File dir=new File(Environment.getExternalStorageDirectory(), name);
		if(!dir.exists()) dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
