import java.io.File;
import java.io.InputStream;
import java.util.prefs.Preferences;

import javafx.application.Application;

public class Main extends Application {

	Preferences prefs = Preferences.userRoot().node(this.getClass().getName());

	static String os = System.getProperty("os.name");

	public String origFilename = new String();
	public String origExt = new String();
	public String[] tokens;
	public String linebreak = new String();

	// Loads the OpenCV native libraries for the current platform
	static {
		InputStream in = null;
		File lib = null;
		String bitness = System.getProperty("sun.arch.data.model");

		if (os.toUpperCase().contains("WINDOWS")) {
			if (bitness.endsWith("64")) {
				lib = new File("lib/lib_win/x64/" + System.mapLibraryName("opencv_java300"));
			} else {
				lib = new File("lib/lib_win/x86/" + System.mapLibraryName("opencv_java300"));
			}
		} else if (os.toUpperCase().contains("OS X")) {
			lib = new File("lib/lib_osx/" + System.mapLibraryName("opencv_java300"));
			File libPhoto = new File("lib/lib_osx/" + System.mapLibraryName("opencv_photo.3.0"));
			File libVideo = new File("lib/lib_osx/" + System.mapLibraryName("opencv_video.3.0"));
			File libObjdetect = new File("lib/lib_osx/" + System.mapLibraryName("opencv_objdetect.3.0"));
			File libCalib3d = new File("lib/lib_osx/" + System.mapLibraryName("opencv_calib3d.3.0"));
			File libFeatures2d = new File("lib/lib_osx/" + System.mapLibraryName("opencv_features2d.3.0"));
			File libFlann = new File("lib/lib_osx/" + System.mapLibraryName("opencv_flann.3.0"));
			File libMl = new File("lib/lib_osx/" + System.mapLibraryName("opencv_ml.3.0"));
			File libHighgui = new File("lib/lib_osx/" + System.mapLibraryName("opencv_highgui.3.0"));
			File libVideoio = new File("lib/lib_osx/" + System.mapLibraryName("opencv_videoio.3.0"));
			File libImgcodecs = new File("lib/lib_osx/" + System.mapLibraryName("opencv_imgcodecs.3.0"));
			File libImgproc = new File("lib/lib_osx/" + System.mapLibraryName("opencv_imgproc.3.0"));
			File libCore = new File("lib/lib_osx/" + System.mapLibraryName("opencv_core.3.0"));
			System.load(libImgproc.getAbsolutePath());
			System.load(libPhoto.getAbsolutePath());
			System.load(libVideo.getAbsolutePath());
			System.load(libObjdetect.getAbsolutePath());
			System.load(libCalib3d.getAbsolutePath());
			System.load(libFeatures2d.getAbsolutePath());
			System.load(libFlann.getAbsolutePath());
			System.load(libMl.getAbsolutePath());
			System.load(libHighgui.getAbsolutePath());
			System.load(libVideoio.getAbsolutePath());
			System.load(libImgcodecs.getAbsolutePath());
			System.load(libCore.getAbsolutePath());
		} else if (os.toUpperCase().contains("LINUX")) {
		}
		System.load(lib.getAbsolutePath());	}
}
