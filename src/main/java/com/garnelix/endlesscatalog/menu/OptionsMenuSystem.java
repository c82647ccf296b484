/*
 * Builds a two-page settings screen inside a supplied ViewAnimator. Page 0 holds three
 * single-choice lists (help, options, login), and page 1 holds a disclaimers panel with two
 * buttons. The constructor fills the item lists, adds the main page, inserts the disclaimers page
 * at index 1, and loads four slide animations that share one accelerating interpolator.
 * onItemClick routes by the clicked list's id: help opens a dialog, the options list acts by row
 * position, and the login list acts by the item's numeric id. onClick handles the two disclaimers
 * buttons. Animations are swapped before each page change, so going forward slides left and going
 * back slides right.
 */
package com.garnelix.endlesscatalog.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewAnimator;

import com.garnelix.endlesscatalog.MainActivity;
import com.garnelix.endlesscatalog.R;
import com.garnelix.endlesscatalog.Settings;
import com.garnelix.endlesscatalog.dialog.TheFindHelpDialog;
import com.garnelix.endlesscatalog.utils.LauncherUtil;
import com.garnelix.endlesscatalog.utils.Utils;

import java.util.ArrayList;

public class OptionsMenuSystem extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener{

	private final String TAG = OptionsMenuSystem.class.getSimpleName();

	/**
	 * These three lists back the adapters built in getMainOptions, and their order sets each row's
	 * position.
	 */
	ArrayList<OptionDisplayItem> helpItems = new ArrayList<OptionDisplayItem>();
	ArrayList<OptionDisplayItem> optionsItems = new ArrayList<OptionDisplayItem>();
	ArrayList<OptionDisplayItem> loginItems = new ArrayList<OptionDisplayItem>();

	/**
	 * Pairs an action id with a label; toString returns the label, which is the text ArrayAdapter
	 * shows for each row.
	 */
	public class OptionDisplayItem {
		public Integer id;
		public String value;

