/*
 * Static helpers for file reads and writes, a server environment choice saved in internal storage,
 * and a WebView version gate that points to Chrome's store page. Others cover network and cookie
 * lookups, a background file download built on HttpRequester, and the signing key hash. The
 * storage paths are computed from NfApplication.context when the class loads, so that context must
 * be set before any member here is used.
 */
package ralrivik.android.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import ralrivik.android.BaseConstant;
import ralrivik.android.Constant;
import ralrivik.android.NfApplication;
import ralrivik.android.webview.NfWebView;

public class Utils {

    /**
     * setServerEnv writes one of these names to a file and getServerEnv reads it back.
     */
    public enum ServerEnv{
        LOCAL, DEV, TEST, REAL
    }

    private static String PATH_INTERNAL_DIR_ROOT = NfApplication.context.getFilesDir().getAbsolutePath();
    private static String PATH_INTERNAL_FILE_SERVER_ENV = PATH_INTERNAL_DIR_ROOT + "/PATH_INTERNAL_FILE_SERVER_ENV";

    /*
     * create tmp file
     */
    public static File createTempFile(File dir) {
        // The file gets the "temp" prefix and ".tmp" suffix in dir and is deleted when the JVM
        // exits. An IOException becomes an unchecked exception without its cause.
        try {
            File tmp = File.createTempFile("temp", ".tmp", dir);
            tmp.deleteOnExit();
            return tmp;
        } catch (IOException e) {
            throw new RuntimeException();
        }
    }
    /*
     * read input stream to string
     *
     * */
    public static String readString(InputStream src) throws IOException {
        // Reads 1024-char chunks in the platform default charset and keeps line breaks, unlike
        // HttpRequester.read. src is not closed here.
        int count;
        char[] buffer = new char[1024];
        BufferedReader reader = new BufferedReader(new InputStreamReader(src));
        StringBuffer responsedData = new StringBuffer();
        while ((count = reader.read(buffer)) != -1) {
            responsedData.append(buffer, 0, count);
        }
        return responsedData.toString();
    }

