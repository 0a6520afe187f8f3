/*
 * Lets the courier pick one of two grab-button modes, shows a preview image for the selected
 * option and stores the choice on the device only. fetchData checks the radio button that matches
 * the swipe flag in GlobalVariables, and the group's listener swaps the preview. save writes the
 * flag to shared preferences and to the global, then closes the screen.
 */
package com.evsatro.activity;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.runfastpeisong.R;
import com.evsatro.base.BaseActivity;
import com.evsatro.global.GlobalVariables;
import com.evsatro.util.CommonUtils;
import com.evsatro.util.SharedPreferenceUtil;

public class GrabSwipeButtonSettingActivity extends BaseActivity {
  private ImageButton btnBack;
  private TextView tvTitle;
  private Button btnSave;
  private RadioGroup rgSetting;
  private RadioButton rbGrabSwipeButton0, rbGrabSwipeButton1;
  private ImageView imageView;

  @Override
  protected void initView() {
    setContentView(R.layout.activity_grab_swipe_button_setting_activity);
    btnBack = findViewById(R.id.btn_back);
    tvTitle = findViewById(R.id.tv_title);
    btnSave = findViewById(R.id.btn_save);
    rgSetting = findViewById(R.id.rg_setting);
    rbGrabSwipeButton0 = findViewById(R.id.rb_grab_swipe_button_0);
    rbGrabSwipeButton1 = findViewById(R.id.rb_grab_swipe_button_1);
    imageView = findViewById(R.id.image_view);
    btnBack.setOnClickListener(v -> finish());
    btnSave.setOnClickListener(v -> save());
    tvTitle.setText("抢单按钮操作方式");
  }

  @Override
  protected void initVariables() {
    // Fires both when the user taps an option and when loadGrabSwipeButton calls check, so the
    // preview follows the loaded setting once this listener is registered.
    rgSetting.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
          case R.id.rb_grab_swipe_button_0:
            imageView.setImageResource(R.drawable.swipe_button_0);
            break;
          case R.id.rb_grab_swipe_button_1:
            imageView.setImageResource(R.drawable.swipe_button_1);
            break;
          default:
            break;
        }
      }
    });
  }

  @Override
  protected void fetchData() {
    loadGrabSwipeButton();
  }

  private void loadGrabSwipeButton() {
    // true selects option 1 and false selects option 0, the reverse of the mapping save uses.
    if (GlobalVariables.INSTANCE.isGrabSwipeButton()) {
      rgSetting.check(R.id.rb_grab_swipe_button_1);
    } else {
      rgSetting.check(R.id.rb_grab_swipe_button_0);
    }
  }

  private void save() {
    // Only option 1 counts as swipe; option 0, or no selection (id -1), gives false.
    boolean isSwipeButton = rgSetting.getCheckedRadioButtonId() == R.id.rb_grab_swipe_button_1;
    // The value goes to preferences under "swipeButton" and to the in-memory global, with no
    // server request, so both copies hold the same value.
    SharedPreferenceUtil.putBoolean("swipeButton", isSwipeButton);
    GlobalVariables.INSTANCE.setGrabSwipeButton(isSwipeButton);

    CommonUtils.toast("修改成功");
    finish();
  }
}
