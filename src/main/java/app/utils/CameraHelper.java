/*
 * Takes a photo with the front camera without a visible preview and saves it as a JPEG in the
 * "intruder" folder under AppHelper.appDataDir. takePicture binds the camera to the texture made
 * by createPreviewTexture, so that call comes first. openFrontCamera opens and orients the camera,
 * and takePicture starts the capture. pictureCallback then writes the bytes on a background task
 * and stops and releases the camera on the main thread. hasFrontCamera checks for a front camera
 * without opening one.
 */
package app.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kk.helper.AppHelper;

public class CameraHelper {

    /**
     * Off-screen target for the preview, which the camera needs running before it can capture;
     * nothing ever draws it.
     */
    private static SurfaceTexture previewTexture;

    public static void createPreviewTexture(){

        previewTexture =  new SurfaceTexture(0);
    }



    public static void takePicture(Context context){

        Logger.i("takePicture");


        // Null when there is no camera feature, no front camera, or none opened; in that case the
        // method does nothing.
        Camera camera = openFrontCamera(context);

        if (camera != null) {


            try {

                camera.setPreviewTexture(previewTexture);
                // The Camera API requires a running preview before takePicture, hence this order.
                camera.startPreview();

                // a non-null shutter callback lets the camera play its shutter sound
                if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("shutter_sound", false)){

                    camera.takePicture(shutterCallback, null, pictureCallback);

                }else{

                    camera.takePicture(null, null, pictureCallback);
                }


            } catch (Exception ignored) {
                Logger.i("Can't take picture! :: " + ignored.toString());
                // The picture callback, which would release the camera, never runs now.
                camera.release();
            }
        }

    }


    /**
     * Its body does nothing; takePicture passes it only to have the shutter sound played.
     */
    public static Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };

    /**
     * Shared by every capture. The file write runs in doInBackground, off the main thread.
     * onPostExecute then stops the preview and releases the camera, so the camera stays held until
     * the write has finished or failed.
     */
    public static Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(final byte[] data, final Camera camera) {
            //save image from data
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        File dir = new File(AppHelper.appDataDir + "/intruder");
                        dir.mkdirs();
                        // The current time in milliseconds keeps names apart, for example
                        // intruder1500000000000.jpg. A failed write is only printed, and the
                        // camera is still released afterwards.
                        FileOutputStream outStream = new FileOutputStream(dir.toString() + "/intruder" + System.currentTimeMillis() + ".jpg");
                        try {
                            outStream.write(data);
                        } finally {
                            outStream.close();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    camera.stopPreview();
                    camera.release();
                }
            }.execute();
        }
    };

    /**
     * Reads only camera metadata and never opens a camera; any exception counts as no front
     * camera.
     */
    public static boolean hasFrontCamera(Context context) {

        boolean result = false;

        try {

            PackageManager pm = context.getPackageManager();


            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                int numberOfCameras = Camera.getNumberOfCameras();
                for (int i = 0; i < numberOfCameras; i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        result = true;
                        break;
                    }
                }
            }

        } catch (Exception e) {
            Logger.i("Can't open front camera");
            result = false;
        }

        return result;
    }

    public static Camera openFrontCamera(Context context) {
        try {

            PackageManager pm = context.getPackageManager();


            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                int numberOfCameras = Camera.getNumberOfCameras();
                Camera cam = null;
                // The loop does not stop at a match: each front camera is tried in turn, and cam
                // ends as the last one Camera.open returned. An open that throws is logged and
                // skipped.
                for (int i = 0; i < numberOfCameras; i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        try {
                            cam = Camera.open(i);

                            Camera.Parameters parameters = cam.getParameters();

                            // In any orientation other than landscape, both the preview display
                            // and the saved JPEG are rotated 270 degrees; landscape keeps the
                            // defaults.
                            if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                                parameters.set("orientation", "portrait");
                                cam.setDisplayOrientation(270);
                                parameters.setRotation(270);
                            }

                            cam.setParameters(parameters);

                        } catch (RuntimeException e) {
                            Logger.i("Camera failed to open: " + e.getLocalizedMessage());
                        }
                    }
                }
                // Null when the device reports cameras but none faces front, or none of them
                // opened.
                return cam;
            }
        } catch (Exception e) {

            Logger.i("Can't open front camera :: " + e.toString());
        }

        // Reached when the camera feature is missing or an exception escaped the loop.
        return null;
    }
}
