/*
 * A bottom-sheet picker that lets the user build a time-signature string and pushes each change
 * straight into whichever of two fragments is visible. The program fragment is checked first, then
 * the tempo-set fragment. The constructor inflates the layout, turns off background dimming, and
 * routes every button's click to this dialog's onClick. It also styles each button once, after its
 * first layout, by scaling padding and corner radius against a 96-pixel reference height. In
 * onClick, quarter-note buttons always replace the beat. Eighth-note buttons append when the
 * current beat ends in "+", and "+" is only accepted after a beat that is not a plain quarter
 * beat.
 */
package com.briletec.SmartMetronome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.OneShotPreDrawListener;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Used as its own click listener, so one onClick handles all sixteen buttons by comparing view
 * ids.
 */
public class SelectBeatDialog extends BottomSheetDialog implements View.OnClickListener{

    /**
     * Held to reach density, focus and the two fragments; the context passed to the constructor
     * must be a MainActivity or the cast below throws ClassCastException.
     */
    private final MainActivity mActivity;

    /**
     * Quarter-note beat buttons; their label text is exactly what gets sent to the fragments, so
     * the layout strings define the beat values.
     */
    private final AppCompatButton mBtn1_4, mBtn2_4, mBtn3_4, mBtn4_4, mBtn5_4, mBtn6_4, mBtn7_4, mBtn9_4;
    /**
     * Eighth-note beat buttons; these are the only beats that may be chained with "+" into a
     * compound beat.
     */
    private final AppCompatButton mBtn2_8, mBtn3_8, mBtn6_8, mBtn9_8, mBtn12_8;
    private final AppCompatButton mBtnPlusInSelectBeat, mBtnClearInSelectBeat, mBtnOkInSelectBeat;

    SelectBeatDialog(@NonNull Context context){
        super(context);

        // Cast happens before any listener is set, so a wrong context fails immediately at
        // construction rather than on the first click or layout pass.
        mActivity = (MainActivity)context;

        // Inflated without a parent because the dialog supplies the container; the lint warning
        // about a null root is suppressed for that reason.
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.dialog_selectbeat, null);
        setContentView(view);

        // OneShotPreDrawListener runs its callback once, just before the content view is next
        // drawn after showing, so ThemeStyler receives a view that already has its size, and the
        // listener removes itself afterwards.
        setOnShowListener(di -> OneShotPreDrawListener.add(view, () -> ThemeStyler.bottomSheet(this, view)));

        // getWindow can return null, so the dim change is skipped rather than risking a
        // NullPointerException.
        if(getWindow() != null){
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

            // Zero dim keeps the screen behind the sheet undarkened, so the user sees the
            // fragment's beat update live while tapping.
            layoutParams.dimAmount = 0.0f;
            getWindow().setAttributes(layoutParams);
        }

        // Each id must exist in dialog_selectbeat; a missing one leaves the field null and the
        // setOnClickListener calls below would throw.
        mBtn1_4 = view.findViewById(R.id.btn1_4);
        mBtn2_4 = view.findViewById(R.id.btn2_4);
        mBtn3_4 = view.findViewById(R.id.btn3_4);
        mBtn4_4 = view.findViewById(R.id.btn4_4);
        mBtn5_4 = view.findViewById(R.id.btn5_4);
        mBtn6_4 = view.findViewById(R.id.btn6_4);
        mBtn7_4 = view.findViewById(R.id.btn7_4);
        mBtn9_4 = view.findViewById(R.id.btn9_4);

        mBtn2_8 = view.findViewById(R.id.btn2_8);
        mBtn3_8 = view.findViewById(R.id.btn3_8);
        mBtn6_8 = view.findViewById(R.id.btn6_8);
        mBtn9_8 = view.findViewById(R.id.btn9_8);
        mBtn12_8 = view.findViewById(R.id.btn12_8);

        mBtnPlusInSelectBeat = view.findViewById(R.id.btnPlusInSelectBeat);
        mBtnClearInSelectBeat = view.findViewById(R.id.btnClearInSelectBeat);
        mBtnOkInSelectBeat = view.findViewById(R.id.btnOkInSelectBeat);

        // Every button shares this dialog as listener; onClick tells them apart by id, not by
        // field.
        mBtn1_4.setOnClickListener(this);
        mBtn2_4.setOnClickListener(this);
        mBtn3_4.setOnClickListener(this);
        mBtn4_4.setOnClickListener(this);
        mBtn5_4.setOnClickListener(this);
        mBtn6_4.setOnClickListener(this);
        mBtn7_4.setOnClickListener(this);
        mBtn9_4.setOnClickListener(this);

