/*
 * Shows a status line while startup checks run in a fixed order: storage permission, version
 * check, optional sub-pack download, hot-update patch, then SdkActivity. Each step's onComplete
 * starts the next. onError and onProcess only change the text, so an error leaves the player on
 * this screen. Results may arrive on other threads, so text updates and the final launch are
 * posted to the UI thread.
 */
package com.jallarix.snk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.jallarix.snk.libgame.R;
import com.bradarix.sdk.UnionSdk;

public class StartupActivity extends Activity {
    private static final String TAG = "union.StartupActivity";
    private TextView processText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snk_startup_activity);

        processText = findViewById(R.id.processText);
        processText.setText("正在获取版本信息...");

        // Runtime permissions exist only from API 23; older versions grant the permission at
        // install, so the check starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                startCheckVersion();
            }
        }
        else{
            startCheckVersion();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Continues whatever the user chose, without reading requestCode or grantResults.
        startCheckVersion();
    }

    private void startCheckVersion(){
        Version.Inst().start(this, new VersionBack() {
            @Override
            public void onError(final String msg) {
                setProcessText(msg);
            }

            @Override
            public void onProcess(final String msg) {
                setProcessText(msg);
            }

            @Override
            public void onComplete(final String msg) {
                setProcessText(msg);
                checkSubPack();
            }
        });
    }

    private void checkSubPack(){
        // The subPack launch parameter decides whether the extra resource pack is fetched; false
        // goes straight to the patch check.
        boolean subPack = UnionSdk.inst().getParams().getBoolean("subPack");
        if(subPack == false){
            onSubPackComplete();
            return;
        }
        SubPack.Inst().start(this, new VersionBack() {
            @Override
            public void onError(final String msg) {
                setProcessText(msg);
            }

            @Override
            public void onProcess(final String msg) {
                setProcessText(msg);
            }

            @Override
            public void onComplete(final String msg) {
                setProcessText(msg);
                onSubPackComplete();
            }
        });
    }

    /**
     * Callable from any thread, since the text change is posted to the UI thread.
     */
    private void setProcessText(final String msg){
        runOnUiThread(new Runnable() {
            public void run() {
                processText.setText(msg);
            }
        });
    }

    /**
     * Switches to the UI thread first because startCheckPatch sets the text view directly.
     */
    private void onSubPackComplete(){
        runOnUiThread(new Runnable() {
            public void run() {
                startCheckPatch();
            }
        });
    }

    private void startCheckPatch(){
        processText.setText("正在检查热更新版本。。。");
        PatchUpdate.Inst().start(this, new VersionBack() {
            @Override
            public void onError(final String msg) {
                setProcessText(msg);
            }

            @Override
            public void onProcess(final String msg) {
                Log.i(TAG, "onProcess:" + msg);
                setProcessText(msg);
            }

            @Override
            public void onComplete(final String msg) {
                setProcessText(msg);
                onPatchComplete();
            }
        });
    }

    private void onPatchComplete(){
        // finish() removes this screen after SdkActivity starts, so back navigation does not
        // return here.
        final Intent intent = new Intent(this, SdkActivity.class);
        runOnUiThread(new Runnable() {
            public void run() {
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Left empty so the back key cannot close the app during startup.
     */
    @Override
    public void onBackPressed() {
    }
}
