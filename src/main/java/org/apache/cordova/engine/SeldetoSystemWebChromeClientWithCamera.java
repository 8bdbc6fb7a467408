/*
 * Answers HTML file inputs in the WebView with a system chooser that can also offer camera photo
 * and video capture. onShowFileChooser builds a GET_CONTENT intent from the accept types and mode.
 * requestPermissionAndroid6 then asks for any missing camera or storage permissions through a
 * throwaway plugin keyed by a random request code. If any permission is denied, a dialog offers
 * the app settings screen or continuing anyway. startActivityForResults launches the chooser and
 * turns its result, or a captured file, into the Uri array handed to the WebView callback. The
 * class also grants WebView permission requests only to origins that the plugin manager allows
 * navigation to.
 */
package org.apache.cordova.engine;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class SeldetoSystemWebChromeClientWithCamera extends SystemWebChromeClient {
    private static final String LOG_TAG = "SeldetoSWCCWithCamera";

    private static final String PERMANENT_DENIAL_TITLE = "Turn on Permissions";
    private static final String PERMANENT_DENIAL_MESSAGE = "Some capabilities will not be available when Camera or Storage permissions are off";

    public SeldetoSystemWebChromeClientWithCamera(SystemWebViewEngine parentEngine) {
        super(parentEngine);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathsCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);

        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        if (acceptTypes.length > 0 && acceptTypes[0] != null && !acceptTypes[0].isEmpty()) {
            // Accept specific file extensions provided by the 'accept' attribute
            String[] parts = acceptTypes[0].split(",");
            i.setType(parts[0]);
            i.putExtra(Intent.EXTRA_MIME_TYPES, parts);
        } else {
            // Accept all file types
            i.setType("*/*");
        }
        if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // Capture intents are later added to this chooser through EXTRA_INITIAL_INTENTS, so they
        // appear as extra entries next to the file sources.
        Intent intent = Intent.createChooser(i, "File Browser");

        // The catch covers only a launch made synchronously, which happens when every permission
        // is already held.
        try {
            requestPermissionAndroid6(intent, filePathsCallback);
        } catch (ActivityNotFoundException e) {
            Log.w(LOG_TAG, "No activity found to handle file chooser intent.", e);
            filePathsCallback.onReceiveValue(null);
        }
        return true;
    }

    private void requestPermissionAndroid6(final Intent intent, final ValueCallback<Uri[]> filePathsCallback) {
        // nextInt(1000000) yields 0 to 999999, so the code ranges from 1 to 1000000; DummyPlugin
        // uses it to recognise the result of this particular request.
        final int randomPermissionCode = new Random().nextInt(1000000) + 1;

        // Dummy plugin to pass along the permissions request code used by requestPermissions()
        // back to our plugin.
        class DummyPlugin extends CordovaPlugin {
            /**
             * Any PERMISSION_DENIED entry routes to the explanation dialog. An empty grantResults
             * counts as no denial, so the chooser opens.
             */
            public void onRequestPermissionResult(int requestCode, String[] permissions,
                                                  int[] grantResults) throws JSONException {
                if (requestCode == randomPermissionCode) {
                    boolean someResultsWereDenied = false;
                    for (int r : grantResults) {
                        someResultsWereDenied |= (r == PackageManager.PERMISSION_DENIED);
                    }
                    if (someResultsWereDenied) {
                        showExplanationAboutPermissionDenial(PERMANENT_DENIAL_TITLE, PERMANENT_DENIAL_MESSAGE, intent, filePathsCallback);
                    } else {
                        startActivityForResults(intent, filePathsCallback);
                    }
                }
                super.onRequestPermissionResult(requestCode, permissions, grantResults);
            }
        }
        DummyPlugin dummy = new DummyPlugin();

        boolean hasCameraPermission = parentEngine.cordova.hasPermission(Manifest.permission.CAMERA);
        boolean hasReadStoragePermission = parentEngine.cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean hasWriteStoragePermission = parentEngine.cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only the missing permissions are collected, so the system prompt asks for just those.
        ArrayList<String> permissions = new ArrayList<>();
        if (!hasCameraPermission) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (!hasReadStoragePermission) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!hasWriteStoragePermission) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!hasCameraPermission || !hasReadStoragePermission || !hasWriteStoragePermission) {
            parentEngine.cordova.requestPermissions(dummy, randomPermissionCode, permissions.toArray(new String[permissions.size()]));
        } else {
            startActivityForResults(intent, filePathsCallback);
        }
    }

    /**
     * The dialog is built and shown inside runOnUiThread, because Android dialogs must be created
     * on the UI thread.
     */
    private void showExplanationAboutPermissionDenial(String title, String message, final Intent intent, final ValueCallback<Uri[]> filePathsCallback) {
        final CordovaInterface cordova = parentEngine.cordova;
        Runnable runnable = new Runnable() {
            public void run() {
                AlertDialog.Builder dlg = new AlertDialog.Builder(cordova.getActivity());
                dlg.setMessage(message);
                dlg.setTitle(title);
                dlg.setCancelable(true);
                dlg.setPositiveButton("Turn on",
                        new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent appIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                String packageName = cordova.getActivity().getPackageName();
                                Uri uri = Uri.fromParts("package", packageName, null);
                                appIntent.setData(uri);
                                cordova.startActivityForResult(new CordovaPlugin() {
                                    @Override
                                    public void onActivityResult(int requestCode, int resultCode, Intent i) {
                                        // The chooser is reopened only when the settings screen
                                        // returns under the same request code passed below with
                                        // RESULT_CANCELED.
                                        boolean returnedFromSettings = (requestCode == 761837 && resultCode == Activity.RESULT_CANCELED);
                                        if (returnedFromSettings) {
                                            startActivityForResults(intent, filePathsCallback);
                                        }
                                    }
                                }, appIntent, 761837);
                                dialog.dismiss();
                            }
                        });
                dlg.setNegativeButton("I understand",
                        new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // This continues without the permissions; startActivityForResults
                                // checks them again and leaves out the capture entries if they are
                                // still missing.
                                startActivityForResults(intent, filePathsCallback);
                            }
                        });
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        // Answering null releases the pending file input, so the page is not left
                        // waiting.
                        filePathsCallback.onReceiveValue(null);
                    }
                });
                dlg.show();
            }
        };
        cordova.getActivity().runOnUiThread(runnable);
    }

    /**
     * Prepares target files for a photo and a video, adds capture entries only when camera and
     * read-storage permissions are held, then launches the chooser. In the result, a non-empty
     * captured file takes precedence over whatever the chooser returned.
     */
    private void startActivityForResults(final Intent intent, final ValueCallback<Uri[]> filePathsCallback) {

        //Add to file picker activity the option to capture a picture from camera or take a video
        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // May be null if the directory cannot be created; the capture intent then has no
        // EXTRA_OUTPUT.
        final File imageFile = getOutputMediaFile(MEDIA_TYPE_IMAGE, parentEngine.getCordovaWebView().getContext());
        if (imageFile != null) {
            imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
        }

        Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        final File videoFile = getOutputMediaFile(MEDIA_TYPE_VIDEO, parentEngine.getCordovaWebView().getContext());
        if (videoFile != null) {
            videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
        }

        if (parentEngine.cordova.hasPermission(Manifest.permission.CAMERA) && parentEngine.cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    new Parcelable[]{imageCaptureIntent, videoCaptureIntent});
        }

        parentEngine.cordova.startActivityForResult(new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {

                // A picked URI is used only when the activity returned RESULT_OK with data.
                Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();

                /*if image was taken*/
                if (imageFile != null) {
                    // A non-empty file means the capture app wrote to it; an empty placeholder is
                    // deleted. The video is checked after the image, so if both are non-empty the
                    // video wins.
                    if (imageFile.length() > 0) {
                        result = Uri.fromFile(imageFile);
                    } else {
                        imageFile.delete();
                    }
                }

                /*if video was recorded*/
                if (videoFile != null) {
                    if (videoFile.length() > 0) {
                        result = Uri.fromFile(videoFile);
                    } else {
                        videoFile.delete();
                    }
                }

                // A single URI is used first, then the multi-select ClipData items. If neither is
                // present, null goes to the callback, which the WebView treats as a cancelled
                // selection.
                Uri[] res = null;
                if (result != null) {
                    res = new Uri[]{result};
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && intent != null) {
                    ClipData clipData = intent.getClipData();
                    if (clipData != null && clipData.getItemCount() > 0) {
                        res = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            res[i] = clipData.getItemAt(i).getUri();
                        }
                    }
                }
                filePathsCallback.onReceiveValue(res);
            }
        }, intent, FILECHOOSER_RESULTCODE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        Log.d(LOG_TAG, "onPermissionRequest: " + Arrays.toString(request.getResources()));
        // Only pages that config.xml lets the app navigate to get the camera or microphone
        if (parentEngine.pluginManager.shouldAllowNavigation(request.getOrigin().toString())) {
            // Grants every resource the page asked for, not a subset.
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;
    private static final int MEDIA_TYPE_AUDIO = 3;
    private static final int FILECHOOSER_RESULTCODE = 5173;

    /**
     * Builds only a path, not the file itself, under external storage. The name uses a per-second
     * timestamp, for example "IMG_" + yyyyMMdd_HHmmss + ".jpg", and the image and video paths
     * differ by prefix and extension even within the same second. Returns null for an unknown type
     * or when the directory cannot be created.
     */
    private static File getOutputMediaFile(int type, Context context) {

        File file = null;
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(),
                "WorkSimple/Uploads");
        // Create the storage directory if it does not exist

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("file chooser", "failed to create directory");
                return file;
            }

            // Read and write flags are set only when the directory is newly created.
            mediaStorageDir.setWritable(true);
            mediaStorageDir.setReadable(true);

        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        if (type == MEDIA_TYPE_IMAGE) {
            file = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            file = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        } else if (type == MEDIA_TYPE_AUDIO) {
            file = new File(mediaStorageDir.getPath() + File.separator + "AUD_" + timeStamp + ".amr");
        }

        return file;
    }

}
