/*
 * Drives the screen for editing a metronome program, kept as a list of ProgramItem rows, each with
 * a practice number, beat, measure, tempo and tempo after. With no saved program selected the list
 * starts as 200 blank rows. One row is selected at a time, and the public setters and appenders
 * edit whichever row is selected. The count, start number, end number and repeat settings live in
 * GlobalManager statics. Imports from a share link, QR text, text file, clipboard or MusicXML all
 * become tab-separated text, which onImportProgram parses into the rows. Exports build the same
 * text with buildProgramTSVText and send it as a link, QR image, file or clipboard text. Saving
 * writes GlobalManager.sProgramLists and the set lists to the "SaveData" preferences as Gson JSON,
 * and closeFragment removes the fragment and refreshes the menu's lists.
 */
package com.briletec.SmartMetronome;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.briletec.SmartMetronome.musicxml.MusicXMLImportException;
import com.briletec.SmartMetronome.musicxml.MusicXMLImporter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public class ProgramFragment extends Fragment {
    /**
     * Longest share link, in characters, that is sent as plain text. A longer link makes
     * startShareLinkExport offer the text-file export instead.
     */
    private static final int SHARE_LINK_SAFE_MAX_LEN = 627;
    /**
     * Longest share link that startQrExport encodes into a QR image. Beyond it the user is offered
     * the text-file export instead.
     */
    private static final int QR_CODE_SHARE_LINK_MAX_LEN = 2400;

    private EditText mEditTextCount;
    private EditText mEditTextStartNo;
    private EditText mEditTextEndNo;
    private TextView mTextViewProgramTitle;
    private AppCompatTextView mTextViewClearAll;
    private AppCompatTextView mTextViewPracticeNo;
    private AppCompatTextView mTextViewBeat;
    private AppCompatTextView mTextViewMeasure;
    private AppCompatTextView mTextViewTempo;
    private AppCompatTextView mTextViewAfter;
    private AppCompatTextView mTextViewCount;
    private AppCompatTextView mTextViewStartNo;
    private AppCompatTextView mTextViewEndNo;
    private AppCompatTextView mTextViewRepeat;
    private RecyclerView mRecyclerProgram;
    private ProgramAdapter mProgramAdapter;
    private Button mBtnFolder;
    private AppCompatButton mBtnPlusTempo;
    private AppCompatButton mBtnMinusTempo;
    private AppCompatButton mBtnAddLine;
    private AppCompatButton mBtnDeleteLine;
    private View mBtnImport;
    private View mBtnExport;
    private AppCompatButton mBtnSaveAndSet;
    private AppCompatButton mBtnFinishInProgramFragment;
    private AppCompatButton mBtnSaveAs;
    private SwitchCompat mSwitchRepeat;
    private RelativeLayout mRelativeProgram;
    /**
     * The rows being edited. getProgramItems returns this same list object, not a copy, so callers
     * read and change live rows. update() swaps in a new list, so a reference obtained earlier no
     * longer tracks the screen after that call.
     */
    private ArrayList<ProgramItem> mProgramItems;
    private String mQRText;
    /**
     * Set in onAttach and cleared in onDetach. Callbacks that may run after detaching check it for
     * null first.
     */
    private MainActivity mActivity;
    /**
     * True only when the fragment is built through the package-private constructor with true.
     * closeFragment uses it to decide whether an empty, newly added program at index 0 of
     * sProgramLists should be removed again.
     */
    private boolean mAdded;

    /**
     * Both launchers are registered in onCreate, because the Activity Result API requires
     * registration before the fragment is started. Their callbacks feed the chosen document Uri
     * into the matching import method.
     */
    private ActivityResultLauncher<Intent> importTextFileLauncher;
    private ActivityResultLauncher<Intent> importMusicXmlLauncher;

    /**
     * Returns the live row list; changes made through it show up on screen after the adapter is
     * notified.
     */
    public ArrayList<ProgramItem> getProgramItems() {
        return mProgramItems;
    }

    public String getQRText() {
        return mQRText;
    }

    public ProgramFragment() {
        // Required empty public constructor
    }

    /**
     * The framework recreates fragments through the public no-argument constructor, so after such
     * a recreation mAdded falls back to false.
     */
    ProgramFragment(boolean added) {
        mAdded = added;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }
        // Hands this fragment to the activity, which keeps a reference to it.
        mActivity.setProgramFragment(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Nulled so posted callbacks and dialogs can tell that the fragment has detached.
        mActivity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only an OK result that carries a non-null document Uri reaches the import. A cancelled
        // picker returns silently, with no error dialog.
        importTextFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
                        return;
                    }
                    importFromTextFileUri(result.getData().getData());
                }
        );

        // Same guard as the text-file launcher; the chosen file goes to the MusicXML importer
        // instead.
        importMusicXmlLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
                        return;
                    }
                    importFromMusicXmlUri(result.getData().getData());
                }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_program, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // 復帰後に待機中の共有リンクがあれば処理する
        if (mActivity != null) {
            // Posted to the view's queue so it runs after the current layout pass. mActivity is
            // checked again inside because the fragment can detach before the runnable runs.
            // mRelativeProgram is assigned in onActivityCreated, which runs before onResume.
            mRelativeProgram.post(() -> {
                if (mActivity != null) {
                    mActivity.dispatchPendingShareLinkIfNeeded();
                }
            });
        }
    }

    /**
     * Stays false until the adapter exists. The adapter is created only on the first global layout
     * of the practice-number header, so the fragment is briefly not ready even after its view is
     * created.
     */
    public boolean isReadyForImport() {
        return isAdded() && getView() != null && mProgramItems != null && mProgramAdapter != null && mActivity != null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ステータスバーのテキスト・アイコンの色を暗色にする
        mActivity.findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // Also asks the compat insets controller for dark status bar icons. The controller may be
        // null, for example when the decor view is not attached yet.
        WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(mActivity.getWindow().getDecorView());
        if (windowInsetsController != null) {
            windowInsetsController.setAppearanceLightStatusBars(true);
        }

        // プログラムアイテムを初期化
        if (mProgramItems == null) {
            // Copies the selected saved program's rows into a new ArrayList. The copy is shallow:
            // the ProgramItem objects are shared, so editing a row changes the in-memory saved
            // program even before save() runs.
            if (GlobalManager.sProgramSelected >= 0 && GlobalManager.sProgramSelected < GlobalManager.sProgramLists.size()) {
                mProgramItems = new ArrayList<>(GlobalManager.sProgramLists.get(GlobalManager.sProgramSelected).getProgramItems());
            } else {
                // No valid selection (for example sProgramSelected == -1): start from 200 blank
                // rows.
                mProgramItems = new ArrayList<>(200);
                for (int i = 0; i < 200; i++) {
                    mProgramItems.add(new ProgramItem());
                }
            }
        }
        // Selects the first row so the setters have a target on entry. This needs at least one row
        // in the list.
        mProgramItems.get(0).setSelected(true);
        // ビューの作成
        mRelativeProgram = mActivity.findViewById(R.id.relativeProgram);
        mBtnFolder = mActivity.findViewById(R.id.btnFolder);
        mBtnAddLine = mActivity.findViewById(R.id.btnAddLine);
        mBtnDeleteLine = mActivity.findViewById(R.id.btnDeleteLine);
        mBtnMinusTempo = mActivity.findViewById(R.id.btnMinusTempo);
        mBtnPlusTempo = mActivity.findViewById(R.id.btnPlusTempo);
        mBtnImport = mActivity.findViewById(R.id.btnImport);
        mBtnExport = mActivity.findViewById(R.id.btnExport);
        mBtnSaveAndSet = mActivity.findViewById(R.id.btnSaveAndSet);
        mBtnFinishInProgramFragment = mActivity.findViewById(R.id.btnFinishInProgramFragment);
        mBtnSaveAs = mActivity.findViewById(R.id.btnSaveAs);
        mTextViewClearAll = mActivity.findViewById(R.id.textViewClearAll);
        mTextViewCount = mActivity.findViewById(R.id.textViewCount);
        mTextViewPracticeNo = mActivity.findViewById(R.id.textViewPracticeNo);
        mTextViewBeat = mActivity.findViewById(R.id.textViewBeat);
        mTextViewMeasure = mActivity.findViewById(R.id.textViewMeasure);
        mTextViewTempo = mActivity.findViewById(R.id.textViewTempo);
        mTextViewAfter = mActivity.findViewById(R.id.textViewAfter);
        mEditTextCount = mActivity.findViewById(R.id.editTextCount);
        mEditTextStartNo = mActivity.findViewById(R.id.editTextStartNo);
        mEditTextEndNo = mActivity.findViewById(R.id.editTextEndNo);
        mRecyclerProgram = mActivity.findViewById(R.id.recyclerProgram);
        mSwitchRepeat = mActivity.findViewById(R.id.switchRepeat);
        mTextViewProgramTitle = mActivity.findViewById(R.id.textViewProgramTitle);
        mTextViewStartNo = mActivity.findViewById(R.id.textViewStartNo);
        mTextViewEndNo = mActivity.findViewById(R.id.textViewEndNo);
        mTextViewRepeat = mActivity.findViewById(R.id.textViewRepeat);

        // mRelativeProgramのタッチとフォーカスの変更
        mRelativeProgram.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(mRelativeProgram.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        });

        // mBtnFolderのクリック
        mBtnFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the program list over this screen and removes this screen's controls from
                // accessibility, so a screen reader stays on the list.
                mActivity.openProgramListFragment();
                setImportantForAccessibility(false);
            }
        });

        // mBtnAddLineのクリック
        mBtnAddLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inserts a blank row at the selected position and moves the selection to it, then
                // drops the element at index 200 so the row count stays unchanged. Example: with
                // row 5 selected (index 4), the new blank row becomes index 4, rows 5 onward shift
                // down by one, and the former last row falls off the end.
                for (int i = 0; i < mProgramItems.size(); i++) {
                    if (mProgramItems.get(i).isSelected()) {
                        mProgramItems.get(i).setSelected(false);
                        mProgramItems.add(i, new ProgramItem());
                        mProgramItems.get(i).setSelected(true);
                        mProgramItems.remove(200);
                        mProgramAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        });

        // mBtnDeleteLineのクリック
        mBtnDeleteLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the selected row and appends a blank row at the end to keep the count.
                // The selection then lands on whatever row now sits at the same index, which is
                // the former next row. Example: deleting index 4 selects the row that used to be
                // index 5.
                for (int i = 0; i < mProgramItems.size(); i++) {
                    if (mProgramItems.get(i).isSelected()) {
                        mProgramItems.remove(i);
                        mProgramItems.add(new ProgramItem());
                        mProgramItems.get(i).setSelected(true);
                        mProgramAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        });

        // mBtnMinusTempoのクリック
        mBtnMinusTempo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Decreases every non-blank tempo and tempo after by 1, with a floor of 1.
                // Example: 120 becomes 119, and 1 stays 1. Blank cells stay blank. A single full
                // refresh follows the loop.
                for (int i = 0; i < mProgramItems.size(); i++) {
                    ProgramItem item = mProgramItems.get(i);
                    if (!item.getTempo().equals("")) {
                        int tempo = Integer.parseInt(item.getTempo()) - 1;
                        if (tempo < 1) {
                            tempo = 1;
                        }
                        item.setTempo(String.format(Locale.getDefault(), "%d", tempo));
                    }
                    if (!item.getTempoAfter().equals("")) {
                        int tempoAfter = Integer.parseInt(item.getTempoAfter()) - 1;
                        if (tempoAfter < 1) {
                            tempoAfter = 1;
                        }
                        item.setTempoAfter(String.format(Locale.getDefault(), "%d", tempoAfter));
                    }
                }
                mProgramAdapter.notifyDataSetChanged();
            }
        });

        // mBtnPlusTempoのクリック
        mBtnPlusTempo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Increases every non-blank tempo and tempo after by 1. Example: 119 becomes 120.
                // The lower clamp matches the minus handler.
                for (int i = 0; i < mProgramItems.size(); i++) {
                    ProgramItem item = mProgramItems.get(i);
                    if (!item.getTempo().equals("")) {
                        int tempo = Integer.parseInt(item.getTempo()) + 1;
                        if (tempo < 1) {
                            tempo = 1;
                        }
                        item.setTempo(String.format(Locale.getDefault(), "%d", tempo));
                    }
                    if (!item.getTempoAfter().equals("")) {
                        int tempoAfter = Integer.parseInt(item.getTempoAfter()) + 1;
                        if (tempoAfter < 1) {
                            tempoAfter = 1;
                        }
                        item.setTempoAfter(String.format(Locale.getDefault(), "%d", tempoAfter));
                    }
                }
                mProgramAdapter.notifyDataSetChanged();
            }
        });

        // Both handlers open popup menus anchored to the tapped view.
        mBtnImport.setOnClickListener(this::showImportMenu);

        mBtnExport.setOnClickListener(this::showExportMenu);

        // The listener removes itself first, so the sizing runs once, after the button has its
        // measured height. Sizes scale from a 96 px reference height. Example: a 192 px button
        // gives scale 2, margins of density × 32 × 2, padding round(19.2) = 19, and a corner
        // radius of 36.
        mBtnSaveAndSet.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnSaveAndSet.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float scale = mBtnSaveAndSet.getHeight() / 96f;
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mBtnSaveAndSet.getLayoutParams();
                // The same value is used for both the bottom and right margins.
                layoutParams.bottomMargin = layoutParams.rightMargin = (int) (mActivity.getDensity() * 32 * scale);
                int value = Math.round(mBtnSaveAndSet.getHeight() * 0.1f);
                mBtnSaveAndSet.setPadding(value, value, value, value);
                // Uniform auto-size lets the label shrink or grow (1 to 1000 dip, step 1) to fit
                // the padded button.
                mBtnSaveAndSet.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                GradientDrawable shape = new GradientDrawable();
                shape.setStroke(1, Color.parseColor("#555555"));
                shape.setCornerRadius(18 * scale);
                shape.setColor(Color.WHITE);
                mBtnSaveAndSet.setBackground(shape);
            }
        });
        mBtnSaveAndSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A start number outside 1 to 200, including -1 for an empty field, is reset to 1
                // both in the global and in the field before the start row is looked up.
                if (GlobalManager.sProgramStartNo < 1 || GlobalManager.sProgramStartNo > 200) {
                    GlobalManager.sProgramStartNo = 1;
                    mEditTextStartNo.setText("1");
                }
                // The start row must have a beat, measure and tempo. Otherwise an error dialog is
                // shown and nothing is persisted, saved or started.
                ProgramItem item = mProgramItems.get(GlobalManager.sProgramStartNo - 1);
                if (item.getBeat().equals("") || item.getMeasure().equals("") || item.getTempo().equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(R.string.Error);
                    builder.setMessage(getString(R.string.NoDataError));
                    builder.setPositiveButton("OK", null);
                    AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            if (dialog.getWindow() != null) {
                                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                                params.dimAmount = 0.4f;
                                dialog.getWindow().setAttributes(params);
                            }
                        }
                    });
                    dialog.show();
                    return;
                }
                // Persists count, start, end and repeat under "SaveData". Each uses its own editor
                // and apply(), so four asynchronous writes are queued.
                mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit().putInt("programcount", GlobalManager.sProgramCount).apply();
                mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit().putInt("programstartno", GlobalManager.sProgramStartNo).apply();
                mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit().putInt("programendno", GlobalManager.sProgramEndNo).apply();
                mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit().putBoolean("programrepeat", GlobalManager.sProgramRepeat).apply();
                // An unsaved program (index -1) first asks for a name and starts playing only
                // after the save is confirmed. A saved program is overwritten in place, the set
                // list position is reset to 0, playback starts, and the fragment closes with menu
                // = true.
                if (GlobalManager.sProgramSelected == -1) {
                    saveAs(true, true);
                } else {
                    save();
                    GlobalManager.sSetlistCurSong = 0;
                    GlobalManager.sSetlistSelected = 0;
                    mActivity.startProgram();
                    closeFragment(true);
                }
            }
        });

        // Sized the same way as the save-and-set button, from a 96 px reference height.
        mBtnFinishInProgramFragment.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnFinishInProgramFragment.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float scale = mBtnFinishInProgramFragment.getHeight() / 96f;
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mBtnFinishInProgramFragment.getLayoutParams();
                layoutParams.bottomMargin = layoutParams.rightMargin = (int) (mActivity.getDensity() * 32 * scale);
                int value = Math.round(mBtnFinishInProgramFragment.getHeight() * 0.1f);
                mBtnFinishInProgramFragment.setPadding(value, value, value, value);
                mBtnFinishInProgramFragment.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                GradientDrawable shape = new GradientDrawable();
                shape.setStroke(1, Color.parseColor("#555555"));
                shape.setCornerRadius(18 * scale);
                shape.setColor(Color.WHITE);
                mBtnFinishInProgramFragment.setBackground(shape);
            }
        });
        mBtnFinishInProgramFragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finish: for an unsaved program whose first row has a beat, measure and tempo, a
                // three-button dialog appears. Save stops the program and asks for a name without
                // playing; Do Not Save stops and closes; Cancel only dismisses. An unsaved program
                // with an incomplete first row is discarded. A saved program is overwritten
                // silently before closing.
                if (GlobalManager.sProgramSelected == -1) {
                    ProgramItem item = mProgramItems.get(0);
                    if (!item.getBeat().equals("") && !item.getMeasure().equals("") && !item.getTempo().equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(getString(R.string.Save));
                        builder.setMessage(getString(R.string.AsktoSave));
                        builder.setNeutralButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int index) {
                                // finishProgram runs before saveAs, so playback stops even if the
                                // naming dialog is then cancelled.
                                mActivity.finishProgram();
                                saveAs(true, false);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.DoNotSave), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int index) {
                                mActivity.finishProgram();
                                closeFragment(false);
                            }
                        });
                        builder.setPositiveButton(getString(R.string.Cancel), null);
                        AlertDialog dialog = builder.create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                if (dialog.getWindow() != null) {
                                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                                    params.dimAmount = 0.4f;
                                    dialog.getWindow().setAttributes(params);
                                }
                                // getButton returns null until the dialog is shown, so the caps
                                // change is made in the show listener.
                                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                            }
                        });
                        dialog.show();
                    } else {
                        // Keeps -1 so no saved program is marked as selected after closing.
                        GlobalManager.sProgramSelected = -1;
                        mActivity.finishProgram();
                        closeFragment(false);
                    }
                } else {
                    save();
                    GlobalManager.sProgramSelected = -1;
                    mActivity.finishProgram();
                    closeFragment(false);
                }
            }
        });

        // Same sizing as the other action buttons, except that only the bottom margin is set here.
        mBtnSaveAs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBtnSaveAs.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float scale = mBtnSaveAs.getHeight() / 96f;
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mBtnSaveAs.getLayoutParams();
                layoutParams.bottomMargin = (int) (mActivity.getDensity() * 32 * scale);
                int value = Math.round(mBtnSaveAs.getHeight() * 0.1f);
                mBtnSaveAs.setPadding(value, value, value, value);
                mBtnSaveAs.setAutoSizeTextTypeUniformWithConfiguration(1, 1000, 1, TypedValue.COMPLEX_UNIT_DIP);
                GradientDrawable shape = new GradientDrawable();
                shape.setStroke(1, Color.parseColor("#555555"));
                shape.setCornerRadius(18 * scale);
                shape.setColor(Color.WHITE);
                mBtnSaveAs.setBackground(shape);
            }
        });
        mBtnSaveAs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Neither flag is set, so confirming the saved message leaves this screen open and
                // nothing starts playing.
                saveAs(false, false);
            }
        });

        mTextViewClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearAll();
            }
        });

        // Once the count label is laid out, the three input fields take its pixel text size, so
        // fields and labels match on every screen density.
        mTextViewCount.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mTextViewCount.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mEditTextCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextViewCount.getTextSize());
                mEditTextStartNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextViewCount.getTextSize());
                mEditTextEndNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextViewCount.getTextSize());
            }
        });

        // The practice-number header's laid-out size drives the other headers and the rows. Its
        // text size caps the header auto-size, and its height is passed to the adapter. The
        // adapter is created only here, so mProgramAdapter is null before this first layout.
        mTextViewPracticeNo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mTextViewPracticeNo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mTextViewBeat.setAutoSizeTextTypeUniformWithConfiguration(1, (int) mTextViewPracticeNo.getTextSize(), 1, TypedValue.COMPLEX_UNIT_PX);
                mTextViewMeasure.setAutoSizeTextTypeUniformWithConfiguration(1, (int) mTextViewPracticeNo.getTextSize(), 1, TypedValue.COMPLEX_UNIT_PX);
                mTextViewTempo.setAutoSizeTextTypeUniformWithConfiguration(1, (int) mTextViewPracticeNo.getTextSize(), 1, TypedValue.COMPLEX_UNIT_PX);
                mTextViewAfter.setAutoSizeTextTypeUniformWithConfiguration(1, (int) mTextViewPracticeNo.getTextSize(), 1, TypedValue.COMPLEX_UNIT_PX);
                mProgramAdapter = new ProgramAdapter(mActivity, mTextViewPracticeNo.getHeight());
                mRecyclerProgram.setHasFixedSize(false);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mActivity);
                mRecyclerProgram.setLayoutManager(layoutManager);
                mRecyclerProgram.setAdapter(mProgramAdapter);
                // Turning off change animations keeps notifyItemChanged from cross-fading a row
                // each time a cell is edited.
                if (mRecyclerProgram.getItemAnimator() != null) {
                    ((DefaultItemAnimator) mRecyclerProgram.getItemAnimator()).setSupportsChangeAnimations(false);
                }
                // The tree observer's scroll callback fires for scrolls anywhere in this window.
                // It clears the current focus and hides the keyboard, so the field being edited
                // does not scroll away with the keyboard still open.
                mRecyclerProgram.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        if (mActivity != null) {
                            if (mActivity.getCurrentFocus() != null) {
                                mActivity.getCurrentFocus().clearFocus();
                            }
                            InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputMethodManager != null) {
                                inputMethodManager.hideSoftInputFromWindow(mRelativeProgram.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    }
                });
            }
        });

        // Maps the stored count 0 to 3 to its label. Any other value leaves the field's text
        // unchanged here.
        if (GlobalManager.sProgramCount == 0) {
            mEditTextCount.setText(R.string.None);
        } else if (GlobalManager.sProgramCount == 1) {
            mEditTextCount.setText(R.string.Short);
        } else if (GlobalManager.sProgramCount == 2) {
            mEditTextCount.setText(R.string.Middle);
        } else if (GlobalManager.sProgramCount == 3) {
            mEditTextCount.setText(R.string.Long);
        }

        // mEditTextCountのタッチ
        mEditTextCount.setOnTouchListener(new View.OnTouchListener() {
            // The input type is set to TYPE_NULL only while the touch is dispatched. The field
            // still gains focus and places its cursor, but no soft keyboard opens. The original
            // type is then restored and the cursor moved to the end. Returning true consumes the
            // event.
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                EditText editText = (EditText) view;
                int inputType = editText.getInputType();
                editText.setInputType(InputType.TYPE_NULL);
                editText.onTouchEvent(motionEvent);
                editText.setInputType(inputType);
                editText.setSelection(editText.getText().length());
                return true;
            }
        });

        // mEditTextCountのフォーカスの変更
        mEditTextCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Gaining focus opens the count picker dialog instead of a keyboard.
                if (b) {
                    SelectCountDialog dialog = new SelectCountDialog(mActivity);
                    dialog.show();
                }
            }
        });

        // -1 marks an unset start number and shows as an empty field.
        if (GlobalManager.sProgramStartNo == -1) {
            mEditTextStartNo.setText("");
        } else {
            mEditTextStartNo.setText(String.format(Locale.getDefault(), "%d", GlobalManager.sProgramStartNo));
        }

        // mEditTextStartNoのタッチ
        mEditTextStartNo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                EditText editText = (EditText) view;
                int inputType = editText.getInputType();
                editText.setInputType(InputType.TYPE_NULL);
                editText.onTouchEvent(motionEvent);
                editText.setInputType(inputType);
                editText.setSelection(editText.getText().length());
                return true;
            }
        });

        // mEditTextStartNoのフォーカスの変更
        mEditTextStartNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // Opens the number picker in start-number mode.
                    SelectNumberDialog dialog = new SelectNumberDialog(mActivity, SelectNumberDialog.SELECTNUMBER_STARTNO);
                    dialog.show();
                }
            }
        });

        // -1 marks an unset end number and shows as an empty field.
        if (GlobalManager.sProgramEndNo == -1) {
            mEditTextEndNo.setText("");
        } else {
            mEditTextEndNo.setText(String.format(Locale.getDefault(), "%d", GlobalManager.sProgramEndNo));
        }

        // mEditTextEndNoのタッチ
        mEditTextEndNo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                EditText editText = (EditText) view;
                int inputType = editText.getInputType();
                editText.setInputType(InputType.TYPE_NULL);
                editText.onTouchEvent(motionEvent);
                editText.setInputType(inputType);
                editText.setSelection(editText.getText().length());
                return true;
            }
        });

        // mEditTextEndNoのフォーカスの変更
        mEditTextEndNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // The same picker in end-number mode.
                    SelectNumberDialog dialog = new SelectNumberDialog(mActivity, SelectNumberDialog.SELECTNUMBER_ENDNO);
                    dialog.show();
                }
            }
        });

        // Set before the listener is attached, so restoring the state does not fire the callback.
        mSwitchRepeat.setChecked(GlobalManager.sProgramRepeat);

        // mSwitchRepeatのチェック変更
        mSwitchRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Updates the global at once. It reaches SharedPreferences only when save-and-set
                // runs.
                GlobalManager.sProgramRepeat = b;
            }
        });

        // タイトルにフォーカスイベントを送る
        mTextViewProgramTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        // タイトルの上マージンを設定
        int value = (int) (8 * mActivity.getDensity());
        ((ConstraintLayout.LayoutParams) mTextViewProgramTitle.getLayoutParams()).topMargin = mActivity.getSafeInsetTop() + value;
        // 下側のインセットを適用
        mActivity.applyBottomInset(mActivity.findViewById(R.id.constraintProgram));
    }

    /**
     *  インポートメニューを表示
     * @param anchorView
     */
    private void showImportMenu(View anchorView) {
        // Each known menu id starts one import path and returns true to mark the click as handled.
        // An unknown id returns false.
        PopupMenu popupMenu = new PopupMenu(requireActivity(), anchorView);
        popupMenu.getMenuInflater().inflate(R.menu.menu_import, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();

            if (id == R.id.action_import_share_link) {
                showImportFromShareLinkDialog();
                return true;
            } else if (id == R.id.action_import_qr) {
                startQrImport();
                return true;
            } else if (id == R.id.action_import_text_file) {
                startTextFileImport();
                return true;
            } else if (id == R.id.action_import_clipboard) {
                importFromClipboard();
                return true;
            } else if (id == R.id.action_import_musicxml) {
                startMusicXmlImport();
                return true;
            }

            return false;
        });

        popupMenu.show();
    }

    /**
     *  共有リンクのインポートダイアログを表示
     */
    private void showImportFromShareLinkDialog() {
        // Builds a one-line field for the link. It is pre-filled from the clipboard only when the
        // first clip item, coerced to text and trimmed, starts with the app's link scheme;
        // otherwise it starts empty with a hint.
        EditText editText = new EditText(requireActivity());
        editText.setSingleLine(true);
        editText.setHint("smartmetronome://import?d=...");
        editText.setTextSize(14);

        android.content.ClipboardManager clipboardManager =
                (android.content.ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
            ClipData clipData = clipboardManager.getPrimaryClip();

            if (clipData != null && clipData.getItemCount() > 0) {
                // coerceToText also turns non-text clip items, such as a Uri or an Intent, into
                // text, so such clips are checked too.
                CharSequence clipboardText = clipData.getItemAt(0).coerceToText(requireActivity());

                if (clipboardText != null) {
                    String value = clipboardText.toString().trim();

                    if (value.startsWith("smartmetronome://")) {
                        editText.setText(value);
                        editText.setSelection(value.length());
                    }
                }
            }
        }

        // 16 dp converted to pixels. Example: at density 2 the padding is 32 px on the sides, 16
        // px on top and 0 at the bottom.
        int paddingPx = (int) (16 * getResources().getDisplayMetrics().density);
        FrameLayout frameLayout = new FrameLayout(requireActivity());
        frameLayout.setPadding(paddingPx, paddingPx / 2, paddingPx, 0);
        frameLayout.addView(editText);

        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.ImportShareLink)
                .setMessage(R.string.PasteShareLink)
                .setView(frameLayout)
                .setPositiveButton(R.string.ImportNow, (dialog, which) -> {
                    // Only trims here; all validation happens in importFromShareLinkString.
                    importFromShareLinkString(editText.getText().toString().trim());
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     *  共有リンク文字列をプログラムとして取り込む
     * @param shareLink
     */
    public void importFromShareLinkString(String shareLink) {
        // Validates in order: non-blank, the app's scheme, host "import", a non-empty d parameter,
        // then a successful decompression. Each failure shows its own message. An exception from
        // parsing or decompressing shows the expansion failure, and a valid link ends in
        // onImportProgram.
        if (shareLink == null || shareLink.trim().isEmpty()) {
            showImportError(R.string.InvalidShareLink);
            return;
        }

        try {
            Uri uri = Uri.parse(shareLink.trim());

            if (!"smartmetronome".equals(uri.getScheme())) {
                showImportError(R.string.InvalidShareLink);
                return;
            }

            if (!"import".equals(uri.getHost())) {
                showImportError(R.string.InvalidShareLink);
                return;
            }

            // The compressed program text travels in the d query parameter.
            String compressedText = uri.getQueryParameter("d");

            if (compressedText == null || compressedText.isEmpty()) {
                showImportError(R.string.SharedDataNotFound);
                return;
            }

            // Reverses the LZString URI-component compression used by the export paths. A null or
            // empty result counts as a failed expansion.
            String programText = LZString.decompressFromEncodedURIComponent(compressedText);

            if (programText == null || programText.isEmpty()) {
                showImportError(R.string.ExpandSharedDataFailed);
                return;
            }

            onImportProgram(programText);
        } catch (Exception e) {
            e.printStackTrace();
            showImportError(R.string.ExpandSharedDataFailed);
        }
    }

    /**
     *  プログラムをインポート
     * @param programText
     */
    private void onImportProgram(String programText) {
        // Normalizes CRLF first and then lone CR. The order matters: replacing CR first would turn
        // each CRLF into two newlines. The resulting blank lines would leave empty rows between
        // the data rows, because a blank line keeps its row position.
        if (programText == null) {
            return;
        }

        String[] lines = programText.replace("\r\n", "\n").replace("\r", "\n").split("\\n");

        // split drops trailing empty strings, so text made only of newlines gives an empty array
        // and the import does nothing. Empty text gives [""], which passes this check and clears
        // the rows.
        if (lines.length == 0) {
            return;
        }

        // The format is checked before anything is cleared, so a rejected import leaves the
        // current rows untouched.
        if (!checkFormat(lines)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.Error);
            builder.setMessage(getString(R.string.IncorrectError));
            builder.setPositiveButton(R.string.OK, null);
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    if (dialog.getWindow() != null) {
                        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                        params.dimAmount = 0.4f;
                        dialog.getWindow().setAttributes(params);
                    }
                }
            });
            dialog.show();
            return;
        }

        // Wipes every row and selects the first one before the imported values are written.
        clearAll();

        // At most 200 lines are read and the rest are ignored. Line i fills row i, so an empty
        // line leaves its row blank and keeps the positions of the rows after it.
        int itemCount = Math.min(lines.length, 200);

        for (int i = 0; i < itemCount; i++) {
            String line = lines[i];

            if (line == null || line.isEmpty()) {
                continue;
            }

            ProgramItem item = mProgramItems.get(i);
            // The -1 limit keeps trailing empty columns, so a trailing tab sets an empty tempo
            // after. Example: "A\t4\t8\t120" gives practice A, beat 4, measure 8, tempo 120, and
            // leaves tempo after blank from clearAll. Columns past the fifth are ignored.
            String[] texts = lines[i].split("\\t", -1);

            for (int j = 0; j < texts.length; j++) {
                if (j == 0) {
                    item.setPracticeNo(texts[j]);
                } else if (j == 1) {
                    item.setBeat(texts[j]);
                } else if (j == 2) {
                    item.setMeasure(texts[j]);
                } else if (j == 3) {
                    item.setTempo(texts[j]);
                } else if (j == 4) {
                    item.setTempoAfter(texts[j]);
                }
            }
        }

        // Guarded because an import can arrive before the adapter is created on the first layout.
        if (mProgramAdapter != null) {
            mProgramAdapter.notifyDataSetChanged();
        }
    }

    /**
     *  インポートエラーを表示
     * @param messageResId
     */
    private void showImportError(int messageResId) {
        // Resolves the message resource, then delegates to the string overload.
        showImportError(getString(messageResId));
    }

    /**
     *  インポートエラーを表示
     * @param message
     */
    private void showImportError(String message) {
        // requireActivity throws if the fragment is not attached, so this is only called while it
        // is attached.
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.Error)
                .setMessage(message)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    /**
     *  QRコード読み取りを開始
     */
    private void startQrImport() {
        // Without camera permission only the permission request (request code 2) is made, and
        // scanning does not start in this call. With permission the scanner opens directly.
        if (mActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
        } else {
            openCustomScannerActivity(this);
        }
    }

    /**
     *  テキストファイル読み込みを開始
     */
    private void startTextFileImport() {
        // Opens the system document picker filtered to text/plain. The chosen Uri arrives in
        // importTextFileLauncher's callback.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        importTextFileLauncher.launch(intent);
    }

    /**
     *  テキストファイルをインポート
     * @param uri
     */
    private void importFromTextFileUri(Uri uri) {
        // Reads the whole document as UTF-8 and joins lines with "\n". readLine strips CR and LF,
        // so line endings are unified and a final trailing newline is dropped. An empty file gets
        // its own error. Any exception shows the read failure, and both streams are closed in
        // finally, each in its own try so one failure does not skip the other close.
        if (uri == null) {
            return;
        }

        BufferedReader reader = null;
        InputStream inputStream = null;

        try {
            inputStream = requireContext().getContentResolver().openInputStream(uri);

            if (inputStream == null) {
                showImportError(R.string.OpenTextFileFailed);
                return;
            }

            reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            boolean isFirstLine = true;

            while ((line = reader.readLine()) != null) {
                if (!isFirstLine) {
                    stringBuilder.append("\n");
                }

                stringBuilder.append(line);
                isFirstLine = false;
            }

            String fileContent = stringBuilder.toString();

            if (fileContent.isEmpty()) {
                showImportError(R.string.EmptyTextFile);
                return;
            }

            onImportProgram(fileContent);
        } catch (Exception e) {
            e.printStackTrace();
            showImportError(R.string.ReadTextFileFailed);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ignored) {
            }

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     *  クリップボードからインポート
     */
    private void importFromClipboard() {
        // Takes only the text of the first clip item and passes it on as raw tab-separated program
        // text, without link handling. A missing clipboard, clip or text returns silently.
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard != null) {
            ClipData clipData = clipboard.getPrimaryClip();

            if (clipData != null) {
                ClipData.Item item0 = clipData.getItemAt(0);

                if (item0.getText() != null) {
                    onImportProgram(item0.getText().toString());
                }
            }
        }
    }

    /**
     *  MusicXMLファイル読み込みを開始
     */
    private void startMusicXmlImport() {
        // Accepts any MIME type. The importer receives both the bytes and the file extension to
        // work with.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        importMusicXmlLauncher.launch(intent);
    }

    /**
     *  MusicXMLファイルをインポート
     * @param uri
     */
    private void importFromMusicXmlUri(Uri uri) {
        // Reads the whole file, then converts it with MusicXMLImporter. The resulting text goes
        // through onImportProgram like any other source, so the same format check applies.
        // Afterwards at most one alert appears: the unsupported-time-signature warning takes
        // precedence over the conversion notice.
        if (uri == null) {
            return;
        }

        Context context = requireContext();
        byte[] fileData = readAllBytesFromUri(context, uri);

        // A null result means the open or read failed, and zero bytes means an empty file. Both
        // show the same import failure.
        if (fileData == null || fileData.length == 0) {
            showImportError(R.string.MusicXMLImportFailed);
            return;
        }

        String sourceExtension = getFileExtensionFromUri(context, uri);

        try {
            MusicXMLImporter importer = new MusicXMLImporter();
            MusicXMLImporter.ImportResult importResult = importer.convertFileData(fileData, sourceExtension);

            onImportProgram(importResult.programText);

            if (importResult.unsupportedFallbackCount > 0) {
                showAlert(getString(R.string.Warning), getString(R.string.MusicXMLUnsupportedTimeSig, importResult.unsupportedFallbackCount));
            } else if (importResult.convertedTimeSignatureCount > 0) {
                showAlert(getString(R.string.Notice), getString(R.string.MusicXMLConvertedTimeSig, importResult.convertedTimeSignatureCount));
            }
        } catch (MusicXMLImportException e) {
            e.printStackTrace();
            showImportError(R.string.MusicXMLImportFailed);
        }
    }

    /**
     *  URIからすべてのバイトを読み込む
     * @param context
     * @param uri
     * @return
     */
    private byte[] readAllBytesFromUri(Context context, Uri uri) {
        // Copies the stream into memory in 8192-byte chunks until read returns -1. Both an open
        // failure and any exception return null, so the caller cannot tell them apart. The stream
        // is closed in finally.
        InputStream inputStream = null;

        try {
            inputStream = context.getContentResolver().openInputStream(uri);

            if (inputStream == null) {
                return null;
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;

            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            return outputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     *  URIからファイル拡張子を取得
     * @param context
     * @param uri
     * @return
     */
    private String getFileExtensionFromUri(Context context, Uri uri) {
        // Prefers the provider's DISPLAY_NAME column and falls back to the Uri's last path
        // segment. It returns the lowercased text after the last dot. Example: "Score.MusicXML"
        // gives "musicxml", while "score." or a name with no dot gives "". Query errors are
        // ignored so the fallback still runs.
        String displayName = null;
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);

                if (index >= 0) {
                    displayName = cursor.getString(index);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (displayName == null) {
            displayName = uri.getLastPathSegment();
        }

        if (displayName == null) {
            return "";
        }

        int dotIndex = displayName.lastIndexOf('.');

        if (dotIndex < 0 || dotIndex == displayName.length() - 1) {
            return "";
        }

        return displayName.substring(dotIndex + 1).toLowerCase();
    }

    /**
     *  アラートを表示
     * @param title
     * @param message
     */
    private void showAlert(String title, String message) {
        // Plain one-button alert used for the MusicXML warning and notice.
        new AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    /**
     *  QRコード読み取りアクティビティを開始
     * @param fragment
     */
    public void openCustomScannerActivity(ProgramFragment fragment) {
        // スキャン時のキャプチャーアクティビティを指定
        IntentIntegrator scanner = IntentIntegrator.forSupportFragment(fragment);
        // Uses the app's own capture activity and limits decoding to QR codes. The scan result is
        // handled outside this method.
        scanner.setCaptureActivity(CustomScannerActivity.class);
        scanner.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        scanner.initiateScan();
    }

    /**
     *  エクスポートメニューを表示
     * @param anchorView
     */
    private void showExportMenu(View anchorView) {
        // Mirrors the import menu: each known id starts one export path and returns true, and an
        // unknown id returns false.
        PopupMenu popupMenu = new PopupMenu(requireActivity(), anchorView);
        popupMenu.getMenuInflater().inflate(R.menu.menu_export, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();

            if (id == R.id.action_export_share_link) {
                startShareLinkExport();
                return true;
            } else if (id == R.id.action_export_qr) {
                startQrExport();
                return true;
            } else if (id == R.id.action_export_text_file) {
                startTextFileExport();
                return true;
            } else if (id == R.id.action_export_clipboard) {
                exportToClipboard();
                return true;
            }

            return false;
        });

        popupMenu.show();
    }

    /**
     *  プログラムのTSVテキストを生成
     * @return
     */
    private String buildProgramTSVText() {
        // Emits rows from the top until the first row missing a beat, measure or tempo. Rows after
        // such a gap are not exported, even if filled. Each row becomes five tab-separated columns
        // ending in "\n". Example: "A","4","8","120","" gives "A\t4\t8\t120\t\n". If the first row
        // is incomplete the result is "", which every caller treats as having no data.
        StringBuilder stringBuilder = new StringBuilder();
        int itemCount = Math.min(mProgramItems.size(), 200);

        for (int i = 0; i < itemCount; i++) {
            ProgramItem item = mProgramItems.get(i);

            String practiceNo = safe(item.getPracticeNo());
            String beat = safe(item.getBeat());
            String measure = safe(item.getMeasure());
            String tempo = safe(item.getTempo());
            String tempoAfter = safe(item.getTempoAfter());

            if (beat.isEmpty() || measure.isEmpty() || tempo.isEmpty()) {
                break;
            }

            stringBuilder.append(practiceNo).append("\t")
                    .append(beat).append("\t")
                    .append(measure).append("\t")
                    .append(tempo).append("\t")
                    .append(tempoAfter)
                    .append("\n");
        }

        return stringBuilder.toString();
    }

    /**
     *  null を空文字列に変換
     * @param value
     * @return
     */
    private String safe(String value) {
        // Maps null to "" so the TSV never contains the text "null".
        return value == null ? "" : value;
    }

    /**
     *  共有リンクエクスポートを開始
     */
    private void startShareLinkExport() {
        // Compresses the TSV into URI-safe text and prefixes the import link. A link longer than
        // SHARE_LINK_SAFE_MAX_LEN is not sent; a dialog offers the text-file export instead.
        // Otherwise the link goes to a share chooser as plain text.
        String tsvText = buildProgramTSVText();

        if (tsvText.isEmpty()) {
            showExportError(R.string.NoDataToShare);
            return;
        }

        String compressedText = LZString.compressToEncodedURIComponent(tsvText);

        if (compressedText == null || compressedText.isEmpty()) {
            showExportError(R.string.GenerateShareLinkFailed);
            return;
        }

        String shareLink = "smartmetronome://import?d=" + compressedText;

        if (shareLink.length() > SHARE_LINK_SAFE_MAX_LEN) {
            promptFallbackForShareLink();
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareLink);
            startActivity(Intent.createChooser(intent, getString(R.string.ShareLink)));
        } catch (Exception e) {
            e.printStackTrace();
            showExportError(R.string.ShareShareLinkFailed);
        }
    }

    /**
     *  エクスポートエラーを表示
     * @param messageResId
     */
    private void showExportError(int messageResId) {
        // Resolves the message resource, then delegates to the string overload.
        showExportError(getString(messageResId));
    }

    /**
     *  エクスポートエラーを表示
     * @param message
     */
    private void showExportError(String message) {
        // Same error dialog as the import side, built from the fragment's context.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.Error)
                .setMessage(message)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    /**
     *  共有リンクが長すぎる場合にテキストファイル共有への切り替えを提案
     */
    private void promptFallbackForShareLink() {
        // The positive button starts startTextFileExport directly; cancelling does nothing.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.SwitchSharingMethod)
                .setMessage(R.string.ShareLinkTooLongMessage)
                .setPositiveButton(R.string.ShareAsTextFile, (dialog, which) -> startTextFileExport())
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     *  QRコードエクスポートを開始
     */
    private void startQrExport(){
        // Encodes the same link format as the share-link export, so a scanned code goes through
        // the link branch of readQRCode. The longer QR_CODE_SHARE_LINK_MAX_LEN limit applies here.
        String tsvText = buildProgramTSVText();
        if (tsvText.isEmpty()) {
            showExportError(R.string.NoDataToShare);
            return;
        }

        String compressedText = LZString.compressToEncodedURIComponent(tsvText);
        if (compressedText == null || compressedText.isEmpty()) {
            showExportError(R.string.GenerateQRCodeDataFailed);
            return;
        }

        String shareLink = "smartmetronome://import?d=" + compressedText;

        if (shareLink.length() > QR_CODE_SHARE_LINK_MAX_LEN) {
            promptFallbackForQRCode();
        } else {
            exportQrCodeDirectly(shareLink);
        }
    }

    /**
     *  QRコードをそのまま共有
     * @param shareLink
     */
    private void exportQrCodeDirectly(String shareLink) {
        try {
            // Margin 0 asks the encoder for no quiet zone. A uniform 32 px white border is added
            // when the framed image is drawn.
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 0);

            // The bounding-box loop that follows finds the outermost dark pixels, so any white
            // space the encoder leaves around the symbol inside the 960×960 matrix is cropped
            // away.
            BitMatrix bitMatrix = new MultiFormatWriter().encode(
                    shareLink,
                    BarcodeFormat.QR_CODE,
                    960,
                    960,
                    hints
            );

            // Left and top start at 960, past the last index, and right and bottom at 0, so the
            // first dark pixel found sets all four bounds.
            int tempLeft = 960;
            int tempTop = 960;
            int tempRight = 0;
            int tempBottom = 0;

            for (int y = 0; y < 960; y++) {
                for (int x = 0; x < 960; x++) {
                    if (bitMatrix.get(x, y)) {
                        if (x < tempLeft) {
                            tempLeft = x;
                        }
                        if (x > tempRight) {
                            tempRight = x;
                        }
                        if (y < tempTop) {
                            tempTop = y;
                        }
                        if (y > tempBottom) {
                            tempBottom = y;
                        }
                    }
                }
            }

            // The crop is a square with the larger side of the box. Example: left 20, right 939,
            // top 20, bottom 939 gives size 920.
            int size = Math.max(tempRight - tempLeft + 1, tempBottom - tempTop + 1);

            Bitmap bitmap;

            try {
                bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        // The bounds check keeps reads inside the 960×960 matrix when the square
                        // crop reaches past one edge of the box. Pixels outside it are painted
                        // white.
                        if (x + tempLeft < 960 && y + tempTop < 960 && bitMatrix.get(x + tempLeft, y + tempTop)) {
                            bitmap.setPixel(x, y, Color.BLACK);
                        } else {
                            bitmap.setPixel(x, y, Color.WHITE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                showExportError(R.string.GenerateQRCodeImageFailed);
                return;
            }

            try {
                // Draws the crop, scaled, into the inner 960×960 area of a white 1024×1024 canvas,
                // leaving a 32 px border. Filtering is off, so scaling uses nearest-neighbour
                // sampling and module edges stay sharp, with no grey blending.
                Bitmap framedBitmap = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(framedBitmap);

                canvas.drawColor(Color.WHITE);

                Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect dstRect = new Rect(32, 32, 1024 - 32, 1024 - 32);

                Paint paint = new Paint();
                paint.setFilterBitmap(false);

                canvas.drawBitmap(bitmap, srcRect, dstRect, paint);

                bitmap = framedBitmap;
            } catch (Exception e) {
                e.printStackTrace();
                showExportError(R.string.GenerateShareImageFailed);
                return;
            }

            // A fixed file name under the external cache's export folder, so each QR export
            // overwrites the previous image.
            File file = new File(mActivity.getExternalCacheDir() + "/export/qrcode.png");
            File directory = file.getParentFile();

            if (directory != null && !directory.exists()) {
                if (!directory.mkdirs()) {
                    showExportError(R.string.CreateDirectoryFailed);
                    return;
                }
            }

            try (FileOutputStream stream = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect. A false result
                // means encoding failed, and the share is not attempted.
                boolean compressResult = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();

                if (!compressResult) {
                    showExportError(R.string.GeneratePNGDataFailed);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                showExportError(R.string.SaveQRCodeImageFailed);
                return;
            }

            Uri imageUri;

            try {
                // The authority must match a FileProvider declared in the manifest whose paths
                // cover the export folder; otherwise getUriForFile throws and the save failure is
                // shown.
                imageUri = FileProvider.getUriForFile(
                        requireContext(),
                        "com.briletec.SmartMetronome",
                        file
                );
            } catch (Exception e) {
                e.printStackTrace();
                showExportError(R.string.SaveQRCodeImageFailed);
                return;
            }

            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                // Grants the receiving app read access to the content Uri. Without it the receiver
                // could not open the image.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, getString(R.string.ShareQRCode)));
            } catch (Exception e) {
                e.printStackTrace();
                showExportError(R.string.ShareQRCodeFailed);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showExportError(R.string.GenerateQRCodeImageFailed);
        }
    }

    /**
     *  QRコードが大きすぎる場合にテキストファイル共有への切り替えを提案
     */
    private void promptFallbackForQRCode() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.SwitchSharingMethod)
                .setMessage(R.string.QRCodeTooLargeMessage)
                .setPositiveButton(R.string.ShareAsTextFile, (dialog, which) -> startTextFileExport())
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     *  テキストファイルエクスポートを開始
     */
    private void startTextFileExport() {
        // Writes the TSV to a new, timestamped file in the external cache's export folder, then
        // shares it as a content Uri. A null cache directory or a failure to create the folder
        // stops with its own error. The writer is flushed before sharing so the file holds the
        // full text, and it is closed in finally.
        OutputStreamWriter writer = null;

        try {
            String tsvText = buildProgramTSVText();

            if (tsvText.isEmpty()) {
                showExportError(R.string.NoProgramToExport);
                return;
            }

            File cacheDirectory = requireContext().getExternalCacheDir();

            if (cacheDirectory == null) {
                showExportError(R.string.GetCacheDirectoryFailed);
                return;
            }

            String fileName = buildProgramTextFileName();
            File exportDirectory = new File(cacheDirectory, "export");
            File exportFile = new File(exportDirectory, fileName);

            File parentDirectory = exportFile.getParentFile();

            if (parentDirectory != null && !parentDirectory.exists()) {
                if (!parentDirectory.mkdirs()) {
                    showExportError(R.string.CreateDirectoryFailed);
                    return;
                }
            }

            writer = new OutputStreamWriter(new FileOutputStream(exportFile, false), StandardCharsets.UTF_8);
            writer.write(tsvText);
            writer.flush();

            Uri fileUri = FileProvider.getUriForFile(
                    requireContext(),
                    "com.briletec.SmartMetronome",
                    exportFile
            );

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // The file name also goes in as the subject, which some receiving apps use as a title.
            intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(intent, getString(R.string.TextFile)));
        } catch (Exception e) {
            e.printStackTrace();
            showExportError(R.string.ShareTextFileFailed);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     *  プログラムをクリップボードにコピー
     */
    private void exportToClipboard() {
        // Copies the same TSV used by the other exports under a localized clip label, then
        // confirms with a short toast. Empty data or a missing clipboard service show errors
        // instead.
        try {
            String tsvText = buildProgramTSVText();

            if (tsvText.isEmpty()) {
                showExportError(R.string.NoProgramToExport);
                return;
            }

            android.content.ClipboardManager clipboardManager =
                    (android.content.ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboardManager == null) {
                showExportError(R.string.GetClipboardFailed);
                return;
            }

            ClipData clipData = ClipData.newPlainText(getString(R.string.ClipboardLabelProgram), tsvText);
            clipboardManager.setPrimaryClip(clipData);

            Toast.makeText(requireContext(), getString(R.string.CopiedToClipboard), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            showExportError(R.string.CopyToClipboardFailed);
        }
    }

    /**
     *  プログラムテキストファイル名を生成
     * @return
     */
    private String buildProgramTextFileName() {
        // Locale.US keeps the digits ASCII whatever the device locale. The yyyyMMdd_HHmmss pattern
        // makes names unique per second and sort by time.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return "SmartMetronome_Program_" + timestamp + ".txt";
    }

    /**
     *  取り込むテキストの形式を検査
     * @param lines
     * @return
     */
    private boolean checkFormat(String[] lines) {
        // Only the tempo and tempo-after columns (indexes 3 and 4) are checked, and only in the
        // first 200 lines. Practice number, beat and measure may hold any text. isDigitsOnly
        // returns true for "", so empty tempos pass. Example: "A\t4\t8\t12a" is rejected, while
        // "A\t4\t8\t120" passes.
        int itemCount = Math.min(lines.length, 200);
        // テンポの列が数字だけか確認
        for (int i = 0; i < itemCount; i++) {
            // Splitting without a limit drops trailing empty columns, which then go unchecked.
            // This makes no difference, since empty cells pass anyway.
            String[] texts = lines[i].split("\\t");
            for (int j = 0; j < texts.length; j++) {
                if (j == 3 || j == 4) {
                    if (!TextUtils.isDigitsOnly(texts[j])) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     *  すべてクリア
     */
    private void clearAll() {
        // Blanks every cell in place, keeping the same ProgramItem objects, and leaves exactly the
        // first row selected.
        for (int i = 0; i < mProgramItems.size(); i++) {
            ProgramItem item = mProgramItems.get(i);
            item.setSelected(i == 0);
            item.setPracticeNo("");
            item.setBeat("");
            item.setMeasure("");
            item.setTempo("");
            item.setTempoAfter("");
        }
        mProgramAdapter.notifyDataSetChanged();
    }

    /**
     *  名前をつけて保存
     * @param closeAfterSave
     * @param play
     */
    private void saveAs(boolean closeAfterSave, boolean play) {
        // AlertDialogを作成
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.SaveProgramFile));
        ClearableEditText editText = new ClearableEditText(mActivity);
        editText.setHint(getString(R.string.FileName));
        builder.setView(editText);
        builder.setPositiveButton(getString(R.string.Save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The program is built from mProgramItems itself, so an empty name is accepted as
                // the title.
                GlobalManager.sProgramLists.add(0, new Program(editText.getText().toString(), mProgramItems, false));
                mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit().putString("programlists", new Gson().toJson(GlobalManager.sProgramLists)).apply();
                GlobalManager.sProgramSelected = 0;
                // Adds 1 to each stored index so set lists keep pointing at the same programs
                // after the insert at 0. Example: an entry of 3 becomes 4.
                for (int i2 = GlobalManager.sSetLists1.size() - 1; i2 >= 0; i2--) {
                    int set = GlobalManager.sSetLists1.get(i2);
                    GlobalManager.sSetLists1.set(i2, set + 1);
                }
                mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit().putString("setlists1", new Gson().toJson(GlobalManager.sSetLists1)).apply();
                for (int i2 = GlobalManager.sSetLists2.size() - 1; i2 >= 0; i2--) {
                    int set = GlobalManager.sSetLists2.get(i2);
                    GlobalManager.sSetLists2.set(i2, set + 1);
                }
                mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit().putString("setlists2", new Gson().toJson(GlobalManager.sSetLists2)).apply();
                for (int i2 = GlobalManager.sSetLists3.size() - 1; i2 >= 0; i2--) {
                    int set = GlobalManager.sSetLists3.get(i2);
                    GlobalManager.sSetLists3.set(i2, set + 1);
                }
                mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit().putString("setlists3", new Gson().toJson(GlobalManager.sSetLists3)).apply();
                if (mActivity.getMenuFragment() != null && mActivity.getMenuFragment().isVisible()) {
                    mActivity.getMenuFragment().getSetList1Fragment().getSetListAdapter().notifyDataSetChanged();
                    mActivity.getMenuFragment().getSetList1Fragment().getSongListAdapter().notifyDataSetChanged();
                    mActivity.getMenuFragment().getSetList2Fragment().getSetListAdapter().notifyDataSetChanged();
                    mActivity.getMenuFragment().getSetList2Fragment().getSongListAdapter().notifyDataSetChanged();
                    mActivity.getMenuFragment().getSetList3Fragment().getSetListAdapter().notifyDataSetChanged();
                    mActivity.getMenuFragment().getSetList3Fragment().getSongListAdapter().notifyDataSetChanged();
                }
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
                dialogBuilder.setTitle(R.string.Save);
                dialogBuilder.setMessage(getString(R.string.Saved));
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Without closeAfterSave, confirming only dismisses the dialog and this
                        // screen stays open.
                        if (closeAfterSave) {
                            // Only Save & Set plays; the save offered by Finish just closes.
                            if (play) {
                                GlobalManager.sSetlistCurSong = 0;
                                GlobalManager.sSetlistSelected = 0;
                                mActivity.startProgram();
                            }
                            closeFragment(play);
                        }
                    }
                });
                AlertDialog saveDialog = dialogBuilder.create();
                saveDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        if (saveDialog.getWindow() != null) {
                            WindowManager.LayoutParams params = saveDialog.getWindow().getAttributes();
                            params.dimAmount = 0.4f;
                            saveDialog.getWindow().setAttributes(params);
                        }
                    }
                });
                saveDialog.show();
            }
        });
        // The Cancel button dismisses the naming dialog without saving.
        builder.setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (dialog.getWindow() != null) {
                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    params.dimAmount = 0.4f;
                    dialog.getWindow().setAttributes(params);
                }
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                // Focus and keyboard are requested in the show listener, once the dialog window
                // exists, so typing can start at once.
                editText.requestFocus();
                editText.setSelection(editText.getText().toString().length());
                InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(editText, 0);
                }
            }
        });
        dialog.show();
    }

    /**
     *  保存
     */
    private void save() {
        // Replaces the selected entry with a new Program that keeps its title and takes the
        // current rows. An out-of-range selection, including -1, saves nothing.
        if (GlobalManager.sProgramSelected >= 0 && GlobalManager.sProgramSelected < GlobalManager.sProgramLists.size()) {
            GlobalManager.sProgramLists.set(GlobalManager.sProgramSelected, new Program(GlobalManager.sProgramLists.get(GlobalManager.sProgramSelected).getTitle(), mProgramItems, false));
            mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit().putString("programlists", new Gson().toJson(GlobalManager.sProgramLists)).apply();
        }
    }

    /**
     *  閉じる
     * @param menu
     */
    public void closeFragment(boolean menu) {
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state, at the cost of possibly losing it on restore. The menu flag decides whether
        // the menu fragment is also closed, 100 ms later.
        if (mActivity != null) {
            FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
            fragmentTransaction.remove(this).commitAllowingStateLoss();

            // MainActivity のステータスバー表示に戻す
            mActivity.applyMainStatusBarAppearance();

            if (mActivity.getMenuFragment() != null && mActivity.getMenuFragment().isVisible()) {
                mActivity.findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                mActivity.getMenuFragment().getSongListFragment().getSongListAdapter().notifyDataSetChanged();
                mActivity.getMenuFragment().getSetList1Fragment().getSongListAdapter().notifyDataSetChanged();
                mActivity.getMenuFragment().getSetList2Fragment().getSongListAdapter().notifyDataSetChanged();
                mActivity.getMenuFragment().getSetList3Fragment().getSongListAdapter().notifyDataSetChanged();
                if (menu) {
                    // Kept locally, because onDetach clears mActivity before the post runs.
                    final MainActivity activity = mActivity;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.getMenuFragment().closeFragment();
                        }
                    }, 100);
                }
            }
            // Runs when the song list is visible and the menu is not being closed. If this
            // fragment was opened for a newly added program (mAdded) and its start row is
            // incomplete, the empty program at index 0 is removed. Each set-list index then moves
            // down by one, the reverse of the shift in saveAs; for example 4 becomes 3. The lists
            // are then persisted.
            if (mActivity.getMenuFragment() != null && mActivity.getMenuFragment().getSongListFragment() != null && mActivity.getMenuFragment().getSongListFragment().isVisible()) {
                if (!menu) {
                    // Like save-and-set, an out-of-range start number is reset to 1 before it is
                    // used as a row index.
                    if (GlobalManager.sProgramStartNo < 1 || GlobalManager.sProgramStartNo > 200) {
                        GlobalManager.sProgramStartNo = 1;
                        mEditTextStartNo.setText("1");
                    }
                    ProgramItem item = mProgramItems.get(GlobalManager.sProgramStartNo - 1);
                    if (mAdded && (item.getBeat().equals("") || item.getMeasure().equals("") || item.getTempo().equals(""))) {
                        GlobalManager.sProgramLists.remove(0);
                        for (int i = GlobalManager.sSetLists1.size() - 1; i >= 0; i--) {
                            GlobalManager.sSetLists1.set(i, GlobalManager.sSetLists1.get(i) - 1);
                        }
                        for (int i = GlobalManager.sSetLists2.size() - 1; i >= 0; i--) {
                            GlobalManager.sSetLists2.set(i, GlobalManager.sSetLists2.get(i) - 1);
                        }
                        for (int i = GlobalManager.sSetLists3.size() - 1; i >= 0; i--) {
                            GlobalManager.sSetLists3.set(i, GlobalManager.sSetLists3.get(i) - 1);
                        }
                        mActivity.getMenuFragment().getSongListFragment().getSongListAdapter().notifyDataSetChanged();
                        mActivity.getMenuFragment().getSetList1Fragment().getSongListAdapter().notifyDataSetChanged();
                        mActivity.getMenuFragment().getSetList1Fragment().getSetListAdapter().notifyDataSetChanged();
                        mActivity.getMenuFragment().getSetList2Fragment().getSongListAdapter().notifyDataSetChanged();
                        mActivity.getMenuFragment().getSetList2Fragment().getSetListAdapter().notifyDataSetChanged();
                        mActivity.getMenuFragment().getSetList3Fragment().getSongListAdapter().notifyDataSetChanged();
                        mActivity.getMenuFragment().getSetList3Fragment().getSetListAdapter().notifyDataSetChanged();
                        mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit().putString("programlists", new Gson().toJson(GlobalManager.sProgramLists)).apply();
                        mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit().putString("setlists1", new Gson().toJson(GlobalManager.sSetLists1)).apply();
                        mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit().putString("setlists2", new Gson().toJson(GlobalManager.sSetLists2)).apply();
                        mActivity.getSharedPreferences("SaveData", Context.MODE_PRIVATE).edit().putString("setlists3", new Gson().toJson(GlobalManager.sSetLists3)).apply();
                    }
                }
            }
            // メニューが表示されていなければアクセシビリティを復帰
            if (mActivity.getMenuFragment() == null || !mActivity.getMenuFragment().isVisible()) {
                // Restores the activity's accessibility only when no menu stays visible
                // underneath.
                mActivity.setImportantForAccessibility(true);
            }
        }
    }

    /**
     *  アイテムを選択
     * @param position
     */
    public void selectItem(int position) {
        // Selects exactly the given row and notifies only rows whose state changed, usually the
        // old and new selection. A position outside the list clears every selection.
        for (int i = 0; i < mProgramItems.size(); i++) {
            boolean oldValue = mProgramItems.get(i).isSelected();
            boolean newValue = i == position;

            mProgramItems.get(i).setSelected(newValue);

            if (oldValue != newValue) {
                mProgramAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     *  練習番号をセット
     * @param practiceNo
     */
    public void setPracticeNo(String practiceNo) {
        // Applies to every selected row; normally there is exactly one. Any exception from the
        // adapter notification is printed, and the loop goes on.
        for (int i = 0; i < mProgramItems.size(); i++) {
            if (mProgramItems.get(i).isSelected()) {
                mProgramItems.get(i).setPracticeNo(practiceNo);
                try {
                    mProgramAdapter.notifyItemChanged(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     *  拍子をセット
     * @param beat
     */
    public void setBeat(String beat) {
        for (int i = 0; i < mProgramItems.size(); i++) {
            if (mProgramItems.get(i).isSelected()) {
                mProgramItems.get(i).setBeat(beat);
                // The other setters call mProgramAdapter directly, so they need the adapter to
                // exist.
                mProgramAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     *  拍子を追加
     * @param beat
     */
    public void addBeat(String beat) {
        for (int i = 0; i < mProgramItems.size(); i++) {
            if (mProgramItems.get(i).isSelected()) {
                // Appends to the selected row's beat. Example: "3" followed by addBeat("4") gives
                // "34".
                mProgramItems.get(i).setBeat(mProgramItems.get(i).getBeat() + beat);
                mProgramAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     *  プラスを追加
     */
    public void addPlusMark() {
        for (int i = 0; i < mProgramItems.size(); i++) {
            if (mProgramItems.get(i).isSelected()) {
                // Appends "+" to the selected row's beat; the beat cell is free text.
                mProgramItems.get(i).setBeat(mProgramItems.get(i).getBeat() + "+");
                mProgramAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     *  拍子を取得
     * @return
     */
    public String getBeat() {
        // Returns the first selected row's beat, or "" when no row is selected.
        for (int i = 0; i < mProgramItems.size(); i++) {
            if (mProgramItems.get(i).isSelected()) {
                return mProgramItems.get(i).getBeat();
            }
        }
        return "";
    }

    /**
     *  小節をセット
     * @param measure
     */
    public void setMeasure(String measure) {
        // Replaces the selected row's measure.
        for (int i = 0; i < mProgramItems.size(); i++) {
            if (mProgramItems.get(i).isSelected()) {
                mProgramItems.get(i).setMeasure(measure);
                mProgramAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     *  小節を追加
     * @param measure
     */
    public void addMeasure(String measure) {
        for (int i = 0; i < mProgramItems.size(); i++) {
            if (mProgramItems.get(i).isSelected()) {
                // Appends to the measure. Example: "1" then "6" gives "16".
                mProgramItems.get(i).setMeasure(mProgramItems.get(i).getMeasure() + measure);
                mProgramAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     *  小節を取得
     * @return
     */
    public String getMeasure() {
        // Returns the first selected row's measure, or "" when none is selected.
        for (int i = 0; i < mProgramItems.size(); i++) {
            if (mProgramItems.get(i).isSelected()) {
                return mProgramItems.get(i).getMeasure();
            }
        }
        return "";
    }

    /**
     *  テンポをセット
     * @param tempo
     */
    public void setTempo(String tempo) {
        for (int i = 0; i < mProgramItems.size(); i++) {
            if (mProgramItems.get(i).isSelected()) {
                // Replaces the selected row's tempo as text. The plus and minus buttons later
                // parse it as an integer.
                mProgramItems.get(i).setTempo(tempo);
                mProgramAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     *  テンポを追加
     * @param tempo
     */
    public void addTempo(String tempo) {
        for (int i = 0; i < mProgramItems.size(); i++) {
            if (mProgramItems.get(i).isSelected()) {
                // Appends a digit. Example: "12" then "0" gives "120".
                mProgramItems.get(i).setTempo(mProgramItems.get(i).getTempo() + tempo);
                mProgramAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     *  テンポを取得
     * @return
     */
    public String getTempo() {
        // Returns the first selected row's tempo, or "" when none is selected.
        for (int i = 0; i < mProgramItems.size(); i++) {
            if (mProgramItems.get(i).isSelected()) {
                return mProgramItems.get(i).getTempo();
            }
        }
        return "";
    }

    /**
     *  後テンポをセット
     * @param tempoAfter
     */
    public void setTempoAfter(String tempoAfter) {
        for (int i = 0; i < mProgramItems.size(); i++) {
            if (mProgramItems.get(i).isSelected()) {
                // Replaces the selected row's tempo after.
                mProgramItems.get(i).setTempoAfter(tempoAfter);
                mProgramAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     *  後テンポを追加
     * @param tempoAfter
     */
    public void addTempoAfter(String tempoAfter) {
        for (int i = 0; i < mProgramItems.size(); i++) {
            if (mProgramItems.get(i).isSelected()) {
                // Appends to the tempo after the same way as addTempo.
                mProgramItems.get(i).setTempoAfter(mProgramItems.get(i).getTempoAfter() + tempoAfter);
                mProgramAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     *  後テンポを取得
     * @return
     */
    public String getTempoAfter() {
        // Returns the first selected row's tempo after, or "" when none is selected.
        for (int i = 0; i < mProgramItems.size(); i++) {
            if (mProgramItems.get(i).isSelected()) {
                return mProgramItems.get(i).getTempoAfter();
            }
        }
        return "";
    }

    /**
     *  回数をセット
     * @param count
     */
    public void setCount(int count) {
        // Stores the raw count globally but only labels 0, 1 and 3 specially. Any other value,
        // such as 2 or 5, shows the Middle label while the global keeps the raw number. The cursor
        // then moves to the end.
        GlobalManager.sProgramCount = count;
        int labelResId = R.string.Middle;
        if (count == 0){
            labelResId = R.string.None;
        } else if (count == 1){
            labelResId = R.string.Short;
        }else if (count == 3){
            labelResId = R.string.Long;
        }

        mEditTextCount.setText(labelResId);
        mEditTextCount.setSelection(mEditTextCount.length());
    }

    /**
     *  回数を取得
     * @return
     */
    public String getCount() {
        // Returns the displayed label text, not the numeric count.
        return mEditTextCount.getText().toString();
    }

    /**
     *  開始番号をセット
     * @param startNo
     */
    public void setStartNo(String startNo) {
        // The field text is the source for the global: "" stores -1, and otherwise the text is
        // parsed as an integer. Example: "12" stores 12.
        mEditTextStartNo.setText(startNo);
        mEditTextStartNo.setSelection(getStartNo().length());
        if (mEditTextStartNo.getText().toString().equals("")) {
            GlobalManager.sProgramStartNo = -1;
        } else {
            GlobalManager.sProgramStartNo = Integer.parseInt(mEditTextStartNo.getText().toString());
        }
    }

    /**
     *  開始番号を追加
     * @param startNo
     */
    public void addStartNo(String startNo) {
        // Appends to the current text. Example: "1" plus "5" gives "15", and the global becomes
        // 15.
        mEditTextStartNo.setText(mEditTextStartNo.getText().toString() + startNo);
        mEditTextStartNo.setSelection(getStartNo().length());
        if (mEditTextStartNo.getText().toString().equals("")) {
            GlobalManager.sProgramStartNo = -1;
        } else {
            GlobalManager.sProgramStartNo = Integer.parseInt(mEditTextStartNo.getText().toString());
        }
    }

    /**
     *  開始番号を取得
     * @return
     */
    public String getStartNo() {
        // Returns the field text, which is "" when unset.
        return mEditTextStartNo.getText().toString();
    }

    /**
     *  終了番号をセット
     * @param endNo
     */
    public void setEndNo(String endNo) {
        // Same rule as setStartNo: "" stores -1, and otherwise the parsed number is stored.
        mEditTextEndNo.setText(endNo);
        mEditTextEndNo.setSelection(getEndNo().length());
        if (mEditTextEndNo.getText().toString().equals("")) {
            GlobalManager.sProgramEndNo = -1;
        } else {
            GlobalManager.sProgramEndNo = Integer.parseInt(mEditTextEndNo.getText().toString());
        }
    }

    /**
     *  終了番号を追加
     * @param endNo
     */
    public void addEndNo(String endNo) {
        // Appends digits the same way as addStartNo and re-parses the whole field.
        mEditTextEndNo.setText(mEditTextEndNo.getText().toString() + endNo);
        mEditTextEndNo.setSelection(getEndNo().length());
        if (mEditTextEndNo.getText().toString().equals("")) {
            GlobalManager.sProgramEndNo = -1;
        } else {
            GlobalManager.sProgramEndNo = Integer.parseInt(mEditTextEndNo.getText().toString());
        }
    }

    /**
     *  終了番号を取得
     * @return
     */
    public String getEndNo() {
        // Returns the end-number field text, which is "" when unset.
        return mEditTextEndNo.getText().toString();
    }

    /**
     *  アップデート
     * @param programItems
     */
    public void update(ArrayList<ProgramItem> programItems) {
        // Replaces the list with a shallow copy, so the ProgramItem objects are still shared with
        // the caller's list. Selection flags are kept as given, and the adapter is refreshed only
        // once it exists.
        mProgramItems = new ArrayList<>(programItems);
        if (mProgramAdapter != null) {
            mProgramAdapter.notifyDataSetChanged();
        }
    }

    /**
     *  QRコードを読み取り
     * @param qrText
     */
    public void readQRCode(String qrText) {
        // Scanned text in the app's link form is expanded like a share link, with an extra
        // percent-decode when it still contains "%". Any other text is imported as raw
        // tab-separated rows. A parsing or decoding exception also falls back to a raw import of
        // the trimmed text, where the format check decides.
        if (qrText == null || qrText.trim().isEmpty()) {
            showQRCodeError();
            return;
        }

        String input = qrText.trim();

        try {
            Uri uri = Uri.parse(input);

            if ("smartmetronome".equals(uri.getScheme()) && "import".equals(uri.getHost())) {
                String compressedText = uri.getQueryParameter("d");

                if (compressedText == null || compressedText.isEmpty()) {
                    showQRCodeError();
                    return;
                }

                if (compressedText.contains("%")) {
                    compressedText = URLDecoder.decode(compressedText, StandardCharsets.UTF_8.name());
                }

                String programText = LZString.decompressFromEncodedURIComponent(compressedText);

                if (programText == null || programText.isEmpty()) {
                    showQRCodeError();
                    return;
                }

                onImportProgram(programText);
                return;
            }

            onImportProgram(input);
        } catch (Exception e) {
            e.printStackTrace();
            onImportProgram(input);
        }
    }

    /**
     *  QRコード読み取りエラーを表示
     */
    public void showQRCodeError() {
        // Same dimmed error dialog as the other failures, with the read-error title and message.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.ReadError));
        builder.setMessage(getString(R.string.ReadErrorMessage));
        builder.setPositiveButton(R.string.OK, null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (dialog.getWindow() != null) {
                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    params.dimAmount = 0.4f;
                    dialog.getWindow().setAttributes(params);
                }
            }
        });
        dialog.show();
    }

    /**
     *  アクセシビリティを変更
     * @param enabled
     */
    public void setImportantForAccessibility(Boolean enabled) {
        // True restores labels to YES and controls to AUTO. False sets every listed view to NO,
        // which hides them from accessibility services while another screen covers this one. The
        // adapter gets the same flag for the rows.
        if (enabled) {
            mBtnFolder.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mTextViewProgramTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mTextViewClearAll.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mTextViewPracticeNo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mTextViewBeat.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mTextViewMeasure.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mTextViewTempo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mTextViewAfter.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mRecyclerProgram.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnAddLine.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnDeleteLine.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnPlusTempo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnMinusTempo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mTextViewCount.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mEditTextCount.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mTextViewStartNo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mEditTextStartNo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mTextViewEndNo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mEditTextEndNo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mTextViewRepeat.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            mSwitchRepeat.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnImport.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnExport.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnSaveAndSet.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnFinishInProgramFragment.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            mBtnSaveAs.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        } else {
            mBtnFolder.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mTextViewProgramTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mTextViewClearAll.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mTextViewPracticeNo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mTextViewBeat.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mTextViewMeasure.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mTextViewTempo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mTextViewAfter.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mRecyclerProgram.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnAddLine.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnDeleteLine.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnPlusTempo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnMinusTempo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mTextViewCount.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mEditTextCount.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mTextViewStartNo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mEditTextStartNo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mTextViewEndNo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mEditTextEndNo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mTextViewRepeat.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mSwitchRepeat.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnImport.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnExport.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnSaveAndSet.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnFinishInProgramFragment.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mBtnSaveAs.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        // リストの項目にも適用
        mProgramAdapter.setImportantForAccessibility(enabled);
    }
}
