/*
 * Shows the question strings passed in the "questions" extra under a title numbered from the
 * "question_number" extra, which defaults to 1. It then finishes with the tapped row's position.
 * The caller reads that position through onActivityResult.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norsalio.mobile.R;

/**
 * Lists the security questions still available for one step of the setup. A tap returns the
 * chosen index in "selected_question" with RESULT_OK; Back returns RESULT_CANCELED.
 */
public class ChooseSecurityQuestionActivity extends BaseSessionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_security_question);

        ((TextView) findViewById(R.id.choose_security_question_title)).setText(
                getString(R.string.security_choose_button, getIntent().getIntExtra("question_number", 1)));

        String[] questions = getIntent().getStringArrayExtra("questions");
        ListView list = findViewById(R.id.security_question_list);
        // A missing "questions" extra becomes an empty array, so the screen opens with an empty
        // list instead of failing in the adapter.
        list.setAdapter(new ArrayAdapter<>(this, R.layout.security_question_item,
                questions == null ? new String[0] : questions));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The position indexes the array exactly as the caller passed it, so tapping the
                // third row returns 2.
                result.putExtra("selected_question", position);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        // This is the default result for leaving without a tap. The click handler replaces it with
        // RESULT_OK before finish, so it must be set here and not after the listener fires.
        setResult(RESULT_CANCELED);
    }
}
