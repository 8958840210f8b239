/*
 * Shows the result of a store redemption, reading a boolean "status" extra that defaults to true.
 * Only an explicit false switches both titles and the icon to the failure state; otherwise the
 * layout's own texts stay.
 */
package com.jallevan.app.activity.discover;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.activity.BaseActivity;
import com.jallevan.app.activity.StoreOrderActivity;

public class StorePaySucceedActivity extends BaseActivity {

    private TextView title;
    private TextView title2;
    private TextView tv_to_order;
    private ImageView iv_status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_pay_status);
        init();
    }

    private void init(){
        title = (TextView) findViewById(R.id.title);
        title2 = (TextView) findViewById(R.id.title2);
        tv_to_order = (TextView) findViewById(R.id.tv_to_order);
        iv_status = (ImageView) findViewById(R.id.iv_status);
        // A caller that omits the extra gets the success layout.
        boolean status = getIntent().getBooleanExtra("status", true);
        if (!status) {
            title.setText("兑换失败");
            title2.setText("兑换失败");
            iv_status.setImageResource(R.mipmap.pay_fail);
        }
        tv_to_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the order list and finishes this screen, so pressing back does not return
                // to the result.
                startActivity(new Intent(StorePaySucceedActivity.this, StoreOrderActivity.class));
                finish();
            }
        });
    }
}
