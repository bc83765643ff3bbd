/*
 * Copies the checkbox's new state into the adapter's checkBoxSelected field, so getView restores
 * it when the last row is bound again.
 */
package com.norrato.cribbage;

import android.widget.CompoundButton;

class DifficultyCheckListener implements CompoundButton.OnCheckedChangeListener {
    final DifficultyAdapter adapter;

    DifficultyCheckListener(DifficultyAdapter difficultyAdapter) {
        this.adapter = difficultyAdapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checkBoxSelected) {
        this.adapter.checkBoxSelected = checkBoxSelected;
    }
}
