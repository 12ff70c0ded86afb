/*
 * Runs a fingerprint prompt and returns a pass/fail result to the calling activity. onCreate reads
 * the request type, user name and optional JSON text overrides from the launching Intent, then
 * styles the screen from a logo file and a CSS file. It checks the sensor, permission, enrolled
 * fingerprints and lock screen before starting authentication. Authentication uses an AES cipher
 * backed by the Android keystore; an "enroll" request makes a fresh key first. Each callback
 * outcome goes through done(), which counts failures and finishes with the result. A cipher that
 * cannot be used shows a dialog and sets a shared-preference flag marking biometrics as changed.
 */
package com.ixnotec.bc.fingerprint;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.ixnotec.bc.R;
import com.ixnotec.bc.storage.AppStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONObject;

public class FingerScannerActivity extends AppCompatActivity {
    /**
     * RESULT names the boolean extra in the returned Intent. IS_BIOMETRIC_CHANGED is the key of
     * the flag in the default SharedPreferences, not an Intent extra; the other three are the
     * extras read from the launching Intent.
     */
    public static final String RESULT="result",
            REQUEST_TYPE="REQUEST_TYPE",
            STRING_RESOURCE="STRING_RESOURCE",
            IS_BIOMETRIC_CHANGED="IS_BIOMETRIC_CHANGED",
            USERNAME="USERNAME";

    private static final String LOG_TAG=FingerScannerActivity.class.getCanonicalName();
    private static final int MAXIMUM_RETRY=3;
    /**
     * Counts failed attempts. done() adds one per failure while the count is below MAXIMUM_RETRY,
     * so with a limit of 3 the fourth failure finishes the activity.
     */
    private int retryCount=0;
    private String requestType="", userName="";
    /**
     * Holds the parsed STRING_RESOURCE JSON. Each key it contains replaces the matching default
     * text below; it is reset to null if parsing fails.
     */
    private JSONObject stringResource=null;

    // String Resource
    private String Text_WelcomeBack="Welcome back, ",
            Text_UseStandardLogin="Use standard login",
            Text_FingerPrintDescription="Touch the fingerprint sensor to sign on.",
            Text_FingerPrintError="Fingerprint not recognized. Try again.",
            Text_BioMetricsSettingHasChanged="The system biometric settings have changed. Please use standard login.",
            txt_cancel="Cancel";

    private ImageView logo;
    private TextView errorMessage,welcomeMessage,welcomeDescription;
    private Button exitButton2;

    private KeyStore keyStore;
    /**
     * Keystore alias for the AES key. Its bytes are also the test plaintext encrypted after a
     * successful scan.
     */
    private static final String KEY_NAME="com.ixnotec.bc";
    private Cipher cipher;

    private SharedPreferences defaultSharedPreference;
    /**
     * Stays null until authentication starts; done() cancels it only if it exists and is still
     * active.
     */
    private CancellationSignal cancellationSignal;

    /**
     * A failed or unclear scan is passed to done(false), so each uses up one retry; an error ends
     * the scan for good, so it exits at once.
     */
    private FingerprintManager.AuthenticationCallback fingerprintScannerCallback=new FingerprintManager.AuthenticationCallback() {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            Log.d(LOG_TAG, "Fingerprint Authentication error\n" + errString);
            exit(null);
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            Log.d(LOG_TAG, "Fingerprint Authentication help\n" + helpString);
            // Help messages, such as a partial or moving finger, also count as a failed attempt
            // here.
            done(false);
        }

