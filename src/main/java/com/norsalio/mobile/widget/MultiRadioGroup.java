/*
 * Links several RadioGroup children of a LinearLayout so that checking a button in one group
 * clears the others. Each addView path registers a direct RadioGroup child by wrapping it in a
 * RadioGroupBinding, which installs a shared checked-change listener. handleCheckedChanged then
 * records which group holds the new check, clears the rest and passes the group's checked id to
 * OnSelectionChangedListener.
 */
package com.norsalio.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link MultiRadioGroup} class is a layout that keeps a single radio button
 * checked across all of its child {@link RadioGroup}s.
 *
 */
public class MultiRadioGroup extends LinearLayout {
    @SuppressWarnings("unused")
    private static final String TAG = MultiRadioGroup.class.getCanonicalName();

    private int checkedGroupId = -1;
    private List<RadioGroupBinding> radioGroups;
    private OnSelectionChangedListener listener;

    public MultiRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only direct children that are RadioGroups are registered, so groups nested inside another
     * child layout are not linked. Groups are matched by id, so a second group with an id already
     * registered, including a second group without an id, is left out.
     */
    private void registerRadioGroup(View v) {
        if (v instanceof RadioGroup) {
            if (radioGroups == null)
                radioGroups = new ArrayList<>();
            boolean group_registered = false;
            for (RadioGroupBinding binding :radioGroups) {
                if (binding.group.getId() == v.getId()) {
                    group_registered = true;
                    break;
                }
            }
            if (!group_registered) {
                // Registering replaces any OnCheckedChangeListener already set on the group.
                radioGroups.add(new RadioGroupBinding((RadioGroup)v, new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        MultiRadioGroup.this.handleCheckedChanged(group, checkedId);
                    }
                }));
            }
        }
    }

    private void handleCheckedChanged(RadioGroup group, int checkedId) {
        // An id of -1 comes from a cleared group and neither records a group nor clears the
        // others.
        if (checkedId != -1) {
            View radioButton = group.findViewById(checkedId);
            if (((RadioButton) radioButton).isChecked()) {
                checkedGroupId = group.getId();
            }
        }

        if (radioGroups == null) return;
        for (RadioGroupBinding binding : radioGroups) {
            if (checkedGroupId != binding.group.getId() &&
                    binding.group.getCheckedRadioButtonId() != -1) {
                if (checkedId != -1) {
                    // clearCheck makes that group call this method again with -1. The selection
                    // listener therefore first gets -1 for each cleared group and then the id from
                    // the group that was just checked.
                    binding.group.clearCheck();
                }
            }
        }

        int radioButtonID = group.getCheckedRadioButtonId();

        if(listener != null)
            listener.onSelectionChanged(radioButtonID);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        registerRadioGroup(child);
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        registerRadioGroup(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        registerRadioGroup(child);
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        // Here the group is registered before the child is laid in, while the addView overrides
        // register after super. The other ViewGroup addView overloads reach the three-argument
        // override.
        registerRadioGroup(child);
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    public OnSelectionChangedListener getMultiRadioGroupCheckedChangedListener() {
        return listener;
    }

    public void setMultiRadioGroupCheckedChangedListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Interface definition to get group identifier.
     */
    public interface OnSelectionChangedListener {

        /**
         * This method will be invoked when selection changed to get id
         * of selected radio button.
         *
         * @param radioButtonId checked radio button identifier
         */
        void onSelectionChanged(int radioButtonId);
    }


    /**
     * Pairs a registered group with the listener installed on it; the constructor sets that
     * listener on the group as a side effect.
     */
    private static class RadioGroupBinding {
        public final RadioGroup group;
        public final RadioGroup.OnCheckedChangeListener changeListener;

        RadioGroupBinding(RadioGroup group, RadioGroup.OnCheckedChangeListener changeListener) {
            this.group = group;
            this.changeListener = changeListener;
            group.setOnCheckedChangeListener(changeListener);
        }
    }
}
