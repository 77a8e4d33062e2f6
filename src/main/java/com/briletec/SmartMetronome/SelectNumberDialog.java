/*
 * A bottom-sheet numeric keypad that edits one of three numeric text fields on the activity's
 * program fragment, with the field picked once by the purpose code given to the constructor. The
 * constructor inflates the layout and removes the background dim. It routes all twelve buttons'
 * clicks to this dialog and gives each button a one-time layout listener that scales its padding,
 * corner radius and text from its measured height. In onClick, digit keys start or extend the
 * chosen field, Clear empties it and OK dismisses; each press writes straight to the fragment, so
 * nothing is held in the dialog. A purpose other than the three constants makes digit and Clear
 * presses do nothing, while OK still dismisses.
 */
package com.briletec.SmartMetronome;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.OneShotPreDrawListener;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class SelectNumberDialog extends BottomSheetDialog implements View.OnClickListener {
	/**
	 * Purpose codes passed to the constructor; each one selects which getter, setter and adder of
	 * the program fragment onClick uses.
	 */
	public static final int SELECTNUMBER_MEASURE = 0;
	public static final int SELECTNUMBER_STARTNO = 1;
	public static final int SELECTNUMBER_ENDNO = 2;
	private final MainActivity mActivity;
	/**
	 * Fixed for the dialog's lifetime and compared against the three SELECTNUMBER_ constants on
	 * every digit or Clear press.
	 */
	private final int mPurpose;
	private final AppCompatButton mBtn1InSelectNumber;
	private final AppCompatButton mBtn2InSelectNumber;
	private final AppCompatButton mBtn3InSelectNumber;
	private final AppCompatButton mBtn4InSelectNumber;
	private final AppCompatButton mBtn5InSelectNumber;
	private final AppCompatButton mBtn6InSelectNumber;
	private final AppCompatButton mBtn7InSelectNumber;
	private final AppCompatButton mBtn8InSelectNumber;
	private final AppCompatButton mBtn9InSelectNumber;
	private final AppCompatButton mBtn0InSelectNumber;
	private final AppCompatButton mBtnClearInSelectNumber;
	private final AppCompatButton mBtnOkInSelectNumber;

	SelectNumberDialog(Context context, int purpose) {
		super(context);
		mPurpose = purpose;
		// The cast requires the context to be a MainActivity; any other Context throws
		// ClassCastException here, before any view is built.
		mActivity = (MainActivity)context;
		View contentView = getLayoutInflater().inflate(R.layout.dialog_selectnumber,null);
		setContentView(contentView);
		// Styling waits until the dialog is shown and then until the content view's first pre-draw
		// pass; OneShotPreDrawListener removes itself after running, so ThemeStyler.bottomSheet is
		// applied once per show.
		setOnShowListener(dialog -> OneShotPreDrawListener.add(contentView, () ->
				ThemeStyler.bottomSheet(this, contentView)));
		// getWindow() can return null, so the dim change is guarded; a dimAmount of 0 leaves the
		// activity behind the sheet fully visible.
		if (getWindow() != null) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.dimAmount = 0.0f;   // 0.0f = no dim, 1.0f = full black
			getWindow().setAttributes(params);
		}

		mBtn1InSelectNumber = contentView.findViewById(R.id.btn1InSelectNumber);
		mBtn2InSelectNumber = contentView.findViewById(R.id.btn2InSelectNumber);
		mBtn3InSelectNumber = contentView.findViewById(R.id.btn3InSelectNumber);
		mBtn4InSelectNumber = contentView.findViewById(R.id.btn4InSelectNumber);
		mBtn5InSelectNumber = contentView.findViewById(R.id.btn5InSelectNumber);
		mBtn6InSelectNumber = contentView.findViewById(R.id.btn6InSelectNumber);
		mBtn7InSelectNumber = contentView.findViewById(R.id.btn7InSelectNumber);
		mBtn8InSelectNumber = contentView.findViewById(R.id.btn8InSelectNumber);
		mBtn9InSelectNumber = contentView.findViewById(R.id.btn9InSelectNumber);
		mBtn0InSelectNumber = contentView.findViewById(R.id.btn0InSelectNumber);
		mBtnClearInSelectNumber = contentView.findViewById(R.id.btnClearInSelectNumber);
		mBtnOkInSelectNumber = contentView.findViewById(R.id.btnOkInSelectNumber);
		// Every button shares this dialog as its listener, and onClick tells them apart by view
		// id.
		mBtn1InSelectNumber.setOnClickListener(this);
		mBtn2InSelectNumber.setOnClickListener(this);
		mBtn3InSelectNumber.setOnClickListener(this);
		mBtn4InSelectNumber.setOnClickListener(this);
		mBtn5InSelectNumber.setOnClickListener(this);
		mBtn6InSelectNumber.setOnClickListener(this);
		mBtn7InSelectNumber.setOnClickListener(this);
		mBtn8InSelectNumber.setOnClickListener(this);
		mBtn9InSelectNumber.setOnClickListener(this);
		mBtn0InSelectNumber.setOnClickListener(this);
		mBtnClearInSelectNumber.setOnClickListener(this);
		mBtnOkInSelectNumber.setOnClickListener(this);

		// A button's height is only known after layout, which is why the sizing is done in a
		// global layout listener rather than here. Height is measured against a 96-pixel
		// reference: a 192 px button gives ratio 2, so with a getDensity() of 2 the padding is
		// round(4 × 2 × 2) = 16 px on each side and the corner radius is 16 × 2 = 32 px.
		mBtn1InSelectNumber.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// レイアウトが終わったら一度だけ実行するためにリスナーを削除
						mBtn1InSelectNumber.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						float ratio = (float) mBtn1InSelectNumber.getHeight() / 96f;
						int p = Math.round(4f * ratio * mActivity.getDensity());
						mBtn1InSelectNumber.setPadding(p, p, p, p);
						// uniform auto size
						mBtn1InSelectNumber.setAutoSizeTextTypeUniformWithConfiguration(1,1000,1,1);
						GradientDrawable shape = new GradientDrawable();
						// Unlike the padding, the radius is not multiplied by the density, so it
						// scales with the button's pixel height alone.
						shape.setCornerRadius(16f * ratio);
						shape.setColor(Color.WHITE);
						mBtn1InSelectNumber.setBackground(shape);
					}
				}
		);
		mBtn2InSelectNumber.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// レイアウトが終わったら一度だけ実行するためにリスナーを削除
						mBtn2InSelectNumber.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						float ratio = (float) mBtn2InSelectNumber.getHeight() / 96f;
						int p = Math.round(4f * ratio * mActivity.getDensity());
						mBtn2InSelectNumber.setPadding(p, p, p, p);
						// uniform auto size
						mBtn2InSelectNumber.setAutoSizeTextTypeUniformWithConfiguration(1,1000,1,1);
						GradientDrawable shape = new GradientDrawable();
						shape.setCornerRadius(16f * ratio);
						shape.setColor(Color.WHITE);
						mBtn2InSelectNumber.setBackground(shape);
					}
				}
		);
		// Buttons 3 through 9, 0, Clear and OK follow the same sizing recipe as buttons 1 and 2,
		// but fill their background from a parsed hex colour string instead of Color.WHITE.
		mBtn3InSelectNumber.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// レイアウトが終わったら一度だけ実行するためにリスナーを削除
						mBtn3InSelectNumber.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						float ratio = (float) mBtn3InSelectNumber.getHeight() / 96f;
						int p = Math.round(4f * ratio * mActivity.getDensity());
						mBtn3InSelectNumber.setPadding(p, p, p, p);
						// uniform auto size
						mBtn3InSelectNumber.setAutoSizeTextTypeUniformWithConfiguration(1,1000,1,1);
						GradientDrawable shape = new GradientDrawable();
						shape.setCornerRadius(16f * ratio);
						shape.setColor(Color.parseColor("#FEFFFE"));
						mBtn3InSelectNumber.setBackground(shape);
					}
				}
		);
		mBtn4InSelectNumber.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// レイアウトが終わったら一度だけ実行するためにリスナーを削除
						mBtn4InSelectNumber.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						float ratio = (float) mBtn4InSelectNumber.getHeight() / 96f;
						int p = Math.round(4f * ratio * mActivity.getDensity());
						mBtn4InSelectNumber.setPadding(p, p, p, p);
						// uniform auto size
						mBtn4InSelectNumber.setAutoSizeTextTypeUniformWithConfiguration(1,1000,1,1);
						GradientDrawable shape = new GradientDrawable();
						shape.setCornerRadius(16f * ratio);
						shape.setColor(Color.parseColor("#FEFFFE"));
						mBtn4InSelectNumber.setBackground(shape);
					}
				}
		);
		mBtn5InSelectNumber.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// レイアウトが終わったら一度だけ実行するためにリスナーを削除
						mBtn5InSelectNumber.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						float ratio = (float) mBtn5InSelectNumber.getHeight() / 96f;
						int p = Math.round(4f * ratio * mActivity.getDensity());
						mBtn5InSelectNumber.setPadding(p, p, p, p);
						// uniform auto size
						mBtn5InSelectNumber.setAutoSizeTextTypeUniformWithConfiguration(1,1000,1,1);
						GradientDrawable shape = new GradientDrawable();
						shape.setCornerRadius(16f * ratio);
						shape.setColor(Color.parseColor("#FEFFFE"));
						mBtn5InSelectNumber.setBackground(shape);
					}
				}
		);
		mBtn6InSelectNumber.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// レイアウトが終わったら一度だけ実行するためにリスナーを削除
						mBtn6InSelectNumber.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						float ratio = (float) mBtn6InSelectNumber.getHeight() / 96f;
						int p = Math.round(4f * ratio * mActivity.getDensity());
						mBtn6InSelectNumber.setPadding(p, p, p, p);
						// uniform auto size
						mBtn6InSelectNumber.setAutoSizeTextTypeUniformWithConfiguration(1,1000,1,1);
						GradientDrawable shape = new GradientDrawable();
						shape.setCornerRadius(16f * ratio);
						shape.setColor(Color.parseColor("#FEFFFE"));
						mBtn6InSelectNumber.setBackground(shape);
					}
				}
		);
		mBtn7InSelectNumber.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// レイアウトが終わったら一度だけ実行するためにリスナーを削除
						mBtn7InSelectNumber.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						float ratio = (float) mBtn7InSelectNumber.getHeight() / 96f;
						int p = Math.round(4f * ratio * mActivity.getDensity());
						mBtn7InSelectNumber.setPadding(p, p, p, p);
						// uniform auto size
						mBtn7InSelectNumber.setAutoSizeTextTypeUniformWithConfiguration(1,1000,1,1);
						GradientDrawable shape = new GradientDrawable();
						shape.setCornerRadius(16f * ratio);
						shape.setColor(Color.parseColor("#FEFFFE"));
						mBtn7InSelectNumber.setBackground(shape);
					}
				}
		);
		mBtn8InSelectNumber.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// レイアウトが終わったら一度だけ実行するためにリスナーを削除
						mBtn8InSelectNumber.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						float ratio = (float) mBtn8InSelectNumber.getHeight() / 96f;
						int p = Math.round(4f * ratio * mActivity.getDensity());
						mBtn8InSelectNumber.setPadding(p, p, p, p);
						// uniform auto size
						mBtn8InSelectNumber.setAutoSizeTextTypeUniformWithConfiguration(1,1000,1,1);
						GradientDrawable shape = new GradientDrawable();
						shape.setCornerRadius(16f * ratio);
						shape.setColor(Color.parseColor("#FEFFFE"));
						mBtn8InSelectNumber.setBackground(shape);
					}
				}
		);
		mBtn9InSelectNumber.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// レイアウトが終わったら一度だけ実行するためにリスナーを削除
						mBtn9InSelectNumber.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						float ratio = (float) mBtn9InSelectNumber.getHeight() / 96f;
						int p = Math.round(4f * ratio * mActivity.getDensity());
						mBtn9InSelectNumber.setPadding(p, p, p, p);
						// uniform auto size
						mBtn9InSelectNumber.setAutoSizeTextTypeUniformWithConfiguration(1,1000,1,1);
						GradientDrawable shape = new GradientDrawable();
						shape.setCornerRadius(16f * ratio);
						shape.setColor(Color.parseColor("#FEFFFE"));
						mBtn9InSelectNumber.setBackground(shape);
					}
				}
		);
		mBtn0InSelectNumber.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// レイアウトが終わったら一度だけ実行するためにリスナーを削除
						mBtn0InSelectNumber.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						float ratio = (float)mBtn0InSelectNumber.getHeight()/96f;
						int p = Math.round(4f*ratio*mActivity.getDensity());
						mBtn0InSelectNumber.setPadding(p, p, p, p);
						// uniform auto size
						mBtn0InSelectNumber.setAutoSizeTextTypeUniformWithConfiguration(1,1000,1,1);
						GradientDrawable shape = new GradientDrawable();
						shape.setCornerRadius(16f*ratio);
						shape.setColor(Color.parseColor("#FEFFFE"));
						mBtn0InSelectNumber.setBackground(shape);
					}
				}
		);
		// Clear and OK are sized the same way as the digit keys, so the whole keypad keeps
		// matching proportions at any sheet height.
		mBtnClearInSelectNumber.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// レイアウトが終わったら一度だけ実行するためにリスナーを削除
						mBtnClearInSelectNumber.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						float ratio = (float)mBtnClearInSelectNumber.getHeight()/96f;
						int p = Math.round(4f*ratio*mActivity.getDensity());
						mBtnClearInSelectNumber.setPadding(p, p, p, p);
						// uniform auto size
						mBtnClearInSelectNumber.setAutoSizeTextTypeUniformWithConfiguration(1,1000,1,1);
						GradientDrawable shape = new GradientDrawable();
						shape.setCornerRadius(16f*ratio);
						shape.setColor(Color.parseColor("#FEFFFE"));
						mBtnClearInSelectNumber.setBackground(shape);
					}
				}
		);
		mBtnOkInSelectNumber.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// レイアウトが終わったら一度だけ実行するためにリスナーを削除
						mBtnOkInSelectNumber.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						float ratio = (float)mBtnOkInSelectNumber.getHeight()/96f;
						int p = Math.round(4f*ratio*mActivity.getDensity());
						mBtnOkInSelectNumber.setPadding(p, p, p, p);
						// uniform auto size
						mBtnOkInSelectNumber.setAutoSizeTextTypeUniformWithConfiguration(1,1000,1,1);
						GradientDrawable shape = new GradientDrawable();
						shape.setCornerRadius(16f*ratio);
						shape.setColor(Color.parseColor("#FEFFFE"));
						mBtnOkInSelectNumber.setBackground(shape);
					}
				}
		);

		// Closing the sheet, whether through OK or by swiping it away, drops focus from whichever
		// activity view holds it. getCurrentFocus() is checked for null first because no view may
		// be focused.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(mActivity.getCurrentFocus() != null) mActivity.getCurrentFocus().clearFocus();
			}
		});
	}

	@Override
	public void onClick(View view) {
		// The ten digit ids share one branch; the digit itself is taken from the pressed button's
		// label text rather than from its id.
		if(view.getId() == R.id.btn1InSelectNumber
				||view.getId() == R.id.btn2InSelectNumber
				||view.getId() == R.id.btn3InSelectNumber
				||view.getId() == R.id.btn4InSelectNumber
				||view.getId() == R.id.btn5InSelectNumber
				||view.getId() == R.id.btn6InSelectNumber
				||view.getId() == R.id.btn7InSelectNumber
				||view.getId() == R.id.btn8InSelectNumber
				||view.getId() == R.id.btn9InSelectNumber
				||view.getId() == R.id.btn0InSelectNumber){
			// When the measure field is null or empty, a 0 press is ignored, so the field never
			// starts with a zero; any other digit replaces the field with that digit. Once the
			// field holds text, every digit, 0 included, goes to addMeasure. Example: empty, press
			// 0, still empty; press 4, field becomes "4"; press 0, addMeasure("0") is called.
			if(mPurpose == SELECTNUMBER_MEASURE){
				String measure = mActivity.getProgramFragment().getMeasure();
				// Null and the empty string are handled alike, so a field that was never set and
				// one emptied by Clear both reject a leading 0.
				if(measure == null||(measure != null&&measure.length() == 0)){
					if(view.getId() != R.id.btn0InSelectNumber){
						mActivity.getProgramFragment().setMeasure(((AppCompatButton)view).getText().toString());
					}
				}else{
					mActivity.getProgramFragment().addMeasure(((AppCompatButton)view).getText().toString());
				}
			}else if(mPurpose == SELECTNUMBER_STARTNO){
				// The same empty-field and zero rule applies.
				String startNo = mActivity.getProgramFragment().getStartNo();
				if(startNo == null||(startNo != null&&startNo.length() == 0)){
					if(view.getId() != R.id.btn0InSelectNumber){
						mActivity.getProgramFragment().setStartNo(((AppCompatButton)view).getText().toString());
					}
				}else{
					mActivity.getProgramFragment().addStartNo(((AppCompatButton)view).getText().toString());
				}
			}else if(mPurpose == SELECTNUMBER_ENDNO){
				String endNo = mActivity.getProgramFragment().getEndNo();
				if(endNo == null||(endNo != null&&endNo.length() == 0)){
					if(view.getId() != R.id.btn0InSelectNumber){
						mActivity.getProgramFragment().setEndNo(((AppCompatButton)view).getText().toString());
					}
				}else{
					mActivity.getProgramFragment().addEndNo(((AppCompatButton)view).getText().toString());
				}
			}
		}else if(view.getId() == R.id.btnClearInSelectNumber){
			// Clear writes the empty string rather than null; the digit branch treats both as
			// empty, so the next 0 after Clear is again ignored.
			if(mPurpose == SELECTNUMBER_MEASURE){
				mActivity.getProgramFragment().setMeasure("");
			}else if(mPurpose == SELECTNUMBER_STARTNO){
				mActivity.getProgramFragment().setStartNo("");
			}else if(mPurpose == SELECTNUMBER_ENDNO){
				mActivity.getProgramFragment().setEndNo("");
			}
		}else if(view.getId() == R.id.btnOkInSelectNumber){
			// OK only closes the sheet, because each key press has already written its digit to
			// the fragment; dismissing also runs the focus-clearing listener set in the
			// constructor.
			dismiss();
		}
	}
}
