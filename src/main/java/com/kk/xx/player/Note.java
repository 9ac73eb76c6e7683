/*
 * Help screen with two tabs of notes, opened on the second tab when the intent extra note_extra is
 * tab2. The tab-change listener is set before the tabs are added, and any switch to tab2,
 * including the setCurrentTab(1) in onCreate, shows the privacy dialog.
 */
package com.kk.xx.player;

import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

import com.kk.xx.newplayer.R;

public class Note extends BaseAdActivity implements TabHost.OnTabChangeListener {
	TabHost tabHost;
	private TextView instructionView1;
	private TextView instructionView2;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note);
		this.setTitle(R.string.menu_note);
		setupTabs();
		String tab = getIntent().getStringExtra("note_extra");
		if (tab != null && tab.equals("tab2")) {
			tabHost.setCurrentTab(1);
		}
	}

	private void setupTabs() {
		tabHost = findViewById(R.id.tabhost);
		tabHost.setup();
		tabHost.setOnTabChangedListener(this);
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(getString(R.string.note1_title))
				.setContent(R.id.note1_layout));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(getString(R.string.note2_title))
				.setContent(R.id.note2_layout));
		instructionView1 = findViewById(R.id.note_instruction1);
		Utils.getNote(this);
		// The first tab's text gets clickable links built from note_msg by Utils.setClickableLink.
		Utils.setClickableLink(instructionView1,
				this, getString(R.string.note_msg));
		Utils.getNoteTab2(this);
		instructionView2 = findViewById(R.id.note_instruction2);
	}


	@Override
	public void onTabChanged(String tabId) {
		if (!tabId.equals("tab1")) {
			if (tabId.equals("tab2")) {
				MainActivity.showPrivacyDialog(this, null);
			}
		}
	}
}
