/*
 * Shows download progress for the name passed in the intent, starting the download in onCreate and
 * polling its state every 500 ms until it completes, fails or the screen is destroyed.
 */
package com.jallarix.snk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallarix.snk.libgame.R;

public class VVP4Activity extends Activity {
    private static final String TAG = "union.VVP4Activity";
    private boolean destroyed = false;
    private TextView processText;
    private ImageView closeBtn;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snk_vvp4_activity);

        //获取Intent传过来的数据
        name = getIntent().getStringExtra("name");

        processText = findViewById(R.id.processText);
        processText.setText("正在下载视频...");

        closeBtn = findViewById(R.id.closeBtn);
        // Closing only finishes this screen; nothing here cancels the download, which keeps
        // writing to its item.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        VVP4.Inst().startDownload(this, name);
        refreshProcess();
    }

    /**
     * A missing item ends polling. A complete item shows a toast and closes the screen, and an
     * error shows a message and stops. Anything else shows progress and runs again after 500 ms.
     */
    private void refreshProcess() {
        VVP4.VVP4Item item = VVP4.Inst().getItem(name);
        Log.i(TAG, "refreshProcess:" + item);
        if (item == null) return;
        if (item.complete) {
            String info = "视频下载完成，请再次点击观看";
            Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (item.error) {
            processText.setText("视频下载出错");
        } else {
            processText.setText("视频下载进度:" + formatSize(item.soFarBytes) + "/" + formatSize(item.totalBytes));

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Stops the loop once onDestroy has run, so no update reaches a finished
                    // screen.
                    if (destroyed) return;
                    refreshProcess();
                }
            }, 500);
        }
    }

    private String formatSize(int size) {
        // Sizes below 1 MiB show as Kb, e.g. 1536 gives 1.50Kb, while 3145728 gives 3.00Mb.
        if (size < 1024 * 1024) {
            return String.format("%.2fKb", size / 1024.0);
        }
        return String.format("%.2fMb", size / 1024.0 / 1024.0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }
}
