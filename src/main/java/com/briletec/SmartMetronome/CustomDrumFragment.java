/*
 * Edits one of two step patterns held in GlobalManager.sDrumPatterns at index sBeatPattern - 100,
 * with two tabs choosing pattern number 111 or 112 and swapping the row icons. The subdivision
 * pickers, the row-count field and the all-clear button each change that shared DrumPattern object
 * in place and write it back. While sPlaying is set they call startMetronome and
 * startForegroundService, then store the pattern as JSON in the "SaveData" preferences. The list
 * of steps comes from CustomDrumAdapter, which is told to redraw after each change. onAttach must
 * run before onActivityCreated, which looks up every view through the activity and wires the
 * listeners, and closeFragment removes the fragment and resets the status bar.
 */
package com.briletec.SmartMetronome;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class CustomDrumFragment extends Fragment
{

	/**
	 * Set in onAttach and set to null in onDetach; closeFragment and the scroll listener check for
	 * null because they can run after the fragment has left its activity.
	 */
	private MainActivity mActivity;
	private RelativeLayout mRelativeCustomDrum;
	private ConstraintLayout mConstraintCustomDrum;
	private ImageView mImgViewCustomDrum2;
	private ImageView mImgViewCustomDrum3;
	private ImageView mImgViewCustomDrum4;
	private ImageView mImgViewCustomDrum5;
	private ImageView mImgViewCustomDrum6;
	private ImageView mImgViewCustomDrum7;
	private ImageView mImgViewCustomDrum8;
	private TextView mTextViewSubdivision;
	private TextView mTextViewNumberOfRows;
	private NumberPicker mPickerDivideLight;
	private NumberPicker mPickerDivideDark;
	private EditText mEditTextNumberOfRows;
	private CustomDrumAdapter mCustomDrumAdapter;
	private AppCompatButton mBtnClose;
	/**
	 * Kept in a field so that onDestroyView can pass the same instance to
	 * removeOnScrollChangedListener.
	 */
	private ViewTreeObserver.OnScrollChangedListener mScrollChangedListener;


	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof MainActivity) {
			mActivity = (MainActivity) context;
		}
		// Uses mActivity as soon as it is assigned, so this line expects the host to be a
		// MainActivity.
		mActivity.getBeatFragment().setCustomDrumFragment(this);
	}

	@Override
	public void onDetach(){
		super.onDetach();
		mActivity = null;
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// The scroll listener sits on the window's observer, which outlives this view.
		mActivity.getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(mScrollChangedListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_customdrum, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		mRelativeCustomDrum = mActivity.findViewById(R.id.relativeCustomDrum);
		mConstraintCustomDrum = mActivity.findViewById(R.id.constraintCustomDrum);
		mImgViewCustomDrum2 = mActivity.findViewById(R.id.imgViewCustomDrum2);
		mImgViewCustomDrum3 = mActivity.findViewById(R.id.imgViewCustomDrum3);
		mImgViewCustomDrum4 = mActivity.findViewById(R.id.imgViewCustomDrum4);
		mImgViewCustomDrum5 = mActivity.findViewById(R.id.imgViewCustomDrum5);
		mImgViewCustomDrum6 = mActivity.findViewById(R.id.imgViewCustomDrum6);
		mImgViewCustomDrum7 = mActivity.findViewById(R.id.imgViewCustomDrum7);
		mImgViewCustomDrum8 = mActivity.findViewById(R.id.imgViewCustomDrum8);
		TabLayout tabLayout = mActivity.findViewById(R.id.tabLayoutInCustomDrum);
		mTextViewSubdivision = mActivity.findViewById(R.id.textViewSubdivision);
		mTextViewNumberOfRows = mActivity.findViewById(R.id.textViewNumberOfRows);
		mPickerDivideLight = mActivity.findViewById(R.id.pickerDivideLight);
		mPickerDivideDark = mActivity.findViewById(R.id.pickerDivideDark);
		AppCompatButton AllClearBtn = mActivity.findViewById(R.id.btnAllClear);
		mEditTextNumberOfRows = mActivity.findViewById(R.id.editTextNumberOfRows);
		RecyclerView recyclerView = mActivity.findViewById(R.id.recyclerCustomDrum);
		mBtnClose = mActivity.findViewById(R.id.btnCloseInCustomDrum);

		// Picker index i shows arDivide[i], so the allowed indices are 0 to 4. setMaxValue(4)
		// matches the five entries. For example, subdivision 6 is index 4.
		final String arDivide[] = {"1","2","3","4","6"};
		mPickerDivideLight.setDisplayedValues(arDivide);
		mPickerDivideDark.setDisplayedValues(arDivide);
		mPickerDivideLight.setMaxValue(4);
		mPickerDivideDark.setMaxValue(4);
		// The pattern list is indexed by pattern number minus 100, so pattern 111 reads entry 11
		// and pattern 112 reads entry 12.
		DrumPattern drumPattern = GlobalManager.sDrumPatterns.get(GlobalManager.sBeatPattern - 100);
		// Moves both pickers to the index whose value equals the stored subdivision. If no value
		// matches, the pickers stay where they are. NumberPicker.setValue does not call the change
		// listener, so this step does not save anything.
		for (int i=0;i<5;i++){
			int div = Integer.parseInt(arDivide[i]);
			if (drumPattern.subdivision == div){
				// 内部で値を設定する間は読み上げ対象外にする
				mPickerDivideLight.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
				mPickerDivideDark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
				mPickerDivideLight.setValue(i);
				mPickerDivideDark.setValue(i);
				mPickerDivideLight.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
				mPickerDivideDark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
			}
		}
		// With wrapping off, scrolling stops at 1 and at 6 and does not jump from one end to the
		// other.
		mPickerDivideLight.setWrapSelectorWheel(false);
		mPickerDivideDark.setWrapSelectorWheel(false);
		// Keeps the visible row count the same while the subdivision changes. For example, with 16
		// rows, moving from 4 to 3 sets measures from 16/4 = 4.0 to 16/3 ≈ 5.33. If the field is
		// empty or outside 1..128, measures keeps its old value.
		mPickerDivideLight.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				DrumPattern drumPattern = GlobalManager.sDrumPatterns.get(GlobalManager.sBeatPattern - 100);
				drumPattern.subdivision = Integer.parseInt(arDivide[newVal]);
				// 小節数の更新
				if (!mEditTextNumberOfRows.getText().toString().equals("")){
					double numberOfRows = Double.parseDouble(mEditTextNumberOfRows.getText().toString());
					if (1 <= numberOfRows && numberOfRows <= 128) {
						drumPattern.measures = numberOfRows / drumPattern.subdivision;
					}
				}
				GlobalManager.sDrumPatterns.set(GlobalManager.sBeatPattern - 100, drumPattern);
					if (GlobalManager.sPlaying) {
					mActivity.startMetronome();
					mActivity.startForegroundService();
				}
				// 設定保存
				SharedPreferences pref = mActivity.getSharedPreferences("SaveData", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				// Pattern 111 is stored under "customdrumpattern" and any other pattern number
				// under "custompercussionpattern". The tab listener and updateMeasures use the
				// same rule.
				String key = (GlobalManager.sBeatPattern == 111) ? "customdrumpattern" : "custompercussionpattern";
				Gson gson = new Gson();
				String json = gson.toJson(drumPattern);
				editor.putString(key, json);
				editor.apply();
			}
		});
		// Does the same work as the light picker's listener. updateColor shows only one picker at
		// a time, and both are set to the same value, so either one can be the one the user moves.
		mPickerDivideDark.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				DrumPattern drumPattern = GlobalManager.sDrumPatterns.get(GlobalManager.sBeatPattern - 100);
				drumPattern.subdivision = Integer.parseInt(arDivide[newVal]);
				// 小節数の更新
				if (!mEditTextNumberOfRows.getText().toString().equals("")){
					double numberOfRows = Double.parseDouble(mEditTextNumberOfRows.getText().toString());
					if (1 <= numberOfRows && numberOfRows <= 128) {
						drumPattern.measures = numberOfRows / drumPattern.subdivision;
					}
				}
				GlobalManager.sDrumPatterns.set(GlobalManager.sBeatPattern - 100, drumPattern);
				if (GlobalManager.sPlaying) {
					mActivity.startMetronome();
					mActivity.startForegroundService();
				}
				// 設定保存
				SharedPreferences pref = mActivity.getSharedPreferences("SaveData", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				String key = (GlobalManager.sBeatPattern == 111) ? "customdrumpattern" : "custompercussionpattern";
				Gson gson = new Gson();
				String json = gson.toJson(drumPattern);
				editor.putString(key, json);
				editor.apply();
			}
		});
		AllClearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DrumPattern drumPattern = GlobalManager.sDrumPatterns.get(GlobalManager.sBeatPattern - 100);
				// Clears every step, including steps past the current row count. The adapter is
				// then refreshed so the list shows no checks.
				Arrays.fill(drumPattern.patterns, 0);	// すべてのチェックを外す
				GlobalManager.sDrumPatterns.set(GlobalManager.sBeatPattern - 100, drumPattern);
				mCustomDrumAdapter.notifyDataSetChanged();
				if (GlobalManager.sPlaying) {
					mActivity.startMetronome();
					mActivity.startForegroundService();
				}
				// 設定保存
				SharedPreferences pref = mActivity.getSharedPreferences("SaveData", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				String key = (GlobalManager.sBeatPattern == 111) ? "customdrumpattern" : "custompercussionpattern";
				Gson gson = new Gson();
				String json = gson.toJson(drumPattern);
				editor.putString(key, json);
				editor.apply();
			}
		});
		// Rows are numberOfBars × measures × subdivision, cut to an int. For example, 1 × 4.0 × 4
		// gives 16.
		mEditTextNumberOfRows.setText(String.format(Locale.getDefault(), "%d", (int)(drumPattern.numberOfBars * drumPattern.measures * drumPattern.subdivision)));
		// Always returns true, so every editor action is handled here. Only DONE runs validation.
		// If the value is rejected, the keyboard and focus stay so the user can correct it.
		mEditTextNumberOfRows.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (updateMeasures()) {
						InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (null != imm)
							imm.hideSoftInputFromWindow(mEditTextNumberOfRows.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						// Clearing focus also fires the focus listener below, which runs
						// updateMeasures a second time on the same text.
						mEditTextNumberOfRows.clearFocus();
					}
				}
				return true;
			}
		});
		mEditTextNumberOfRows.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Losing focus also commits or rejects the value. The keyboard is hidden even when
				// the error dialog appears.
				if (!hasFocus) {
					updateMeasures();
					InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (null != imm)
						imm.hideSoftInputFromWindow(mEditTextNumberOfRows.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		mCustomDrumAdapter = new CustomDrumAdapter(mActivity);
		recyclerView.setHasFixedSize(false);
		recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
		recyclerView.setAdapter(mCustomDrumAdapter);
		// Turning off change animations stops the list rows from cross-fading when
		// notifyDataSetChanged redraws them.
		if (recyclerView.getItemAnimator() != null)
			((DefaultItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
		recyclerView.getViewTreeObserver().addOnScrollChangedListener(mScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener(){
			@Override
			public void onScrollChanged() {
				if (mActivity != null){
					if (mActivity.getCurrentFocus() != null)
						mActivity.getCurrentFocus().clearFocus();
					InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null)
						imm.hideSoftInputFromWindow(mRelativeCustomDrum.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		mBtnClose.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first so the styling below runs once, after the
				// button has its real height. For example, a height of 100 px gives padding of 22
				// px on every side.
				mBtnClose.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int h = mBtnClose.getHeight();
				int defPaddingPx = Math.round(h * 0.22f);
				mBtnClose.setPadding(defPaddingPx, defPaddingPx, defPaddingPx, defPaddingPx);
				mBtnClose.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
				GradientDrawable shape = new GradientDrawable();
				// The corner radius is 10 dp, turned into pixels with the activity's density.
				shape.setCornerRadius(10 * mActivity.getDensity());
				shape.setColor(0xFFFFFFFF);
				mBtnClose.setBackground(shape);
			}
		});
		mBtnClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				closeFragment();
			}
		});
		// Each tab gets an icon view inflated from the imagetab layout. getTabAt can return null,
		// so a missing tab is skipped.
		ImageView drumTabIcon = (ImageView)LayoutInflater.from(mActivity).inflate(R.layout.imagetab, null, false);
		drumTabIcon.setImageResource(R.drawable.drums);
		TabLayout.Tab tab = tabLayout.getTabAt(0);
		if (tab != null) tab.setCustomView(drumTabIcon);
		ImageView percussionTabIcon = (ImageView)LayoutInflater.from(mActivity).inflate(R.layout.imagetab, null, false);
		percussionTabIcon.setImageResource(R.drawable.percussion);
		TabLayout.Tab tab2 = tabLayout.getTabAt(1);
		if (tab2 != null) tab2.setCustomView(percussionTabIcon);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// 画面更新
				int tabNo = tab.getPosition();
				if (tabNo == 0){
					mActivity.setBeatPattern(111);
					mImgViewCustomDrum2.setImageResource(R.drawable.bd_icon);
					mImgViewCustomDrum3.setImageResource(R.drawable.clhh_icon);
					mImgViewCustomDrum4.setImageResource(R.drawable.ophh_icon);
					mImgViewCustomDrum5.setImageResource(R.drawable.snr_icon);
					mImgViewCustomDrum6.setImageResource(R.drawable.hitom_icon);
					mImgViewCustomDrum7.setImageResource(R.drawable.lowtom_icon);
					mImgViewCustomDrum8.setImageResource(R.drawable.ride_icon);
				} else {
					mActivity.setBeatPattern(112);
					mImgViewCustomDrum2.setImageResource(R.drawable.cowbel_icon);
					mImgViewCustomDrum3.setImageResource(R.drawable.guiro_short);
					mImgViewCustomDrum4.setImageResource(R.drawable.guiro_long);
					mImgViewCustomDrum5.setImageResource(R.drawable.conga_high);
					mImgViewCustomDrum6.setImageResource(R.drawable.conga_low);
					mImgViewCustomDrum7.setImageResource(R.drawable.maracus_icon);
					mImgViewCustomDrum8.setImageResource(R.drawable.claves_icon);
				}
				// Reads GlobalManager.sBeatPattern after the setBeatPattern call, so the pickers,
				// list and row count show whatever pattern that call left selected.
				DrumPattern drumPattern = GlobalManager.sDrumPatterns.get(GlobalManager.sBeatPattern - 100);
				for (int i=0;i<arDivide.length;i++){
					int div = Integer.parseInt(arDivide[i]);
					if (drumPattern.subdivision == div){
						mPickerDivideLight.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
						mPickerDivideDark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
						mPickerDivideLight.setValue(i);
						mPickerDivideDark.setValue(i);
						mPickerDivideLight.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
						mPickerDivideDark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
					}
				}
				mCustomDrumAdapter.notifyDataSetChanged();
				mEditTextNumberOfRows.setText(String.format(Locale.getDefault(), "%d", (int) (drumPattern.numberOfBars * drumPattern.measures * drumPattern.subdivision)));
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {}
		});
		// If the chosen tab is already selected, TabLayout reports a reselection, which is ignored
		// here. That is why the initial picker and row values set above are still needed.
		tabLayout.selectTab((GlobalManager.sBeatPattern == 111) ? tab : tab2);
		updateColor();
		// タブにノッチ分のマージンを足す
		int tabMarginTop = (int)(16 * mActivity.getDensity());
		int insetTop = mActivity.getSafeInsetTop();
		ConstraintLayout.LayoutParams tabLayoutParams = (ConstraintLayout.LayoutParams)tabLayout.getLayoutParams();
		tabLayoutParams.topMargin = tabMarginTop + insetTop;
		mActivity.applyBottomInset(mActivity.findViewById(R.id.constraintCustomDrum));
	}

	/**
	 * Shows a message dialog with only a Close button and an empty title. The window dim is set to
	 * 0.4 once the dialog is shown.
	 */
	private void showCustomDrumRangeError(){
		AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
		bld.setTitle("");
		bld.setMessage(getString(R.string.CustomDrumRangeError));
		bld.setPositiveButton("Close",null);
		final AlertDialog alertDialog = bld.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override public void onShow(DialogInterface dialog) {
				if (alertDialog.getWindow() != null) {
					WindowManager.LayoutParams wlp = alertDialog.getWindow().getAttributes();
					wlp.dimAmount = 0.4f;	// 背景の輝度
					alertDialog.getWindow().setAttributes(wlp);
				}
			}
		});
		alertDialog.show();
	}

	/**
	 * Returns false, and shows the range dialog, when the field is empty or the number is outside
	 * 1..128. Otherwise it updates measures, redraws the list, calls the metronome restarts while
	 * sPlaying is set, saves the pattern, and returns true.
	 */
	private boolean updateMeasures(){
		if (mEditTextNumberOfRows.getText().toString().equals("")){
			showCustomDrumRangeError();
			return false;
		}
		double numberOfRows = Double.parseDouble(mEditTextNumberOfRows.getText().toString());
		if ((numberOfRows < 1) || (128 < numberOfRows)) {
			showCustomDrumRangeError();
			return false;
		}
		DrumPattern drumPattern = GlobalManager.sDrumPatterns.get(GlobalManager.sBeatPattern - 100);
		// For example, 12 rows with subdivision 4 gives measures 3.0.
		drumPattern.measures = numberOfRows / drumPattern.subdivision;
		// Clears steps from the row count to the end of the array. For example, 12 rows clears
		// patterns[12] onwards. A value like 12.5 is cut to 12 first.
		for (int i=(int)numberOfRows;i<drumPattern.patterns.length;i++){
			drumPattern.patterns[i] = 0;	// 範囲外の拍のデータをクリア
		}
		GlobalManager.sDrumPatterns.set(GlobalManager.sBeatPattern - 100, drumPattern);
		mCustomDrumAdapter.notifyDataSetChanged();
		if (GlobalManager.sPlaying){
			mActivity.startMetronome();
			mActivity.startForegroundService();
		}

		// 設定保存
		SharedPreferences pref = mActivity.getSharedPreferences("SaveData", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		String key = (GlobalManager.sBeatPattern == 111) ? "customdrumpattern" : "custompercussionpattern";
		Gson gson = new Gson();
		String json = gson.toJson(drumPattern);
		editor.putString(key, json);
		editor.apply();

		return true;
	}

	public void closeFragment(){
		// Copies the activity reference into a local, so the rest of the method keeps using the
		// activity even after the removal below leads to onDetach.
		MainActivity activity = mActivity;
		if (activity == null){
			// MainActivityへの参照がないため復帰できない
			return;
		}
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
		// commitAllowingStateLoss lets the removal commit even after the activity has saved its
		// state.
		fragmentTransaction.remove(this).commitAllowingStateLoss();
		ColorPattern colorPattern;
		// Colour pattern 14 picks its palette by date. It takes the last sSeasonDateDatas entry
		// whose dateFrom is on or before today, so the result depends on the list order. If no
		// entry qualifies, it uses season index 0.
		if (GlobalManager.sColorPattern == 14) {
			// 季節カラー
			Date dateToday = new Date();
			int newColorPattern = 0;
			for (int i = 0; i < GlobalManager.sSeasonDateDatas.size(); i++) {
				SeasonDateData cur = GlobalManager.sSeasonDateDatas.get(i);
				if (dateToday.compareTo(cur.dateFrom) >= 0) {
					newColorPattern = cur.seasonColorPattern;
				}
			}
			colorPattern = GlobalManager.sSeasonColorPatterns.get(newColorPattern).colorPattern;
		} else {
			colorPattern = GlobalManager.sColorPatterns.get(GlobalManager.sColorPattern);
		}
		// darkText sets the light-status-bar flag, which gives dark icons. Both branches keep the
		// fullscreen and stable layout flags.
		if (colorPattern.darkText) activity.findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);	// アイコン・テキスト黒色
		else activity.findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);	// アイコン・テキスト白色
		// Turns accessibility back on for the beat fragment.
		activity.getBeatFragment().setImportantForAccessibility(true);
	}

	private void updateColor(){
		ThemePalette palette = ThemePalette.auxiliary(mActivity);
		mConstraintCustomDrum.setBackground(ThemeStyler.panel(mConstraintCustomDrum, palette, false));
		mTextViewSubdivision.setTextColor(palette.text);
		mTextViewNumberOfRows.setTextColor(palette.text);
		// Only the picker that matches the palette is visible. INVISIBLE keeps the hidden picker's
		// space in the layout.
		mPickerDivideLight.setVisibility(palette.dark ? View.INVISIBLE : View.VISIBLE);
		mPickerDivideDark.setVisibility(palette.dark ? View.VISIBLE : View.INVISIBLE);
		mActivity.applyStatusBarAppearance(!palette.dark);
	}

}
