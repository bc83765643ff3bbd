/*
 * Copies the checkbox's checked state into the adapter's checkBoxSelected field on every toggle,
 * so the adapter's flag follows the view.
 */
package com.norrato.cribbage;

import android.widget.CompoundButton;

class DifficultyCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final DifficultyAdapter adapter;

    DifficultyCheckedListener(DifficultyAdapter a) {
        this.adapter = a;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        adapter.checkBoxSelected = isChecked;
    }
}
