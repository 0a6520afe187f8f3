/*
 * Displays an Agreement passed as the serializable "agreement" intent extra. initView looks up the
 * two text views, and initVariables runs after it and fills them.
 */
package com.evsatro.activity;

import android.widget.TextView;

import com.example.runfastpeisong.R;
import com.evsatro.base.BaseActivity;
import com.evsatro.model.Agreement;

/**
 * Shows the title and text of the "agreement" extra.
 */
public class AgreementActivity extends BaseActivity {
    private TextView tvTitle;
    private TextView tvContent;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_agreement);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
    }

    @Override
    protected void initVariables() {
        Agreement agreement = (Agreement) getIntent().getSerializableExtra("agreement");
        // Without the extra, the title and content keep what the layout defines.
        if (agreement != null) {
            tvTitle.setText(agreement.getTitle());
            tvContent.setText(agreement.getContent());
        }
    }

    @Override
    protected void fetchData() {
    }
}