		public OptionDisplayItem(Integer id, String value){
			this.id = id;
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private ViewAnimator animator;
	private View mainOptions;
	private ListView mListHelp;
	private ListView mListOptions;
	private ListView mListLogin;
	private LayoutInflater inflater;
	private AccelerateInterpolator accInterpolator; 
	private Animation leftInAnimation;
	private Animation rightInAnimation; 
	private Animation leftOutAnimation; 
	private Animation rightOutAnimation;

	
	public OptionsMenuSystem(Context context, ViewAnimator va) {
		super(context);
		this.animator = va;
		
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// With factor 2 the animation's progress follows t to the fourth power, so it covers only
		// a quarter of the slide at about 71% of its duration.
		accInterpolator = new AccelerateInterpolator(2.0f);

		// initOptions must run first, because it adds the main page as child 0 before
		// initDisclaimers inserts the disclaimers page at index 1.
		initOptions();
		initDisclaimers();

		leftInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_in);
		leftInAnimation.setInterpolator(accInterpolator);
		rightInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_in);
		rightInAnimation.setInterpolator(accInterpolator);
		leftOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_out);
		leftOutAnimation.setInterpolator(accInterpolator);
		rightOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_out);
		rightOutAnimation.setInterpolator(accInterpolator);
		
		// Forward navigation, sliding left, is the starting default.
		animator.setInAnimation(leftInAnimation);
		animator.setOutAnimation(leftOutAnimation);
	}

	private void initOptions() {
		// The ids are 1 for help; 2, 3, 4 and 7 for options; and 5 or 6 for login. The options
		// list is dispatched by position rather than by these ids.
		helpItems.add(new OptionDisplayItem(1, getContext().getResources().getString(R.string.need_help)));

		optionsItems.add(new OptionDisplayItem(2, getContext().getResources().getString(R.string.disclaimers)));
		optionsItems.add(new OptionDisplayItem(3, getContext().getResources().getString(R.string.privacy_policy)));
		optionsItems.add(new OptionDisplayItem(4, getContext().getResources().getString(R.string.feedback)));
		optionsItems.add(new OptionDisplayItem(7, getContext().getResources().getString(R.string.location)));
		
		// Login state is read once, when the menu is built, and it decides which single row the
		// login list gets.
		if (Settings.INSTANCE.isLoggedIn()){
			loginItems.add(new OptionDisplayItem(6, getContext().getResources().getString(R.string.logout_thefind_btn)));
		}else{
			loginItems.add(new OptionDisplayItem(5, getContext().getResources().getString(R.string.login_fb_btn)));
		}

		mainOptions = getMainOptions();
		animator.addView(mainOptions);
	}

	private View getMainOptions(){
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup settingsLayout = (ViewGroup)inflater.inflate(R.layout.mysettings_main, null);

		mListHelp = (ListView)settingsLayout.findViewById(R.id.list_help);
		mListOptions = (ListView)settingsLayout.findViewById(R.id.list_options);
		mListLogin = (ListView)settingsLayout.findViewById(R.id.list_login);

		mListHelp.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListOptions.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListLogin.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Each row inflates option_list_item_view and writes the item's label into its option_name
		// text view.
		ArrayAdapter<OptionDisplayItem> adapterHelp = new ArrayAdapter<OptionDisplayItem>(getContext(), R.layout.option_list_item_view, R.id.option_name, helpItems);
		mListHelp.setAdapter(adapterHelp);

		ArrayAdapter<OptionDisplayItem> adapterSettings = new ArrayAdapter<OptionDisplayItem>(getContext(), R.layout.option_list_item_view, R.id.option_name, optionsItems);
		mListOptions.setAdapter(adapterSettings);

		ArrayAdapter<OptionDisplayItem> adapterLogin = new ArrayAdapter<OptionDisplayItem>(getContext(), R.layout.option_list_item_view, R.id.option_name, loginItems);
		mListLogin.setAdapter(adapterLogin);

		// All three lists share this listener; onItemClick tells them apart by the id each
		// ListView takes from the layout.
		mListHelp.setOnItemClickListener(this);
		mListOptions.setOnItemClickListener(this);
		mListLogin.setOnItemClickListener(this);

		return settingsLayout;
	}

	private void initDisclaimers(){
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.mysettings_disclaimers, null);
		
		 Button sendCommmentsBtn = (Button)view.findViewById(R.id.send_comments);
		 Utils.expandTouchArea(sendCommmentsBtn);

		 Button backToSettings = (Button)view.findViewById(R.id.back_settings);
		 Utils.expandTouchArea(backToSettings);
		 
		 sendCommmentsBtn.setOnClickListener(this);
		 backToSettings.setOnClickListener(this);
		 
		 // Inserted at index 1, the child index that setDisplayedChild(1) in onItemClick shows.
		 animator.addView(view, 1);
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {

		// The help list has one row, so any position opens the dialog.
		if (a.getId() == R.id.list_help){
			TheFindHelpDialog dlg = new TheFindHelpDialog(getContext());
			dlg.show();

		}else if (a.getId() == R.id.list_options){

			// Positions follow the order of optionsItems: 0 disclaimers, 1 privacy policy, 2
			// feedback, 3 location. If initOptions is reordered, these cases must be updated to match.
			switch (position) {
			case 0:
				animator.setInAnimation(leftInAnimation);
				animator.setOutAnimation(leftOutAnimation);
				animator.setDisplayedChild(1);
				break;
			case 1:
				TheFindHelpDialog dlg = new TheFindHelpDialog(getContext());
				dlg.setContentMode(TheFindHelpDialog.MODE_POLICY);
				dlg.show();
				break;
			case 2:
				LauncherUtil.sendEmailCustom(getContext());
				break;
			case 3:
				((MainActivity)getContext()).uiHandler.obtainMessage(MainActivity.SHOW_SETTINGS_DIALOG_CMD).sendToTarget();
				break;
			default:
				break;
			} 
		
		}else if (a.getId() == R.id.list_login){
			// The login list holds one row whose id depends on login state, so it is dispatched by
			// item id and not by position.
			Object o = a.getAdapter().getItem(position);
			if (o instanceof OptionDisplayItem){
				OptionDisplayItem item = (OptionDisplayItem)o;
				switch (item.id) {
				case 5:
					((MainActivity)getContext()).uiHandler.obtainMessage(MainActivity.CLOSE_MYCATALOG_CMD).sendToTarget();
					((MainActivity)getContext()).uiHandler.obtainMessage(MainActivity.SELECT_VIEW_BY_ID_CMD, MainActivity.LOGIN_PAGE_VIEW).sendToTarget();
					break;
				case 6:
					((MainActivity)getContext()).dialogProvider.getMyLoginDlg(getContext()).show();
					break;
				default:
					break;
				}
			}
		}
		
	}


	@Override
	public void onClick(View v) {						
		switch (v.getId()) {
		case R.id.back_settings:
			// Mirrors the forward animations so the return slides to the right.
			animator.setInAnimation(rightInAnimation);
			animator.setOutAnimation(rightOutAnimation);
			animator.setDisplayedChild(0);
			break;
		case R.id.send_comments:
			LauncherUtil.sendEmailCustom(getContext());
			break;
		default:
			break;
		} 		
	}	
	
	//Reset current menu to main menu page
	public void reset(){
		// Null animations make the switch instant; a later forward move sets its own animations
		// again, so nothing needs restoring here.
		animator.setInAnimation(null);
		animator.setOutAnimation(null);
		animator.setDisplayedChild(0);
	}
}
