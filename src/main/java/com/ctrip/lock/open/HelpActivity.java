/*
 * Shows a list of phone numbers passed in the launching intent and lets the user call one. Each
 * number becomes an inflated TextView whose tag holds the number, and every view shares one click
 * handler. That handler tells dismiss targets from number items by identity. Each click closes the
 * screen.
 */
package com.ctrip.lock.open;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ctrip.lock.sdk.R;

import java.util.List;

public class HelpActivity extends Activity implements View.OnClickListener {

    private View containerView;
    private ViewGroup numberContainer;
    private View cancelView;
    private List<String> phoneNumbers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        containerView = findViewById(R.id.mContainer);
        numberContainer = (ViewGroup) findViewById(R.id.mNumberContainer);
        cancelView = findViewById(R.id.mCancel);

        // The intent must carry the "numbers" extra, because addPhoneItems iterates the list
        // without a null check.
        phoneNumbers = getIntent().getStringArrayListExtra("numbers");
        addPhoneItems();


        containerView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

    }

    private void addPhoneItems() {
        // Clears old items so a repeated call does not duplicate the rows.
        numberContainer.removeAllViews();
        for(int i = 0; i < phoneNumbers.size(); i++) {
            TextView item = (TextView) getLayoutInflater().inflate(R.layout.view_help_phone_item, numberContainer, false);
            item.setText(phoneNumbers.get(i));
            item.setTag(phoneNumbers.get(i));
            item.setOnClickListener(this);
            numberContainer.addView(item);
        }
    }

    @Override
    public void onClick(View v) {
        // The outer container and cancel view only dismiss. Any other clicked view is a number
        // item, whose tag holds the number.
        if(v == containerView || cancelView == v) {
            finish();
        } else {
            callPhone((String) v.getTag());
            finish();
        }
    }

    private void callPhone(String number) {
        // ACTION_CALL dials at once, and Android needs the CALL_PHONE permission for it. The
        // number is URI-encoded before going into the tel: URI.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + Uri.encode(number)));
        startActivity(intent);
    }
}