        mBtn2_8.setOnClickListener(this);
        mBtn3_8.setOnClickListener(this);
        mBtn6_8.setOnClickListener(this);
        mBtn9_8.setOnClickListener(this);
        mBtn12_8.setOnClickListener(this);

        mBtnPlusInSelectBeat.setOnClickListener(this);
        mBtnClearInSelectBeat.setOnClickListener(this);
        mBtnOkInSelectBeat.setOnClickListener(this);


        /*UI調整*/
        //1/4
        mBtn1_4.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The height is zero until the button is laid out, so sizing is deferred to the first
            // global layout pass.
            @Override
            public void onGlobalLayout() {

                // Removed first so the styling runs only once; setPadding and setBackground
                // request a new layout, which would otherwise call this listener again.
                mBtn1_4.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Scale factor relative to a 96-pixel reference height, e.g. a 192 px tall button
                // gives 2.0 and a 48 px button gives 0.5.
                float fBtnHeight= (mBtn1_4.getHeight()/96F);

                // Padding grows with both screen density and button height, e.g. density 3 and
                // factor 2.0 give round(4*3*2) = 24 px on every side.
                int padding = Math.round(4 * mActivity.getDensity()*fBtnHeight);
                mBtn1_4.setPadding(padding,padding,padding,padding);

                // Uniform autosizing from 1 to 1000 dip in 1-dip steps makes the label fill
                // whatever space the padding above leaves, so text size follows button size.
                mBtn1_4.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1,
                        TypedValue.COMPLEX_UNIT_DIP);

