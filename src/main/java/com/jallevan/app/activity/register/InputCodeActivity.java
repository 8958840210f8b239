/*
 * Collects the SMS code the user types and forwards it to InputPasswordActivity, along with the
 * "from" and "phone_num" extras received from the previous screen.
 */
package com.jallevan.app.activity.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.widget.ShowToast;

public class InputCodeActivity extends Activity implements View.OnClickListener {
    private TextView back, next,line1;
    private EditText etCode;
    /**
     * Filled from intent extras in init; getStringExtra yields null for any extra the caller left
     * out.
     */
    private String msgCode, phoneNum, from;
    private ShowToast showToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_code);
        init();
    }

    private void init() {
        showToast = new ShowToast(this);
        back = (TextView) findViewById(R.id.back);
        next = (TextView) findViewById(R.id.next);
        etCode = (EditText) findViewById(R.id.et_code);
        back.setOnClickListener(this);
        next.setOnClickListener(this);
        msgCode = getIntent().getStringExtra("msg_code");
        phoneNum = getIntent().getStringExtra("phone_num");
        from = getIntent().getStringExtra("from");
        Log.d("logd", "from = " + from);
        Log.d("logd", "msgCode = " + msgCode);
        Log.d("logd", "phoneNum = " + phoneNum);
        String sdkversion=Build.VERSION.SDK;
        // Below API 21 the edit text background is removed and a separate line view is shown
        // instead.
        if (Integer.parseInt(sdkversion)<Build.VERSION_CODES.LOLLIPOP){
            TextView line1=(TextView)findViewById(R.id.line1);
            etCode.setBackground(null);
            line1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Next sends on the typed, trimmed code (not the received msg_code) without checking that it
     * is non-empty, then finishes so this screen leaves the back stack.
     */
    @Override
    public void onClick(View view) {
        int clickCode = view.getId();
        switch (clickCode) {
            case R.id.next:
                Intent intent = new Intent(InputCodeActivity.this, InputPasswordActivity.class);
                intent.putExtra("from", from);
                intent.putExtra("msg_code", etCode.getText().toString().trim());
                intent.putExtra("phone_num", phoneNum);

                startActivity(intent);
                finish();
                break;
            case R.id.back:
                finish();
                break;
        }
    }
}
