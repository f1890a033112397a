/*
 * Base fragment with an update() hook, which CustomInvAdapter calls after adding to the sale.
 */
package com.teldetro.pos.ui.component;

import android.support.v4.app.Fragment;

public abstract class UpdatableFragment extends Fragment {

    public abstract void update();
}
