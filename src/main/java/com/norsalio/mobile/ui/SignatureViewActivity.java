/*
 * Shows a saved transaction's signature: onCreate reads the "mEvent" extra as a TransactionEvent
 * and places its signature bitmap into the layout's image view.
 */
package com.norsalio.mobile.ui;

import android.os.Bundle;
import android.widget.ImageView;

import com.norsalio.mobile.R;
import com.norsalio.sdk.domain.TransactionEvent;

public class SignatureViewActivity extends NavigationDrawerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflateContent(R.layout.activity_signature_view);
		
		TransactionEvent transactionEvent = (TransactionEvent) getIntent().getParcelableExtra("mEvent");
		ImageView signature = (ImageView)findViewById(R.id.signature_view_image);
		signature.setImageBitmap(transactionEvent.getSignature());
	}
}
