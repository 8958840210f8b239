/*
 * A dialog fragment with two text fields, a submit label and five images that unfold one at a
 * time: tapping each image makes the next one visible. onCreateView inflates and binds the layout
 * and makes this fragment the click listener for all six views, then onResume sizes the dialog
 * window to the screen each time the fragment resumes.
 */
package com.jallevan.app.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevan.app.R;

public class ShowDialog extends DialogFragment implements View.OnClickListener {
    EditText content, qq_num;
    ImageView imageOne, imageTwo, imageSan, imageFour, imageFive;
    TextView submit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before the dialog's content is set, so this comes
        // ahead of inflating the layout.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.kefu_dialog, container);
        // A transparent window background lets the inflated layout's own background be the only
        // visible frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        imageOne =(ImageView) view.findViewById(R.id.img_one);
        imageTwo =(ImageView) view.findViewById(R.id.img_two);
        imageSan =(ImageView) view.findViewById(R.id.img_san);
        imageFour =(ImageView) view.findViewById(R.id.img_four);
        imageFive =(ImageView) view.findViewById(R.id.img_five);
        content = (EditText) view.findViewById(R.id.kefu_content);
        qq_num = (EditText) view.findViewById(R.id.kefu_QQ);
        submit = (TextView) view.findViewById(R.id.kefu_submit);
        // All six views share this one listener, and onClick tells them apart by view id.
        imageOne.setOnClickListener(this);
        imageTwo.setOnClickListener(this);
        imageSan.setOnClickListener(this);
        imageFour.setOnClickListener(this);
        imageFive.setOnClickListener(this);
        submit.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 屏幕宽度（像素）
        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;        // 寬
        int heightPixels = metric.heightPixels;    //高
        Log.d("logd", heightPixels + "--" + width);
        // Short screens get a taller share: an 800 px high screen gives 440 px, a 1920 px one
        // gives 864 px, and width is always 99% (1080 px wide gives 1069).
        if (heightPixels <= 800) {
            getDialog().getWindow().setLayout((int) (width * 0.99), (int) (heightPixels * 0.55));
        } else {
            getDialog().getWindow().setLayout((int) (width * 0.99), (int) (heightPixels * 0.45));
        }
    }

    @Override
    public void onClick(View view) {
        // Each image only reveals the next one, so img_five does nothing, and submit has no case
        // here, so tapping it also does nothing.
        switch (view.getId()) {
            case R.id.img_one:
                imageTwo.setVisibility(View.VISIBLE);
                break;
            case R.id.img_two:
                imageSan.setVisibility(View.VISIBLE);
                break;
            case R.id.img_san:
                imageFour.setVisibility(View.VISIBLE);
                break;
            case R.id.img_four:
                imageFive.setVisibility(View.VISIBLE);
                break;
            case R.id.img_five:
                break;
        }
    }
}
