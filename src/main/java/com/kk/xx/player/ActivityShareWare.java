/*
 * Shows the VIP activation screen. onCreate picks the intro text, and showVipStatus then reads the
 * state and expiry details from VipHelper. An enabled VIP sees only the status. An expired or
 * absent VIP also gets an input field and a button. The button runs confirmActivation, which takes
 * a six-group code from the typed text and, once the user agrees in a dialog, passes it to
 * VipHelper.registerSerial with this activity's handler.
 */
package com.kk.xx.player;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.xx.newplayer.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 激活界面
 */
public class ActivityShareWare extends BaseAdActivity {
    private EditText codeInput;
    private Button activateButton;
    private TextView statusText;
    /**
     * Created while the activity is constructed on the UI thread, so it posts to the main looper;
     * it is handed to VipHelper.registerSerial.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_active);
        TextView tvPreMsg = findViewById(R.id.active_pre_msg);
        int payDesVer =  Utils.getPayDesVersion(this) ;
        // A non-zero pay-description version switches to text stored under pay_des_s, with the
        // built-in two-part message as the fallback.
        if( payDesVer != 0 ) {
            String defaultPayDes = getString(R.string.shareware_active_pre_msg_pre)+ getString(R.string.shareware_active_pre_msg) ;
            String payDes  = FileStringStorage.readString(this, "pay_des_s",defaultPayDes);
            tvPreMsg.setText(payDes);
        }else{
            tvPreMsg.setText(getString(R.string.shareware_active_pre_msg_pre)+ getString(R.string.shareware_active_pre_msg));
        }

        setTitle(R.string.menu_vip);
        showVipStatus();
    }

    /**
     * 格式化时间为北京时间 (UTC+8)
     *
     * @param milliseconds 毫秒时间戳
     * @return 格式化后的时间字符串 (yyyy-MM-dd HH:mm:ss)
     */
    private String formatTime(long milliseconds) {
        // Builds a new formatter on each call. The fixed zone makes the time shown the same
        // whatever the device's zone setting is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 设置为东八区 (中国标准时间)
        sdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
        return sdf.format(new Date(milliseconds));
    }

    private void showVipStatus() {
        codeInput = findViewById(R.id.et_activation_code);
        activateButton = findViewById(R.id.btn_activate);
        statusText = findViewById(R.id.tv_status);

        // 显示VIP状态
        VipHelper.VipState vipStatus = VipHelper.getVipState(this);
        VipInfo vipInfo = VipHelper.getVipInfo(this);

        // The text and visibility are set from the current state on each call. A state other than
        // the three handled here leaves the text as it was but still shows the input.
        if (vipStatus == VipHelper.VipState.VIP_ENABLE) {
            statusText.setText(getString(R.string.shareware_registered) + formatTime(vipInfo.timestamp) + "\n" + vipInfo.detail);
            codeInput.setVisibility(View.GONE);
            activateButton.setVisibility(View.GONE);
        } else {
            if (vipStatus == VipHelper.VipState.VIP_EXPRIRED) {
                statusText.setText(getString(R.string.shareware_expired) + formatTime(vipInfo.timestamp) + "\n" + vipInfo.detail);
            } else if (vipStatus == VipHelper.VipState.VIP_NONE) {
                statusText.setText(R.string.shareware_please_enter_code);
            }

            codeInput.setVisibility(View.VISIBLE);
            activateButton.setVisibility(View.VISIBLE);

            // 激活按钮点击事件
            activateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmActivation();
                }
            });
        }
    }

    /**
     * Returns the first match in the text, so text pasted around the code is ignored. Lower-case
     * letters do not match.
     */
    private String extractActivationCode(String cbContent) {
        // 正则表达式匹配模式：6组5位大写字母/数字，用短横线连接
        Pattern pattern = Pattern.compile("[A-Z0-9]{5}-[A-Z0-9]{5}-[A-Z0-9]{5}-[A-Z0-9]{5}-[A-Z0-9]{5}-[A-Z0-9]{5}");

        // 创建匹配器
        Matcher matcher = pattern.matcher(cbContent);

        // 查找匹配项
        if (matcher.find()) {
            // 提取并返回匹配的码
            return matcher.group();
        }

        // 未找到匹配项时返回null
        return null;
    }

    private void confirmActivation() {
        String code = codeInput.getText().toString().trim();

        // 35 is the length of a bare code: six groups of 5 characters plus 5 hyphens. Shorter
        // input cannot hold a code.
        if (TextUtils.isEmpty(code) || code.length() < 35) {
            Toast.makeText(this, R.string.shareware_activation_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        String codeFindRet = null;
        if (code.length() >= 35) {
            codeFindRet = extractActivationCode(code);
        }
        if (codeFindRet == null) {
            Toast.makeText(this, R.string.shareware_activation_error_format, Toast.LENGTH_SHORT).show();
            return;
        }
        final String activationCode = codeFindRet;

        // Registration starts only after the user accepts this dialog. Declining just closes it,
        // and the typed code stays in the field.
        new AlertDialog.Builder(this)
                .setTitle(R.string.shareware_active_title_agree)
                .setMessage(R.string.shareware_active_pre_msg)
                .setPositiveButton(R.string.shareware_active_btn_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VipHelper.registerSerial(ActivityShareWare.this, handler, activationCode);
                    }
                }).setNegativeButton(R.string.shareware_active_btn_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