        @Override
        public void onAuthenticationFailed() {
            Log.d(LOG_TAG, "Fingerprint Authentication failed.");
            done(false);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            Log.d(LOG_TAG, "Fingerprint Authentication succeeded.");
            // success
            try{
                // Encrypting with the unlocked cipher proves the key is still usable. Any
                // exception here is handled as a biometric change, not as a plain failure.
                result.getCryptoObject().getCipher().doFinal(KEY_NAME.getBytes());
                done(true);
            }catch (Exception e){
                e.printStackTrace();
                Log.d(LOG_TAG, "the cipher key is invaild because there is a new fingerprint in system.");
                biometricChangedDialog();
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops a touch outside the window from closing the activity without a result being set.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_fingerprint);

        defaultSharedPreference= PreferenceManager.getDefaultSharedPreferences(this);

        // Parse the Intent
        Intent sourceIntent=getIntent();
        if (sourceIntent.hasExtra(REQUEST_TYPE)){
            requestType=sourceIntent.getStringExtra(REQUEST_TYPE);
        }else{
            // exit() sets the retry count to the maximum, so this done(false) call finishes with a
            // false result.
            exit(null);
            return;
        }

        if (sourceIntent.hasExtra(USERNAME)){
            userName=sourceIntent.getStringExtra(USERNAME);
        }
        if (sourceIntent.hasExtra(STRING_RESOURCE)){
            try{
                String stringResource_str=sourceIntent.getStringExtra(STRING_RESOURCE);
                // Overrides are applied one key at a time, so a bad value partway through keeps
                // the texts already replaced.
                stringResource=new JSONObject(stringResource_str);

                if (stringResource.has("Text_WelcomeBack")){
                    Text_WelcomeBack=stringResource.getString("Text_WelcomeBack");
                }
                if (stringResource.has("Text_UseStandardLogin")){
                    Text_UseStandardLogin=stringResource.getString("Text_UseStandardLogin");
                }
                if (stringResource.has("Text_FingerPrintDescription")){
                    Text_FingerPrintDescription=stringResource.getString("Text_FingerPrintDescription");
                }
                if (stringResource.has("Text_FingerPrintError")){
                    Text_FingerPrintError=stringResource.getString("Text_FingerPrintError");
                }
                if (stringResource.has("Text_BioMetricsSettingHasChanged")){
                    Text_BioMetricsSettingHasChanged=stringResource.getString("Text_BioMetricsSettingHasChanged");
                }
                if (stringResource.has("txt_cancel")){
                    txt_cancel=stringResource.getString("txt_cancel");
                }
            }catch (Exception e){
                e.printStackTrace();
                stringResource=null;
            }
        }

        // Initial Views
        logo=findViewById(R.id.logo);
        errorMessage=findViewById(R.id.errorMessage);
        welcomeMessage=findViewById(R.id.welcomeMessage);
        welcomeDescription=findViewById(R.id.welcomeDescription);
        exitButton2=findViewById(R.id.exitButton2);
        errorMessage.setVisibility(View.INVISIBLE);
        welcomeDescription.setText(Text_FingerPrintDescription);
        errorMessage.setText(Text_FingerPrintError);
        // Only a "verify" request with a non-empty user name shows the greeting and the
        // standard-login label; any other case labels the button with the cancel text.
        if (requestType.compareTo("verify")==0 && !userName.isEmpty()){
            welcomeMessage.setVisibility(View.VISIBLE);
            welcomeMessage.setText(Text_WelcomeBack+userName);
            exitButton2.setText(Text_UseStandardLogin);
        }else{
            exitButton2.setText(txt_cancel);
        }

        // update logo according to logo path
        File logoFile= AppStorage.getInstance().getLogoFile();
        if (logoFile!=null && logoFile.exists() && logoFile.isFile()){
            Bitmap bitmap= BitmapFactory.decodeFile(logoFile.getAbsolutePath());
            logo.setImageBitmap(bitmap);
        }
        
        // update css
        File customCSSFile=new File(AppStorage.getInstance().getWwwFolderPath()+"/www/css/custom.css");
        if (customCSSFile.exists() && customCSSFile.isFile()){
            try{
                FileInputStream inputStream = new FileInputStream(customCSSFile);
                byte[] cssData=new byte[inputStream.available()];
                inputStream.read(cssData);
                inputStream.close();
                String cssStr=new String(cssData);
                
                // try to find background color
                Pattern backgroundPattern=Pattern.compile("background-color\\s*:\\s*([^\\s;]+)");
                Matcher backgroundMatcher=backgroundPattern.matcher(cssStr);
                if (backgroundMatcher.find()){
                    String color=backgroundMatcher.group(1);
                    if (color!=null && !color.isEmpty()){
                        RelativeLayout layout=findViewById(R.id.activity_fingerprint);
                        layout.setBackgroundColor(Color.parseColor(color));
                    }
                }
                
                // check logo position
                Pattern logoHideOnPhones=Pattern.compile("#logo, #logo-home.([^}]+)");
                Matcher matcher=logoHideOnPhones.matcher(cssStr);
                if (matcher.find()){
                    String logoStyle=matcher.group(1);
                    RelativeLayout.LayoutParams layoutParams;
                    // The check is indexOf > 0, so the margin text must appear after the first
                    // character of the rule text. If it does, the logo aligns to the parent end;
                    // otherwise it is centred.
                    if (logoStyle.indexOf("margin-right: 0 !important;")>0){
                        layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    }else{
                        layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    }
                    logo.setLayoutParams(layoutParams);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        KeyguardManager keyguardManager = (KeyguardManager) this.getSystemService(KEYGUARD_SERVICE);
        final FingerprintManager fingerprintManager = (FingerprintManager) this.getSystemService(FINGERPRINT_SERVICE);

        // Returns early on these setup failures. With retryCount at 0, done(false) only counts an
        // attempt and shows the error text; it does not finish the activity.
        if (fingerprintManager!=null && !fingerprintManager.isHardwareDetected()){
            Log.d(LOG_TAG, "Your Device does not have a Fingerprint Sensor");
            done(false);
            return;
        }

        if (fingerprintManager!=null){
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                // If permission is not granted
                Log.d(LOG_TAG, "Fingerprint authentication permission not enabled");
                done(false);
                return;
            }

            if (!fingerprintManager.hasEnrolledFingerprints()) {
                // This happens when no fingerprints are registered.
                Log.d(LOG_TAG, "Register at least one fingerprint in Settings");
                done(false);
                return;
            }

            // The keystore key requires user authentication, which needs a secure lock screen, so
            // authentication is not started without one.
            if (!keyguardManager.isKeyguardSecure()) {
                // Lock screen security is not enabled
                Log.d(LOG_TAG, "Lock screen security not enabled in Settings");
                done(false);
                return;
            }

            // init keyStore
            try {
                // If getInstance fails, keyStore stays null and the later load calls throw.
                keyStore=KeyStore.getInstance("AndroidKeyStore");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // generate a new key when enroll new fingerprint
            if (requestType.compareTo("enroll")==0){
                // The flag is cleared before a new key is made, so callers see the fresh key as
                // matching the current fingerprints.
                defaultSharedPreference.edit().putBoolean(IS_BIOMETRIC_CHANGED, false).commit();
                generateKey();
            }

            // start fingerprint to auth
            if (cipherInit()){
                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);

                cancellationSignal=new CancellationSignal();

                // The permission is checked again right before authenticate, which requires it; if
                // it is missing, the method returns without starting the sensor.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Passing a null handler delivers the callbacks on the main thread's looper, so
                // done() can touch views directly.
                fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, fingerprintScannerCallback, null);
            }else{
                Log.d(LOG_TAG, "CipherInit fail to init.");
                biometricChangedDialog();
            }
        }else{
            Log.d(LOG_TAG, "FingerManager is null.");
            done(false);
        }

    }

    /**
     * This is the single exit point for results. A success, or a failure once retryCount has
     * reached MAXIMUM_RETRY, cancels the scan and finishes with RESULT_OK and the boolean under
     * RESULT. Any other failure only adds one to the count and shows the error text.
     */
    private void done(boolean result){
        if (result || retryCount>=MAXIMUM_RETRY){
            // stop fingerprint authentication
            if (cancellationSignal!=null && !cancellationSignal.isCanceled()){
                cancellationSignal.cancel();
            }

            // finish this activity
            Intent resultIntent=new Intent();
            resultIntent.putExtra(RESULT, result);
            setResult(RESULT_OK, resultIntent);
            finish();
        }else{
            if (!result){
                retryCount++;
                errorMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates the keystore AES key under KEY_NAME for encrypt and decrypt, using CBC and PKCS7. It
     * requires user authentication for each use. Lookup failures are rethrown unchecked, so a
     * failure here ends onCreate with an exception.
     */
    protected void generateKey(){
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }
        try{
            keyStore.load(null);
            KeyGenParameterSpec.Builder keygenParamBuilder = new KeyGenParameterSpec.Builder(KEY_NAME,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // Makes enrolling a new fingerprint permanently invalidate the key. That is what lets
            // cipherInit and the success callback detect changed biometrics.
            keygenParamBuilder.setInvalidatedByBiometricEnrollment(true);
            keyGenerator.init(keygenParamBuilder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException
                | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Builds an AES/CBC/PKCS7 cipher and initialises it for encryption with the stored key; the
     * cipher field is then wrapped in the CryptoObject.
     */
    public boolean cipherInit() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try{
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            // No key was ever made (no "enroll" yet): the scan cannot be checked either.
            if (key == null) {
                return false;
            }
            // Succeeds without a scan because the key still needs a fingerprint before it can
            // encrypt; the scan unlocks this cipher instance.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        }catch (KeyPermanentlyInvalidatedException e){
            return false;
        }catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Bound to a view click. Setting the count to the maximum makes the next done(false) finish at
     * once with a false result.
     */
    public void exit(View view){
        retryCount=MAXIMUM_RETRY;
        done(false);
    }

    private void biometricChangedDialog(){
        // The flag is written synchronously with commit so it is stored before the activity can
        // finish. A later "enroll" request is what clears it.
        defaultSharedPreference.edit().putBoolean(IS_BIOMETRIC_CHANGED,true).commit();

        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        // The dialog cannot be dismissed without its button, and pressing OK always finishes the
        // activity with false through exit().
        builder.setMessage(Text_BioMetricsSettingHasChanged).setCancelable(false).setNegativeButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exit(null);
            }
        });
        AlertDialog alert=builder.create();
        alert.show();
    }
}
