package com.evsatro.normalMode.activities;

import android.content.Intent;
import android.net.Uri;

import com.evsatro.base.BaseActivity;
import com.evsatro.util.CommonUtils;

/**
 * Hands the destination ("lo" longitude, "ln" latitude, "address") to a map app through a geo:
 * address, says so when there is none, and closes.
 */
public class DaoHangActivity extends BaseActivity {

    @Override
    protected void initView() {
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void fetchData() {
        double lo = getIntent().getDoubleExtra("lo", 0);
        double ln = getIntent().getDoubleExtra("ln", 0);
        String address = getIntent().getStringExtra("address");
        // geo: takes latitude first; without coordinates "geo:0,0" lets the map search the address.
        Uri uri = Uri.parse("geo:" + ln + "," + lo + "?q=" + Uri.encode(address == null ? "" : address));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(getPackageManager()) == null) {
            CommonUtils.toast("未安装地图应用");
        } else {
            startActivity(intent);
        }
        finish();
    }
}