    /**
     * filename is a full path. A regular file where the parent directory should be is deleted,
     * missing directories are created, and any existing file is overwritten. I/O failures are
     * rethrown unchecked.
     */
    public static void writeInInternalStorage(String filename, String body) {
        File file = new File(filename);
        File dir = file.getParentFile();
        if (dir != null && dir.isFile()) {
            dir.delete();
        }

        if (dir != null && dir.exists() == false) {
            dir.mkdirs();
        }

        FileWriter fileWriter = null;
        try {
            file.createNewFile();

            fileWriter = new FileWriter(filename);
            fileWriter.write(body);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static String readFromInternalStorage(String filename) throws IOException {
        // A missing file raises FileNotFoundException, which getServerEnv treats as no saved
        // choice.
        try (FileInputStream in = new FileInputStream(filename)) {
            return readString(in);
        }
    }

    public static void setServerEnv(final ServerEnv env){
        Utils.writeInInternalStorage(PATH_INTERNAL_FILE_SERVER_ENV, env.toString());
        // The process exits right after the write, so the next start reads the new value and
        // nothing after this call runs.
        System.exit(0);
    }
    public static ServerEnv getServerEnv(){
        String strEnv = "";
        try {
            strEnv = Utils.readFromInternalStorage(PATH_INTERNAL_FILE_SERVER_ENV);
        }catch (FileNotFoundException e){
        } catch (IOException e) {
            throw new RuntimeException();
        }

        // No file leaves "", which matches no name and falls through to the URL checks. A saved
        // "LOCAL" also falls through, since only REAL, TEST and DEV are read back, e.g. "LOCAL"
        // with Constant.URL_BASE equal to URL_BASE_REAL returns REAL. An unrecognised base URL
        // gives LOCAL.
        if(strEnv.equals(ServerEnv.REAL.toString())){
            return ServerEnv.REAL;
        }else if(strEnv.equals(ServerEnv.TEST.toString())){
            return ServerEnv.TEST;
        }else if(strEnv.equals(ServerEnv.DEV.toString())){
            return ServerEnv.DEV;
        }else{
            if(Constant.URL_BASE.equals(BaseConstant.URL_BASE_REAL)){
                return ServerEnv.REAL;
            }else if(Constant.URL_BASE.equals(BaseConstant.URL_BASE_TEST)){
                return ServerEnv.TEST;
            }else if(Constant.URL_BASE.equals(BaseConstant.URL_BASE_DEV)){
                return ServerEnv.DEV;
            }else {
                return ServerEnv.LOCAL;
            }
        }
    }

    /**
     * Returns false after showing an install prompt when the major version is below 80, and true
     * otherwise. Any exception during the check, such as a version that does not parse, yields
     * true with no prompt.
     */
    public static boolean checkWebViewVersion(WebView webView) {
        try{
            Activity activity = (Activity) webView.getContext();
            DialogInterface.OnClickListener listener = (dialog, id) -> {
                // The market link is tried first, with the web store page as fallback when no app
                // handles it. The activity is then finished.
                try {
                    activity.startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.android.chrome"))
                    );
                } catch (android.content.ActivityNotFoundException anfe) {
                    activity.startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome"))
                    );
                }
                activity.finish();
            };

            // The major version is the WebView package versionName up to its first "." on O and
            // later, else the number after "Chrome/" in the user agent. "79.0.3945.136" reads as 79,
            // which is below 80 and triggers the prompt.
            int chromeVer = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
                Log.i(NfApplication.packageName, webViewPackage.versionName);
                chromeVer = Integer.parseInt(webViewPackage.versionName.split("\\.")[0]);
            }else{
                String userAgent = webView.getSettings().getUserAgentString();
                Log.i(NfApplication.packageName, userAgent);
                int chromePos = userAgent.indexOf("Chrome/");
                chromeVer = Integer.parseInt(userAgent.substring(chromePos+7).split("\\.")[0]);
            }

            if(chromeVer < 80){
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("최신버전의 Chrome을 설치해 주세요.")
                        .setPositiveButton("확인", listener).create().show();
                return false;
            }
        }catch(Exception e){}
        return true;
    }

    public static void startPlayStore(String packageName) {
        try {
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            playStoreIntent.setPackage("com.android.vending");
            // NEW_TASK is needed because this starts from the application context, not an
            // activity. setPackage limits the intent to the Play Store app, and its absence is
            // ignored.
            playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NfApplication.context.startActivity(playStoreIntent);
        } catch (android.content.ActivityNotFoundException e) {
        }
    }

    public static boolean isNetworkAvailable(){
        ConnectivityManager connectivityManager = (ConnectivityManager)NfApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // True only for an active Wi-Fi or mobile network. No active network, or any other type
        // such as Ethernet, returns false.
        return activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public static Map<String, String> parseCookie(String cookie){
        if(cookie == null){
            return new HashMap<>();
        }
        // "a=1; b=2" gives {a: "1", b: "2"}. A pair with no "=" gives "", and a value may
        // contain "=".
        String[] pairs = cookie.split(";");
        Map<String, String> map = new HashMap<>();
        for (String pair : pairs) {
            String[] split = pair.split("=", 2);
            // Whitespace around names and values is trimmed, and a repeated name keeps its last
            // value. An empty string yields one entry with empty name and value.
            map.put(split[0].trim(), split.length > 1 ? split[1].trim() : "");
        }
        return map;
    }

    public static String getCookie(String siteName,String cookieName){
        // Returns null when the site has no cookies or none has this name.
        String cookieValue = null;
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(siteName);
        if (cookies != null) {
            String[] pairs=cookies.split(";");
            for (String pair : pairs ){
                // The name must match whole and the last match wins. The value is returned
                // untrimmed, "" when the cookie has none.
                String[] split=pair.split("=", 2);
                if(split[0].trim().equals(cookieName)){
                    cookieValue = split.length > 1 ? split[1] : "";
                }
            }
        }
        return cookieValue;
    }

    public static void testLink(NfWebView webView) {
        // Loads the login path for the fixed id "T0001" on the configured base URL.
        webView.loadUrl(Constant.URL_BASE + "/loginWithId/" + "T0001");
    }

    /**
     * params[0] is the file URL and params[1] the save path. The outcome reaches onFinishListener
     * on the main thread through onPostExecute.
     */
    public static class FileDownloadTask extends AsyncTask<String, Void, Boolean> {
        DefaultEventListener<Boolean> onFinishListener;
        public FileDownloadTask(DefaultEventListener<Boolean> onFinishListener) {
            this.onFinishListener = onFinishListener;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String fileURL = params[0];
            String savePath = params[1];
            // Both streams close through try-with-resources. A gzip or deflate response arrives
            // already decoded from requestInputStream, and bytes are copied in 1024-byte chunks.
            try (InputStream in = new HttpRequester.Builder().setUrl(fileURL).setMethod("GET").build().requestInputStream();
                 FileOutputStream out = new FileOutputStream(savePath)) {
                int count = 0;
                byte[] buffer = new byte[1024];
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException | RuntimeException e) {
                // HttpRequester throws RuntimeException for a status other than 200
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // onFinishListener must not be null.
            this.onFinishListener.onEvent(success);
        }
    }

    /**
     * Returns the Base64 SHA-1 digest, without line breaks, of the first signing certificate.
     * Returns null if the package info or the algorithm is missing.
     */
    public static String getKeyHash(final Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo == null){
                return null;
            }

            for (Signature signature : packageInfo.signatures) {
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
