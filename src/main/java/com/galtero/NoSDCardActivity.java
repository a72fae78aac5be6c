/*
 * Shows the nosdcard layout with a button that finishes the activity, and optionally replaces the
 * layout's message with a string resource whose id arrives in the launching intent under
 * KEY_TEXTRESOURCEID.
 */
package com.galtero;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrevo.theactuary.R;

public class NoSDCardActivity extends Activity {

    private Button mExitButton;
    private TextView mExitText;

    /**
     * The extra must hold an int string resource id, since it is read with getInt and passed to
     * setText.
     */
    public static final String KEY_TEXTRESOURCEID = "textResourceId";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // -1 means no replacement text was supplied, so the layout's own text is kept.
        int textOutId = (-1);
        if (extras != null) {
            if (extras.containsKey(KEY_TEXTRESOURCEID)) {
                textOutId = extras.getInt(KEY_TEXTRESOURCEID);
            }
        }

        setContentView (R.layout.nosdcard);
        mExitButton = (Button) findViewById(R.id.noSDButton);
        mExitButton.setOnClickListener( new View.OnClickListener() {

            public void onClick(View v) {
                 finish();
            }
        });

        mExitText = (TextView) findViewById(R.id.noSDText);

        // Only an id actually found in the extras replaces the text.
        if (textOutId != -1) {
            mExitText.setText(textOutId);
        }
    }

}
