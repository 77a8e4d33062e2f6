/*
 * Built with a MainActivity as its context, which it casts and keeps in order to reach the
 * ProgramFragment. The constructor inflates the sheet, styles it once it is about to draw, turns
 * off background dimming and routes all four buttons to onClick. onClick passes the chosen count
 * to setCount() and dismisses. On dismiss, the activity's focused view loses focus.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.OneShotPreDrawListener;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Bottom sheet for the program's count-in length: None, Short, Middle or Long (0..3), written
 * straight to the program fragment of the owning MainActivity.
 */
public class SelectCountDialog extends BottomSheetDialog implements View.OnClickListener {
	private final MainActivity mActivity;

	SelectCountDialog(Context context) {
		super(context);
		mActivity = (MainActivity)context;
		View contentView = getLayoutInflater().inflate(R.layout.dialog_selectcount,null);
		setContentView(contentView);
		// Styling waits for the first pre-draw after showing, when the sheet's views are in the
		// window. OneShotPreDrawListener removes itself after one call.
		setOnShowListener(dialog -> OneShotPreDrawListener.add(contentView, () ->
				ThemeStyler.bottomSheet(this, contentView)));
		if (getWindow() != null) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			// A dim amount of 0 leaves the screen behind the sheet undimmed.
			params.dimAmount = 0.0f;
			getWindow().setAttributes(params);
		}
		contentView.findViewById(R.id.btnNoneInSelectCount).setOnClickListener(this);
		contentView.findViewById(R.id.btnShortInSelectCount).setOnClickListener(this);
		contentView.findViewById(R.id.btnMiddleInSelectCount).setOnClickListener(this);
		contentView.findViewById(R.id.btnLongInSelectCount).setOnClickListener(this);
		// Clearing the focus lets a later tap on the count field open the sheet again.
		setOnDismissListener(dialog -> {
			if(mActivity.getCurrentFocus() != null) mActivity.getCurrentFocus().clearFocus();
		});
	}

	/**
	 * Maps the four buttons to counts 0 to 3. A click from any other view sets nothing but still
	 * dismisses.
	 */
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.btnNoneInSelectCount){
			mActivity.getProgramFragment().setCount(0);
		}else if(view.getId() == R.id.btnShortInSelectCount){
			mActivity.getProgramFragment().setCount(1);
		}else if(view.getId() == R.id.btnMiddleInSelectCount){
			mActivity.getProgramFragment().setCount(2);
		}else if(view.getId() == R.id.btnLongInSelectCount){
			mActivity.getProgramFragment().setCount(3);
		}
		dismiss();
	}
}
