/*
 * Keeps a button enabled only while every registered condition holds: an outside flag, an optional
 * checkbox being checked, every registered radio group having a selection, and every registered
 * text view and edit text holding non-blank text. Each setter stores the views and hangs a
 * listener on them that re-runs updateEnabled when they change. The setters do not evaluate
 * anything themselves, so the button's state changes only on the next change event or a setFlag
 * call.
 */
package com.sylara.bshop.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 文本框状态改变之后，改变按钮状态的工具Button
 */
public class ChangeStateButton extends Button {

    /**
     * Each list stays null until its setter first runs; calling a setter again clears the list
     * before refilling it.
     */
    private List<RadioGroup> radioGroups;

    private List<TextView> textViews;

    private List<EditText> editTexts;

    /**
     * Starts true; while false, it disables the button whatever the other conditions say.
     */
    private boolean stateFlag = true;

    private CheckBox checkBox;

    public ChangeStateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public ChangeStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChangeStateButton(Context context) {
        super(context);
    }

    /**
     * 更新按钮是否可用状态
     */
    private void updateEnabled() {
        // Checks run as flag, checkbox, radio groups, text views, then edit texts; the first one
        // that fails disables the button and stops.
        if (!stateFlag) {
            ChangeStateButton.this.setEnabled(false);
            return;
        }
        if (checkBox != null && !checkBox.isChecked()) {
            ChangeStateButton.this.setEnabled(false);
            return;
        }

        // radio group
        if (radioGroups != null && radioGroups.size() > 0) {
            for (int i = 0; i < radioGroups.size(); i++) {
                // getCheckedRadioButtonId returns -1 when no button in the group is checked, so
                // any negative id means no selection.
                if (radioGroups.get(i).getCheckedRadioButtonId() < 0) {
                    ChangeStateButton.this.setEnabled(false);
                    return;
                }
            }
        }

        // text views
        if (textViews != null && textViews.size() > 0) {
            for (int i = 0; i < textViews.size(); i++) {
                TextView view = textViews.get(i);
                // Trimming makes whitespace-only text count as empty; for example, "  " becomes ""
                // and disables the button.
                String text = view.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    ChangeStateButton.this.setEnabled(false);
                    return;
                }
            }
        }

        // edit views
        if (editTexts != null && editTexts.size() > 0) {
            for (int i = 0; i < editTexts.size(); i++) {
                EditText view = editTexts.get(i);
                String text = view.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    ChangeStateButton.this.setEnabled(false);
                    return;
                }
            }
        }
        // Reached only when every check passed, which includes the case where no views were
        // registered at all.
        ChangeStateButton.this.setEnabled(true);
    }

    /**
     * 设置状态
     *
     * @param flag
     */
    public void setFlag(boolean flag) {
        stateFlag = flag;
        // False disables the button at once without further checks; true re-runs all the checks
        // rather than simply enabling it.
        if (!stateFlag) {
            ChangeStateButton.this.setEnabled(false);
        } else {
            updateEnabled();
        }
    }

    public void setRadioGroups(RadioGroup... views) {
        if (radioGroups == null) {
            radioGroups = new ArrayList<RadioGroup>();
        } else {
            radioGroups.clear();
        }
        if (views != null && views.length > 0) {
            for (int i = 0; i < views.length; i++) {
                final RadioGroup view = views[i];
                // A radio group holds a single checked-change listener, so this replaces any
                // listener set on the group before.
                view.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        updateEnabled();
                    }
                });
                radioGroups.add(view);
            }
        }
    }

    public void setEditTexts(EditText... views) {
        if (editTexts == null)
            editTexts = new ArrayList<EditText>();
        else
            editTexts.clear();

        if (views != null && views.length > 0) {
            for (int i = 0; i < views.length; i++) {
                EditText view = views[i];
                // addTextChangedListener adds a watcher rather than replacing one, so registering
                // the same view twice gives it two watchers.
                view.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s == null)
                            return;

                        updateEnabled();
                    }
                });
                editTexts.add(view);
            }
        }
    }

    public void setTextViews(TextView... views) {
        if (textViews == null) {
            textViews = new ArrayList<TextView>();
        } else {
            textViews.clear();
        }
        if (views != null && views.length > 0) {
            for (int i = 0; i < views.length; i++) {
                TextView view = views[i];
                // As with edit texts, each call adds a new watcher to the view.
                view.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                            int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                            int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s == null)
                            return;
                        updateEnabled();
                    }
                });
                textViews.add(view);
            }
        }
    }

    public void setCheckBox(CheckBox cBox) {
        // Stored before the null check, so passing null removes the checkbox condition from
        // updateEnabled.
        this.checkBox = cBox;
        if (cBox == null) {
            return;
        }

        cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking disables the button directly; checking runs the full check, since
                // other conditions may still fail.
                if (isChecked) {
                    updateEnabled();
                } else {
                    ChangeStateButton.this.setEnabled(false);
                }
            }
        });
    }

}
