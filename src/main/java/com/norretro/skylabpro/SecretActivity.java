/*
 * Launch screen that uploads leftover crash and log files, then either shows a privacy consent
 * dialog or forwards straight to MainActivity. Each of the two files under the app's files
 * directory is sent as a form upload with a timestamped name and deleted only after a successful
 * response. When SPUtils reports a first entry, startDialog builds the consent dialog, whose
 * buttons record the choice and then either close the activity or open MainActivity. Otherwise the
 * launch intent's token and subject extras are copied onto a MainActivity intent and this activity
 * finishes. An install-permission path hands off to mUpdateVersion.installApk, and
 * onRequestPermissionsResult falls back to the unknown-sources settings screen.
 */
package com.norretro.skylabpro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.norretro.crash.HttpOperation;
import com.norretro.updateapp.UpdateVersion;
import com.norretro.util.SPUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SecretActivity extends Activity {
    /**
     * Target of both install paths: installApk(null) is called on it once install permission is
     * present.
     */
    UpdateVersion mUpdateVersion;
    /**
     * Matched in onRequestPermissionsResult to pick out the install-permission answer.
     */
    private static final int INSTALL_PACKAGES_REQUESTCODE = 1001;
    /**
     * Passed to startActivityForResult when the settings screen for unknown sources is opened.
     */
    private static final int GET_UNKNOWN_APP_SOURCES = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_secret_activity);

        File file = new File(this.getFilesDir()+"/CrashTest/log/crash.txt");
        if(file.exists()){

            Map<String, Object> params = new HashMap<>();
            // The server-side name is the file name plus the current millis, so a file named
            // crash.txt sent at 1234 becomes crash.txt1234, and uploads from different starts get
            // different names.
            params.put("filename", file.getName()+ System.currentTimeMillis());

            HttpOperation.httpFormSend("https://upload.example/Api/File/Upload",
                    file, params, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A failure only logs, so the file stays on disk and is sent again on
                            // the next start.
                            ALog.e( "upload failure");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {

                            // string() reads the whole body before the status is checked, so the
                            // body is consumed even for error responses.
                            String  info = response.body().string();
                            ALog.i( "info=" + info);
                            // Kept for the next start unless the server stored it.
                            if (response.isSuccessful()) {
                                ALog.e( "upload success");
                                file.delete();
                            }
                        }
                    });

        }

        // Located through the application-wide context rather than this activity.
        File fileLog = new File(SkylabApplicaiton.appContext.getFilesDir()+"/log.txt");
        if(fileLog.exists()){
            ALog.i("log exist");
            Map<String, Object> params = new HashMap<>();
            params.put("filename", fileLog.getName()+ System.currentTimeMillis());

            HttpOperation.httpFormSend("https://upload.example/Api/File/Upload",
                    fileLog, params, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            ALog.e( "upload failure");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {

                            String  info = response.body().string();
                            ALog.i( "info=" + info);
                            // Same rule as for the crash file: only a 2xx status deletes log.txt,
                            // and any other status leaves it for a later start.
                            if (response.isSuccessful()) {
                                ALog.e( "upload success");
                                fileLog.delete();
                            }
                        }
                    });
        }else {
            // prepare() runs only when no log.txt is left over, so it is skipped in any start
            // where an old log is being uploaded.
            ALog.prepare();
        }

        String token = null;
        String subject = null;

        // The dialog branch does not finish the activity, which stays open until one of the dialog
        // buttons finishes it.
        if(SPUtils.isFirstEnterApp(this)) {
            startDialog();

        } else {

            Intent intent =getIntent();
            if(intent != null){
                Bundle extra =intent.getExtras();
                if (extra != null) {
                    token = extra.getString("token");
                    subject =  extra.getString("subject");
                    // The token is masked, so the log records only whether it was present.
                    ALog.i("token=" + (token != null ? "***" : null) +" subj="+subject);
                }
            }


            Intent startIntent = new Intent(this,MainActivity.class);
            // Extras are forwarded only when present, so MainActivity sees a missing key rather
            // than a null value.
            if (token != null) {
                startIntent.putExtra("token", token);
            }
            if (subject != null) {
                startIntent.putExtra("subject", subject);
            }
            startActivity(startIntent);
            finish();
        }
    }

    /**
     * On API 26 and later, asks for install permission if it is missing and otherwise installs at
     * once; on older versions nothing happens here. The permission answer arrives in
     * onRequestPermissionsResult.
     */
    private void installApkPemission(){
        //兼容8.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //如果没有给予权限
            if (!getPackageManager().canRequestPackageInstalls()) {
                //申请权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, INSTALL_PACKAGES_REQUESTCODE);
            }
            else{
                mUpdateVersion.installApk(null);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            //安装应该需要的权限申请的回调
            case INSTALL_PACKAGES_REQUESTCODE:
                // An empty grantResults array, which Android returns when a request is
                // interrupted, counts as denied and leads to the settings screen.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mUpdateVersion.installApk(null);
                } else {
                    //前往设置允许安装应用
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    startActivityForResult(intent, GET_UNKNOWN_APP_SOURCES);
                }
                break;
        }
    }
    /**
     * Held as a field so the button listeners can cancel the dialog.
     */
    private AlertDialog dialog;
    private void startDialog() {
        dialog = new AlertDialog.Builder(this).create();
            // show() comes before setContentView on the window because showing an AlertDialog
            // installs its own content, which would replace a layout set earlier.
            dialog.show();
        // Not cancelable, so the back key and outside touches cannot dismiss it; only the two
        // buttons close it.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window==null){
            return;
        }

        window.setContentView(R.layout.dialog_intimate);//加载布局
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;

        // Plain assignment replaces all existing window flags with dimming alone, and a dimAmount
        // of 0.5 darkens the backdrop halfway.
        attributes.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        attributes.dimAmount = 0.5f;//背景的透明
        window.setAttributes(attributes);
        TextView tvContent = window.findViewById(R.id.tv_content);
        TextView cancleText = window.findViewById(R.id.tv_cancel);
        TextView agreeText = window.findViewById(R.id.tv_agree);
        ScrollView tvContentBg= window.findViewById(R.id.tv_1);
        ScrollView tvWebBg= window.findViewById(R.id.tv_2);
        WebView    webView= window.findViewById(R.id.tv_web);
        // The cache is cleared, so the page is fetched fresh when the dialog opens; it stays
        // hidden behind the text view until the span is tapped.
        webView.clearCache(true);

        webView.loadUrl("http://policy.example/skt.htm");
        String text ="    感谢您对本公司的支持!本公司非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《隐私政策》内的所有条款 .\n" +
                "    如您对以上协议有任何疑问，可通过人工客服或发邮件至support@mail.example与我们联系。您点击“同意并继续”的行为即表示您已阅读完毕并同意以上协议的全部内容。如您同意以上协议内容，请点击“同意”，开始使用我们的产品和服务!";
        SpannableStringBuilder spannableString= new SpannableStringBuilder(text);
        // Tapping the span swaps containers: the text ScrollView is removed from the layout and
        // the web ScrollView takes its place inside the same dialog.
        ClickableSpan clickableSpan=new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                tvContentBg.setVisibility(View.GONE);
                tvWebBg.setVisibility(View.VISIBLE);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.text_click_yellow));
                ds.setUnderlineText(false); //去除下划线
            }
        };
        // The span covers characters 66 through 71, with the end exclusive; because the offsets
        // are fixed, editing the text before them shifts which characters can be clicked.
        spannableString.setSpan(clickableSpan,66,72,0);//为了单击事件有效，需要添加这一句代码
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());//一般地，在TextView组件里面使用超链接或者时间，需要调用该方法才会真正触发超链接。
        tvContent.setText(spannableString, TextView.BufferType.SPANNABLE);
        //取消点击
        cancleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel stores true and closes without opening MainActivity; whether the dialog
                // appears again depends on how isFirstEnterApp reads this value.
                SPUtils.saveFirstEnterApp(SecretActivity.this,true);
                dialog.cancel();
                finish();
            }
        });
        //确定点击跳转
        agreeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agree stores false, then opens MainActivity with the launch intent's token and
                // subject, which are passed even when null, unlike the direct path in onCreate.
                SPUtils.saveFirstEnterApp(SecretActivity.this,false);
                dialog.cancel();
                Intent intent = new Intent(SecretActivity.this, MainActivity.class);
                intent.putExtra("token", getIntent().getStringExtra("token"));
                intent.putExtra("subject", getIntent().getStringExtra("subject"));
                startActivity(intent);
                finish();
            }
        });

    }
}
