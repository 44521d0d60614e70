/*
 * Shows a confirmation screen with the instruction text and reference code from the launching
 * intent; its close button starts HomeTab as the root of a fresh task.
 */
package com.Garmeto.Life;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.Alnodor.Life.R;

public class LabGiftConfirm extends Activity{
	
	private TextView messageText;
	private TextView refCodeText;
	private String message;
	private String refCode;
	private Button close_button;
	private String instruction;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.labgift_confirm);

		messageText = (TextView) findViewById(R.id.reward_text);
		refCodeText = (TextView) findViewById(R.id.ref_code);
		close_button = (Button) findViewById(R.id.close_button);
		
		// Each value falls back to "" only when the intent has no extras at all; with extras
		// present, a missing key gives null from getString.
		message = getIntent().getExtras() != null ? getIntent().getExtras()
				.getString("message") : "";
		refCode = getIntent().getExtras() != null ? getIntent().getExtras()
				.getString("refCode") : "";
		instruction = getIntent().getExtras() != null ? getIntent().getExtras()
				.getString("instruction") : "";
		
		
		messageText.setText(instruction);
		refCodeText.setText("Reference Code "+refCode);
		
		
		close_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(LabGiftConfirm.this, HomeTab.class);
				// NEW_TASK with CLEAR_TASK removes every activity in the current task before
				// HomeTab starts, so Back cannot return here.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		});
	}
	
}
