/*
 * Home screen activity that lets the user take a photo or pick one from the gallery, then opens
 * BlurImage with the image's file path in the image extra. newPhoto and selectPhoto record the
 * pick mode. On API 23+ they check camera and storage permissions, then either launch at once or
 * request the missing ones and resume in onRequestPermissionsResult. The captured file's URI and
 * the pick mode are kept in instance state, so a result still finds them after the activity is
 * recreated. The activity also loads a banner ad and, using a count kept in shared preferences,
 * shows a rating dialog on some openings.
 */
package com.mibenex.photo.effects;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ImageSelector extends AppCompatActivity{

    /**
     * Set by createImageFile to file: plus the absolute path, and read back in onActivityResult
     * for request code 0.
     */
    private String captureUri;
    /**
     * Set to camera or gallery by newPhoto and selectPhoto. After permissions are granted, any
     * value other than camera, including the initial empty string, leads to the gallery.
     */
    private String pickMode = "";
    /**
     * Built on first use by showExitDialog and reused afterwards.
     */
    private Dialog exitDialog = null;
    private AdView adView = null;
    /**
     * As an instance field it is null on every new activity instance, so the ads setup in onCreate
     * runs on each creation.
     */
    RequestConfiguration requestConfiguration = null;

    /**
     * Walks the tree depth-first, detaching each background drawable's callback and emptying each
     * group after its children are handled.
     */
    private void unbindViews(View view){
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindViews(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    private boolean hasPermission(String permission)
    {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Creates an empty uniquely named .jpg in DCIM/Camera and records its URI in captureUri as a
     * side effect. If the folder can't be made, createTempFile throws IOException, which the
     * callers turn into a toast.
     */
    private File createImageFile()
            throws IOException
    {
        File cameraDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        cameraDirectory.mkdirs();
        File imageFile = File.createTempFile("JPEG_campic_blurimage", ".jpg", cameraDirectory);
        captureUri = "file:" + imageFile.getAbsolutePath();
        return imageFile;
    }

    /**
     * True if the system would show a rationale for any of the three permissions. When none wants
     * one, onRequestPermissionsResult sends the user to the app settings screen instead.
     */
    private boolean shouldShowPermissionRationale()
    {
        boolean cameraRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
        boolean writeRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean readRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        return cameraRationale || writeRationale || readRationale;
    }

    /**
     * Acts on pickMode only when all three permissions are held; otherwise it requests just the
     * missing ones, and the pick continues in onRequestPermissionsResult.
     */
    @TargetApi(16)
    private void checkPermissionsThenPick(){
        boolean cameraGranted = hasPermission(Manifest.permission.CAMERA);
        boolean readGranted = hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean writeGranted = hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (cameraGranted && readGranted && writeGranted) {
            if (pickMode.equals("camera") ){
                try {
                    launchCamera();
                } catch (IOException e) {
                    Toast.makeText(this, "unable to create photo file", Toast.LENGTH_SHORT).show();
                }
            }
            else {
                launchGallery();
            }
        } else{
            requestMissingPermissions(this);
        }
    }

    /**
     * Needs the ad view from blur_home_screen, so it must run after setContentView.
     */
    public void loadBannerAd(){
        adView = findViewById(R.id.adviewfingerSketch2);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Only missing permissions are requested, under request code 124, which
     * onRequestPermissionsResult matches. An empty list sends no request, so no callback follows.
     */
    @TargetApi(16)
    public void requestMissingPermissions(Activity activity)
    {
        ArrayList<String> missingPermissions = new ArrayList<>();
        if (!hasPermission(Manifest.permission.CAMERA)) {
            missingPermissions.add(Manifest.permission.CAMERA);
        }
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (missingPermissions.size() > 0) {
            ActivityCompat.requestPermissions(activity, missingPermissions.toArray(new String[0]), 124);
        }
    }

    /**
     * Runtime permission checks apply from API 23 (M) on; older versions launch the camera or
     * gallery directly.
     */
    public boolean needsRuntimePermissions()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // rate dialog section ---------------------
    public void countAppOpening(){

        // Opening is neither counted nor prompted while offline or once rating is marked done.
        if(!isNetworkAvailable() || isRatingDone()){
            return;
        }

        int maxAppOpening = getAppOpeningCount();

        // every third opening shows the rating dialog and restarts the count
        if (maxAppOpening >= 2) {
            showExitDialog();
            // Set to -1 so the increment below stores 0. Trace of the stored value: 0 becomes 1, 1
            // becomes 2, and 2 shows the dialog and becomes 0.
            maxAppOpening = -1;
        }

        maxAppOpening++;
        SharedPreferences.Editor editor = getSharedPreferences("FingerBlurImage_PREFERENCES", MODE_PRIVATE).edit();
        editor.putInt("maxAppOpening", maxAppOpening);
        editor.apply();

    }

    /**
     * Gives 0 when nothing has been stored yet.
     */
    public int getAppOpeningCount(){
        return getSharedPreferences("FingerBlurImage_PREFERENCES", MODE_PRIVATE).getInt("maxAppOpening", 0);
    }

    /**
     * On API 23+ it is true only if the active network has Wi-Fi or cellular transport, so a
     * network with neither counts as offline. Older versions use NetworkInfo.isConnected. A
     * missing ConnectivityManager gives false.
     */
    boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
        if (connectivityManager != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (capabilities != null) {
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                }else{
                    return false;
                }
            }else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            }
        }else{
            return false;
        }
    }

    /**
     * Boxed result that defaults to false when the key has never been written.
     */
    public Boolean isRatingDone(){
        return getSharedPreferences("FingerBlurImage_PREFERENCES", MODE_PRIVATE).getBoolean("ratingDone",false);
    }

    /**
     * Rating is marked done before the store is opened, so the dialog stops appearing even if no
     * app can handle the link. In that case the exception text is shown in a toast.
     */
    public void openRatingPage(){
        markRatingDone();
        try {
            Uri uri = Uri.parse("market://details?id=com.finger.pencil.sketch");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW,uri);
            startActivity(goToMarket);
        }catch (Exception e){
            Toast.makeText(this,""+e,Toast.LENGTH_SHORT).show();
        }
    }

    public void launchCamera()
            throws IOException
    {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), createImageFile()) : Uri.fromFile(createImageFile()));
        startActivityForResult(captureIntent, 0);
    }

    /**
     * The result comes back under request code 1; EXTRA_LOCAL_ONLY asks pickers to offer only
     * images already on the device.
     */
    public void launchGallery()
    {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        }

        startActivityForResult(Intent.createChooser(pickIntent, "Select Picture"), 1);
    }

    /**
     * The like button dismisses the dialog and opens the rating page; the exit button only
     * dismisses it. Background dimming is turned off.
     */
    public void showExitDialog(){
        if(exitDialog == null){
            exitDialog = new Dialog(this);
            exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            exitDialog.setContentView(R.layout.exit_dialog);

            if (exitDialog.getWindow() != null){
                exitDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }

            TextView dialogButtonLike = exitDialog.findViewById(R.id.dialog_like_it);
            dialogButtonLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exitDialog.dismiss();
                    openRatingPage();
                }
            });

            TextView dialogButtonExit = exitDialog.findViewById(R.id.dialog_exit);
            dialogButtonExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exitDialog.dismiss();
                }
            });
        }

        exitDialog.show();
    }

    /**
     * Written with apply, so the flag is stored asynchronously; isRatingDone then short-circuits
     * countAppOpening.
     */
    public void markRatingDone(){
        SharedPreferences.Editor editor = getSharedPreferences("FingerBlurImage_PREFERENCES", MODE_PRIVATE).edit();
        editor.putBoolean("ratingDone",true);
        editor.apply();
    }

    /**
     * pickMode is set before the permission check so the permission callback knows to launch the
     * camera.
     */
    public void newPhoto(View view){
        pickMode = "camera";
        if(this.needsRuntimePermissions()){
            this.checkPermissionsThenPick();
        } else {
            try {
                this.launchCamera();
            } catch (IOException e) {
                Toast.makeText(this, "unable to create photo file", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Cancelled or failed results are dropped. For the gallery (code 1) the path comes from
     * getPathFromUri and may be null; it is passed on as it is. For the camera (code 0) the path
     * is read from captureUri, which createImageFile set before launch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) return;

        String selectedImage = "";

        if (requestCode == 1) {
            if(data == null){
                return;
            }
            Uri imgUri = data.getData();
            Intent intent = new Intent(this, BlurImage.class);
            selectedImage = ImageHelper.getPathFromUri(this,imgUri);
            intent.putExtra("image", selectedImage);
            startActivity(intent);
        }
        else if(requestCode == 0) {
            // captureUri is kept in the instance state, so it survives a recreation while the
            // camera is open.
            Uri imgUri = Uri.parse(captureUri);
            Intent intent = new Intent(this, BlurImage.class);
            selectedImage = imgUri.getPath();
            intent.putExtra("image", selectedImage);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blur_home_screen);
        if (savedInstanceState != null) {
            captureUri = savedInstanceState.getString("captureUri");
            pickMode = savedInstanceState.getString("pickMode", "");
        }

        if(requestConfiguration == null){
            requestConfiguration = MobileAds.getRequestConfiguration()
                    .toBuilder()
                    .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                    .build();
            MobileAds.setRequestConfiguration(requestConfiguration);
            MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        }

        loadBannerAd();
        countAppOpening();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("captureUri", captureUri);
        outState.putString("pickMode", pickMode);
    }

    @Override
    protected void onDestroy() {
        if (adView != null){
            adView.destroy();
        }
        unbindViews(findViewById(R.id.pencil_sketch_home_screen_parent));
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (adView != null){
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != 124) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else {
            boolean permissionDenied = false;
            for (int result : grantResults) {
                // A single denied permission blocks the pick.
                if (result == PackageManager.PERMISSION_DENIED) {
                    permissionDenied = true;
                }
            }
            if (permissionDenied) {
                if (!shouldShowPermissionRationale()) {
                    Toast.makeText(this,"Permissions required",Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                    Toast.makeText(this, "->Permissions->Enable Camera,Storage", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "permissions required", Toast.LENGTH_SHORT).show();
                }
            }
            else if (pickMode.equals("camera") ){
                try {
                    launchCamera();
                } catch (IOException e) {
                    Toast.makeText(this, "unable to create photo file", Toast.LENGTH_SHORT).show();
                }
            }
            else {
                launchGallery();
            }
        }
    }

    @Override
    protected void onResume() {
        if (adView != null){
            adView.resume();
        }
        super.onResume();
    }

    /**
     * pickMode is set before the permission check so the permission callback knows to open the
     * gallery.
     */
    public void selectPhoto(View view){
        pickMode = "gallery";

        if(this.needsRuntimePermissions()){
            this.checkPermissionsThenPick();
        }else{
            this.launchGallery();
        }
    }
}
