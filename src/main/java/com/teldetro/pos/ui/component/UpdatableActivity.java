/*
 * Base activity whose subclasses must implement update() so their screen can be told to refresh.
 */
package com.teldetro.pos.ui.component;

import android.support.v7.app.AppCompatActivity;

public abstract class UpdatableActivity extends AppCompatActivity {

	public abstract void update();

}
