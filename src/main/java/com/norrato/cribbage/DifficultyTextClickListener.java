/*
 * Lets a tap on the last row's text flip the adapter's checkbox selection through
 * toggleCheckBoxSelected.
 */
package com.norrato.cribbage;

import android.view.View;

class DifficultyTextClickListener implements View.OnClickListener {
    final DifficultyAdapter adapter;

    DifficultyTextClickListener(DifficultyAdapter difficultyAdapter) {
        this.adapter = difficultyAdapter;
    }

    @Override
    public void onClick(View view) {
        this.adapter.toggleCheckBoxSelected();
    }
}