                GradientDrawable gradientDrawable = new GradientDrawable();
                // Corner radius uses the same factor, e.g. factor 2.0 gives a 32 px radius,
                // keeping the rounding proportional to height.
                gradientDrawable.setCornerRadius(16F * fBtnHeight);
                gradientDrawable.setColor(Color.WHITE);
                mBtn1_4.setBackground(gradientDrawable);
            }
        });
        //2/4
        mBtn2_4.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Same once-only sizing as 1/4: padding 4*density*factor, autosized text, white
            // rounded background.
            @Override
            public void onGlobalLayout() {

                mBtn2_4.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                float fBtnHeight= (mBtn2_4.getHeight()/96F);

                int padding = Math.round(4 * mActivity.getDensity()*fBtnHeight);
                mBtn2_4.setPadding(padding,padding,padding,padding);

                mBtn2_4.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1,
                        TypedValue.COMPLEX_UNIT_DIP);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(16F * fBtnHeight);
                gradientDrawable.setColor(Color.WHITE);
                mBtn2_4.setBackground(gradientDrawable);
            }
        });
        //3/4
        mBtn3_4.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Same sizing as the other quarter buttons, but the background is filled with a parsed
            // hex color instead of Color.WHITE.
            @Override
            public void onGlobalLayout() {

                mBtn3_4.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                float fBtnHeight= (mBtn3_4.getHeight()/96F);

                int padding = Math.round(4 * mActivity.getDensity()*fBtnHeight);
                mBtn3_4.setPadding(padding,padding,padding,padding);

                mBtn3_4.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1,
                        TypedValue.COMPLEX_UNIT_DIP);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(16F * fBtnHeight);
                // Color.parseColor throws IllegalArgumentException on a malformed string, so an
                // edit here fails when the button is first laid out.
                gradientDrawable.setColor(Color.parseColor("#FEFFFE"));
                mBtn3_4.setBackground(gradientDrawable);
            }
        });
        //4/4
        mBtn4_4.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Identical sizing and fill to 3/4.
            @Override
            public void onGlobalLayout() {

                mBtn4_4.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                float fBtnHeight= (mBtn4_4.getHeight()/96F);

                int padding = Math.round(4 * mActivity.getDensity()*fBtnHeight);
                mBtn4_4.setPadding(padding,padding,padding,padding);

                mBtn4_4.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1,
                        TypedValue.COMPLEX_UNIT_DIP);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(16F * fBtnHeight);
                gradientDrawable.setColor(Color.parseColor("#FEFFFE"));
                mBtn4_4.setBackground(gradientDrawable);
            }
        });
        //5/4
        mBtn5_4.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Identical sizing and fill to 3/4.
            @Override
            public void onGlobalLayout() {

                mBtn5_4.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                float fBtnHeight= (mBtn5_4.getHeight()/96F);

                int padding = Math.round(4 * mActivity.getDensity()*fBtnHeight);
                mBtn5_4.setPadding(padding,padding,padding,padding);

                mBtn5_4.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1,
                        TypedValue.COMPLEX_UNIT_DIP);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(16F * fBtnHeight);
                gradientDrawable.setColor(Color.parseColor("#FEFFFE"));
                mBtn5_4.setBackground(gradientDrawable);
            }
        });
        //6/4
        mBtn6_4.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Identical sizing and fill to 3/4.
            @Override
            public void onGlobalLayout() {

                mBtn6_4.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                float fBtnHeight= (mBtn6_4.getHeight()/96F);

                int padding = Math.round(4 * mActivity.getDensity()*fBtnHeight);
                mBtn6_4.setPadding(padding,padding,padding,padding);

                mBtn6_4.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1,
                        TypedValue.COMPLEX_UNIT_DIP);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(16F * fBtnHeight);
                gradientDrawable.setColor(Color.parseColor("#FEFFFE"));
                mBtn6_4.setBackground(gradientDrawable);
            }
        });
        //7/4
        mBtn7_4.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Identical sizing and fill to 3/4.
            @Override
            public void onGlobalLayout() {

                mBtn7_4.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                float fBtnHeight= (mBtn7_4.getHeight()/96F);

                int padding = Math.round(4 * mActivity.getDensity()*fBtnHeight);
                mBtn7_4.setPadding(padding,padding,padding,padding);

                mBtn7_4.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1,
                        TypedValue.COMPLEX_UNIT_DIP);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(16F * fBtnHeight);
                gradientDrawable.setColor(Color.parseColor("#FEFFFE"));
                mBtn7_4.setBackground(gradientDrawable);
            }
        });
        //9/4
        mBtn9_4.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Identical sizing and fill to 3/4.
            @Override
            public void onGlobalLayout() {

                mBtn9_4.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                float fBtnHeight= (mBtn9_4.getHeight()/96F);

                int padding = Math.round(4 * mActivity.getDensity()*fBtnHeight);
                mBtn9_4.setPadding(padding,padding,padding,padding);

                mBtn9_4.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1,
                        TypedValue.COMPLEX_UNIT_DIP);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(16F * fBtnHeight);
                gradientDrawable.setColor(Color.parseColor("#FEFFFE"));
                mBtn9_4.setBackground(gradientDrawable);
            }
        });


        //2/8
        mBtn2_8.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Eighth-note buttons share the same sizing rules but use one common fill color, which
            // the plus button also uses.
            @Override
            public void onGlobalLayout() {

                mBtn2_8.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                float fBtnHeight= (mBtn2_8.getHeight()/96F);

                int padding = Math.round(4 * mActivity.getDensity()*fBtnHeight);
                mBtn2_8.setPadding(padding,padding,padding,padding);

                mBtn2_8.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1,
                        TypedValue.COMPLEX_UNIT_DIP);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(16F * fBtnHeight);
                // Same hex fill as the other eighth-note buttons and the plus button.
                gradientDrawable.setColor(Color.parseColor("#D6E9FE"));
                mBtn2_8.setBackground(gradientDrawable);
            }
        });
        //3/8
        mBtn3_8.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Same sizing and fill as 2/8.
            @Override
            public void onGlobalLayout() {

                mBtn3_8.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                float fBtnHeight= (mBtn3_8.getHeight()/96F);

                int padding = Math.round(4 * mActivity.getDensity()*fBtnHeight);
                mBtn3_8.setPadding(padding,padding,padding,padding);

                mBtn3_8.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1,
                        TypedValue.COMPLEX_UNIT_DIP);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(16F * fBtnHeight);
                gradientDrawable.setColor(Color.parseColor("#D6E9FE"));
                mBtn3_8.setBackground(gradientDrawable);
            }
        });
        //6/8
        mBtn6_8.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Same sizing and fill as 2/8.
            @Override
            public void onGlobalLayout() {

                mBtn6_8.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                float fBtnHeight= (mBtn6_8.getHeight()/96F);

                int padding = Math.round(4 * mActivity.getDensity()*fBtnHeight);
                mBtn6_8.setPadding(padding,padding,padding,padding);

                mBtn6_8.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1,
                        TypedValue.COMPLEX_UNIT_DIP);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(16F * fBtnHeight);
                gradientDrawable.setColor(Color.parseColor("#D6E9FE"));
                mBtn6_8.setBackground(gradientDrawable);
            }
        });
        //9/8
        mBtn9_8.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Same sizing and fill as 2/8.
            @Override
            public void onGlobalLayout() {

                mBtn9_8.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                float fBtnHeight= (mBtn9_8.getHeight()/96F);

                int padding = Math.round(4 * mActivity.getDensity()*fBtnHeight);
                mBtn9_8.setPadding(padding,padding,padding,padding);

                mBtn9_8.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1,
                        TypedValue.COMPLEX_UNIT_DIP);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(16F * fBtnHeight);
                gradientDrawable.setColor(Color.parseColor("#D6E9FE"));
                mBtn9_8.setBackground(gradientDrawable);
            }
        });
        //12/8
        mBtn12_8.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Same sizing and fill as 2/8.
            @Override
            public void onGlobalLayout() {

                mBtn12_8.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                float fBtnHeight= (mBtn12_8.getHeight()/96F);

                int padding = Math.round(4 * mActivity.getDensity()*fBtnHeight);
                mBtn12_8.setPadding(padding,padding,padding,padding);

                mBtn12_8.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1,
                        TypedValue.COMPLEX_UNIT_DIP);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(16F * fBtnHeight);
                gradientDrawable.setColor(Color.parseColor("#D6E9FE"));
                mBtn12_8.setBackground(gradientDrawable);
            }
        });


        //+
        mBtnPlusInSelectBeat.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The plus button is sized differently from the rest: only bottom padding, at half the
            // usual rate.
            @Override
            public void onGlobalLayout() {

                mBtnPlusInSelectBeat.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                float fBtnHeight= (mBtnPlusInSelectBeat.getHeight()/96F);

                // E.g. density 3 and factor 2.0 give round(2*3*2) = 12 px at the bottom only, with
                // zero on the other three sides.
                int paddingBottom = Math.round(2 * mActivity.getDensity()*fBtnHeight);
                mBtnPlusInSelectBeat.setPadding(0, 0, 0,
                        paddingBottom);

                mBtnPlusInSelectBeat.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1,
                        TypedValue.COMPLEX_UNIT_DIP);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(16F * fBtnHeight);
                gradientDrawable.setColor(Color.parseColor("#D6E9FE"));
                mBtnPlusInSelectBeat.setBackground(gradientDrawable);
            }
        });


        //C
        mBtnClearInSelectBeat.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The clear button uses the quarter-button sizing and fill.
            @Override
            public void onGlobalLayout() {

                mBtnClearInSelectBeat.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                float fBtnHeight= (mBtnClearInSelectBeat.getHeight()/96F);

                int padding = Math.round(4 * mActivity.getDensity()*fBtnHeight);
                mBtnClearInSelectBeat.setPadding(padding,padding,padding,padding);

                mBtnClearInSelectBeat.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1,
                        TypedValue.COMPLEX_UNIT_DIP);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(16F * fBtnHeight);
                gradientDrawable.setColor(Color.parseColor("#FEFFFE"));
                mBtnClearInSelectBeat.setBackground(gradientDrawable);

            }
        });

        //OK
        mBtnOkInSelectBeat.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The OK button uses the quarter-button sizing and fill.
            @Override
            public void onGlobalLayout() {

                mBtnOkInSelectBeat.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                float fBtnHeight= (mBtnOkInSelectBeat.getHeight()/96F);

                int padding = Math.round(4 * mActivity.getDensity()*fBtnHeight);
                mBtnOkInSelectBeat.setPadding(padding,padding,padding,padding);

                mBtnOkInSelectBeat.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1,
                        TypedValue.COMPLEX_UNIT_DIP);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(16F * fBtnHeight);
                gradientDrawable.setColor(Color.parseColor("#FEFFFE"));
                mBtnOkInSelectBeat.setBackground(gradientDrawable);
            }
        });

        // Runs on every dismissal, whether from OK, a back press or a tap outside the sheet.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //フォーカスがある場合のみクリアする
                if(mActivity.getCurrentFocus() != null) {
                    // getCurrentFocus is called again here; the null check above guards this
                    // second call only because nothing runs between them.
                    mActivity.getCurrentFocus().clearFocus();
                }
            }
        });
    }

    /**
     * クリック処理
     * @param v View
     */
    public void onClick(View v){
        // Either fragment may be null or hidden, so both visibility flags are computed once and
        // each branch below checks program first; if neither is visible, every beat button does
        // nothing.
        ProgramFragment programFragment = mActivity.getProgramFragment();
        boolean programVisible = programFragment != null && programFragment.isVisible();
        TempoSetFragment tempoSetFragment = mActivity.getTempoSetFragment();
        boolean tempoSetVisible = (tempoSetFragment != null && tempoSetFragment.isVisible());

        // Quarter-note beats never chain, so a tap always replaces the whole beat with the
        // button's label, discarding any pending "+".
        if(v.getId() == R.id.btn1_4 ||v.getId() == R.id.btn2_4 || v.getId() == R.id.btn3_4 ||
                v.getId() == R.id.btn4_4 || v.getId() == R.id.btn5_4 ||
                v.getId() == R.id.btn6_4 || v.getId() == R.id.btn7_4 || v.getId() == R.id.btn9_4){

            // The cast is valid because every id in this branch belongs to an AppCompatButton
            // field assigned in the constructor.
            AppCompatButton tappedBtn = (AppCompatButton)v;

            // Program takes priority; the tempo-set fragment is only updated when the program
            // fragment is not visible.
            if (programVisible) {
                programFragment.setBeat(tappedBtn.getText().toString());
            } else if (tempoSetVisible) {
                tempoSetFragment.setBeat(tappedBtn.getText().toString());
            }

        }else if(v.getId() == R.id.btn2_8 || v.getId() ==  R.id.btn3_8 || v.getId() ==  R.id.btn6_8 ||
                v.getId() ==  R.id.btn9_8 ||  v.getId() ==  R.id.btn12_8 ) {

            // Eighth-note beats either start a new beat or extend a compound one, depending on the
            // current beat's tail.
            if (programVisible) {
                String oldBeat = programFragment.getBeat();

                AppCompatButton tappedBtn = (AppCompatButton)v;

                // A trailing "+" means the user asked to chain, e.g. current "6/8+" then tapping
                // 3/8 calls addBeat("3/8"); current "6/8" or empty calls setBeat("3/8") instead.
                if(oldBeat != null && oldBeat.length() != 0 && oldBeat.endsWith("+")){
                    programFragment.addBeat(tappedBtn.getText().toString());
                }else{
                    programFragment.setBeat(tappedBtn.getText().toString());
                }

            } else if (tempoSetVisible) {
                // Mirrors the program branch for the tempo-set fragment.
                String oldBeat = tempoSetFragment.getBeat();

                AppCompatButton tappedBtn = (AppCompatButton)v;

                // Same chaining rule as the program branch: append only after a trailing "+".
                if(oldBeat != null && oldBeat.length() != 0 && oldBeat.endsWith("+")){
                    tempoSetFragment.addBeat(tappedBtn.getText().toString());
                }else{
                    tempoSetFragment.setBeat(tappedBtn.getText().toString());
                }
            }
        }else if(v.getId() == R.id.btnPlusInSelectBeat){

            // The plus press only marks the beat for chaining; the next eighth-note tap does the
            // appending.
            if (programVisible) {
                String oldBeat = programFragment.getBeat();

                // The plus press is rejected when there is no beat, when a "+" is already pending,
                // or when the whole beat is a plain quarter value. So "6/8" accepts it, while
                // "4/4", "", and "6/8+" return without change.
                if(oldBeat == null || oldBeat.length()==0 || oldBeat.endsWith("+")
                        || oldBeat.equals("1/4")|| oldBeat.equals("2/4") ||  oldBeat.equals("3/4") ||
                        oldBeat.equals("4/4")||  oldBeat.equals("5/4") ||
                        oldBeat.equals("6/4") ||  oldBeat.equals("7/4") || oldBeat.equals("9/4")){
                    return;
                }
                // Reached only after a valid eighth or compound beat, so at most one "+" is
                // pending at a time.
                programFragment.addPlusMark();

            } else if (tempoSetVisible) {
                // Mirrors the program branch for the tempo-set fragment.
                String oldBeat = tempoSetFragment.getBeat();

                // Same acceptance rules as the program branch.
                if(oldBeat == null || oldBeat.length()==0 || oldBeat.endsWith("+")
                        || oldBeat.equals("1/4")|| oldBeat.equals("2/4") ||  oldBeat.equals("3/4") ||
                        oldBeat.equals("4/4")||  oldBeat.equals("5/4") ||
                        oldBeat.equals("6/4") ||  oldBeat.equals("7/4") || oldBeat.equals("9/4")){
                    return;
                }
                tempoSetFragment.addPlusMark();
            }
        }else if(v.getId() == R.id.btnClearInSelectBeat){
            if (programVisible) {
                // Clearing sets an empty string rather than null; both count as empty for the plus
                // check, so "+" is refused until a beat is chosen again.
                programFragment.setBeat("");
            } else if (tempoSetVisible) {
                tempoSetFragment.setBeat("");
            }
        }else if(v.getId() == R.id.btnOkInSelectBeat){
            // OK only closes the sheet; every earlier tap has already been written to the
            // fragment, so there is nothing to commit here, and dismissal triggers the focus
            // clearing set up in the constructor.
            dismiss();
        }

    }

}
